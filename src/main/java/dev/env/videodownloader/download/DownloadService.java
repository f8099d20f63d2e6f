/*
 * Runs each requested download on its own thread and publishes its state through the static
 * downloads list, which DownloadManager reads. onStartCommand adds a Download under the list's
 * lock; the thread copies the URL to the file via save, records the outcome and stops the service
 * once no entry is unfinished. Entries are never removed.
 */
package dev.env.videodownloader.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads each video that Action "NewDownload" asks for, in the background,
 * and stops when none is running.
 */
public class DownloadService extends Service
{
	public static final List<Download> downloads=new ArrayList<Download>();

	public static class Download
	{
		public String title;
		public int progress;
		/**
		 * null while running, true once saved, false on failure; toString prints e.g. "clip: 42%"
		 * while running.
		 */
		public Boolean done;

		@Override
		public String toString()
		{
			return title+": "+(done==null?progress+"%":done?"done":"failed");
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if(intent!=null&&"NewDownload".equals(intent.getStringExtra("Action")))
		{
			final Download download=new Download();
			download.title=intent.getStringExtra("title");
			final String url=intent.getStringExtra("downloadUrl");
			final String fileName=intent.getStringExtra("fileName");
			synchronized(downloads)
			{
				downloads.add(download);
			}
			new Thread(new Runnable()
			{
				public void run()
				{
					boolean saved=save(url,fileName,download);
					synchronized(downloads)
					{
						// Done is set and all entries are scanned under one lock, so the last
						// thread to finish always reaches stopSelf.
						download.done=saved;
						for(Download other:downloads)
						{
							if(other.done==null)
							{
								return;
							}
						}
						stopSelf();
					}
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	boolean save(String url,String fileName,Download download)
	{
		try
		{
			URLConnection c=new URL(url).openConnection();
			long size=c.getContentLengthLong(),got=0;
			InputStream in=c.getInputStream();
			OutputStream out=new FileOutputStream(fileName);
			byte[]buffer=new byte[8192];
			for(int n;(n=in.read(buffer))>0;)
			{
				out.write(buffer,0,n);
				got+=n;
				if(size>0)
				{
					// Computed in long, e.g. 89088*100/178176 gives 50; with an unknown length
					// (-1) progress stays 0 until done.
					download.progress=(int)(got*100/size);
				}
			}
			out.close();
			in.close();
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
