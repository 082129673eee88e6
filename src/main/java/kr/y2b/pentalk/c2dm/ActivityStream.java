/*
 * Keeps an in-memory list of user activities parsed from JSON strings, backed by the database's
 * stored activity strings and its new-activity counter. initialize must run first, because
 * getInstance only returns what initialize built. initialize loads the stored strings, keeps one
 * copy of each equal activity, and removes the extras from storage. add parses an incoming string,
 * ignores duplicates, puts new ones at the front, saves them and raises the counter. Both add and
 * clearCount then call every registered listener.
 */
package kr.y2b.pentalk.c2dm;

import android.content.Context;

import java.util.ArrayList;

import kr.y2b.pentalk.atom.UserActivity;
import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStream {

	// =========================
	// Singleton
	// =========================
	// region Sigleton
	private static ActivityStream mInstance = null;
	
	private ActivityStream() {		
	}
	
	public static synchronized ActivityStream getInstance() {
		// Returns null until initialize has run, because nothing here creates the instance on
		// demand.
		return mInstance;
	}	
	// endregion	
	
	// =========================
	// Member
	// =========================	
	// region Member
	private ArrayList<UserActivity> activities;
	// endregion	
	
	// =========================
	// loadActivities
	// =========================
	// region LoadActivity
	private static ArrayList<UserActivity> loadActivities(Context c) {
		String[] jsonStrings = DatabaseManager.getInstance().getActivityStream();
	
		ArrayList<UserActivity> re = new ArrayList<UserActivity>();
		for (int i = 0 ; i < jsonStrings.length; i ++) {
			// Empty strings are skipped, and they are neither parsed nor removed from storage.
			if(jsonStrings[i].length() !=0){
				try {
					UserActivity ua = UserActivity.fromJson(c, new JSONObject(jsonStrings[i]));			
					
					// Duplicates are found by UserActivity equality through contains. For example,
					// stored entries A, B, A keep A and B, and the third string is dropped.
					if(re.contains(ua) == false){
						re.add(UserActivity.fromJson(c, new JSONObject(jsonStrings[i])));
					}else{
						// Each dropped duplicate lowers the stored new-activity count by one, so a
						// count of 3 with one duplicate becomes 2.
						DatabaseManager.getInstance().putNewActivityCount(DatabaseManager.getInstance().getNewActivityCount() - 1);
						DatabaseManager.getInstance().removeActivity(jsonStrings[i]);
					}
					
				} catch (JSONException e) {
					// A string that fails to parse is only logged, so it stays in storage and the
					// count does not change.
					e.printStackTrace();
				}				
			}
		}
		return re;
	}
	// endregion
	
	// =========================
	// Add
	// =========================
	// region Add		
	public void add(Context c, String jsonString){
		try {
			// Parsing comes first, so malformed input throws before any list, database or listener
			// state changes.
			UserActivity ua = UserActivity.fromJson(c, new JSONObject(jsonString));
			
			// A duplicate returns here without a database write, a count change or a notification.
			if(activities.contains(ua))
				return;
			
			// Inserting at index 0 puts the newest addition ahead of everything already held.
			activities.add(0, ua);
			// save to database
			DatabaseManager db = DatabaseManager.getInstance();
			db.addActivityStream(jsonString);
			db.putNewActivityCount(db.getNewActivityCount() + 1);
			
			// change notify
			notifyListeners();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	// endregion
	
	// =========================
	// Listener
	// =========================
	// region Listener
	public interface ActivityStreamListener {
		public void onChange();
	}
	/**
	 * addListener rejects repeats, so each listener is called at most once per change.
	 */
	private final ArrayList<ActivityStreamListener> listeners = new ArrayList<ActivityStream.ActivityStreamListener>();
	
	/**
	 * Listeners run one after another on the caller's thread, in the order they registered.
	 */
	private void notifyListeners() {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onChange();
		}
	}
	
	public void addListener(ActivityStreamListener l) {
		if(listeners.contains(l))
			return;
		listeners.add(l);
	}
	
	public void removeListener(ActivityStreamListener l) {
		listeners.remove(l);
	}
	// endregion
	
	// =========================
	// Property
	// =========================
	// region Property
	public static void initialize(Context c) {
		// Calling this again replaces the instance, so listeners registered on the old one stop
		// receiving changes.
		mInstance = new ActivityStream();
		mInstance.activities = loadActivities(c);
	}
	
	public ArrayList<UserActivity> getActivities() {
		// Returns the live list rather than a copy, so a caller's changes alter the stream itself.
		return activities;
	}	
	
	public void clearCount() {
		DatabaseManager.getInstance().putNewActivityCount(0);
		notifyListeners();
	}
	// endregion
}
