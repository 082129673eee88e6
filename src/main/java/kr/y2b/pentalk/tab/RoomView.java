/*
 * Shows the user's conversation rooms as a list with at most one row per partner, merged from
 * locally stored active talks and from the server's talk list. selectTab fills the list from
 * DatabaseManager right away and, if the last update is over 20 seconds old, also requests new
 * talks. The reply comes back through onResponseCommunication and is passed to RoomHandler, which
 * merges it and refreshes the adapter. roomList is shared by the adapter, the click listeners and
 * both merge paths, and setActivity must run before any of them because they all use mAct.
 */
package kr.y2b.pentalk.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.AnswerPlayActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.MyAnswerActivity;
import kr.y2b.pentalk.act.TalkHistoryActivity;
import kr.y2b.pentalk.act.WordChooseActivity;
import kr.y2b.pentalk.atom.Room;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.util.ImageUtil;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a tab page and the receiver of network replies, so the same instance is passed as
 * the callback to CommunicationManager.
 */
public class RoomView extends LinearLayout implements ITabView, ICommunicationCallback {

	private Activity mAct;

	private ListView mListView;

	private Button mRandom;

	/**
	 * Same list object the adapter wraps, so every change here needs notifyDataSetChanged before
	 * the ListView shows it.
	 */
	private ArrayList<Room> roomList;

	private RoomItemAdapter roomItemAdapter;
	
	RoomHandler mHandler;
	/**
	 * Row position taken from the clicked view's tag and read again later inside a posted
	 * Runnable.
	 */
	private int mSelected;
	
	private final int MSG_GET_TALKS = 1;
	private final int MSG_RANDOM_PLAY = 3;

	/**
	 * Copied from the "matching" field of each talks response and used only to set whether the
	 * random button is enabled after that response is merged.
	 */
	private boolean isPenting;

	/**
	 * Only calls super: no layout is inflated and the handler, list and listeners stay null, so
	 * only the two-argument constructor gives a working view.
	 */
	public RoomView(Context context) {
		super(context);
	}

	public RoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The room_tab layout must be added before the findViewById calls below, which search this
		// view's children.
		addView(li.inflate(R.layout.room_tab, null));
		
		mHandler = new RoomHandler();

		mListView = (ListView) findViewById(R.id.room_list);
		mRandom = (Button) findViewById(R.id.random_button);

		roomList = new ArrayList<Room>();
		roomItemAdapter = new RoomItemAdapter(context, R.layout.room_item, roomList);
		mListView.setAdapter(roomItemAdapter);
		mListView.setCacheColorHint(Color.LTGRAY);
		mRandom.setOnClickListener(new RandomListener());
		
		// The pending flag is kept in DatabaseManager by RandomListener, so a newly built view
		// also starts with the button disabled while a match request is open.
		if (DatabaseManager.getInstance().isPenting()) {
			mRandom.setEnabled(false);
		} else {
			mRandom.setEnabled(true);
		}

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes roomList directly, which matches the adapter because the
				// adapter wraps this list.
				Room room = roomList.get(position);
				if (room != null) {
					String talkKey = room.getTalkKey();
					String partnerKey = room.getPartnerKey();
					String partnerName = room.getPartnerName();
					String partnerPhoto = room.getPartnerPhoto();
					Bundle deleteArgs = new Bundle();
					deleteArgs.putString("talkKey", talkKey);
					deleteArgs.putString("partnerKey", partnerKey);
					deleteArgs.putString("partnerName", partnerName);
					deleteArgs.putString("partnerPhoto", partnerPhoto);
					mAct.showDialog(MainActivity.DIALOG_ROOM, deleteArgs);
				}
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// The tag is the position stored by RoomItemAdapter.getView for this row.
				mSelected = (Integer)v.getTag();
				
