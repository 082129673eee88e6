/*
 * Shows the drawing history between the user and one partner as a grid of thumbnails, pulling
 * pages from the server as the user scrolls. The list starts with talks read from the local
 * database for the partner key passed in the intent, then a cached copy of the first server page,
 * then each fetched page. Server responses arrive through onResponseCommunication, pass through
 * HistoryHandler and are merged into mTalkList by parseHistoryResponse, which removes duplicates,
 * re-sorts and refreshes the adapter. The canRequest flag keeps to one request in flight and stops
 * paging once a page comes back empty.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingSmallView;
import kr.y2b.pentalk.atom.Talk;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.util.ImageDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkHistoryActivity extends Activity implements ICommunicationCallback {

	/**
	 * Prefix of the CacheManager key; the partner key is appended, so each partner has its own
	 * cached first page.
	 */
	private static final String HISTORY_RESPONSE_KEY = "history_";

	private String mPartnerKey = "";
	private String mPartnerName = "";
	private String mPartnerPhoto = "";
	
	private GridView mGridView;
	private ArrayList<Talk> mTalkList;
	private TalkItemAdapter mTalkItemAdapter;
	
	/**
	 * Built with the activity object, so its messages run on the thread that created the activity;
	 * successful responses reach parseHistoryResponse only through it.
	 */
	private final HistoryHandler mHandler = new HistoryHandler();
	private HashMap<String, ImageView> mWaitingView;
	
	private LoadingSmallView mNaviLoading;
	private int mOffset = 0;
	/**
	 * Page size sent as "limit". mOffset counts the pages requested, not the items; a failed page
	 * is taken off again.
	 */
	private final int mLimit = 12;
	private TextView mNaviTitle;
	/**
	 * Last clicked grid position; the posted Runnable reads it when it runs, not when the click
	 * happens.
	 */
	int mSelected = 0;
	/**
	 * True only while no page request is outstanding and the last parsed page was not empty.
	 */
	private boolean canRequest = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mNaviTitle = (TextView) findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.history));
		
		mNaviLoading = (LoadingSmallView) findViewById(R.id.navi_loading);
		
		mTalkList = new ArrayList<Talk>();
		
		// Without extras the partner fields stay empty and no local talks are loaded.
		final Bundle b = getIntent().getExtras();
		if (b != null) {
			mPartnerKey = b.getString("partnerKey");
			mPartnerName = b.getString("partnerName");
			mPartnerPhoto = b.getString("partnerPhoto");
			
			final DatabaseManager db = DatabaseManager.getInstance();
			// Each string is one stored row, turned into a Talk by Talk.fromDB; these show before
			// any network reply.
			final String[] talkList = db.getTalksWith(mPartnerKey);
			for (int i = 0; i < talkList.length; i++) {
				mTalkList.add(Talk.fromDB(talkList[i]));
			}
		}
		
		mWaitingView = new HashMap<String, ImageView>();
		
		mTalkItemAdapter = new TalkItemAdapter(TalkHistoryActivity.this, R.layout.talk_item, mTalkList);
		mGridView = (GridView) findViewById(R.id.history_grid);

		mGridView.setAdapter(mTalkItemAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelected = position;
				
				// The Runnable is queued on mHandler rather than run inside the click callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Talk item = mTalkList.get(mSelected);
						
						String talkKey = item.getTalkKey();
						
						Intent intent = new Intent(TalkHistoryActivity.this, DrawPlayActivity.class);
						intent.putExtra("talkKey", talkKey);
						startActivity(intent);
					}
				});
				
			}
		});
		
		// Displays the last cached first page at once; an empty or missing cache entry is skipped
		// by parseHistoryResponse.
		String response = CacheManager.getInstance().get(HISTORY_RESPONSE_KEY + mPartnerKey);
		parseHistoryResponse(response);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {}
		 
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	System.out.println("f : "+firstVisibleItem+" vc : "+visibleItemCount+" tc : "+totalItemCount);
		        // load the next page once the end of the grid is reached
		        if(firstVisibleItem + visibleItemCount == totalItemCount && canRequest) {
		            final DatabaseManager db = DatabaseManager.getInstance();
		            String me = db.getUserKey();
		            String partner = mPartnerKey;        
		            
		            // Post-increment: the first request sends offset=0 and leaves mOffset at 1,
		            // the second sends offset=1, and so on.
		            String request = "/talks/history" + "?me=" + me + "&partner=" + partner + "&limit=" + mLimit + "&offset=" + mOffset ++;
		            CommunicationManager.getInstance().sendGetRequest(TalkHistoryActivity.this, request);
		            
		            mNaviLoading.startAnimation();
		            // Blocks further requests until a response is parsed or the request fails.
		            canRequest = false;
		            
		        }
		    }
		});

	}

	private final int MSG_HISTORY = 1;
	
	private class HistoryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_HISTORY) {
				mNaviLoading.stopAnimation();
				
				// mOffset is 1 only while handling the reply to the offset=0 request, so only the
				// first page is cached.
				if (mOffset == 1) {
					CacheManager.getInstance().put(HISTORY_RESPONSE_KEY + mPartnerKey, (String) msg.obj);
				}
				
				parseHistoryResponse((String) msg.obj);
			}
		}
	}
	
	private void parseHistoryResponse(String response) {
		// A null or empty response changes nothing, and canRequest is left as it was.
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject obj = new JSONObject(response);
				JSONArray fromList = obj.getJSONArray("fromMe");
				JSONArray toList = obj.getJSONArray("fromPartner");
				
				for (int i = 0; i < fromList.length(); i++) {
					JSONObject talk = fromList.getJSONObject(i);
					
					boolean isContain = false;
					
					// Matches keys case-insensitively against every talk already listed, including
					// those from the database and earlier pages, so a talk seen twice is added
					// once.
					for (int j = 0; j < mTalkList.size(); j++) {
						Talk temp = mTalkList.get(j);
						if (temp.getTalkKey().equalsIgnoreCase(talk.getString("key"))) {
							isContain = true;
						}
					}
					if(!isContain) {
						mTalkList.add(new Talk(talk.getString("key"), talk.getString("createdTime"), talk.getString("pic")));
					}
				}
				
				
				for (int i = 0; i < toList.length(); i++) {
					JSONObject talk = toList.getJSONObject(i);
					
					boolean isContain = false;
					
					for (int j = 0; j < mTalkList.size(); j++) {
						Talk temp = mTalkList.get(j);
						if (temp.getTalkKey().equalsIgnoreCase(talk.getString("key"))) {
							isContain = true;
						}
					}
					if(!isContain) {
						mTalkList.add(new Talk(talk.getString("key"), talk.getString("createdTime"), talk.getString("pic")));
					}
					
				}
				// Re-sorts the whole list after each merge, because new items were appended at the
				// end.
				sortTalkList();
	            if(mTalkItemAdapter != null) {
	                mTalkItemAdapter.notifyDataSetChanged();
	            }
	            
	            // An empty page leaves canRequest false, so scrolling stops asking for more pages.
	            if(toList.length() == 0 && fromList.length() == 0) {
	            
	            } else {
	            	canRequest = true;
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bubble sort on the updated-time strings, newest first. Example: neighbours with times "10"
	 * and "12" give "10".compareTo("12") < 0, so they swap to "12", "10".
	 */
	private void sortTalkList() {
		int n = mTalkList.size();
		for (int i = 0; i < n-1; i++) {
			for (int j = 0; j < n - i - 1; j++) {
				final Talk t1 = mTalkList.get(j);
				final Talk t2 = mTalkList.get(j+1);
				final String time1 = t1.getUpdatedTime();
				final String time2 = t2.getUpdatedTime();
				if(time1.compareTo(time2) < 0) { // greater order
					mTalkList.set(j, t2);
					mTalkList.set(j+1, t1);
				}
			}
		}		
	}

	public class TalkItemAdapter extends ArrayAdapter<Talk> {
    	/**
    	 * The same list object the activity fills, so getView sees items added by
    	 * parseHistoryResponse once notifyDataSetChanged is called.
    	 */
    	private final ArrayList<Talk> talkList = mTalkList;
    	
    	public TalkItemAdapter(Context context, int textViewResourceId, ArrayList<Talk> talks) {
    		super(context, textViewResourceId, talks);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;

    		// Reuses a recycled row when the grid supplies one and inflates a new one only
    		// otherwise.
    		if (view == null) {
    			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			view = vi.inflate(R.layout.talk_item, null);
    		}

    		Talk talk = talkList.get(position);
    		
    		if (talk != null) {
    			ImageView thumbnail = (ImageView)view.findViewById(R.id.talk_thumbnail);

    			if (thumbnail != null) {
    		    	String photo = talk.getTalkPhoto();
    		    	// A thumbnail already saved under the app's data directory as <photo>.jpeg is
    		    	// loaded straight from disk.
    		    	String path = "/data/data/" + getPackageName();
    				String imgPath = path + "/" + photo + ".jpeg";
    				File f = new File(imgPath);
    				if (f.isFile()) {
    					Drawable d = new BitmapDrawable(f.getAbsolutePath());
    					thumbnail.setImageDrawable(d);
    				} else {
    					// A photo value equal to this literal shows the bundled placeholder
    					// instead of downloading.
    					if (photo.equalsIgnoreCase("no!da^ta")) {
    						thumbnail.setImageResource(R.drawable.bear);
    					} else {
							final String url = "http://app.example/images/" + photo + "/thumb";
				    		// Otherwise ImageDownloader fetches the thumbnail into the view,
				    		// passing the photo name along with the URL.
				    		ImageDownloader.getInstance().download(url, thumbnail, photo);
    					}
    				}
        		}
    		}
    		return view;
    	}

    }
	
    @Override
    public void onResponseCommunication(String request, boolean success, String response) {
        if (success) {
        	// Passes the response string to the handler instead of parsing it here.
        	Message msg = mHandler.obtainMessage(MSG_HISTORY, response);
        	mHandler.sendMessage(msg);
        } else {
    		mNaviLoading.stopAnimation();
    		// The next scroll asks for the failed page again.
    		mOffset--;
    		canRequest = true;
    	}
    }
	
}
