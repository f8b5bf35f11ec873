/*
 * Lets the user choose a song for a video: it first lists songs parsed from a Top50.xml file in
 * the config directory, and replaces that list with the results of a remote JSON search typed into
 * the search field. Tapping a row plays its preview through a single shared MediaPlayer, with that
 * row's seek bar tracking progress, while the check boxes keep one selection. The Next action
 * passes the selected song's preview URL and trimmed track name to the video recorder activity.
 * The songs list, selectedPosition, selectedCheckBox, player and progressBar are shared by the
 * adapter, the click handlers, the player callbacks and the background search. nextMenuItem is set
 * only in onCreateOptionsMenu, and the row handlers that use it run after that.
 */
package com.galreno.toastic.audio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.galreno.toastic.video.ActivityVideoRecoder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only one MediaPlayer is held at a time, in player. Each new preview replaces it, and the old one
 * is released by the tap handler or by stopPlayback.
 */
public class ActivitySearchMusic extends ActionBarActivity {

    /**
     * Always replaced as a whole (loadSongs, search results) rather than edited in place, so the
     * adapter reads whichever list is current when getView runs; selectedPosition is an index into
     * it.
     */
    private ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
    private DisplayImageOptions imageOptions;
	/**
	 * Builds a new row view on every getView call and ignores convertView, so rows keep no state;
	 * getItemId is simply the position.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return songs.size();
		}

		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String artistName = songs.get(position).artistName;
			String collectionName = songs.get(position).collectionName;
			String trackName = songs.get(position).trackName;
			String artworkUrl = songs.get(position).artworkUrl;
			String previewUrl = songs.get(position).previewUrl;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final ViewHolder holder = new ViewHolder();
			View view = inflater.inflate(R.layout.searchmusic_child_item, null);
			holder.image = (ImageView) view.findViewById(R.id.left_content_image);
			holder.trackText = (TextView) view.findViewById(R.id.left_content_text1);
			holder.artistText = (TextView) view.findViewById(R.id.left_content_text2);
			holder.progress = (SeekBar) view.findViewById(R.id.musicprogress);
			// The seek bar is display-only. Disabling it and making it unfocusable leaves row taps
			// for the list's item click listener.
			holder.progress.setFocusable(false);
			holder.progress.setFocusableInTouchMode(false);
			holder.progress.setEnabled(false);
			holder.checkBox = (CheckBox) view.findViewById(R.id.right_checkbox);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setFocusableInTouchMode(false);
			// Checking a box shows Next, moves the showcase hint to it, records the position and
			// unchecks the previously selected box, so at most one box stays checked. Unchecking
			// hides Next but keeps selectedPosition.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.checkBox.isChecked()) {
						nextMenuItem.setVisible(true);
						ShowcaseHelper.hideShowcase(ActivitySearchMusic.this);
						ShowcaseHelper.showShowcase(ActivitySearchMusic.this, "SearchMusicActionBar", nextMenuItem.getActionView(), false);
						selectedPosition = position;
						if (selectedCheckBox != null) {
							selectedCheckBox.setChecked(false);
						}
						selectedCheckBox = holder.checkBox;
					} else {
						nextMenuItem.setVisible(false);
					}
				}
			});
			// Rows are rebuilt, so the checked state comes back from selectedPosition. This only
			// ever sets true, because a freshly inflated box starts unchecked.
			if (selectedPosition == position) {
				holder.checkBox.setChecked(true);
			}
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
			holder.trackText.setText(trackName);
			holder.trackText.setTypeface(tf);
			holder.artistText.setText(artistName);
			tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
			holder.artistText.setTypeface(tf);
			// The shared ImageLoader fills the image asynchronously with imageOptions: a
			// placeholder while loading, ic_empty for an empty URL and ic_error on failure.
			ImageLoader.getInstance().displayImage(artworkUrl, holder.image, imageOptions);
			return view;
		}

		class ViewHolder {
			ImageView image;
			TextView trackText;
			TextView artistText;
			CheckBox checkBox;
			SeekBar progress;
		}
	};
	private EditText searchEdit;
	private TextView footerText;
	private ListView listView;
	private RelativeLayout layout;
	private SeekBar progressBar;
	private MenuItem nextMenuItem;
	/**
	 * Starts as an unprepared player, so the first row tap sees isPlaying false and releases and
	 * replaces it.
	 */
	private MediaPlayer player = new MediaPlayer();
	private CheckBox selectedCheckBox;
	/**
	 * -1 means nothing is selected; the Next action does nothing while it is -1.
	 */
	private int selectedPosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(getResources().getString(R.string.title4));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_searchmusic);

		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sticker_block)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ALPHA_8)
		.build();
	
		listView = (ListView)findViewById(R.id.searchmusic_listview);
		searchEdit = (EditText)findViewById(R.id.searchmusic_content);
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the key-down of Enter runs a search and is consumed; other keys and the
		        // Enter key-up return false.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		            InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            // The search runs only while the input method is active; otherwise Enter is
		            // consumed and nothing happens.
		            if(imm.isActive()){
			              imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
			              String url = searchEdit.getText().toString();
			              // The typed text is URL-encoded into the term parameter, for example
			              // "red car" becomes term=red+car, followed by entity=song and
			              // sort=recent.
			              String URL = getString(R.string.music_search_url) + "?term="+URLEncoder.encode(url)+"&entity=song&sort=recent";
				          new SearchTask().execute(new String[]{URL});
		            	  // Playback stops and the selection is cleared right away, before the
		            	  // background results arrive.
		            	  stopPlayback();
					      searchEdit.getText().clear();
					      selectedPosition = -1;
		              }
		            return true;
		        }
		        return false;
		    }
		});
		layout = (RelativeLayout) findViewById(R.id.searchmusic_activity_layout);

		// Must follow the findViewById for listView, because loadSongs ends in showResults, which
		// sets the list's adapter.
		loadSongs(this);
		
		// The action is the simple class name of ActivityVideoDescribe; a broadcast with it makes
		// closeReceiver finish this activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityVideoDescribe.class.getSimpleName());
		registerReceiver(closeReceiver, filter);

		LayoutInflater inflater = (LayoutInflater) this. getSystemService (LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.activity_searchmusic_footer, null, false);
		footerText = (TextView) footerView.findViewById(R.id.footer_1);
		// The footer is not selectable. footerText is later set by the search to either the
		// empty-result text or the results text.
		listView.addFooterView(footerView, null, false);
	
	}

	final String entryTag = "entry";
	final String titleTag = "title";
	final String linkTag = "link";
	final String imageTag = "im:image";
	
	/**
	 * Walks the XML with a pull parser. An entry start tag creates a SongInfo and its end tag adds
	 * it to songs. A title is split on "-", so "Song - Artist" gives trackName "Song " and
	 * artistName " Artist" with the spaces kept. A link whose first attribute is "Preview"
	 * supplies its fourth attribute as previewUrl, and an im:image whose text contains "170"
	 * becomes the artwork URL.
	 */
	public void loadSongs(Context ctx) {

		 	songs = new ArrayList<SongInfo>();
		    SongInfo info = null;
		    // Holds the text of the latest TEXT event and is read at the next end tag. Whitespace
		    // between tags also overwrites it.
		    String curText = "";

			//read the Top50 xml file and parse it (xml pull)
			try {
    	        //Get Xml Pull Object.
				XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
	            XmlPullParser xpp = parserCreator.newPullParser();
	            String filePath = ToasticApplication.CONFIG_DIR_PATH + "Top50.xml";
	            File file = new File(filePath);
	            FileInputStream fis = new FileInputStream(file);
	            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis));
				xpp.setInput(bufReader);
    	        //Use a while to read the xml.
    	        int eventType = xpp.getEventType(); 
    	        while(eventType != XmlPullParser.END_DOCUMENT){
    	            String tagName = xpp.getName(); 
    	            switch(eventType){
    	            case XmlPullParser.START_TAG:
    	            	if(tagName.equalsIgnoreCase("entry")){
    	            		info = new SongInfo();
    	            	} else if(tagName.equalsIgnoreCase("link")){
    	                if (xpp.getAttributeCount() > 0) {
    	                	// Attributes are read by position, not by name: index 0 for the type
    	                	// and index 3 for the URL.
    	                	String linkType = xpp.getAttributeValue(0);
    	                	if (linkType.equals("Preview")) {
        	                	info.previewUrl = xpp.getAttributeValue(3);
    	                	}
    	                }
    	            	}
    	                break;
    	            case XmlPullParser.TEXT:
    	            	curText = xpp.getText();
    	                break;
    	            case XmlPullParser.END_TAG:
    	            	try {
	    	            	if(tagName.equalsIgnoreCase("entry")){
	    	            		songs.add(info);
	    	                } else if(tagName.equalsIgnoreCase("title")){
	    	            		// A title without "-" sets trackName and then fails on splite[1].
	    	            		// The inner catch logs this, clears curText and parsing goes on.
	    	            		String[] splite = curText.split("-");
	    	            		info.trackName = splite[0];
	    	            		info.artistName = splite[1];
	    	            	} else if(tagName.equalsIgnoreCase("link")){
	    	            	} else if(tagName.equalsIgnoreCase("im:image")){
		    	           	 // If several im:image elements contain "170", the last one wins.
		    	           	 if (curText.contains("170"))
		    	           		 info.artworkUrl = curText;
	    	                }
    	            	} catch (Exception e) {
    	            		e.printStackTrace();
    	            		curText = "";
    	            	}
    	                break;
    	            default:
    	                break;
    	            }
    	            //Get the next event.
    	            eventType = xpp.next(); 
    	        }
	 		} catch (Exception e) {
		  	e.printStackTrace();
		  }
 
		showResults();
		
	}

	/**
	 * Setting the adapter again makes the list redraw from the current songs. The item click
	 * listener and the showcase are installed again on each call.
	 */
	private void showResults() {
	    	
	        listView.setAdapter(adapter);
			listView.setClickable(true);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		  	CheckBox checkBox = (CheckBox)v.findViewById(R.id.right_checkbox);
    		  		SeekBar musicProgress = (SeekBar)v.findViewById(R.id.musicprogress);
	    		  	boolean isChecked = true;
	    		  	checkBox.setChecked(isChecked);
	    			nextMenuItem.setVisible(true);
	    			// Keeps exactly one checked box by unchecking the previous one when a
	    			// different row is tapped.
	    			if (selectedCheckBox == null || selectedCheckBox == checkBox) {
		    			selectedCheckBox = checkBox;
	    			} else {
		    			selectedCheckBox.setChecked(false);
		    			selectedCheckBox = checkBox;
	    			}
					ShowcaseHelper.hideShowcase(ActivitySearchMusic.this);
		    		ShowcaseHelper.showShowcase(ActivitySearchMusic.this, "SearchMusicActionBar", nextMenuItem.getActionView(), false);	    																						
					try {
		    		  // A stopped player is released and replaced. A playing one is paused, and
		    		  // released and replaced only if a different row was tapped, so tapping the
		    		  // playing row just pauses it.
		    		  if (!player.isPlaying()) {
		    	  			player.release();
		    	  			playSong(position, musicProgress);
		    		  } else {
		    			player.pause();
		    			  	if (selectedPosition != position) {
		    			  		player.release();
			    	  			playSong(position, musicProgress);
			    		  	}
		    		  }
		    	  	} catch (Exception e) {
		    		  	// After stopPlayback or an earlier release, isPlaying on the released
		    		  	// player throws IllegalStateException, so this path starts the tapped song
		    		  	// instead.
		    		  	playSong(position, musicProgress);
					  	Log.i("profile ","media error1");
		    	  	}
	          }
			});
			
			ShowcaseHelper.showShowcase(this, this.getClass().getName(), listView, false);
	        
	}
	
	/**
	 * Releases the player and stops the progress polling. Before the first song is prepared,
	 * progressBar is null; the catch logs that after the release has already happened.
	 */
	private void stopPlayback() {
		try {
			player.release();
			progressBar.removeCallbacks(progressUpdater);
		} catch (Exception e) {
			Log.i("profile ","media release error");
		}
	}
	
	/**
	 * Shows a modal Loading dialog and prepares a new player asynchronously from the song's
	 * preview URL. Once prepared, the dialog is dismissed, the previous row's bar is stopped and
	 * reset, and progressBar is pointed at this row's bar. Its max is set to the duration in
	 * milliseconds, so a 30 s preview gives 30000, and polling starts every 100 ms before playback
	 * begins.
	 */
	private void playSong(final int position, final SeekBar musicProgress) {
		final Dialog progressDialog = ProgressDialog.show(this, "", "Loading", true);
		try {
			player = new MediaPlayer();
	  	  	player.setDataSource(this, Uri.parse(songs.get(position).previewUrl));
		  	player.prepareAsync();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		        public void onPrepared(MediaPlayer mp) {
		        	if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
	  				}
		        	if (progressBar != null) {
		        		progressBar.removeCallbacks(progressUpdater);
						progressBar.setProgress(0);
	  				}
    		  		progressBar = musicProgress;
		         	progressBar.setMax(player.getDuration());
		            progressBar.postDelayed(progressUpdater, 100);
		            // The selection is recorded only once the preview is ready, so a tap whose
		            // song never prepares leaves selectedPosition unchanged.
		            selectedPosition = position;
		  	  	  	player.start();
					Log.i("profile ","media prepared");
		        }
		    });
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        public void onCompletion(MediaPlayer mp) {
		        	// A song that fails to prepare ends here too, with its dialog still up.
		        	progressDialog.dismiss();
		    		// At the end of the song the bar goes back to 0 and polling stops.
		    		if (progressBar != null) {
		    			progressBar.removeCallbacks(progressUpdater);
		    			progressBar.setProgress(0);
		    		}
		        }
		    });
		} catch (Exception e) {
			// If the data source cannot be set, the dialog is closed and player stays a new,
			// unprepared instance.
			progressDialog.dismiss();
			Log.i("profile ","media error2");
		}
	}
	
	/**
	 * Reschedules itself every 100 ms no matter what, until removeCallbacks is called on the same
	 * bar it was posted to. Errors from a released player are swallowed, so polling continues.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			try {
		        if (player.isPlaying()) {
		        	progressBar.setProgress(player.getCurrentPosition());
		        }
			} catch (Exception e) {}

	        progressBar.postDelayed(progressUpdater, 100);
		}
	};

	/**
	 * Songs loaded from the XML file never get collectionName.
	 */
	private class SongInfo {
		String trackName; 
		String artistName; 
		String collectionName;
		String artworkUrl;
		String previewUrl;
	}
	
	@Override
	public void onStop() {
		// Leaves player released, so a later row tap goes through the IllegalStateException path
		// in the click handler.
		stopPlayback();
		super.onStop();
	}
	
	@Override 
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
		
	}
	
	@Override
	public void onDestroy() {
		//unregister broadcast received for canceling activity if exist
		try {
			unregisterReceiver(closeReceiver);
		} catch (Exception e) {}
	    super.onDestroy();
	}
    
	/**
	 * On the matching action it unregisters itself first and then finishes the activity.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(ActivityVideoDescribe.class.getSimpleName())) {
			unregisterReceiver(closeReceiver);
			finish();
			return;
		}
		}
	};

	@Override
	public void onBackPressed() {
		// Back is ignored while the intro flow is at step 1. Otherwise normal back runs, and once
		// no fragment is left on the back stack the main layout is shown again.
		if (ShowcaseHelper.getIntroFlow(this) != 1) {
			super.onBackPressed();
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() == 0) {
				layout.setVisibility(View.VISIBLE);
			}
		}
		return;
	}

	public void resetSearch() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.next, menu);

		final Menu m = menu;
		// nextMenuItem starts hidden and becomes visible only when a row is selected.
		nextMenuItem = menu.findItem(R.id.next);
		// Forward clicks on the action view to the menu item
		nextMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends clicks on the custom action view through the menu, so onOptionsItemSelected
			// receives R.id.next.
			m.performIdentifierAction(nextMenuItem.getItemId(), 0);
		}
		});
		nextMenuItem.setVisible(false);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	return true;
	    case R.id.next:
	    	// Without a selection Next is consumed and does nothing. Otherwise playback stops and
	    	// the recorder activity is started with request code 123.
	    	if (selectedPosition != -1) {
	    		stopPlayback();
	    		Intent intent = new Intent(this, ActivityVideoRecoder.class);
	    		intent.putExtra("callFrom", "ActivitySearchMusic");
	    		intent.putExtra("musicPath", songs.get(selectedPosition).previewUrl);
	    		// The track name is cut at its first "(", so "Song (Remix)" is sent as "Song "
	    		// with the trailing space kept, and as a CharSequence rather than a String.
	    		int parentheses = songs.get(selectedPosition).trackName.indexOf("(");
	    		if (parentheses != -1) {
		    		intent.putExtra("trackName", songs.get(selectedPosition).trackName.subSequence(0, parentheses));
		    		intent.putExtra("musicSource", "itune");
	    		} else { 		
		    		intent.putExtra("trackName", songs.get(selectedPosition).trackName);
		    		intent.putExtra("musicSource", "itune");
	    		} 		
	    		startActivityForResult(intent, 123);
	    	}
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * doInBackground fetches and parses on a worker thread. The list swap is posted to the UI
	 * thread before doInBackground returns, so it runs ahead of onPostExecute, whose showResults
	 * then redraws the list.
	 */
	class SearchTask extends AsyncTask {
        
        @Override
        protected Object doInBackground(Object... urls) {
            // execute was given the String[] itself as its varargs array, so urls is really a
            // String[] and the cast succeeds.
            String result = fetchResults((String[]) urls);
            return result;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onResults((String) result);
        }
        
        /**
         * Issues a GET and, on status 200, joins the body lines without line breaks and parses it
         * as JSON. Any other status closes the stream and throws IOException, which is logged
         * below and leaves songs unchanged.
         */
        protected String fetchResults(String... uri) {
            // Create a new HttpClient
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;
            try {
                HttpGet httpget = new HttpGet(uri[0]);
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                   for (String line = null; (line = reader.readLine()) != null;) {
                        builder.append(line);
                    }
                   
                   // Results replace the list, on the UI thread, and are read by the adapter
                   // through songs; the returned string is always null.
                   final ArrayList<SongInfo> found = new ArrayList<SongInfo>();
       			   
                   try {
                     JSONObject jsonObject = new JSONObject(builder.toString());

                     // If "results" is missing this is null; length() then throws, the catch below
                     // logs it, and the list and footer stay as they were.
                     JSONArray array = jsonObject.optJSONArray("results");

                     final int footer;
                     // Zero results picks the empty-search text for the footer; any result picks
                     // the other text.
                     if (array.length() == 0) {
								footer = R.string.search_empty;
                     } else {
                    	 	footer = R.string.iTunesText;
                     }
                     
                     // Each element is reparsed from its string form. A result missing any of the
                     // five fields makes getString throw, so that result is silently skipped.
                     for (int i = 0; i < array.length(); i++) {
                       String arrStrValue = array.optString(i);
                       JSONObject object = new JSONObject(arrStrValue);
                       try {
                         SongInfo info = new SongInfo();
                         info.artistName = object.getString("artistName");
                         info.collectionName = object.getString("collectionName"); 
                         info.trackName = object.getString("trackName");
                         info.artworkUrl = object.getString("artworkUrl100");
                         info.previewUrl = object.getString("previewUrl");
                         found.add(info);
                       }
                       catch (Exception e) {}
                   }
                     // songs is replaced on the UI thread because the adapter reads it there.
                     runOnUiThread(new Runnable() {
                       public void run() {
                         songs = found;
                         footerText.setText(footer);
                       }
                     });
                     
                     
                    } catch (Exception e) {
                     e.printStackTrace();
                   }
        			   

                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());                   
                }
                
            } catch (ClientProtocolException e) {
                Log.i("debug", "fuckkk" + e);
            } catch (IOException e) {
                Log.i("debug", "fuckkk" + e);
            }
            return responseString;
        }
        
        /**
         * Runs on the UI thread from onPostExecute. showResults sets the adapter again so the new
         * list and footer text appear.
         */
        protected void onResults(String result) {
            super.onPostExecute(result);
            
            try {
				showResults();
				
			} catch (Exception e) {
				Log.i("debug", "fuckaaa" + e);
			}
			
        }
    };

    class TrackItem {
        String trackName;                   //String Track Name
        String artistName; 	            	//String Artist Name
        String collectionName; 	            //String Collection Name
        String artworkUrl;               	//String Artwork Url
		}
    
}
