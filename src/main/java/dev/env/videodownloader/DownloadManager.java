/*
 * Lists DownloadService.downloads through their toString and refreshes once a second while
 * visible: onResume starts run, run reposts itself on the list, and onPause removes the pending
 * callback.
 */
package dev.env.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dev.env.videodownloader.download.DownloadService;

/**
 * Lists the downloads of DownloadService with their progress, refreshed each second.
 */
public class DownloadManager extends Activity implements Runnable
{
	ListView list;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		list=new ListView(this);
		setContentView(list);
	}

	protected void onResume()
	{
		super.onResume();
		run();
	}

	protected void onPause()
	{
		super.onPause();
		list.removeCallbacks(this);
	}

	public void run()
	{
		// Held while copying, so a download thread can't add an entry or set done partway through
		// the snapshot.
		synchronized(DownloadService.downloads)
		{
			list.setAdapter(new ArrayAdapter<Object>(this,android.R.layout.simple_list_item_1,DownloadService.downloads.toArray()));
		}
		list.postDelayed(this,1000);
	}
}
