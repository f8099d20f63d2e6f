/*
 * Resolves the stored link with VimeoVideo.generateLink in an AsyncTask's background step, then,
 * back on the main thread, passes the result with the stored title and type to the callback, or
 * shows a toast when the result is null. setVimeoInterface must be called before the task delivers
 * a result; each generateDownloadLink call starts a new task.
 */
package dev.env.videodownloader.download;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import dev.env.videodownloader.VimeoVideo;

/**
 * Resolves a Vimeo page link to the video's file URL off the main thread.
 */
public class VimeoDownloadLinkProvider
{
	public interface VimeoInterface
	{
		void onSuccess(String result,String title,String type);
	}

	String link;
	String title;
	Context context;
	String type;
	VimeoInterface vimeoInterface;

	public VimeoDownloadLinkProvider(String link,String title,Context context,String type)
	{
		this.link=link;
		this.title=title;
		this.context=context;
		this.type=type;
	}

	public void setVimeoInterface(VimeoInterface vimeoInterface)
	{
		this.vimeoInterface=vimeoInterface;
	}

	public void generateDownloadLink()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				return VimeoVideo.generateLink(link);
			}
			@Override
			protected void onPostExecute(String result)
			{
				if(result!=null)
				{
					vimeoInterface.onSuccess(result,title,type);
				}else{
					Toast.makeText(context,"No Result! Please try again!",Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
