/*
 * Builds its UI in code: one VideoView with a MediaController attached, given the URI parsed from
 * the extra and started right in onCreate, so each creation plays from the start.
 */
package dev.env.videodownloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the URL in extra "video", titled with extra "title".
 */
public class VideoplayerActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		VideoView video=new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("video")));
		video.start();
	}
}
