/*
 * Runs a video search screen: the search button clears the results, asks the user for a filter,
 * then starts a vimeo task whose results are appended to six parallel lists that customAdapter
 * renders. Pulling from the list end runs the same task again for the next page, tracked by
 * vimeo_page. Tapping a row opens a Play/Download dialog whose actions depend on the row's tag:
 * direct playback, a YouTube player, or a VimeoDownloadLinkProvider lookup that reports back
 * through onSuccess. Downloads are handed to DownloadService with a target file under external
 * storage. The lists, page counters and toggles are shared state read and changed by the click
 * handlers and the AsyncTask callbacks.
 */
package dev.env.videodownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.R_iana.MediaDroid.VideoDownloaderNEW.R;
import com.clickntap.vimeo.Vimeo;
import com.clickntap.vimeo.VimeoResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dev.env.videodownloader.download.DownloadService;
import dev.env.videodownloader.download.VimeoDownloadLinkProvider;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Activity implements VimeoDownloadLinkProvider.VimeoInterface
{
	EditText et_search;
	PullToRefreshListView list;
	customAdapter adapter;
	String search;
	ImageLoader loader;
	DisplayImageOptions options;
	
	/**
	 * Each result row is stored as one entry at the same index in all six lists; customAdapter
	 * sizes the list by arr_title and reads the others by that same index, and the click dialog
	 * uses it to pick title, URL and tag.
	 */
	ArrayList<String>arr_title=new ArrayList<String>();
	ArrayList<String>arr_tag=new ArrayList<String>();
	ArrayList<String>arr_duration=new ArrayList<String>();
	ArrayList<String>arr_image=new ArrayList<String>();
	ArrayList<String>arr_videourl=new ArrayList<String>();
	ArrayList<String>arr_fileSize=new ArrayList<String>();
	/**
	 * page is the next page for aolvideo, start_index the start offset for getData and vimeo_page
	 * the next Vimeo page to request; the search button resets all three to 1.
	 */
	int page=1;
	int start_index=1;
	int vimeo_page=1;
	/**
	 * toggle is true when the user picked View only; otherwise toggle_download flips on every
	 * pull-to-refresh.
	 */
	boolean toggle=false;
	boolean viewtoggle=false;
	DecimalFormat decimalFormat;
	boolean toggle_download=false;
	ToggleButton toggleButton;
	VimeoDownloadLinkProvider provider;
	private InterstitialAd mInterstitial;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_search);
		AdView adView=findViewById(R.id.adMob1);
		AdRequest adRequest=new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//Interstitial Ad.
		mInterstitial=new InterstitialAd(this);
		mInterstitial.setAdUnitId(getString(R.string.InterstitialUnitId));
		mInterstitial.loadAd(new AdRequest.Builder().build());
		mInterstitial.setAdListener(new AdListener()
		{
			public void onAdLoaded()
			{
				super.onAdLoaded();
			}
		});
		toggle=false;viewtoggle=false;toggle_download=false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		loader=ImageLoader.getInstance();
		// The shared ImageLoader must be initialised before customAdapter calls displayImage; the
		// options show a loading stub, cache thumbnails in memory and on disk, and decode with
		// RGB_565, which uses half the bitmap memory of ARGB_8888.
		loader.init(ImageLoaderConfiguration.createDefault(this));
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading).cacheInMemory().cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		decimalFormat=new DecimalFormat("#.##");
		et_search=findViewById(R.id.et_search);
		adapter=new customAdapter();	
		list=findViewById(R.id.list);
		list.setAdapter(adapter);
		// Only pulling from the bottom triggers onRefresh, which loads the next page rather than
		// reloading the current one.
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?>parent,View view,int position,long id)
			{
				// Clicked positions are one higher than the list index (position 1 is the first
				// result), so position-1 selects the matching entry, and its tag decides which
				// actions the dialog offers.
				alert(position-1,arr_tag.get(position-1));			
			}
		});
		Button btn_search=findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				search=et_search.getText().toString();
				// An empty query only shows a toast and leaves the previous results in place.
				if(!search.equals(""))
				{
					InputMethodManager inputManager=(InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(et_search.getWindowToken(),0);
					if(checkConnection())
					{
						// Clearing every list and resetting the counters before the dialog makes
						// the next task start at page 1, so its onPostExecute re-attaches the
						// adapter instead of appending.
						arr_duration.clear();arr_fileSize.clear();arr_image.clear();arr_title.clear();
						arr_tag.clear();arr_videourl.clear();page=1;start_index=1;vimeo_page=1;
						alert_search();
					}else{
						Toast.makeText(SearchFragment.this,"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(SearchFragment.this,"Please Search Something.",Toast.LENGTH_SHORT).show();
				}
			}
		});
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView>refreshView)
			{
				// search stays null until the first button search, so a pull before that only ends
				// the refresh animation.
				if(search!=null)
				{
					if(checkConnection())
					{
						// All three branches request the next Vimeo page; outside View-only mode
						// they differ only in flipping toggle_download.
						if(toggle)
						{				
							new vimeo().execute(search);
						}else if(toggle_download)
						{
							new vimeo().execute(search);
							toggle_download=false;
						}else{
							new vimeo().execute(search);
							toggle_download=true;
						}
					}else{
						Toast.makeText(SearchFragment.this,"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
						// onRefreshComplete is called on every path that skips the task so the
						// list stops showing its refresh indicator.
						list.onRefreshComplete();
					}
				}else{
					list.onRefreshComplete();
				}
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.video_downloader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
			case R.id.action_settings:
			{
				// The settings item opens the DownloadManager activity; true is returned for every
				// item, marking the selection handled.
				startActivity(new Intent(this,DownloadManager.class));
				
				break;
			}
		}
		return true;
	}

	public void alert_search()
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Filter By");
		CharSequence[]items={"View","View & Download"};
		alert.setItems(items,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				// The interstitial is shown whichever filter is chosen, just before the search
				// starts.
				mInterstitial.show();
				// which is the index in items: 0 for View, 1 for View & Download; both run the
				// vimeo task and differ only in the toggles they set.
				if(which==0)
				{
					Log.i("Search","view");
					toggle=true;
					new vimeo().execute(search);
				}else{
					Log.i("Search","view & Download");
					toggle=false;toggle_download=true;
					new vimeo().execute(search);
				}
			}
		});
		alert.create().show();
	}

	public void alert(final int pos,final String tag)
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Settings");
		CharSequence[]items={"Play","Download Video"};
		CharSequence[]play_only={"Play"};
		// Rows tagged "two" hold YouTube ids, so they get only Play and which can only be 0.
		CharSequence[]choices=tag.equals("two")?play_only:items;
		alert.setItems(choices,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				if(which==0)
				{
					if(checkConnection())
					{
						// "three" rows have their link resolved by VimeoDownloadLinkProvider,
						// which calls onSuccess with the "play" type; "two" opens the YouTube
						// player with the stored id; any other tag, including the empty tag of
						// Vimeo results, already holds a playable URL.
						if(tag.equals("three")){
							provider=new VimeoDownloadLinkProvider(arr_videourl.get(pos),arr_title.get(pos),SearchFragment.this,"play");
							provider.setVimeoInterface(SearchFragment.this);
							provider.generateDownloadLink();
						}else if(tag.equals("two")){
							startActivity(new Intent(SearchFragment.this,YoutubeVideoplayerActivity.class).putExtra("video",arr_videourl.get(pos)));
						}else{
							startActivity(new Intent(SearchFragment.this,VideoplayerActivity.class).putExtra("title",arr_title.get(pos)).putExtra("video",arr_videourl.get(pos)));
						}
					}else{
						Toast.makeText(SearchFragment.this,"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
					}
				}else{
					Log.i("Search","Download");
					// Download follows the same split: "three" resolves a link first with the
					// "download" type, all other rows pass the stored URL straight to download.
					if(tag.equals("three"))
					{
						provider=new VimeoDownloadLinkProvider(arr_videourl.get(pos),arr_title.get(pos),SearchFragment.this,"download");
						provider.setVimeoInterface(SearchFragment.this);
						provider.generateDownloadLink();
					}else{
						download(arr_videourl.get(pos),arr_title.get(pos));
					}
				}
			}
		});
		alert.create().show();
	}

	//Implementation of the Vimeo interface
	@Override
	public void onSuccess(String result,String title,String type)
	{
		// type echoes the string given to the VimeoDownloadLinkProvider constructor in alert, so
		// "play" starts the player and anything else downloads the resolved URL.
		if(type.equals("play")){
			startActivity(new Intent(this,VideoplayerActivity.class).putExtra("title",title).putExtra("video", result));
		}else{
			download(result,title);
		}
	}
	
	public void download(String url,String title)
	{
		Intent i=new Intent(this,DownloadService.class);
		i.putExtra("Action","NewDownload");
		// Files go into a VideoDownloader folder at the external storage root, created on first
		// use.
		String sdcard=Environment.getExternalStorageDirectory()+"/VideoDownloader/";
		File folder=new File(sdcard);
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		// Slashes in the title become underscores so the title cannot add directory levels, e.g.
		// "Clip 1/2" is saved as "Clip 1_2.mp4".
		File file=new File(sdcard,"/"+title.replace("/","_")+".mp4");
		// DownloadService reads these extras; quality and videoID are sent as the same fixed
		// values for every download.
		i.putExtra("downloadUrl",url);
		i.putExtra("fileName",file.toString());
		i.putExtra("quality", "64");
		i.putExtra("title",title);
		i.putExtra("videoID","1");
		startService(i);
	}
	

	/**
	 * 5min AsyncTask
	 */
	public class aolvideo extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog;
		String result;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog=new ProgressDialog(SearchFragment.this);
			dialog.setTitle("Searching Videos");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			// The blocking spinner appears only for the first page; later pages load behind the
			// pull-to-refresh indicator.
			if(page==1)
				dialog.show();
		}
		@Override
		protected String doInBackground(String... params)
		{
			HttpClient client=new DefaultHttpClient();
			HttpPost post=new HttpPost("http://api.5min.com/search/"+params[0].replace(" ","%20")+"/videos.Json?num_of_videos=10&page="+page+"&show_renditions=true");

			try
			{
				HttpResponse response=client.execute(post);
				HttpEntity entity=response.getEntity();
				result=EntityUtils.toString(entity);						
			}catch(ClientProtocolException e)
			{
				e.printStackTrace();
			}catch(IOException e)
			{			
				e.printStackTrace();
			}		
			// On a network error result stays null, and onPostExecute then skips parsing and
			// leaves the list as it was.
			return result;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
			// page is advanced before parsing, so the next run requests the following page even if
			// this response fails to parse.
			page++;
			if(result!=null)
			{
				try
				{
					JSONObject object=new JSONObject(result);
					String data=object.optString("items");
					JSONArray array=new JSONArray(data);
					if(array.length()>0){
						for(int i=0;i<array.length();i++)
						{
							JSONArray jarray=new JSONArray(array.getJSONObject(i).optString("renditionDetails"));
							int duration=Integer.parseInt(array.getJSONObject(i).optString("duration"));
							for(int j=0;j<jarray.length();j++)
							{
								// Only LDBASELINE renditions become rows: a video with several
								// matching renditions adds one row per match, and one with none
								// adds nothing.
								if(jarray.getJSONObject(j).optString("typeName").equals("LDBASELINE"))
								{
									arr_title.add(array.getJSONObject(i).optString("title"));
									arr_tag.add("one");
									arr_image.add(array.getJSONObject(i).optString("image"));
									
									// duration is in seconds and seconds are zero-padded, e.g. 125
									// gives secs 5 and "2:05".
									int secs = duration % 60;
									arr_duration.add((duration / 60) + ":"
											+ (secs >= 10 ? secs : "0"
													+ secs));
									
									arr_videourl.add(jarray.getJSONObject(j).optString("url"));
									
									long sFilesize=Long.parseLong(jarray.getJSONObject(j).optString("fileSize"));
									// The unit is chosen with integer division: 1536 bytes gives
									// 1, under 1024, so "1.5KB"; 5242880 gives 5120 KB, so it
									// falls to MB as 5, and Double.valueOf turns the formatted "5"
									// into "5.0MB".
									if((sFilesize/1024)<1024)
									{
										arr_fileSize.add(Double.valueOf(decimalFormat.format(sFilesize/1024.0))+"KB");
									}else if((sFilesize/(1024*1024))<1024)
									{
										arr_fileSize.add(Double.valueOf(decimalFormat.format(sFilesize/(1024.0*1024.0)))+"MB");
									}else{
										arr_fileSize.add(Double.valueOf(decimalFormat.format(sFilesize/(1024.0*1024.0*1024.0)))+"GB");
									}
								}
							}
						}
					}else{
						// An empty items array falls back to a Vimeo search with the same query.
						new vimeo().execute(search);
					}
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
				
				if(page==1)
					list.setAdapter(adapter);
				else
					adapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}
		}
	}

	/**
	 * List adapter for the search results
	 */
	public class customAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return arr_title.size();
		}
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			// A fresh row view is inflated on every call without reusing convertView; an index
			// missing from any list is swallowed, leaving the fields set before the failure.
			View v=getLayoutInflater().inflate(R.layout.customlist,null);
			TextView title=v.findViewById(R.id.title);
			TextView duration=v.findViewById(R.id.duration);
			TextView size=v.findViewById(R.id.length);
			ImageView thumbnail=v.findViewById(R.id.thumb_image);
			try
			{
				title.setText(arr_title.get(position));
				duration.setText(arr_duration.get(position));
				loader.displayImage(arr_image.get(position),thumbnail,options);
				size.setText(arr_fileSize.get(position));
			}catch(Exception e)
			{
				e.getMessage();
			}
			return v;
		}
	}
	
	/**
	 * Vimeo AsyncTask
	 */
	public class vimeo extends AsyncTask<String, Void, String>
	{
		ProgressDialog dialog;
		VimeoVideos videos;
		@Override
		protected void onPreExecute()
		{
			dialog=new ProgressDialog(SearchFragment.this);
			dialog.setTitle("Searching Videos");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			// As in aolvideo, the blocking spinner is only shown while loading the first page.
			if(vimeo_page==1)
				dialog.show();
		}
		@Override
		protected String doInBackground(String... params)
		{
			String s =null;
			
			try {
				
				Vimeo vimeo;
				vimeo=new Vimeo("YOUR_VIMEO_TOKEN");
				
				// Only spaces are encoded in the query and 25 results are requested per page;
				// vimeo_page advances only when the call succeeds, so a failed page is requested
				// again on the next pull.
				VimeoResponse response=vimeo.searchVideos(params[0].replace(" ", "%20"), String.valueOf(vimeo_page),String.valueOf(25));
				vimeo_page=vimeo_page+1;
				videos=new VimeoVideos(response.toString());
				s = "success";
				
			} catch (Exception e) {
				Log.e("Search: ", String.valueOf(e.getMessage()));
				// Any failure, including parsing the response, leaves s null so onPostExecute
				// shows the No Result dialog.
				s = null;
				e.printStackTrace();
			}
			
			return s;			
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			
			dialog.dismiss();
			if(result!=null)
			{
				for(VimeoVideo vimeoVideo:videos)
				{
					// Videos whose playable URL could not be resolved are skipped, so no row
					// enters the lists without a URL; accepted rows get an empty size and tag,
					// which alert treats as a direct URL.
					if(vimeoVideo.videoURL!=null)
					{
						Log.d("Search: ", vimeoVideo.videoURL);
						arr_title.add(vimeoVideo.title);
						arr_duration.add(vimeoVideo.duration);
						arr_image.add(vimeoVideo.pictureLink);
						arr_videourl.add(vimeoVideo.videoURL);
						arr_fileSize.add("");
						arr_tag.add("");
					}
				}
				// vimeo_page was already advanced in doInBackground, so a value of 2 or less means
				// the first page just loaded and the adapter is re-attached; later pages notify
				// the adapter and end the refresh.
				if(vimeo_page<=2)
				{
					list.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
					list.onRefreshComplete();
				}				
			}else{
				list.onRefreshComplete();
				AlertDialog.Builder builder=new AlertDialog.Builder(SearchFragment.this);
				builder.setMessage("No Result! Please try again!");
				builder.setTitle("No Result");
				builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}
	
	

	public void getData(String... params)
	{
		HttpClient httpclient=new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		// Ten results are requested starting at start_index; only spaces in the query are encoded.
		String videourl="https://gdata.youtube.com/feeds/api/videos?q="+params[0].replace(" ","%20")+"&max-results=10&start-index="+ start_index + "&v=2&alt=jsonc&format=6";
		HttpGet request=new HttpGet(videourl);
		try
		{
			HttpResponse response=httpclient.execute(request);
			HttpEntity resEntity=response.getEntity();
			String _response=EntityUtils.toString(resEntity);
			JSONObject json=new JSONObject(_response);
			JSONArray jsonArray=json.getJSONObject("data").getJSONArray("items");
			// Items are read one by one; a JSONException on one item is ignored and the loop moves
			// on.
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				try
				{
					String video_id=jsonObject.getString("id");
					String sthumb=jsonObject.getJSONObject("thumbnail").getString("sqDefault");
					
					int duration=jsonObject.getInt("duration");
					// Same minutes:seconds format as the other parsers, e.g. 65 seconds gives
					// "1:05".
					arr_duration.add((duration/60)+":"+(duration%60>=10?duration%60:"0"+duration%60));
					
					arr_image.add(sthumb);
					arr_videourl.add(video_id);
					arr_title.add(jsonObject.getString("title"));
					arr_tag.add("two");
					arr_fileSize.add(" ");
				}catch(JSONException e)
				{
					
				}
			}
		}catch(Exception e1)
		{
			e1.printStackTrace();
		}
		// The connection manager is shut down after the request whether it succeeded or not, since
		// the catch does not return.
		httpclient.getConnectionManager().shutdown();
	}

	public boolean checkConnection()
	{
		ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requires an active network that reports itself both available and connected; with no
		// active network it returns false.
		return(manager.getActiveNetworkInfo()!=null)&&manager.getActiveNetworkInfo().isAvailable()&&manager.getActiveNetworkInfo().isConnected();
	}
	
	public void removeTitleBar()
	{
		// requestFeature only takes effect before setContentView, so this must run before the
		// layout is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
