package dev.env.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the YouTube player for the id in extra "video".
 */
public class YoutubeVideoplayerActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView web=new WebView(this);
		setContentView(web);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("https://www.youtube.com/embed/"+getIntent().getStringExtra("video"));
	}
}