				// Posting defers the activity start until after the click callback returns, and
				// the room is looked up again from mSelected when the Runnable runs.
				mHandler.post(new Runnable() {
					public void run() {
						Room room = roomList.get(mSelected);
						// New-talk and answering rooms open MyAnswerActivity, watching opens
						// AnswerPlayActivity with both the new and old talk keys, asking opens
						// WordChooseActivity, and waiting opens TalkHistoryActivity without the
						// single-top flag; any other state does nothing.
						switch (room.getState()) {
						case DatabaseManager.STATE_NEW_TALK:
						case DatabaseManager.STATE_ANSWERING: {
							String talkKey = room.getTalkKey();
							Intent intent = new Intent(mAct, MyAnswerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("talkKey", talkKey);
							mAct.startActivity(intent);
						}
							break;
						case DatabaseManager.STATE_WATCHING: {
							String newKey = room.getTalkKey();
							String oldKey = room.getOldKey();
							String partnerKey = room.getPartnerKey();
							String partnerName = room.getPartnerName();
							String partnerPhoto = room.getPartnerPhoto();
							String partnerGender = room.getPartnerGender();

							Intent intent = new Intent(mAct, AnswerPlayActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("newKey", newKey);
							intent.putExtra("oldKey", oldKey);
							intent.putExtra("partnerKey", partnerKey);
							intent.putExtra("partnerName", partnerName);
							intent.putExtra("partnerPhoto", partnerPhoto);
							intent.putExtra("partnerGender", partnerGender);
							mAct.startActivity(intent);
						}
							break;
						case DatabaseManager.STATE_ASKING: {
							String partnerKey = room.getPartnerKey();
							String partnerName = room.getPartnerName();
							String partnerPhoto = room.getPartnerPhoto();
							String partnerGender = room.getPartnerGender();

							Intent intent = new Intent(mAct, WordChooseActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("partnerKey", partnerKey);
							intent.putExtra("partnerName", partnerName);
							intent.putExtra("partnerPhoto", partnerPhoto);
							intent.putExtra("partnerGender", partnerGender);
							mAct.startActivity(intent);
						}
							break;
						case DatabaseManager.STATE_WAITING: {
							String partnerKey = room.getPartnerKey();
							String partnerName = room.getPartnerName();
							String partnerPhoto = room.getPartnerPhoto();
							Intent intent = new Intent(mAct, TalkHistoryActivity.class);
							intent.putExtra("partnerKey", partnerKey);
							intent.putExtra("partnerName", partnerName);
							intent.putExtra("partnerPhoto", partnerPhoto);
							mAct.startActivity(intent);
						}
							break;
						}
					} });
			}
		});
	}
	
	/**
	 * Posts the user key to /match and shows loading. It also disables the button and records the
	 * pending state in DatabaseManager until a talks response reports the matching flag.
	 */
	private class RandomListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("user", DatabaseManager.getInstance().getUserKey());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CommunicationManager.getInstance().sendPostRequest(RoomView.this, "/match", obj.toString());
			((MainActivity) mAct).beginLoading();
			mRandom.setEnabled(false);
			DatabaseManager.getInstance().setPenting();
		}

	}

	// Need handler for callbacks to the UI thread
	private class RoomHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String response = (String) msg.obj;
			switch (msg.what) {
			// The button state is decided only after parsing, because parseResponse is what
			// updates isPenting from the server.
			case MSG_GET_TALKS:
				parseResponse(response);
				if (isPenting) {
					mRandom.setEnabled(false);
				} else {
					mRandom.setEnabled(true);
				}
				((MainActivity) mAct).stopLoading();
				roomItemAdapter.notifyDataSetChanged();
				break;
			case MSG_RANDOM_PLAY:
				try {
					JSONObject jsonObj = new JSONObject(response);
					String second = jsonObj.getString("second");
					// A missing, empty or literal "null" second user means no partner has been
					// paired yet, so only a toast is shown.
					if (second == null || second.length() == 0 || second.equalsIgnoreCase("null")) {
						// 대기중
						post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getContext(), R.string.random_waiting, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						// When paired, the partner's details come from the "first" object of the
						// reply.
						JSONObject jsonPartnerUser = jsonObj.getJSONObject("first");
						String partnerKey = jsonPartnerUser.getString("key");
						String partnerName = jsonPartnerUser.getString("name");
						String partnerPhoto = jsonPartnerUser.getString("pic");
						String partnerGender = jsonPartnerUser.getString("gender");
						String[] talks = DatabaseManager.getInstance().getTalksWith(partnerKey);
						// A new-word screen is opened only when no stored talk with this partner
						// exists; otherwise the match reply changes nothing on screen.
						if (talks == null || talks.length == 0) {
							Intent intent = new Intent(mAct, WordChooseActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("partnerKey", partnerKey);
							intent.putExtra("partnerName", partnerName);
							intent.putExtra("partnerPhoto", partnerPhoto);
							intent.putExtra("partnerGender", partnerGender);
							mAct.startActivity(intent);
						}
					}
				} catch (JSONException e) {
					// A reply that cannot be parsed leaves the random button disabled.
					mRandom.setEnabled(false);
					e.printStackTrace();
				}
				break;
			}
		}
	}

	// Bubble sort of the rooms by state, ascending
	private void sortRoomList() {
		for (int i = 0; i < roomList.size() - 1; i++) {
			for (int j = 0; j < roomList.size() - i - 1; j++) {
				Room r1 = roomList.get(j);
				Room r2 = roomList.get(j + 1);
				r1.getState();
				r2.getState();
				
				if (r1.getState() > r2.getState()) {
					roomList.set(j, r2);
					roomList.set(j + 1, r1);
				}
			}
		}
	}

	/**
	 * Matches the first room whose talk key equals the argument, ignoring case. It records the key
	 * as hidden so that both merge paths skip it later through isHideRoom. If no room matches,
	 * nothing is recorded but the adapter is still notified.
	 */
	public void hideRoom(String talkKey) {

		for (int i = 0; i < roomList.size(); i++) {
			Room room = roomList.get(i);
			if (room.getTalkKey().equalsIgnoreCase(talkKey)) {
				DatabaseManager.getInstance().addHideTalk(talkKey);
				roomList.remove(i);
				break;
			}
		}
		roomItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Each talk is cached raw under its key, written to the database as a new or updated record,
	 * then folded into the room for its partner. A JSONException stops the loop, so talks already
	 * handled stay merged and later ones are dropped.
	 */
	private void parseResponse(String response) {

		try {
			JSONObject obj = new JSONObject(response);
			String time = obj.getString("time");
			isPenting = obj.getBoolean("matching");

			JSONArray talks = obj.getJSONArray("talks");

			for (int i = 0; i < talks.length(); i++) {
				JSONObject talk = (JSONObject) talks.get(i);

				String talkKey = talk.getString("key");

				CacheManager.getInstance().put(talkKey, talk.toString());

				JSONObject userFrom = talk.getJSONObject("userFrom");
				JSONObject userTo = talk.getJSONObject("userTo");

				String date = talk.getString("createdTime");
				// Keeps the text before the first dot, so "123.456" becomes "123"; a value without
				// a dot is kept whole.
				if (!date.equalsIgnoreCase("no!da^ta")) {
					StringTokenizer token = new StringTokenizer(date, ".");
					date = token.nextToken();
				}
				String pic = talk.getString("pic");
				String word = talk.getString("word");
				String event = talk.getString("event");
				String eventWord = talk.getString("event_word");
				String id = talk.getString("id");
				int width = talk.getInt("width");
				int combo = talk.getInt("combo");
				boolean isCorrect = talk.getBoolean("isCorrect");
				// Converted to a string because setTalkData takes only string fields.
				String tempCorrect = "false";
				if (isCorrect) {
					tempCorrect = "true";
				}

				String userFromKey = userFrom.getString("key");
				String userToKey = userTo.getString("key");

				if (pic == null || pic.length() == 0 || pic.equalsIgnoreCase("null")) {
					pic = "no!da^ta";
				}

				if (eventWord == null || eventWord.length() == 0 || eventWord.equalsIgnoreCase("null")) {
					eventWord = "no!da^ta";
				}

				String userName = null;
				String userPhoto = null;
				String userGender = null;
				String isSending = null;
				String partnerKey = null;

				// The partner is whichever side is not the current user; if the user sent the
				// talk, isSending is "true" and the partner's details come from userTo.
				if (userFromKey.equalsIgnoreCase(DatabaseManager.getInstance().getUserKey())) {
					isSending = "true";
					partnerKey = userToKey;

					userName = userTo.getString("name");
					userPhoto = userTo.getString("pic");
					userGender = userTo.getString("gender");
				} else {
					isSending = "false";
					partnerKey = userFromKey;

					userName = userFrom.getString("name");
					userPhoto = userFrom.getString("pic");
					userGender = userFrom.getString("gender");
				}

				// Empty or literal "null" values are replaced with the same marker string the
				// database calls return when a record is absent.
				if (userName == null || userName.length() == 0 || userName.equalsIgnoreCase("null")) {
					userName = "no!da^ta";
				}

				if (userPhoto == null || userPhoto.length() == 0 || userPhoto.equalsIgnoreCase("null")) {
					userPhoto = "no!da^ta";
				}

				String talkData = null;
				boolean isAdd = true;
				// db에 해당 partner가 active한 talk가 존재한다면
				talkData = DatabaseManager.getInstance().getActiveTalk(partnerKey);
				
				// 자신이 친구를 추가했다면 
				String friendData = DatabaseManager.getInstance().getFriend(partnerKey);
				// A saved friend record replaces the server's name, photo and gender with its
				// fields 0, 3 and 6.
				if (!friendData.equalsIgnoreCase("no!da^ta")) {
					String[] friend = friendData.split(":!:");
					userName = friend[0];
					userPhoto = friend[3];
					userGender = friend[6];
				}
				
				
				if (!talkData.equalsIgnoreCase("no!da^ta")) {
					String[] talkToken = talkData.split(":!:");
					// Only a record with exactly TALKS_COLUMN_NUM fields is trusted; field 12 is
					// its talk key, and a matching key means this talk is already stored and only
					// needs updating.
					if (talkToken.length == DatabaseManager.TALKS_COLUMN_NUM) {
						String storedTalkKey = talkToken[12];
						// 가져온 talk key가 DB에 있는 talk key와 동일하다면
						if (storedTalkKey.equalsIgnoreCase(talkKey)) {
							isAdd = false;
						}
					} else {
						// A stored record with the wrong field count skips this talk entirely,
						// leaving both the database and roomList unchanged for it.
						continue;
					}
				}
				
				// 존재하지 않을 경우
				if (isAdd) {
					talkData = DatabaseManager.getInstance().addTalk(date, isSending, partnerKey, eventWord, event, Integer.toString(width), word,
							talkKey, userName, userPhoto, Integer.toString(combo), pic, id, userGender);
				} else {
					talkData = DatabaseManager.getInstance().setTalkData(talkData, eventWord, tempCorrect, userName, userPhoto, userGender);
				}
				// Both branches return the stored record as one ":!:"-joined string, and field 10
				// of it is the old key passed on to AnswerPlayActivity.
				String[] talkArray = talkData.split(":!:");
				String oldKey = talkArray[10];
				boolean isUpdate = false;

				// Rooms are keyed by partner, not by talk, so a newer talk with the same partner
				// overwrites that room in place.
				for (int k = 0; k < roomList.size(); k++) {
					Room room = roomList.get(k);
					if (room.getPartnerKey().equalsIgnoreCase(partnerKey)) {
						int state = DatabaseManager.getInstance().getRoomState(talkData);
						room.setTalkKey(talkKey);
						room.setState(state);
						room.setPartnerName(userName);
						room.setPartnerPhoto(userPhoto);
						room.setPartnerGender(userGender);
						room.setOldKey(oldKey);
						// The combo shown is left unchanged while the room is in the watching
						// state.
						if (state != DatabaseManager.STATE_WATCHING) {
							room.setCombo(combo);
						}
						isUpdate = true;
						break;
					}
				}

				if (!isUpdate) {
					// A talk key the user has hidden never produces a new row, but an existing row
					// for the same partner is still updated above.
					if (!DatabaseManager.getInstance().isHideRoom(talkKey)) {
						roomList.add(new Room(talkKey, userName, userPhoto, partnerKey, combo, DatabaseManager.getInstance().getRoomState(talkData),
								userGender, oldKey));
					}
				}

				// This timestamp is what selectTab compares against to throttle refreshes.
				DatabaseManager.getInstance().setTalksUpdateTime(System.currentTimeMillis());

				sortRoomList();
			}
			// The server time is saved only when talks arrived, so the next request asks only for
			// talks after it.
			if (talks.length() != 0) {
				DatabaseManager.getInstance().setTalksGetTime(time);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void selectTab(boolean isSelect) {
		if (isSelect) {
			setVisibility(VISIBLE);
			((MainActivity) mAct).stopLoading();
			((MainActivity) mAct).setNaviTitle(getResources().getString(R.string.tab_second));
			// 1000 * 20 is 20000 ms; if the last merge was 15 seconds ago no request is sent, and
			// at 25 seconds one is.
			if (System.currentTimeMillis() - DatabaseManager.getInstance().getTalksUpdateTime() > 1000 * 20) {
				String last = DatabaseManager.getInstance().getTalksGetTime();
				CommunicationManager commManager = CommunicationManager.getInstance();
				// The first fetch has no saved server time and asks for all talks; later fetches
				// add ?last= with the saved time.
				if (last.equalsIgnoreCase("no!da^ta")) {
					commManager.sendGetRequest(this, "/talks/" + DatabaseManager.getInstance().getUserKey());
				} else {
					commManager.sendGetRequest(this, "/talks/" + DatabaseManager.getInstance().getUserKey() + "?last=" + last);
				}
				((MainActivity) mAct).beginLoading();
			}
			// Local records are merged on every selection, whether or not a request was sent, so
			// stored rooms appear before the server replies.
			String[] data = DatabaseManager.getInstance().getAllActiveTalk();

			for (int i = 0; i < data.length; i++) {
				String[] token = data[i].split(":!:");
				// A record with the wrong field count returns from the method, so the remaining
				// records are not merged on this selection.
				if (token.length != DatabaseManager.TALKS_COLUMN_NUM) {
					return;
				}

				// Field positions in a talk record: 2 partner key, 9 combo, 10 old key, 12 talk
				// key, 13 name, 14 photo, 18 gender.
				String partnerKey = token[2];
				int combo = Integer.parseInt(token[9]);
				String talkKey = token[12];
				String userName = token[13];
				String userPhoto = token[14];
				String userGender = token[18];
				String oldKey = token[10];
				// 자신이 친구를 추가했다면
				String friendData = DatabaseManager.getInstance().getFriend(partnerKey);

				if (!friendData.equalsIgnoreCase("no!da^ta")) {
					String[] friend = friendData.split(":!:");
					userName = friend[0];
					userPhoto = friend[3];
					userGender = friend[6];
				}

				boolean isUpdate = false;
				for (int k = 0; k < roomList.size(); k++) {
					Room room = roomList.get(k);
					if (room.getPartnerKey().equalsIgnoreCase(partnerKey)) {
						int state = DatabaseManager.getInstance().getRoomState(data[i]);
						room.setTalkKey(talkKey);
						room.setState(state);
						room.setPartnerKey(partnerKey);
						room.setPartnerName(userName);
						room.setPartnerPhoto(userPhoto);
						room.setPartnerGender(userGender);
						room.setCombo(combo);
						room.setOldKey(oldKey);
						isUpdate = true;
						break;
					}
				}

				if (!isUpdate) {
					if (!DatabaseManager.getInstance().isHideRoom(talkKey)) {
						roomList.add(new Room(talkKey, userName, userPhoto, partnerKey, combo, DatabaseManager.getInstance().getRoomState(data[i]), userGender, oldKey));
					}
				}
				sortRoomList();
				roomItemAdapter.notifyDataSetChanged();
			}
		} else {
			// INVISIBLE hides the tab but keeps its layout space.
			setVisibility(INVISIBLE);
		}
	}

	@Override
	public void setActivity(Activity act) {
		mAct = act;
	}

	@Override
	public void onResponseCommunication(String cmd, boolean isSuccess, String result) {
		// Commands are matched by substring. The talks response is parsed in the handler, on the UI
		// thread, because parsing changes the list the adapter shows.
		if (cmd.contains("/talks/" + DatabaseManager.getInstance().getUserKey())) {
			// A failed talks request only ends the loading indicator below.
			if (isSuccess) {
				Message msg = mHandler.obtainMessage(MSG_GET_TALKS, result);
				mHandler.sendMessage(msg);
			}
		} else if (cmd.contains("/match")) {
			if (isSuccess) {
				Message msg = mHandler.obtainMessage(MSG_RANDOM_PLAY, result);
				mHandler.sendMessage(msg);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// No match was asked for, so random play may be tried again.
						mRandom.setEnabled(true);
						Toast.makeText(getContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
					}
				});

			}
		}
		((MainActivity) mAct).stopLoading();
	}

	/**
	 * Binds each Room to a room_item row: name, combo badge coloured by gender, status text, photo
	 * and a marker.
	 */
	public class RoomItemAdapter extends ArrayAdapter<Room> {

		public RoomItemAdapter(Context context, int textViewResourceId, ArrayList<Room> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when one is passed in, so every field below is set on each
			// call to overwrite the old row's values.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.room_item, null);
			}

			Room room = getItem(position);
			if (room != null) {
				StyledTextView room_name = (StyledTextView) v.findViewById(R.id.friend_name);
				StyledTextView room_status = (StyledTextView) v.findViewById(R.id.room_status);
				StyledTextView room_combo = (StyledTextView) v.findViewById(R.id.room_combo);
				ImageView friend_photo = (ImageView) v.findViewById(R.id.friend_photo);
				ImageView room_marker = (ImageView) v.findViewById(R.id.room_marker);

				if (room_name != null) {
					room_name.setText(room.getPartnerName());
				}
				if (room_combo != null) {
					room_combo.setText(Integer.toString(room.getCombo()));
					// "male" and "female" match regardless of case; any other gender gets the
					// default badge background.
					if (room.getPartnerGender().equalsIgnoreCase("male")) {
						room_combo.setBackgroundResource(R.drawable.status_man);
					} else if (room.getPartnerGender().equalsIgnoreCase("female")) {
						room_combo.setBackgroundResource(R.drawable.status_woman);
					} else {
						room_combo.setBackgroundResource(R.drawable.friend_status);
					}
				}
				if (room_status != null) {
					String status = "";
					// A state not listed leaves the status text empty.
					switch (room.getState()) {
					case DatabaseManager.STATE_WAITING:
						status = mAct.getResources().getString(R.string.room_status1);
						break;
					case DatabaseManager.STATE_ASKING:
						status = mAct.getResources().getString(R.string.room_status3);
						break;
					case DatabaseManager.STATE_ANSWERING:
						status = mAct.getResources().getString(R.string.room_status2);
						break;
					case DatabaseManager.STATE_WATCHING:
						status = mAct.getResources().getString(R.string.room_status4);
						break;
					case DatabaseManager.STATE_NEW_TALK:
						status = mAct.getResources().getString(R.string.room_status5);
						break;
					}

					room_status.setText(status);
				}
				if (friend_photo != null) {
						ImageUtil.setImageView(friend_photo, mAct.getPackageName(), room.getPartnerPhoto());
				}

				if (room_marker != null) {
					// The marker is visible only for rooms in the watching or new-talk states.
					if (room.getState() == DatabaseManager.STATE_WATCHING) {
						room_marker.setVisibility(View.VISIBLE);
					} else if (room.getState() == DatabaseManager.STATE_NEW_TALK) {
						room_marker.setVisibility(View.VISIBLE);
					} else {
						room_marker.setVisibility(View.INVISIBLE);
					}
				}
			}
			// The position is stored even when the item is null, because the click listener reads
			// it from the tag.
			v.setTag(position);
			return v;
		}
	}
}
