/*
 * Drives SearchFragment the way a user would, under SitesRunner, and checks what each screen
 * shows. Helpers type into the search box, click dialog items, read rows from the adapter, tap
 * list rows and catch the started activity or service; start makes AsyncTask work run
 * synchronously, so idling the main looper delivers the results. DownloadService.downloads is
 * static and keeps entries from earlier tests, so download checks read only the last one.
 */
package dev.env.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.R_iana.MediaDroid.VideoDownloaderNEW.R;

import dev.env.videodownloader.download.DownloadService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(SitesRunner.class)
public class SearchFragmentTest
{
	SearchFragment activity;

	@Before
	public void start()
	{
		// background work runs at once; its results still wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity=Robolectric.buildActivity(SearchFragment.class).setup().get();
	}

	void type(String words)
	{
		activity.et_search.setText(words);
		activity.findViewById(R.id.btn_search).performClick();
	}

	/**
	 * Clicks an item of the newest alert dialog, then idles the main looper so posted work and
	 * AsyncTask results run before the caller checks anything.
	 */
	AlertDialog pick(int item)
	{
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Item 1 of the dialog opened by Search starts the Vimeo search that
	 * searchListsFirstPageOfMatchingVimeoVideos checks.
	 */
	void search(String words)
	{
		type(words);
		pick(1);
	}

	/**
	 * Inflates a fresh row from the adapter, with no recycled view or parent, and reads one
	 * TextView's text.
	 */
	String row(int position,int id)
	{
		return ((TextView)activity.adapter.getView(position,null,null).findViewById(id)).getText().toString();
	}

	/**
	 * The list position runs one ahead of the adapter row, so tapRow(0) clicks position 1.
	 */
	void tapRow(int position)
	{
		activity.list.getRefreshableView().performItemClick(null,position+1,0);
	}

	Intent next()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Polls at most 100 times, 50 ms apart, idling the main looper each time; it returns quietly
	 * on timeout, so callers still assert afterwards.
	 */
	void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for(int i=0;i<100&&!done.getAsBoolean();i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	<T extends View> T content(Class<? extends android.app.Activity> screen,Intent intent)
	{
		// Starts the activity with the intent and returns the first child of android.R.id.content,
		// which is the view passed to setContentView.
		return (T)((ViewGroup)Robolectric.buildActivity(screen,intent).setup().get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startsWithSearchBoxButtonListAndBanner()
	{
		assertEquals("Search",((TextView)activity.findViewById(R.id.btn_search)).getText().toString());
		assertSame(activity.et_search,activity.findViewById(R.id.et_search));
		assertNotNull(activity.list.getRefreshableView().getAdapter());
		assertNotNull(activity.findViewById(R.id.adMob1));
	}

	@Test
	public void searchNeedsWordsAndNetwork()
	{
		type("");
		assertEquals("Please Search Something.",ShadowToast.getTextOfLatestToast());
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		type("travel");
		assertEquals("Please Check Your Internet Connection.",ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchListsFirstPageOfMatchingVimeoVideos() throws Exception
	{
		search("TRAVEL");
		assertEquals(25,activity.adapter.getCount());
		assertEquals("Sofia travel guide",row(8,R.id.title));
		assertEquals("4:06",row(8,R.id.duration));
		ImageView thumb=(ImageView)activity.adapter.getView(8,null,null).findViewById(R.id.thumb_image);
		// Thumbnails arrive asynchronously; 8 is the width of the PNG that Sites draws for every
		// thumbnail.
		waitFor(()->thumb.getDrawable().getIntrinsicWidth()==8);
		assertEquals(8,thumb.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void failedSearchShowsNoResult()
	{
		search("100%");
		assertEquals(0,activity.adapter.getCount());
		assertEquals("No Result! Please try again!",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pullingFromTheEndAppendsTheNextPage()
	{
		search("travel");
		ListView lv=activity.list.getRefreshableView();
		// while the next page waits for the main looper, the adapter still holds what the list was told
		ShadowPausedAsyncTask.overrideExecutor(work->{work.run();assertEquals(lv.getCount(),lv.getAdapter().getCount());});
		// Scrolls near the end so that the drag below pulls from the end.
		lv.setSelection(lv.getCount()-2);
		shadowOf(Looper.getMainLooper()).idle();
		long t=SystemClock.uptimeMillis();
		// 32 events 10 ms apart: down at y=280, 30 moves of 15 px up each, and up at y=-185,
		// dragging far enough to start loading the next page.
		for(int i=0;i<=31;i++)
		{
			int action=i==0?MotionEvent.ACTION_DOWN:i==31?MotionEvent.ACTION_UP:MotionEvent.ACTION_MOVE;
			activity.list.dispatchTouchEvent(MotionEvent.obtain(t,t+i*10,action,100,280-i*15,0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The 25 first-page rows plus the 3 appended from the next page.
		assertEquals(28,activity.adapter.getCount());
		assertEquals("Travel Cork by night",row(27,R.id.title));
	}

	@Test
	public void playOpensThePlayerWithTheRowsVideo()
	{
		search("travel");
		tapRow(0);
		pick(0);
		Intent intent=next();
		assertEquals("Lisbon travel guide",intent.getStringExtra("title"));
		VideoView video=content(VideoplayerActivity.class,intent);
		assertEquals("https://player.vimeo.com/file/5000.mp4",shadowOf(video).getVideoURIString());
	}

	DownloadService.Download downloadFirstRow() throws Exception
	{
		search("travel");
		tapRow(0);
		pick(1);
		// The download item only calls startService, which Robolectric records without running, so
		// the test builds the service and delivers the intent itself.
		Intent intent=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadService.class,intent).create().startCommand(0,1);
		DownloadService.Download download=DownloadService.downloads.get(DownloadService.downloads.size()-1);
		waitFor(()->download.done!=null);
		return download;
	}

	@Test
	public void downloadSavesTheVideoUnderItsTitle() throws Exception
	{
		assertTrue(downloadFirstRow().done);
		// The saved length must equal the bytes Sites streams for that video; the file name is the
		// row title plus .mp4.
		assertEquals(178176,new File(Environment.getExternalStorageDirectory(),"VideoDownloader/Lisbon travel guide.mp4").length());
	}

	@Test
	public void downloadManagerListsTheDownloads() throws Exception
	{
		downloadFirstRow();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		ListView list=content(DownloadManager.class,next());
		assertEquals("Lisbon travel guide: done",list.getAdapter().getItem(list.getCount()-1).toString());
	}

	@Test
	public void vimeoPageLinkIsResolvedBeforePlaying()
	{
		activity.arr_title.add("Sample clip from the archive");
		activity.arr_videourl.add("https://vimeo.com/4378389");
		activity.alert(0,"three");
		pick(0);
		assertEquals("https://player.vimeo.com/file/4378389.mp4",next().getStringExtra("video"));
	}

	@Test
	public void youtubeSearchRowsOfferOnlyPlay()
	{
		activity.getData("travel");
		assertEquals(10,activity.arr_tag.size());
		assertEquals("two",activity.arr_tag.get(8));
		assertEquals("4:06",activity.arr_duration.get(8));
		activity.adapter.notifyDataSetChanged();
		tapRow(8);
		// pick(0) returns the dialog, whose single item shows that YouTube rows offer Play alone.
		assertEquals(1,shadowOf(pick(0)).getItems().length);
		WebView web=content(YoutubeVideoplayerActivity.class,next());
		assertEquals("https://www.youtube.com/embed/5008",shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void fiveMinSearchListsLowRenditionsWithSizes()
	{
		activity.search="travel";
		activity.new aolvideo().execute("travel");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10,activity.adapter.getCount());
		assertEquals("one",activity.arr_tag.get(0));
		assertEquals("http://api.5min.com/file/5000.mp4",activity.arr_videourl.get(0));
		// Rows show the LDBASELINE rendition, which Sites gives at the catalog size while HIGH is
		// four times that; 178176 bytes divided by 1024 gives 174.0KB.
		assertEquals("174.0KB",row(0,R.id.length));
		assertEquals("1.92MB",row(3,R.id.length));
	}
}
