/*
 * Keeps the app's local state in one private SharedPreferences file named after the package,
 * reached through a singleton that initialize must create before getInstance returns anything but
 * null. Single values such as the account identity, flags and update times each have their own
 * key. Lists such as friends, contacts, recommended friends, hidden rooms, talks, words and the
 * activity stream are each kept as one string of records, each ended by TOKENIZER, with the fields
 * inside a record joined by SPLITTER. Readers split these strings. Writers either append to them
 * or rewrite a record by replacing its exact old text, so the set… methods expect a record string
 * just as a reader returned it. Talks are 19-field records chained through previous (10) and next
 * (11) talk-key fields, and addTalk deactivates the partner's current talk when it appends a new
 * one.
 */
package kr.y2b.pentalk.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kr.y2b.pentalk.atom.User;
import kr.y2b.pentalk.communication.CommunicationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

	/**
	 * Stored as text inside talk records (fields 1, 3 and 7) and always compared with
	 * equalsIgnoreCase, so these exact spellings are part of the saved data format.
	 */
	public final static String TRUE = "true";
	public final static String FALSE = "false";
	/**
	 * Sentinel returned for missing values, written as a placeholder field in friend and talk
	 * records, and stored as the whole talk list to mean it is empty; callers test for it instead
	 * of null.
	 */
	public final static String NODATA = "no!da^ta";
	
	/**
	 * Assigned only by initialize, so it stays null until that runs.
	 */
	private static DatabaseManager mInstance = null;
	private SharedPreferences mPrefs = null;
	private Context mContext = null;
	
	/**
	 * Each key names one entry in the preference file, so renaming a key leaves the data already
	 * saved under the old name unread.
	 */
	private final String KEY_USER = "user";
	private final String KEY_DEVICE = "device";
	private final String KEY_PHONE = "phone";
	private final String KEY_GENDER = "gender";
	private final String KEY_NAME = "name";
	private final String KEY_STATUS = "status";
	private final String KEY_FRIENDS = "friends";
	private final String KEY_CONTACTS = "contacts";
	private final String KEY_TALKS = "talks";
	private final String KEY_WORDS = "words";
	private final String KEY_TREND_WORDS = "trendwords";
	private final String KEY_SECRET = "secret";
	private final String KEY_AGREE = "agree";
	private final String KEY_PENTING = "penting";
	private final String KEY_HIDEROOM = "hideroom";
	private final String KEY_ALARM = "alarm";
	private final String KEY_SOUND = "sound";
	private final String KEY_SHOWN_START_GUIDE = "startguide";
	private final String KEY_FRIENDS_UPDATE_TIME = "friendsupdatetime";
	private final String KEY_RECOMMEND_UPDATE_TIME = "recommendupdatetime";
	private final String KEY_TALKS_UPDATE_TIME = "talksupdatetime";
	private final String KEY_WORDS_UPDATE_TIME = "wordsupdatetime";
	private final String KEY_TREND_WORDS_UPDATE_TIME = "trendwordsupdatetime";
	private final String KEY_CONTACT_UPDATE_TIME = "contactupdatetime";
	private final String KEY_GET_TALKS_TIME = "gettalkstime";
	private final String KEY_RECOMMEND_FRIEND = "recommendfriend";
	private final String KEY_ACCOUNT = "account";
	
	private final String KEY_NEW_ACTIVITY_COUNT = "activitycount";
	private final String KEY_ACTIVITY_STREAM = "activitystream";
	
	private final String KEY_CLIENT_VERSION = "clientversion";
	private final String KEY_C2DM_REGISTRATION_ID = "c2dmid";
	
	
	/**
	 * Ends every record in a list-valued entry, including the last one, so split never returns a
	 * trailing empty piece after it.
	 */
	private final String TOKENIZER = "%&@";
	
	/**
	 * One shared User that getUser refills on each call, so an object returned earlier also shows
	 * the latest stored key and name.
	 */
	private final User mUser = new User();
	
	/**
	 * Read only by isOnSound, to check the ringer mode.
	 */
	private AudioManager mAudioManager = null;

	/**
	 * Possible results of getRoomState; the Korean notes name the screen mode each state stands
	 * for.
	 */
	public final static int STATE_NONE_GAME = 0;
	public final static int STATE_NEW_TALK = 1;			// 처음보기
	public final static int STATE_WATCHING = 2;			// 관전하기
	public final static int STATE_ANSWERING = 3;		// 보기
	public final static int STATE_ASKING = 4;			// 턍기
	public final static int STATE_WAITING = 5;			// 기다리기
	
	/**
	 * Cap checked by getNewContacts before each addition to its result list.
	 */
	public final static int MAX_CONTACT_NUM = 1000;
	
	public static final String SPLITTER = ":!:";
	
	/**
	 * Truncation lengths that getNewContacts applies to contact names and to digit-only phone
	 * numbers.
	 */
	public static final int NAME_NUM_MAX = 10;
	public static final int PHONE_NUM_MAX = 15;
	
	/**
	 * Field count of a friend record as built by addFriend: name, id, device or phone, picture,
	 * status, time, gender.
	 */
	public static final int FRIENDS_COLUMN_NUM = 7;
	
	/**
	 * Field count of a talk record; the set… methods leave any record that splits into another
	 * count unchanged.
	 */
	public static final int TALKS_COLUMN_NUM = 19;
	
	/**
	 * Entry limit that addActivityStream checks after it prepends a new entry.
	 */
	private static final int MAX_ACTIVITY_STREAM = 30;
	
	/**
	 * Returns null until initialize has run.
	 */
	public synchronized static DatabaseManager getInstance() {
		
		return mInstance;
	}	
	
	/**
	 * Must run before any other use. Each call builds a new instance, so every stored value is
	 * read back from the preference file and none is kept in memory.
	 */
	public static void initialize(Context context) {
		
		mInstance = new DatabaseManager();
		mInstance.mContext = context;
		mInstance.mPrefs = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		mInstance.mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * commit writes synchronously, so this setter and the ones like it block the calling thread
	 * until the file is saved.
	 */
	public void addUser(String id) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_USER, id);
		ed.commit();
	}
	
	/**
	 * Fills the shared User with the stored key and name plus a fixed photo file name; a missing
	 * key or name comes through as NODATA.
	 */
	public User getUser() {
		
		String key = getUserKey();
		String name = getName();
		String photo = "myprofile.jpeg";
		mUser.setData(key, name, photo);
		
		return mUser;
	}

	public String getUserKey() {
		
		// Returns NODATA until addUser runs; addContacts compares incoming friend keys with this
		// value to skip the user's own entry.
		return mPrefs.getString(KEY_USER, NODATA);
	}

	public void addSecret(String secret) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_SECRET, secret);
		ed.commit();
	}
	
	public String getSecret() {
		
		return mPrefs.getString(KEY_SECRET, NODATA);
	}
	
	public void addName(String name) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_NAME, name);
		ed.commit();
	}
	
	public String getName() {
		
		return mPrefs.getString(KEY_NAME, NODATA);
	}
	
	public void addGender(String gender) {
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_GENDER, gender);
		ed.commit();
	}
	
	public String getGender() {
		
		return mPrefs.getString(KEY_GENDER, NODATA);
	}
	
	public void addStatus(String status) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_STATUS, status);
		ed.commit();
	}
	
	public String getStatus() {
		
		return mPrefs.getString(KEY_STATUS, NODATA);
	}
	
	public void addAccount(String account) {
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_ACCOUNT, account);
		ed.commit();
	}
	
	public String getAccount() {
		
		return mPrefs.getString(KEY_ACCOUNT, NODATA);
	}
	
	public void addDevice(String key) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_DEVICE, key);
		ed.commit();
	}
	
	public String getDevice() {
		
		return mPrefs.getString(KEY_DEVICE, NODATA);
	}
	
	public void addPhone(String phone) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_PHONE, phone);
		ed.commit();
	}
	
	public String getPhone() {
		
		return mPrefs.getString(KEY_PHONE, NODATA);
	}
	
	public void setWordsUpdateTime(long time) {

		Editor ed = mPrefs.edit();
		ed.putLong(KEY_WORDS_UPDATE_TIME, time);
		ed.commit();
	}
	
	public long getWordsUpdateTime() {
		
		return mPrefs.getLong(KEY_WORDS_UPDATE_TIME, 0);
	}

	public void setTrendWordsUpdateTime(long time) {
		Editor ed = mPrefs.edit();
		ed.putLong(KEY_TREND_WORDS_UPDATE_TIME, time);
		ed.commit();
	}

	public long getTrendWordsUpdateTime() {
		return mPrefs.getLong(KEY_TREND_WORDS_UPDATE_TIME, 0);
	}
	
	public void setFriendsUpdateTime(long time) {

		Editor ed = mPrefs.edit();
		ed.putLong(KEY_FRIENDS_UPDATE_TIME, time);
		ed.commit();
	}
	
	public long getFriendsUpdateTime() {
		
		return mPrefs.getLong(KEY_FRIENDS_UPDATE_TIME, 0);
	}

	public void setRecommendUpdateTime(long time) {
		
		Editor ed = mPrefs.edit();
		ed.putLong(KEY_RECOMMEND_UPDATE_TIME, time);
		ed.commit();
	}
	
	public long getRecommendUpdateTime() {
		
		return mPrefs.getLong(KEY_RECOMMEND_UPDATE_TIME, 0);
	}
	
	public void setTalksUpdateTime(long time) {

		Editor ed = mPrefs.edit();
		ed.putLong(KEY_TALKS_UPDATE_TIME, time);
		ed.commit();
	}
	
	public long getTalksUpdateTime() {
		
		return mPrefs.getLong(KEY_TALKS_UPDATE_TIME, 0);
	}
	
	/**
	 * Unlike the other update times, this one is stored as a String; it reads NODATA when unset
	 * and after resetTalk.
	 */
	public void setTalksGetTime(String time) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_GET_TALKS_TIME, time);
		ed.commit();
	}
	
	public String getTalksGetTime() {
		
		return mPrefs.getString(KEY_GET_TALKS_TIME, NODATA);
	}

	/**
	 * Appends without a duplicate check, so adding the same key twice stores it twice;
	 * removeHideRoom then removes both copies.
	 */
	public void addHideTalk(String key) {
		
		String original = mPrefs.getString(KEY_HIDEROOM, "");
		
		String data = original + key + TOKENIZER;
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_HIDEROOM, data);
		ed.commit();
	}
	
	/**
	 * Returns the keys in insertion order. With nothing stored, the empty string still goes
	 * through split and yields one empty element.
	 */
	public String[] getHideTalks() {
		
		List<String> list = new ArrayList<String>();
		
		String result = mPrefs.getString(KEY_HIDEROOM, "");
		
		if(!result.equalsIgnoreCase(NODATA)) {
			String[] token = result.split(TOKENIZER);
			
			for(int i = 0; i < token.length; i++) {
				list.add(token[i]);
			}
			
			return list.toArray(new String[0]);
		} else {
			
			return list.toArray(new String[0]);
		}
	}
	
	/**
	 * data must be a whole stored record without its terminator, for example a getTalk result; the
	 * record is removed only where that text is followed directly by TOKENIZER.
	 */
	public void removeTalk(String data) {

		String original = mPrefs.getString(KEY_TALKS, "");
		
		if(original.contains(data)) {

			String result = original.replace(data + TOKENIZER, "");
			// With no talk left, NODATA is stored as resetTalk does, since readers split any other
			// text into records.
			if(result.length() == 0) {
				result = NODATA;
			}
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, result);
			ed.commit();
		}
	}
	
	/**
	 * The contains test is a substring test, but the removal needs room followed by TOKENIZER, so
	 * only whole stored keys are removed.
	 */
	public void removeHideRoom(String room) {
		
		String original = mPrefs.getString(KEY_HIDEROOM, "");
		
		if(original.contains(room)) {

			String replacement = original.replace(room + TOKENIZER, "");
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_HIDEROOM, replacement);
			ed.commit();
		}
	}
	
	/**
	 * Removes the first record that has key anywhere in it, in any field, together with that
	 * record's terminator.
	 */
	public void removeRecommendFriend(String key) {

		String original = mPrefs.getString(KEY_RECOMMEND_FRIEND, "");
		
		if(original.contains(key)) {
			
			String[] array = original.split(TOKENIZER);
			
			int index = -1;
			for(int i = 0; i < array.length; i++) {
				// Substring match over the whole record: a key of "ab" also matches a record whose
				// name field holds "xaby" if that record comes first.
				if(array[i].contains(key)) {
					index = i;
					break;
				}
			}
			
			if(index != -1) {
			
				String replacement = original.replace(array[index] + TOKENIZER, "");
				
				Editor ed = mPrefs.edit();
				ed.putString(KEY_RECOMMEND_FRIEND, replacement);
				ed.commit();
			}
		}
	}
	
	/**
	 * Substring test over the whole stored list, so a key that is part of a longer stored key also
	 * counts as hidden.
	 */
	public boolean isHideRoom(String key) {
		
		boolean result = false;
		
		String original = mPrefs.getString(KEY_HIDEROOM, "");
		
		if(original.contains(key)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Appends one seven-field record in FRIENDS_COLUMN_NUM order without checking for duplicates,
	 * and returns it with its terminator.
	 */
	public String addFriend(String name, String id, String device, String pic,
			String status, String time, String gender) {

		StringBuilder friend = new StringBuilder();
		friend.append(name);
		friend.append(SPLITTER);
		friend.append(id);
		friend.append(SPLITTER);
		friend.append(device);
		friend.append(SPLITTER);
		friend.append(pic);
		friend.append(SPLITTER);
		friend.append(status);
		friend.append(SPLITTER);
		friend.append(time);
		friend.append(SPLITTER);
		friend.append(gender);
		friend.append(TOKENIZER);

		String friends = mPrefs.getString(KEY_FRIENDS, "");

		friends += friend.toString();

		Editor ed = mPrefs.edit();
		ed.putString(KEY_FRIENDS, friends);
		ed.commit();

		return friend.toString();
	}
	
	/**
	 * Same record layout as addFriend, appended to the recommended-friends list instead.
	 */
	public String addRecommendFriend(String name, String id, String device, String pic,
			String status, String time, String gender) {

		StringBuilder friend = new StringBuilder();
		friend.append(name);
		friend.append(SPLITTER);
		friend.append(id);
		friend.append(SPLITTER);
		friend.append(device);
		friend.append(SPLITTER);
		friend.append(pic);
		friend.append(SPLITTER);
		friend.append(status);
		friend.append(SPLITTER);
		friend.append(time);
		friend.append(SPLITTER);
		friend.append(gender);
		friend.append(TOKENIZER);

		String friends = mPrefs.getString(KEY_RECOMMEND_FRIEND, "");

		friends += friend.toString();

		Editor ed = mPrefs.edit();
		ed.putString(KEY_RECOMMEND_FRIEND, friends);
		ed.commit();
		
		return friend.toString();
	}

	/**
	 * The parameters come in a different order from the fields: the record still starts with name
	 * and then id. The rebuilt record has no terminator, so the one already after the replaced
	 * text stays in place.
	 */
	public String setFriendData(String id, String name, String phone, String pic,
			String status, String time, String gender) {
		
		StringBuilder friend = new StringBuilder();
		friend.append(name);
		friend.append(SPLITTER);
		friend.append(id);
		friend.append(SPLITTER);
		friend.append(phone);
		friend.append(SPLITTER);
		friend.append(pic);
		friend.append(SPLITTER);
		friend.append(status);
		friend.append(SPLITTER);
		friend.append(time);
		friend.append(SPLITTER);
		friend.append(gender);

		String friends = mPrefs.getString(KEY_FRIENDS, "");
		
		// getFriend returns the first record that contains id, without its terminator, and every
		// copy of that text is replaced.
		String original = getFriend(id);
		
		String replacement = friends.replace(original, friend.toString());

		Editor ed = mPrefs.edit();
		ed.putString(KEY_FRIENDS, replacement);
		ed.commit();
		
		return friend.toString();
	}
	
	/**
	 * Replaces the whole word list with the array's elements, each turned to text with toString.
	 * Malformed JSON is only logged, and then both the words and their update time stay as they
	 * were.
	 */
	public void addWords(String json) {

		try {
			JSONArray array = new JSONArray(json);
			
			StringBuilder word = new StringBuilder();
			
			int length = array.length();

			String mean = null;
			for(int i = 0; i < length; i++) {
				mean = array.get(i).toString();
				word.append(mean);
				word.append(TOKENIZER);
			}

			Editor ed = mPrefs.edit();
			ed.putString(KEY_WORDS, word.toString());
			ed.commit();
			
			// Stamped only after a successful write, so the time records when the current list was
			// stored.
			setWordsUpdateTime(System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the trend-word list the same way as addWords but leaves the trend update time
	 * alone; setTrendWordsUpdateTime sets that separately.
	 */
	public void addTrendWords(String json) {

		try {
			JSONArray array = new JSONArray(json);

			StringBuilder word = new StringBuilder();

			int length = array.length();

			String mean = null;
			for(int i = 0; i < length; i++) {
				mean = array.get(i).toString();
				word.append(mean);
				word.append(TOKENIZER);
			}

			Editor ed = mPrefs.edit();
			ed.putString(KEY_TREND_WORDS, word.toString());
			ed.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a stored trend word at random, avoiding those in except. It returns null when no trend
	 * words are stored or when except is null or empty.
	 */
	public String getTrendWord(String[] except) {
		
		String word = null;

		String result = mPrefs.getString(KEY_TREND_WORDS, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {		
			String[] array = result.split(TOKENIZER);

			if(array == null || array.length == 0 || except == null || except.length == 0) return word;
			int length = array.length;

			int index = 0;
			// At most 100 draws. If every one is excluded, the last word drawn is returned anyway;
			// for example, with three words all listed in except, the hundredth draw wins.
			int count = 100;
			Random ran = new Random();
			while(count > 0) {
				index = ran.nextInt(length);
				count--;
				boolean exist = false;
				for(int i = 0; i < except.length; i++) {
					if(array[index].equalsIgnoreCase(except[i])) {
						exist = true;
						break;
					}
				}
				
				if(!exist) break;
			}
			
			
			word = array[index];
		}
		
		return word;
	}
	
	/**
	 * Takes a JSON array whose elements are JSON-array strings. In each row, element 0 is the
	 * number and element 1 the name, and a third element, when present, is an object with key,
	 * pic, status and gender. Each new friend is committed inside the loop, but contacts are
	 * written once after it. A JSONException partway through therefore keeps the friends added so
	 * far, while no contacts and no contact update time are saved.
	 */
	public void addContacts(String json) {
		
		try {
			JSONArray array = new JSONArray(json);
			
			JSONArray row = null;
			
			int rowLength = 0;
			
			String[] token = null;
			
			StringBuilder contact = new StringBuilder();
			
			StringBuilder friend = null;
			
			JSONObject jobj = null;
			
			String old = null;
			
			String tmp = null;
			
			String original = mPrefs.getString(KEY_CONTACTS, "");
			
			for(int i = 0; i < array.length(); i++) {
				row = new JSONArray(array.getString(i));
				
				rowLength = row.length();
				
				token = new String[rowLength];
				
				for(int j = 0; j < rowLength; j++) {
					token[j] = row.getString(j);
				}
				
				// Contact record body in name, SPLITTER, number order, as getContactName reads it.
				// The duplicate check runs only against the string stored before this call, so
				// repeats within one batch are all appended.
				tmp = token[1] + SPLITTER + token[0];
				
				if(!original.contains(tmp)) {
					contact.append(token[1]);
					contact.append(SPLITTER);
					contact.append(token[0]);
					contact.append(TOKENIZER);
				}
				
				if(rowLength == 3) {
				
					friend = new StringBuilder();
					
					jobj = new JSONObject(token[2]);

					// The user's own row is never stored as a friend.
					if(!jobj.getString("key").equalsIgnoreCase(getUserKey())) {
					
						old = getFriend(jobj.getString("key"));

						// getFriend matches by substring, so a key found anywhere in an existing
						// friend record counts as already present.
						if(old.equalsIgnoreCase(NODATA)) {
				
							String photo = jobj.getString("pic");
							String status = jobj.getString("status");
							String key = jobj.getString("key");
							String gender = jobj.getString("gender");

							friend.append(token[1]);
							friend.append(SPLITTER);
							friend.append(key);
							friend.append(SPLITTER);
							friend.append(token[0]);
							friend.append(SPLITTER);
							// Empty values and the text "null" become NODATA, so the picture and
							// status fields are never empty.
							if(photo == null || photo.length() == 0 || photo.equalsIgnoreCase("null")) {
								friend.append(NODATA);
								friend.append(SPLITTER);
							} else {
								friend.append(photo);
								friend.append(SPLITTER);
							}
							if(status == null || status.length() == 0 || status.equalsIgnoreCase("null")) {
								friend.append(NODATA);
								friend.append(SPLITTER);
							} else {
								friend.append(status);
								friend.append(SPLITTER);
							}
							// Friends added from contacts carry NODATA in the time field.
							friend.append(NODATA);
							friend.append(SPLITTER);
							friend.append(gender);
							friend.append(TOKENIZER);

							String friends = mPrefs.getString(KEY_FRIENDS, "");

							friends += friend.toString();
							
							Editor ed = mPrefs.edit();
							ed.putString(KEY_FRIENDS, friends);
							ed.commit();
						}
					}
				} 
			}
			
			// Previously stored contacts followed by only the entries new in this call.
			String target = original + contact.toString();
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_CONTACTS, target);
			ed.commit();
			
			setContactUpdateTime(System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first friend record that contains key in any field, without its terminator, or
	 * NODATA when none matches or nothing is stored.
	 */
	public String getFriend(String key) {
		
		String result = null;
		
		result = mPrefs.getString(KEY_FRIENDS, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {
		
			String[] token = result.split(TOKENIZER);
			
			result = NODATA;
			
			for(int i = 0; i < token.length; i++) {
				if(token[i].contains(key)) {
					result = token[i];
					break;
				}
			}
		} else {
			result = NODATA;
		}
		
		return result;
	}
	
	/**
	 * Sorting compares whole records, which start with the name, so friends come back ordered by
	 * name, then by the fields after it. An entry stored as the empty string yields one empty
	 * element.
	 */
	public String[] getFriends() {
		
		List<String> list = new ArrayList<String>();
		
		String result = mPrefs.getString(KEY_FRIENDS, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {		
			String[] token = result.split(TOKENIZER);
			
			for(int i = 0; i < token.length; i++) {
				list.add(token[i]);
			}
			
			Collections.sort(list);
			
			return list.toArray(new String[0]);
		} else {
			
			return list.toArray(new String[0]);
		}
	}

	/**
	 * Returned in insertion order, unsorted, unlike getFriends.
	 */
	public String[] getRecommendFriends() {
		
		List<String> list = new ArrayList<String>();
		
		String result = mPrefs.getString(KEY_RECOMMEND_FRIEND, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {		
			String[] token = result.split(TOKENIZER);
			
			for(int i = 0; i < token.length; i++) {
				list.add(token[i]);
			}
			
			return list.toArray(new String[0]);
		} else {
			
			return list.toArray(new String[0]);
		}
	}
	
	/**
	 * Linear scan comparing field 1 of each contact with number, ignoring case. Each stored
	 * contact must have both fields, and NODATA is returned when nothing matches.
	 */
	public String getContactName(String number) {
		
		String name = NODATA;
		
		String contacts = mPrefs.getString(KEY_CONTACTS, NODATA);
		
		if(TextUtils.isEmpty(contacts) || contacts.equalsIgnoreCase(NODATA)) return name;
		
		String[] token = contacts.split(TOKENIZER);
		
		String[] lineToken = null;
		
		for(int i = 0; i < token.length; i++) {
			lineToken = token[i].split(SPLITTER);
			if(lineToken[1].equalsIgnoreCase(number)) {
				name = lineToken[0];
				break;
			}
		}
		
		return name;
	}
	
	// 폰의 주소록에서 기존 정보 빼고 새로운 정보를 보내주기
	@SuppressWarnings("deprecation")
	public String[] getNewContacts() {

		// Reads every phone row from the device contacts. It keeps those whose digit-only number
		// appears in neither stored contacts nor stored friends, and returns them as name,
		// SPLITTER, hashed number, sorted with duplicates dropped.
		List<String> list = new ArrayList<String>();
		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				null, null, null);
		int counter = 0;
		// name and phone are parallel arrays sized to the row count and filled in cursor order.
		int length = cursor.getCount();
		String[] name = new String[length];
		String[] phone = new String[length];
		
		if(cursor.getCount() != 0) {
			String temp = null;
			cursor.moveToFirst();
			do {
				temp = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

				phone[counter] = temp;

				temp = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

				// Display names are cut to NAME_NUM_MAX - 4 = 6 characters, so "Alexandra" becomes
				// "Alexan"; the later cut to NAME_NUM_MAX leaves such names unchanged.
				if(temp.length() > NAME_NUM_MAX - 4) {

					temp = temp.substring(0, NAME_NUM_MAX - 4);

				}

				name[counter] = temp;

				counter++;

			} while (cursor.moveToNext());
			cursor.close();

			final String contactString = mPrefs.getString(KEY_CONTACTS, "");
			final String friendString = mPrefs.getString(KEY_FRIENDS, "");

			for (int i = 0; i < length; i++) {

				// The size is checked before each addition, so the list can reach MAX_CONTACT_NUM
				// + 1 entries.
				if(list.size() <= MAX_CONTACT_NUM) {
				if (phone[i] != null && !TextUtils.isEmpty(phone[i])) {
					int j = 0;

					final StringBuilder validNumber = new StringBuilder();
					
					// Keeps only the digits, so "+82 10-1234-5678" becomes "821012345678".
					for (j = 0; j < phone[i].length(); j++) {
						
						final char ch = phone[i].charAt(j);
						
						if (Character.isDigit(ch)) {
							validNumber.append(ch);
						}
					}

					phone[i] = validNumber.toString();
					
					// Substring search over the entire stored contact and friend strings: a digit
					// run found anywhere in them, in any field, excludes the row.
					if (!contactString.contains(phone[i])&&!friendString.contains(phone[i])) {
						
						if (name[i].length() > NAME_NUM_MAX) {
							name[i] = name[i].substring(0, NAME_NUM_MAX);
						}

						// Digits past the fifteenth are dropped before hashing.
						if (phone[i].length() > PHONE_NUM_MAX) {
							phone[i] = phone[i].substring(0, PHONE_NUM_MAX);
						}
						
						// From here on only the CommunicationManager.getHashed value of the number
						// is kept; that value goes into the duplicate check and into the result.
						phone[i] = CommunicationManager.getHashed(phone[i]);
						
						// Drops a row whose name and hashed number, joined, match an entry already
						// collected, ignoring case.
						boolean overlap = false;
						for (j = 0; j < list.size(); j++) {
							if (list.get(j).equalsIgnoreCase(
									name[i] + SPLITTER + phone[i])) {
								
								overlap = true;
							}
						}
						if (!overlap) {
							list.add(name[i] + SPLITTER + phone[i]);
						}
					}
				}
				}

			}
			Collections.sort(list);
			return list.toArray(new String[0]);
		} else {
			cursor.close();
			return list.toArray(new String[0]);
		}
	}
	
	/**
	 * Returns the stored contact records, each name then number, sorted.
	 */
	public String[] getContacts() {
		
		List<String> list = new ArrayList<String>();
		
		String result = mPrefs.getString(KEY_CONTACTS, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {		
			String[] token = result.split(TOKENIZER);
			
			for(int i = 0; i < token.length; i++) {
				list.add(token[i]);
			}
			
			Collections.sort(list);
			
			return list.toArray(new String[0]);
		} else {
			
			return list.toArray(new String[0]);
		}	
	}
	
	/**
	 * False when the user key or id is null or empty. True when no talks are stored. Otherwise
	 * false if any record contains "TRUE, id, TRUE" in fields 1 to 3, an active talk the user sent
	 * to id, or "FALSE, id, TRUE, NODATA" in fields 1 to 4, an active talk received from id with
	 * no answer. For example, a record beginning "t, true, abc, true" blocks id "abc".
	 */
	public boolean canSendNewTalk(String id) {
		
		boolean result = true;
		
		if(getUserKey() == null || id == null || getUserKey().length() == 0 || id.length() == 0) {
			
			result = false;
		} else {

			String original = mPrefs.getString(KEY_TALKS, NODATA);

			if(original.equalsIgnoreCase(NODATA)) {
				result = true;
			} else {
				String target = TRUE + SPLITTER + id + SPLITTER + TRUE;

				if(original.contains(target)) {
					result = false;
				}
				
				target = FALSE + SPLITTER + id + SPLITTER + TRUE + SPLITTER + NODATA;

				if(original.contains(target)) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first record containing the partner key followed by SPLITTER and TRUE, which is
	 * the partner key and active flag in fields 2 and 3, or NODATA. The match is a substring test
	 * over the whole record.
	 */
	public String getActiveTalk(String id) {

		String result = NODATA;
		
		if(getUserKey() == null || id == null || getUserKey().length() == 0 || id.length() == 0) {
			
			result = NODATA;
		} else {

			String original = mPrefs.getString(KEY_TALKS, NODATA);

			if(original.equalsIgnoreCase(NODATA)) {
				result = NODATA;
			} else {
				
				String target = id + SPLITTER + TRUE;

				String[] token = original.split(TOKENIZER);

				for(int i = 0; i < token.length; i++) {
					if(token[i].contains(target)) {
						result = token[i];
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Collects every record containing key in any field and reverses the sorted list. Records
	 * begin with the updated time, so equal-length times come out newest first.
	 */
	public String[] getTalksWith(String key) {
		
		List<String> list = new ArrayList<String>();

		String[] result;
		
		if(getUserKey() == null || getUserKey().length() == 0) {
		
			result = list.toArray(new String[0]);
		
		} else {
		
			String original = mPrefs.getString(KEY_TALKS, NODATA);
		
			if(original.equalsIgnoreCase(NODATA)) {
			
				result = list.toArray(new String[0]);
			
			} else {

				String[] token = original.split(TOKENIZER);

				for(int i = 0; i < token.length; i++) {
					if(token[i].contains(key)) {
						list.add(token[i]);
					}
				}

				Collections.sort(list);
				Collections.reverse(list);
				
				result = list.toArray(new String[0]);
			}
		}

		return result;
	}
	
	/**
	 * Also zeroes the talks update time alongside clearing the stored list.
	 */
	public void resetTalk() {

		setTalksUpdateTime(0);
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_TALKS, NODATA);
		// The last fetch time goes too, so the next fetch asks for every talk, not only newer ones.
		ed.putString(KEY_GET_TALKS_TIME, NODATA);
		ed.commit();
	}
	
	/**
	 * Stores empty strings, not NODATA, for contacts and friends, and zeroes the friends update
	 * time; readers then split "" into a single empty element. The editor is committed after each
	 * put, and both entries end up saved.
	 */
	public void resetFriends() {
		
		setFriendsUpdateTime(0);
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_CONTACTS, "");
		ed.commit();
		
		ed.putString(KEY_FRIENDS, "");
		ed.commit();
	}
	
	/**
	 * Returns the record whose field 12, the talk key, equals talkKey ignoring case, or NODATA.
	 * Every record it passes before the match must have at least 13 fields, or indexing field 12
	 * throws.
	 */
	public String getTalk(String talkKey) {
		
		String result = NODATA;
		
		if(getUserKey() == null || getUserKey().length() == 0) {
			result = NODATA;

		} else {

			String original = mPrefs.getString(KEY_TALKS, NODATA);

			if(original.equalsIgnoreCase(NODATA)) {
				result = NODATA;
			} else {
				
				String[] token = original.split(TOKENIZER);

				for(int i = 0; i < token.length; i++) {
					if(token[i].split(SPLITTER)[12].equalsIgnoreCase(talkKey)) {
						result = token[i];
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns records whose field 3 is TRUE, ordered in reverse like getTalksWith, so newest first
	 * for equal-length times.
	 */
	public String[] getAllActiveTalk() {
		
		List<String> list = new ArrayList<String>();

		String[] result;
		
		if(getUserKey() == null || getUserKey().length() == 0) {
		
			result = list.toArray(new String[0]);
		
		} else {
		
			String original = mPrefs.getString(KEY_TALKS, NODATA);
		
			if(original.equalsIgnoreCase(NODATA)) {
			
				result = list.toArray(new String[0]);
			
			} else {

				String[] token = original.split(TOKENIZER);
				
				String[] record = null;

				for(int i = 0; i < token.length; i++) {
					record = token[i].split(SPLITTER);
					if(record[3].equalsIgnoreCase(TRUE)) {
						list.add(token[i]);
					}
				}

				Collections.sort(list);
				Collections.reverse(list);
				
				result = list.toArray(new String[0]);
			}
		}

		return result;
	}
	
	/**
	 * Builds a 19-field talk record active for partnerKey, links it to the partner's current
	 * active talk, deactivates that talk and appends the new record. Returns the record with its
	 * terminator, or NODATA when the user key or partnerKey is null or empty and nothing is
	 * stored.
	 */
	public String addTalk(String updatedTime, String isSending, String partnerKey, String answer, String draw, String width, String word, String talkKey, String partnerName, String partnerPhoto, String combo, String talkPhoto, String id, String gender) {
		
		String result = NODATA;
		
		if(getUserKey() == null || partnerKey == null || getUserKey().length() == 0 || partnerKey.length() == 0) {
			
		} else {

			// Looked up before any change so the new record can link to it; NODATA means this
			// partner has no active talk and the chain starts fresh.
			String activeTalk = getActiveTalk(partnerKey);
			
			StringBuilder talk = new StringBuilder();
			talk.append(updatedTime);	// 시간 - 0
			talk.append(SPLITTER);
			talk.append(isSending);	// 내가 보냈는지 여부 - 1
			talk.append(SPLITTER);
			talk.append(partnerKey);	// 상대방의 key - 2
			talk.append(SPLITTER);
			talk.append(TRUE);		// active 상태 - 3
			talk.append(SPLITTER);
			talk.append(answer);	// 보기 - 4
			talk.append(SPLITTER);
			talk.append(draw);		// 그림 - 5
			talk.append(SPLITTER);
			talk.append(width);		// 너비 - 6
			talk.append(SPLITTER);
			talk.append(FALSE);		// 7
			talk.append(SPLITTER);
			talk.append(word);		// 단어 - 8
			talk.append(SPLITTER);
			talk.append(combo);	// 콤보 - 9
			talk.append(SPLITTER);		
			if(activeTalk.equalsIgnoreCase(NODATA)) {
				talk.append(NODATA);	// 이전 톡 키 - 10
				talk.append(SPLITTER);
			} else {
				
				String[] record = activeTalk.split(SPLITTER);
				
				// Both talks received: the new one takes over the active talk's previous link, so
				// after K1 then K2 (received), a received K3 gets K1 as its previous key. If K1
				// already points to a next talk, that link is moved to K3.
				if(isSending.equalsIgnoreCase(FALSE) && record[1].equalsIgnoreCase(FALSE)) {
					
					if(!record[10].equalsIgnoreCase(NODATA)) {
						// 이전 톡에 다음 톡이 있으면 새 톡으로 바꿈
						String oldTalk = getTalk(record[10]);
						String[] array = oldTalk.split(SPLITTER);
						if(!array[11].equalsIgnoreCase(NODATA)) {
							setNextTalk(oldTalk, talkKey);
						}
					}
					
					talk.append(record[10]);	// 이전 톡 키 - 10
					talk.append(SPLITTER);
				} else {
					
					// Otherwise the active talk itself becomes the previous one. Its own
					// predecessor is deleted and its previous link cleared, so only the immediate
					// predecessor stays linked.
					talk.append(record[12]);	// 이전 톡 키 - 10
					talk.append(SPLITTER);
					
					if(!record[10].equalsIgnoreCase(NODATA)) {
						// 연결된 이전 톡이 있으면 제거
						String oldTalk = getTalk(record[10]);
						removeTalk(oldTalk);
						
						// activeTalk is replaced with the rewritten record because setDeactiveTalk
						// looks up exact stored text; the old text is no longer stored after this
						// rewrite.
						activeTalk = setPrevTalk(activeTalk, NODATA);
					}
				}
				
				// A hidden room is un-hidden when a new talk takes its place.
				boolean hide = isHideRoom(record[12]);
				
				if(hide) {
					
					removeHideRoom(record[12]);
				}
				
				setDeactiveTalk(activeTalk);
			}
			
			talk.append(NODATA);	// 다음 톡 키 - 11
			talk.append(SPLITTER);
			talk.append(talkKey);	// 톡 키 - 12
			talk.append(SPLITTER);
			talk.append(partnerName);	// 상대방 이름 - 13
			talk.append(SPLITTER);
			talk.append(partnerPhoto);	// 상대방 이미지 - 14
			talk.append(SPLITTER);
			talk.append(NODATA);	// 완료 여부 - 15
			talk.append(SPLITTER);
			talk.append(talkPhoto);	// 완료된 이미지 - 16
			talk.append(SPLITTER);
			talk.append(id); // id - 17
			talk.append(SPLITTER);
			talk.append(gender); // 성별 - 18
			talk.append(TOKENIZER);

			String original = mPrefs.getString(KEY_TALKS, "");
			// NODATA from resetTalk or removeTalk stands for no talks, so it is not kept.
			if(original.equalsIgnoreCase(NODATA)) {
				original = "";
			}

			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, original + talk.toString());
			ed.commit();
			
			result = talk.toString();
		}
		
		return result;
	}

	/**
	 * Rewrites field 3 to FALSE in the stored copy of the exact record text. It does nothing if
	 * that text is not stored or does not split into TALKS_COLUMN_NUM fields.
	 */
	public void setDeactiveTalk(String talk) {
		
		String[] token = talk.split(SPLITTER);
		
		String original = mPrefs.getString(KEY_TALKS, NODATA);

		if(original.contains(talk)) {
			
			StringBuilder result = new StringBuilder();
			
			token = talk.split(SPLITTER);
			
			if(token.length != TALKS_COLUMN_NUM) {
				return;
			}
			
			for(int i = 0; i < token.length; i++) {
				if(i == 3) {
					result.append(FALSE);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}
			
			String replacement = original.replace(talk, result.toString());
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}
	}
	
	/**
	 * Sets field 4 to answer and field 15 to solved. Returns the new record, NODATA when the field
	 * count is wrong, or an empty string when talk is not stored.
	 */
	public String setAnswer(String talk, String answer, String solved) {
		
		String[] token = talk.split(SPLITTER);
		
		String original = mPrefs.getString(KEY_TALKS, NODATA);
		
		StringBuilder result = new StringBuilder();

		if(original.contains(talk)) {
			
			token = talk.split(SPLITTER);
			
			if(token.length != TALKS_COLUMN_NUM) {
				return NODATA;
			}
			
			for(int i = 0; i < token.length; i++) {
				if(i == 4) {
					result.append(answer);
				} else if(i == 15) {
					result.append(solved);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}
			
			// String.replace swaps every stored copy of the old text, and the terminator after it
			// is kept because neither old nor new text includes it.
			String replacement = original.replace(talk, result.toString());
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}
		
		return result.toString();
	}

	/**
	 * Rewrites fields 4, 13, 14, 15 and 18 in one pass. It uses the same lookup and return rules
	 * as setAnswer.
	 */
	public String setTalkData(String talk, String answer, String solved, String partnerName, String partnerPhoto, String partnerGender) {

		String[] token = talk.split(SPLITTER);

		String original = mPrefs.getString(KEY_TALKS, NODATA);

		StringBuilder result = new StringBuilder();

		if(original.contains(talk)) {

			token = talk.split(SPLITTER);

			if(token.length != TALKS_COLUMN_NUM) {
				return NODATA;
			}

			for(int i = 0; i < token.length; i++) {
				if(i == 4) {
					result.append(answer);
				} else if(i == 13) {
					result.append(partnerName);
				} else if(i == 14) {
					result.append(partnerPhoto);
				} else if(i == 15) {
					result.append(solved);
				} else if(i == 18) {
					result.append(partnerGender);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}

			String replacement = original.replace(talk, result.toString());

			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}

		return result.toString();
	}
	
	/**
	 * Sets the previous-talk key, field 10. Same lookup and return rules as setAnswer; addTalk
	 * passes NODATA to cut a link.
	 */
	public String setPrevTalk(String talk, String key) {
		
		String[] token = talk.split(SPLITTER);
		
		String original = mPrefs.getString(KEY_TALKS, NODATA);
		
		StringBuilder result = new StringBuilder();

		if(original.contains(talk)) {
			
			token = talk.split(SPLITTER);
			
			if(token.length != TALKS_COLUMN_NUM) {
				return NODATA;
			}
			
			for(int i = 0; i < token.length; i++) {
				if(i == 10) {
					result.append(key);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}
			
			String replacement = original.replace(talk, result.toString());
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}
		
		return result.toString();
	}
	
	/**
	 * Sets the next-talk key, field 11, which getRoomState reads to choose between watching and
	 * answering.
	 */
	public String setNextTalk(String talk, String key) {
		
		String[] token = talk.split(SPLITTER);
		
		String original = mPrefs.getString(KEY_TALKS, NODATA);
		
		StringBuilder result = new StringBuilder();

		if(original.contains(talk)) {
			
			token = talk.split(SPLITTER);
			
			if(token.length != TALKS_COLUMN_NUM) {
				return NODATA;
			}
			
			for(int i = 0; i < token.length; i++) {
				if(i == 11) {
					result.append(key);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}
			
			String replacement = original.replace(talk, result.toString());
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}
		
		return result.toString();
	}
	
	/**
	 * Sets field 16 to key; otherwise follows the same rules as setAnswer.
	 */
	public String setTalkImage(String talk, String key) {
		
		String[] token = talk.split(SPLITTER);
		
		String original = mPrefs.getString(KEY_TALKS, NODATA);
		
		StringBuilder result = new StringBuilder();

		if(original.contains(talk)) {
			
			token = talk.split(SPLITTER);
			
			if(token.length != TALKS_COLUMN_NUM) {
				return NODATA;
			}
			
			for(int i = 0; i < token.length; i++) {
				if(i == 16) {
					result.append(key);
				} else {
					result.append(token[i]);
				}
				if(i != TALKS_COLUMN_NUM - 1) result.append(SPLITTER);
			}
			
			String replacement = original.replace(talk, result.toString());
			
			Editor ed = mPrefs.edit();
			ed.putString(KEY_TALKS, replacement);
			ed.commit();
		}
		
		return result.toString();
	}
	
	/**
	 * Sent by the user means waiting. A received talk with an answer means asking. With no answer
	 * and no previous key it is a new talk. Otherwise the previous talk's next key decides: NODATA
	 * gives watching and any other value gives answering.
	 */
	public int getRoomState(String room) {
		
		int result = STATE_NONE_GAME;
		
		String[] token = room.split(SPLITTER);
		
		String sending = token[1]; // 보냈는지
		String answer = token[4];	// 현재 보기
		
		if(sending.equalsIgnoreCase(TRUE)) {
			
			result = STATE_WAITING;
			
		} else {
			
			if(answer.equalsIgnoreCase(NODATA)) {
				
				if(token[10].equalsIgnoreCase(NODATA)) {	// 처음 오는 톡인가?
					
					result = STATE_NEW_TALK;
					
				} else {	// 처음 오는 톡이 아니면
					
					String parent = getInstance().getTalk(token[10]);
					
					String[] pToken = parent.split(SPLITTER);
					
					// If the previous talk is not stored, getTalk's NODATA splits into one field,
					// and the state stays STATE_NONE_GAME.
					if(pToken.length == TALKS_COLUMN_NUM) {
						
						String child = pToken[11]; // 다음 톡
						
						if(child.equalsIgnoreCase(NODATA)) {
							
							result = STATE_WATCHING;
							
						} else {
							
							result = STATE_ANSWERING;
						}
					}
				}
				
			} else {
				
				result = STATE_ASKING;
			}
		}
		
		return result;
	}
	
	public void setC2DMRegistrationId(String id) {

		Editor ed = mPrefs.edit();
		ed.putString(KEY_C2DM_REGISTRATION_ID, id);
		ed.commit();
	}
	
	/**
	 * Defaults to an empty string rather than NODATA.
	 */
	public String getC2DMRegistrationId() {
		
		return mPrefs.getString(KEY_C2DM_REGISTRATION_ID, "");
	
	}

	/**
	 * From stored words of at most four characters that contain key and differ from problem,
	 * ignoring case, returns one at random; otherwise "". Example: words apple, ant, tea with key
	 * "a" and problem "ant" leave only tea.
	 */
	public String getCandidateWord(String key, String problem) {
		
		String word = "";
		
		List<String> list = new ArrayList<String>();
		
		String result = mPrefs.getString(KEY_WORDS, NODATA);
		
		if(!result.equalsIgnoreCase(NODATA)) {		
			String[] array = result.split(TOKENIZER);
		
			int length = array.length;
			String set = null;
			for(int i = 0; i < length; i++) {
				set = array[i];
				
				if(set.length() > 4) continue;
				
				if(set.contains(key) && !set.equalsIgnoreCase(problem)) {
					list.add(set);
				}
			}
			
			if(list.size() == 0) return word;

			Random ran = new Random();

			word = list.get(ran.nextInt(list.size()));

		}
		
		return word;
	}
	
	/**
	 * True for any stored value, even the empty string that addWords writes for an empty array.
	 */
	public boolean hasWords() {
		boolean result = true;
		String original = mPrefs.getString(KEY_WORDS, NODATA);
		if(original.equalsIgnoreCase(NODATA)) {
			result = false;
		}
		
		return result;
	}

	public boolean hasTrendWords() {
		boolean result = true;
		String original = mPrefs.getString(KEY_TREND_WORDS, NODATA);
		if(original.equalsIgnoreCase(NODATA)) {
			result = false;
		}

		return result;
	}

	/**
	 * Returns three words drawn at random, distinct when compared ignoring case. It returns null
	 * when the stored list splits into fewer than three pieces, which includes the unset case,
	 * since NODATA splits into one piece.
	 */
	public String[] getRandomWord() {

		String[] result = new String[3];

		String original = mPrefs.getString(KEY_WORDS, NODATA);
		
		int count = 0;

		String[] token = original.split(TOKENIZER);

		int length = token.length;

		if(length < 3) {

			result = null;

		} else {

			count = 0;

			Random ran = new Random();
			
			while(count < 3) {

				int index = ran.nextInt(length);
				
				String tmp = token[index];
				
				boolean dup = false;

				for(int i = 0; i < count; i++) {
					if(result[i].equalsIgnoreCase(tmp)) {
						dup = true;
					}
				}

				if(!dup) {
					result[count] = tmp;
					count++;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Uniform random pick from a fixed list of animal names.
	 */
	public String getRandomName() {
		
		String[] array = {"사자", "호랑이", "펭귄", "강아지", 
				"고양이", "독수리", "매", "비둘기", "토끼", "거북이", "다람쥐", "개구리",
				"여우", "늑대", "상어", "참치", "고등어", "캥거루", "달팽이", "말", "조랑말",
				"참새", "미꾸라지", "곰", "새앙쥐", "기린", "하마", "악어"};
		
		Random ran = new Random();
		int index = ran.nextInt(array.length);
		
		return array[index];
	}
	
	public void setAlarm(boolean on) {
		Editor ed = mPrefs.edit();
		ed.putBoolean(KEY_ALARM, on);
		ed.commit();
	}
	
	/**
	 * Alarm is treated as on until setAlarm stores a value.
	 */
	public boolean isOnAlarm() {
		return mPrefs.getBoolean(KEY_ALARM, true);
	}
	
	public void setSound(boolean on) {
		Editor ed = mPrefs.edit();
		ed.putBoolean(KEY_SOUND, on);
		ed.commit();
	}
	
	/**
	 * Sound counts as on only if the stored setting, which defaults to true, is set and the ringer
	 * is in normal mode; silent, vibrate or a missing AudioManager all give false.
	 */
	public boolean isOnSound() {
		boolean result = mPrefs.getBoolean(KEY_SOUND, true);
		
		result = result && (mAudioManager != null && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
		
		return result;
	}
	
	/**
	 * No method here writes false to this flag, or to the agree and penting flags below, so once
	 * set they stay set.
	 */
	public void setShownStartGuide() {
		Editor ed = mPrefs.edit();
		ed.putBoolean(KEY_SHOWN_START_GUIDE, true);
		ed.commit();
	}
	
	public boolean isShownStartGuide() {
		return mPrefs.getBoolean(KEY_SHOWN_START_GUIDE, false);
	}
	
	public void setAgree() {
		Editor ed = mPrefs.edit();
		ed.putBoolean(KEY_AGREE, true);
		ed.commit();
	}
	
	public boolean isAgree() {
		boolean result = mPrefs.getBoolean(KEY_AGREE, false);
		
		return result;
	}
	
	public void setPenting() {
		Editor ed = mPrefs.edit();
		ed.putBoolean(KEY_PENTING, true);
		ed.commit();
	}
	
	public boolean isPenting() {
		return mPrefs.getBoolean(KEY_PENTING, false);
	}
	
	public void setContactUpdateTime(long time) {
		
		Editor ed = mPrefs.edit();
		ed.putLong(KEY_CONTACT_UPDATE_TIME, time);
		ed.commit();
	}
	
	public long getContactUpdateTime() {
		
		return mPrefs.getLong(KEY_CONTACT_UPDATE_TIME, 0);
	}
	
	/**
	 * Prepends the newest entry. When the joined text splits into more than MAX_ACTIVITY_STREAM
	 * pieces, everything from the last TOKENIZER onward is cut off, trimming the tail where the
	 * oldest text sits.
	 */
	public void addActivityStream(String activity) {
		
		String origin = mPrefs.getString(KEY_ACTIVITY_STREAM, "");
		
		String target = activity + TOKENIZER + origin;
		
		String[] token = target.split(TOKENIZER);
		
		int length = token.length;
		
		if(length > MAX_ACTIVITY_STREAM) {
			target = target.substring(0, target.lastIndexOf(TOKENIZER));
		}
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_ACTIVITY_STREAM, target);
		ed.commit();
	}
	
	/**
	 * Newest first; with nothing stored, splitting "" yields one empty element.
	 */
	public String[] getActivityStream() {
		
		String activity = mPrefs.getString(KEY_ACTIVITY_STREAM, "");
		
		String[] token = activity.split(TOKENIZER);
		
		return token;
	}
	
	/**
	 * Stored independently of the stream; callers set it with putNewActivityCount.
	 */
	public int getNewActivityCount() {
		return mPrefs.getInt(KEY_NEW_ACTIVITY_COUNT, 0);
	}
	
	public void putNewActivityCount(int count) {

		Editor ed = mPrefs.edit();
		ed.putInt(KEY_NEW_ACTIVITY_COUNT, count);
		ed.commit();
	}
	
	public void putClientVersion(float version) {
		
		Editor ed = mPrefs.edit();
		ed.putFloat(KEY_CLIENT_VERSION, version);
		ed.commit();
	}
	
	/**
	 * Reads 0 until a version has been stored.
	 */
	public float getClientVersion() {
		
		return mPrefs.getFloat(KEY_CLIENT_VERSION, 0);
	}
	
	/**
	 * Cuts out only the first occurrence of the activity's text, which must be present in the
	 * stored stream.
	 */
	public void removeActivity(String activity) {
		
		String origin = mPrefs.getString(KEY_ACTIVITY_STREAM, "");
		
		int index = origin.indexOf(activity);
		
		int last = index + activity.length();
		
		String target = "";
		
		target = origin.substring(0, index) + origin.substring(last);
		
		Editor ed = mPrefs.edit();
		ed.putString(KEY_ACTIVITY_STREAM, target);
		ed.commit();
		
		
	}
}
