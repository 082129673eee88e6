/*
 * Shows the activity stream as a list and opens the drawing playback screen for the tapped entry.
 * onCreate copies the stream's activities into mActivities, which the adapter wraps directly, and
 * reads the count of new entries; onChange repeats that copy and redraws. The activity listens to
 * the stream only between onResume and onPause, and on destroy it calls clearCount on the stream.
 * The first mNewCount rows get a separate background.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.atom.UserActivity;
import kr.y2b.pentalk.c2dm.ActivityStream;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.util.ImageUtil;
import kr.y2b.pentalk.util.TimeUtil;

public class StreamActivity extends Activity implements ActivityStream.ActivityStreamListener {
	private StreamItemAdapter adapter;
	/**
	 * Backing list handed to the adapter at construction, so it must be changed in place with
	 * clear and addAll rather than replaced, or notifyDataSetChanged would redraw stale data.
	 */
	private final ArrayList<UserActivity> mActivities = new ArrayList<UserActivity>();
	/**
	 * Number of leading rows drawn with the highlight background; a row counts as new when its
	 * index is below this value.
	 */
	private int mNewCount;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ListView list = (ListView)findViewById(R.id.list);

		mActivities.addAll(ActivityStream.getInstance().getActivities());
		mNewCount = DatabaseManager.getInstance().getNewActivityCount();
        adapter = new StreamItemAdapter(StreamActivity.this, R.layout.activity_item, mActivities);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserActivity item = (UserActivity) parent.getItemAtPosition(position);
				String talkKey = item.getTalkKey();
	            
	            Intent intent = new Intent(StreamActivity.this, DrawPlayActivity.class);
	            intent.putExtra("talkKey", talkKey);
	            intent.putExtra("force_refresh", true);
	            startActivity(intent);
			}
        	
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and removing in onPause means onChange only fires while the screen is
		// in front; onResume does not refresh, so a change made while paused shows up at the next
		// onChange.
		ActivityStream.getInstance().addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityStream.getInstance().removeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ActivityStream.getInstance().clearCount();
	}

	@Override
	public void onChange() {
		// Clears and refills the same list instance rather than assigning a new one, because the
		// adapter keeps the instance it was built with.
		mActivities.clear();
		mActivities.addAll(ActivityStream.getInstance().getActivities());
		mNewCount = DatabaseManager.getInstance().getNewActivityCount();
		adapter.notifyDataSetChanged();
	}
	
	public class StreamItemAdapter extends ArrayAdapter<UserActivity> {
		
		public StreamItemAdapter(Context context, int textViewResourceId, ArrayList<UserActivity> activityList) {
			super(context, textViewResourceId, activityList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.activity_item, null);
			}
			
			UserActivity activity = getItem(position);
			
			TextView text = (TextView)view.findViewById(R.id.text);
			TextView time = (TextView)view.findViewById(R.id.time);
			ImageView photo = (ImageView)view.findViewById(R.id.photo);
			
			// new activities are highlighted
			if (position < mNewCount) {
				// Example: with mNewCount of 3, positions 0, 1 and 2 get this background and
				// position 3 onward the other; both branches set a color so a recycled view never
				// carries an old highlight to the wrong row.
				view.setBackgroundColor(-6831932);
			} else {
				view.setBackgroundColor(-1052689);
			}
			
			text.setText(activity.getMessage(), TextView.BufferType.SPANNABLE);
			// A time that fails to parse leaves the time field blank instead of failing the whole
			// row.
			try {
				String timeString = TimeUtil.getTimeString(activity.getTime());
				time.setText(timeString);
			} catch (ParseException e) {
				time.setText(null);
			}
			
			ImageUtil.setImageView(photo, getPackageName(), activity.getPic());
			
			return view;
		};
		
	}
	
}
