/*
 * Shows a friend's profile, passed as a Friend parcelable under "user", with a single action
 * button whose label and target screen depend on the state of the active talk with that friend.
 * The state and partner details come from DatabaseManager rows, stored as strings split on ":!:"
 * and read by fixed column index. Clicking the button starts a game, answer, replay or history
 * screen for a result, and any result returning to onActivityResult closes this screen. Tapping
 * the photo opens a full picture view, and tapping the header closes the screen.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.atom.Friend;
import kr.y2b.pentalk.atom.Room;
import kr.y2b.pentalk.database.DatabaseManager;

public class UserInfoActivity extends Activity {
	private LinearLayout mHeaderLayout;

	private TextView mUserName;
	private Button mPlayGame;

	private TextView mUserStatus;
	private ImageView mUserImg;
	private ImageView mComboImage;
	private TextView mTalkCombo;

	private Friend mFriend;

	/**
	 * Extra key under which the whole Friend parcelable is passed to UserInfoPicActivity.
	 */
	public static final String INTENT_USER_PHOTO = "userphoto";

	private String activeTalk;
	private int state;
	private Room mRoom;
	private int combo;

	/**
	 * Request codes for the screens started from the play button; onActivityResult does not tell
	 * them apart.
	 */
	public static final int USERINFO_INTENT_PLAY_NEW = 1;
	public static final int USERINFO_INTENT_PLAY_ANSWERING = 2;
	public static final int USERINFO_INTENT_PLAY_ASKING = 3;
	public static final int USERINFO_INTENT_PLAY_WATCHING = 4;
	public static final int USERINFO_INTENT_WAITING_GAME = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mFriend = (Friend) getIntent().getExtras().getParcelable("user");

		DatabaseManager dm = DatabaseManager.getInstance();
		// The returned row is compared with a marker literal that means there is no active talk.
		activeTalk = dm.getActiveTalk(mFriend.getKey());
		if (!activeTalk.equalsIgnoreCase("no!da^ta")) {
			state = dm.getRoomState(activeTalk);

			// Fields are read by position: index 9 is the combo count, 2 the partner key, 12 the
			// record key, 13 to 14 name and photo, 18 gender and 10 the old key.
			String[] s = activeTalk.split(":!:");
			// parseInt throws NumberFormatException if column 9 is not a whole number.
			combo = Integer.parseInt(s[9]);
			String partnerKey = s[2];
			String recordKey = s[12];
			String partnername = s[13];
			String partnerphoto = s[14];
			String partnergender = s[18];
			String oldKey = s[10];
			mRoom = new Room(recordKey, partnername, partnerphoto, partnerKey, combo, state, partnergender, oldKey);
		} else {
			// With no active talk mRoom stays null; only the STATE_NONE_GAME button branch runs
			// then, and it reads mFriend instead.
			state = DatabaseManager.STATE_NONE_GAME;
			combo = 1;
		}
		
		mTalkCombo = (TextView) findViewById(R.id.game_combo_text);
		mTalkCombo.setText(combo + "");

		final String gender = mFriend.getGender();
		mComboImage = (ImageView) findViewById(R.id.game_combo);
		// Compared case-insensitively; any other value, including an empty one, gets the neutral
		// combo image.
		if(gender.equalsIgnoreCase("male")) {
			mComboImage.setImageResource(R.drawable.image_combo_male);
		} else if(gender.equalsIgnoreCase("female")) {
			mComboImage.setImageResource(R.drawable.image_combo_female);
		} else {
			mComboImage.setImageResource(R.drawable.image_combo);
		}
		
		mUserImg = (ImageView) findViewById(R.id.user_photo);

		String photo = mFriend.getPhoto();

		// The photo is looked up as <photo>.jpeg in the app's data directory; if it is absent the
		// bundled placeholder is shown, with no download.
		String path = "/data/data/" + getPackageName();
		String imgPath = path + "/" + photo + ".jpeg";
		File f = new File(imgPath);

		if (f.isFile()) {
			Drawable d = new BitmapDrawable(f.getAbsolutePath());
			mUserImg.setImageDrawable(d);
		} else {
			mUserImg.setImageResource(R.drawable.bear);
		}

		// Started with startActivity, not for a result, so returning from the picture view leaves
		// this screen open.
		mUserImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserInfoActivity.this, UserInfoPicActivity.class);
				i.putExtra(INTENT_USER_PHOTO, mFriend);
				startActivity(i);
			}
		});

		mUserName = (TextView) findViewById(R.id.user_name);
		mUserName.setText(mFriend.getName());

		mUserStatus = (TextView) findViewById(R.id.user_status);
		// The marker literal stands for a missing status and is shown as empty text.
		if (!mFriend.getStatus().equals("no!da^ta")) {
			mUserStatus.setText(mFriend.getStatus());
		} else {
			mUserStatus.setText("");
		}

		mPlayGame = (Button) findViewById(R.id.buttonPlayGame);
		mPlayGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == DatabaseManager.STATE_NONE_GAME) { // new play
					String partnerKey = mFriend.getKey();
					String partnerName = mFriend.getName();
					String partnerPhoto = mFriend.getPhoto();
					String partnerGender = mFriend.getGender();
					Intent intent = new Intent(UserInfoActivity.this, WordChooseActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("partnerKey", partnerKey);
					intent.putExtra("partnerName", partnerName);
					intent.putExtra("partnerPhoto", partnerPhoto);
					intent.putExtra("partnerGender", partnerGender);
					startActivityForResult(intent, USERINFO_INTENT_PLAY_NEW);
				} else if (state == DatabaseManager.STATE_ANSWERING || state == DatabaseManager.STATE_NEW_TALK) {
					String talkKey = mRoom.getTalkKey();
					
					Intent intent = new Intent(UserInfoActivity.this, MyAnswerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("talkKey", talkKey);
					startActivityForResult(intent, USERINFO_INTENT_PLAY_ANSWERING);
				} else if (state == DatabaseManager.STATE_ASKING) {
					// An asking state goes to word choice like a new game, but takes the partner
					// details from the stored room.
					String partnerKey = mRoom.getPartnerKey();
					String partnerName = mRoom.getPartnerName();
					String partnerPhoto = mRoom.getPartnerPhoto();
					String partnerGender = mRoom.getPartnerGender();
					Intent intent = new Intent(UserInfoActivity.this, WordChooseActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("partnerKey", partnerKey);
					intent.putExtra("partnerName", partnerName);
					intent.putExtra("partnerPhoto", partnerPhoto);
					intent.putExtra("partnerGender", partnerGender);
					startActivityForResult(intent, USERINFO_INTENT_PLAY_ASKING);
				} else if (state == DatabaseManager.STATE_WATCHING) {
					String talkKey = mRoom.getTalkKey();
					DatabaseManager dm = DatabaseManager.getInstance();
					String t = dm.getTalk(talkKey);
					String[] a = t.split(":!:");
					// The replay opens only when the talk row has exactly TALKS_COLUMN_NUM fields;
					// otherwise the click does nothing. Column 10 of the row is sent as the old
					// key.
					if (a.length == DatabaseManager.TALKS_COLUMN_NUM) {
						String newKey = talkKey;
						String oldKey = a[10];
						String partnerKey = mRoom.getPartnerKey();
						String partnerName = mRoom.getPartnerName();
						String partnerPhoto = mRoom.getPartnerPhoto();
						String partnerGender = mRoom.getPartnerGender();

						Intent intent = new Intent(UserInfoActivity.this, AnswerPlayActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("newKey", newKey);
						intent.putExtra("oldKey", oldKey);
						intent.putExtra("partnerKey", partnerKey);
						intent.putExtra("partnerName", partnerName);
						intent.putExtra("partnerPhoto", partnerPhoto);
						intent.putExtra("partnerGender", partnerGender);
						startActivityForResult(intent, USERINFO_INTENT_PLAY_WATCHING);
					}
				} else if (state == DatabaseManager.STATE_WAITING) { // waiting game
					String partnerKey = mRoom.getPartnerKey();
					String partnerName = mRoom.getPartnerName();
					String partnerPhoto = mRoom.getPartnerPhoto();

					// Extras match the keys TalkHistoryActivity reads in onCreate.
					Intent intent = new Intent(UserInfoActivity.this, TalkHistoryActivity.class);
					intent.putExtra("partnerKey", partnerKey);
					intent.putExtra("partnerName", partnerName);
					intent.putExtra("partnerPhoto", partnerPhoto);
					startActivityForResult(intent, USERINFO_INTENT_WAITING_GAME);
				}
			}
		});
		// The label follows the same state chain as the click handler; a state matching none of
		// them keeps the layout's default text and the click does nothing.
		if (state == DatabaseManager.STATE_NONE_GAME) {
			mPlayGame.setText(R.string.button_play_game);
		} else if (state == DatabaseManager.STATE_ANSWERING || state == DatabaseManager.STATE_NEW_TALK) {
			mPlayGame.setText(R.string.room_status2);
		} else if (state == DatabaseManager.STATE_ASKING) {
			mPlayGame.setText(R.string.room_status3);
		} else if (state == DatabaseManager.STATE_WATCHING) {
			mPlayGame.setText(R.string.room_status4);
		} else if (state == DatabaseManager.STATE_WAITING) { // waiting game
			mPlayGame.setText(R.string.history);
		}

		mHeaderLayout = (LinearLayout) findViewById(R.id.main_pentalk_header);
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen after any screen started for a result returns, whatever the request
		// or result code.
		finish();
	}
}
