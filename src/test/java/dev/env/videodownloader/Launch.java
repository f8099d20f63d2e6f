/*
 * Builds SearchFragment under SitesRunner and, when the query property is set, types it, clicks
 * Search and picks item 1 of the dialog that opens. It then idles the main looper every 100 ms
 * until the latest dialog is no longer a showing ProgressDialog, prints that dialog if it is still
 * shown, and prints one line per row.
 */
package dev.env.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.R_iana.MediaDroid.VideoDownloaderNEW.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: the host's part. Opens SearchFragment and, given -Dquery, searches as a user
 * would ("View & Download") and prints the rows, or the toast or dialog that the screen shows instead.
 */
@RunWith(SitesRunner.class)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		SearchFragment screen=Robolectric.buildActivity(SearchFragment.class).setup().get();
		System.out.println("SearchFragment started");
		String query=System.getProperty("query");
		if(query==null)
		{
			return;
		}
		screen.et_search.setText(query);
		screen.findViewById(R.id.btn_search).performClick();
		// An empty query or a missing network gives a toast and opens no dialog, so there is
		// nothing to pick.
		if(ShadowToast.getLatestToast()!=null)
		{
			System.out.println("Toast: "+ShadowToast.getTextOfLatestToast());
			return;
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog dialog;
		do
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			dialog=ShadowAlertDialog.getLatestAlertDialog();
		}while(dialog instanceof ProgressDialog&&dialog.isShowing());
		if(dialog.isShowing())
		{
			System.out.println(shadowOf(dialog).getTitle()+": "+shadowOf(dialog).getMessage());
		}
		for(int i=0;i<screen.arr_title.size();i++)
		{
			System.out.println(screen.arr_title.get(i)+" | "+screen.arr_duration.get(i)+" | "+screen.arr_fileSize.get(i));
		}
	}
}
