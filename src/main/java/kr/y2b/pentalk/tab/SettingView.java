/*
 * Shows the user's own profile and app settings as a tab and keeps them in step with the server,
 * the local database and the editor activities it launches. The constructor inflates the layout,
 * fills each row from DatabaseManager, hooks clicks to activities started for a result, and asks
 * the server for the user record when a key is stored. Server replies come back through
 * onResponseCommunication, which routes them by request key into SettingHandler messages.
 * setActivity must be called before any click or reply, since every launch, toast and loading call
 * goes through mAct.
 */
package kr.y2b.pentalk.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.NoticeActivity;
import kr.y2b.pentalk.act.ProfilePictureActivity;
import kr.y2b.pentalk.act.ProfileUserAlarmActivity;
import kr.y2b.pentalk.act.ProfileUserGenderActivity;
import kr.y2b.pentalk.act.ProfileUserSoundActivity;
import kr.y2b.pentalk.act.ProfileUserStatusActivity;
import kr.y2b.pentalk.act.ProfileUsernameActivity;
import kr.y2b.pentalk.animation.FriendSyncView;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.thread.ContactAddThread;
import kr.y2b.pentalk.thread.ContactThread;
import kr.y2b.pentalk.util.ImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingView extends LinearLayout implements ITabView, ICommunicationCallback {

	/**
	 * Intent extra keys that carry the current value into each profile editor activity.
	 */
	public static final String INTENT_PROFILE_USERNAME = "username";
	public static final String INTENT_PROFILE_USER_STATUS = "userstatus";
	public static final String INTENT_PROFILE_USER_GENDER = "usergender";
	public static final String INTENT_PROFILE_ALERT = "alert";
	public static final String INTENT_PROFILE_SOUND = "sound";
	
	public static final int GENDER_NONE = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	/**
	 * Message codes handled by SettingHandler; a code with no case below is ignored.
	 */
	public static final int MSG_GET_PROFILE_PIC = 1;
	public static final int MSG_EDIT_CHOOSE_PROFILE_PIC = 2;
	public static final int MSG_EDIT_CONFIRM_PROFILE_PIC = 3;
	public static final int MSG_EDIT_UPLOADED_PROFILE_PIC = 4;
	public static final int MSG_EDIT_USERNAME = 5;
	public static final int MSG_EDIT_USER_STATUS = 6;
	public static final int MSG_EDIT_USER_GENDER = 7;
	public static final int MSG_EDIT_USER_ALERT = 8;
	public static final int MSG_EDIT_USER_SOUND = 9;
	public static final int MSG_FRIEND_SYNC = 10;

	private CommunicationManager cm;
	private DatabaseManager dbMgr = null;

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that builds the
	 * view, normally the main thread, and UI work posted through it runs there.
	 */
	private final SettingHandler handler = new SettingHandler();

	private Activity mAct;

	/**
	 * userKey comes from the database at construction; userPic holds the server picture id, or
	 * null when the record has none.
	 */
	private String userKey = null;
	private String userPic = null;

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root and then added as the only child, so the layout's root
		// parameters come from addView rather than the XML.
		addView(inflater.inflate(R.layout.setting_tab, null));

		dbMgr = DatabaseManager.getInstance();
		userKey = dbMgr.getUserKey();
		// Only when a real key is stored, instead of the placeholder string, is the user record
		// requested; the reply arrives in onResponseCommunication under a key containing "key/"
		// plus the user key.
		if (!userKey.equalsIgnoreCase("no!da^ta")) {
			cm = CommunicationManager.getInstance();
			cm.sendGetRequest(this, "/key/" + userKey);
		}

		// Request codes below are the ones the hosting activity expects in onActivityResult
		profileImg = (ImageView) findViewById(R.id.user_photo);
		profileImg.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mediaChooser = new Intent();
				mediaChooser.setAction(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				// The chosen picture reaches the hosting activity's onActivityResult under this
				// request code, not this view.
				mAct.startActivityForResult(mediaChooser, MainActivity.SETTING_INTENT_GET_PICTURE);
			}
		});

		mTextViewUserName = (TextView) findViewById(R.id.user_name);
		mUserName = dbMgr.getName();
		// The placeholder string stands for no stored name, so an empty label is shown while
		// mUserName keeps the placeholder and is passed to the editor as is.
		if (mUserName.compareTo("no!da^ta") == 0) {
			mTextViewUserName.setText("");
		} else {
			mTextViewUserName.setText(mUserName);
		}
		
		mTextViewUserName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, ProfileUsernameActivity.class);
				intent.putExtra(INTENT_PROFILE_USERNAME, mUserName);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_PROFILE_USERNAME);
			}
		});

		mTextViewUserStatus = (TextView) findViewById(R.id.user_status);
		mUserStatus = dbMgr.getStatus();
		if (mUserStatus.compareTo("no!da^ta") == 0) {
			mTextViewUserStatus.setText("");
		} else {
			mTextViewUserStatus.setText(mUserStatus);
		}

		mTextViewUserStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, ProfileUserStatusActivity.class);
				intent.putExtra(INTENT_PROFILE_USER_STATUS, mUserStatus);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_PROFILE_USER_STATUS);
			}
		});
		
		mTextViewUserGender = (TextView) findViewById(R.id.user_gender);
		mUserGender = dbMgr.getGender();
		// With no stored gender the label falls back to the gender_none string resource.
		if (mUserGender.compareTo("no!da^ta") == 0) {
			mTextViewUserGender.setText(R.string.gender_none);
		} else {
			mTextViewUserGender.setText(mUserGender);
		}
		
		mTextViewUserGender.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, ProfileUserGenderActivity.class);
				intent.putExtra(INTENT_PROFILE_USER_GENDER, mUserGender);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_PROFILE_USER_GENDER);
			}
		});
		
		mFriendSync = (FriendSyncView) findViewById(R.id.user_sync);
		mFriendSync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click toggles a sync: the first click starts the animation, the loading
				// indicator, clears stored friends and starts a daemon ContactAddThread given this
				// view; a second click only stops the animation and clears the flag.
				if (!mOnFriendSync) {
					mFriendSync.startAnimation();
					mOnFriendSync = true;
					((MainActivity) mAct).beginLoading();
					
					DatabaseManager.getInstance().resetFriends();
					
					ContactAddThread thread = new ContactAddThread(dbMgr, SettingView.this); 
					thread.setDaemon(true);
					thread.start();
				} else {
					mFriendSync.stopAnimation();
					mOnFriendSync = false;
				}
			}
		});
		
		// Set after the listener so the first click always takes the start branch.
		mOnFriendSync = false;
		
		mTextViewNotice = (TextView) findViewById(R.id.user_notice);
		mTextViewNotice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, NoticeActivity.class);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_NOTICE);
			}
		});
		
		mTextViewAlert = (TextView) findViewById(R.id.user_alert_setting);
		// Alert and sound rows show on or off from the database flags; the boolean is also passed
		// to the editor activity.
		mOnAlert = dbMgr.isOnAlarm();
		if (mOnAlert) {
			mTextViewAlert.setText(R.string.user_setting_on);
		} else {
			mTextViewAlert.setText(R.string.user_setting_off);
		}
		
		mTextViewAlert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, ProfileUserAlarmActivity.class);
				intent.putExtra(INTENT_PROFILE_ALERT, mOnAlert);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_PROFILE_ALERT);
			}
		});
		
		mTextViewSound = (TextView) findViewById(R.id.user_sound_setting);
		mOnSound = dbMgr.isOnSound();
		if (mOnSound) {
			mTextViewSound.setText(R.string.user_setting_on);
		} else {
			mTextViewSound.setText(R.string.user_setting_off);
		}
		
		mTextViewSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, ProfileUserSoundActivity.class);
				intent.putExtra(INTENT_PROFILE_SOUND, mOnSound);
				mAct.startActivityForResult(intent, MainActivity.SETTING_INTENT_PROFILE_SOUND);
			}
		});
	}

	/**
	 * Inflates no layout and wires no listeners; only the two-argument constructor sets the view
	 * up.
	 */
	public SettingView(Context context) {
		super(context);
	}

	private ImageView profileImg;
	private TextView mTextViewUserName;
	private TextView mTextViewUserStatus;
	private TextView mTextViewUserGender;
	private FriendSyncView mFriendSync;
	private boolean mOnFriendSync;
	private TextView mTextViewNotice;
	private TextView mTextViewAlert;
	private boolean mOnAlert;
	private TextView mTextViewSound;
	private boolean mOnSound;
	
	@Override
	public void selectTab(boolean isVisible) {

		// On show, the loading indicator is stopped and the navigation title set; on hide,
		// INVISIBLE keeps the view's space in the layout.
		if (isVisible) {
			((MainActivity) mAct).stopLoading();
			((MainActivity) mAct).setNaviTitle(getResources().getString(
					R.string.tab_fourth));
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}

	}

	private String mUserName = null;
	private String mUserStatus = null;
	private String mUserGender = null;
	
	@Override
	public void setActivity(Activity act) {
		mAct = act;
	}

	@Override
	public void onResponseCommunication(String key, boolean isSuccess,
			String response) {
		// Routing is by substring and checked in this order, so the user-record reply is matched
		// before any image or contact key.
		if (key.contains("key/" + userKey)) {
			try {
				JSONObject jsonRes = new JSONObject(response);

				userPic = jsonRes.getString("pic");
				// A JSON null picture reads back as the text "null" and is treated as no picture,
				// so no thumbnail is fetched.
				if (userPic.compareTo("null") == 0) {
					userPic = null;
				}

				if (userPic != null)
					cm.sendGetImageRequest(this, "http://app-server.example/images/" + userPic + "/thumb", "myprofile.jpeg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (key.contains("images/" + userPic)
				|| key.contains("images/agtzfnlhbmdqYWUzYnINCxIFSW1hZ2UY7IECDA")) {
			if (isSuccess) {
				// The response text is passed along but the handler case ignores it and reads the
				// image file from disk.
				Message m = handler.obtainMessage(MSG_GET_PROFILE_PIC, response);

				handler.sendMessage(m);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mAct.getBaseContext(),
								R.string.connectfail, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		} else if (key.contains("images/add")) {
			// Only a successful upload is reported; a failed one leaves the old picture without a
			// message.
			if (isSuccess) {
				Message m = handler.obtainMessage(MSG_EDIT_UPLOADED_PROFILE_PIC, "true");
				handler.sendMessage(m);
			}
		} else if (key.contains("contacts/add")) {
			if (isSuccess) {
				Message msg = handler.obtainMessage(MSG_FRIEND_SYNC, response);
				handler.sendMessage(msg);
			} else {
				((MainActivity) mAct).stopLoading();
				mFriendSync.stopAnimation();
				mOnFriendSync = false;
			}
		}
	}

	/**
	 * Lets other code queue one of the MSG_ codes onto this view's handler.
	 */
	public void sendSettingHandlerMsg(Message m) {
		handler.sendMessage(m);
	}
	
	private class SettingHandler extends Handler {
		/**
		 * Picture-edit state carried between messages: CHOOSE sets the original path, CONFIRM
		 * needs it and sets the crop and resized paths, and UPLOADED needs the crop path, so the
		 * three must arrive in that order.
		 */
		private String originalImgPath = null;
		private String resizedImgPath = null;
		private String cropImgPath = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_PROFILE_PIC:
				// Reads the thumbnail saved as myprofile.jpeg from the package's data directory.
				profileImg.setImageDrawable(new BitmapDrawable(                           
                "/data/data/kr.y2b.pentalk/myprofile.jpeg"));
				break;
			case MSG_EDIT_CHOOSE_PROFILE_PIC:    
				// The Uri in msg.obj is resolved to a file path before the area picker opens, so
				// the later resize can read the file.
				originalImgPath = getPath((Uri) msg.obj);
				// A picture with no file path (its provider has no DATA column) cannot be resized
				// and uploaded.
				if (originalImgPath == null) {
					Toast.makeText(mAct, R.string.responsefail, Toast.LENGTH_SHORT).show();
					break;
				}
				Intent profileIntent = new Intent(mAct, ProfilePictureActivity.class);
				profileIntent.setData((Uri) msg.obj);
				mAct.startActivityForResult(profileIntent, MainActivity.SETTING_INTENT_SELECT_PICTURE_AREA);
				break;
			case MSG_EDIT_CONFIRM_PROFILE_PIC:
				cropImgPath = (String) msg.obj;               
				File imgFile = new File(originalImgPath);
				Bitmap originBitmap;

				// Files over 500000 bytes are decoded at a quarter of each dimension, e.g.
				// 4000x3000 becomes 1000x750, to cut memory use.
				if (imgFile.length() > 500000) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 4;
					originBitmap = BitmapFactory.decodeFile(originalImgPath, opts);
				} else {
					originBitmap = BitmapFactory.decodeFile(originalImgPath);
				}
				// A file that is no image decodes to null.
				if (originBitmap == null) {
					Toast.makeText(mAct, R.string.responsefail, Toast.LENGTH_SHORT).show();
					break;
				}

				// Landscape images get width 800, e.g. 1000x750 gives ratio 0.75 and 800x600;
				// portrait and square ones get height 1280, e.g. 3000x4000 gives ratio 1.333 and
				// 960x1280, and 1000x1000 becomes 1280x1280.
				double ratio = (double) originBitmap.getHeight() / (double) originBitmap.getWidth();
				Bitmap resizedBitmap;
				try{
					if (originBitmap.getWidth() > originBitmap.getHeight()) {
						resizedBitmap = Bitmap.createScaledBitmap(originBitmap, 800, (int) (800*ratio), false);
					} else {
						resizedBitmap = Bitmap.createScaledBitmap(originBitmap, (int) (1280/ratio),  1280, false);
					}
				}catch (OutOfMemoryError oem){
					ImageDownloader.getInstance().clearCache();
					System.gc();
					if (originBitmap.getWidth() > originBitmap.getHeight()) {
						resizedBitmap = Bitmap.createScaledBitmap(originBitmap, 800, (int) (800*ratio), false);
					} else {
						resizedBitmap = Bitmap.createScaledBitmap(originBitmap, (int) (1280/ratio),  1280, false);
					}
				}

				// A picture already of the target size is scaled to itself, and that one is still
				// to be saved.
				if (resizedBitmap != originBitmap)
					originBitmap.recycle();
				FileOutputStream out;
				try {
					String path = "/data/data/" + mAct.getPackageName();

					File dir = new File(path);
					if(!dir.isDirectory()) dir.mkdir();

					resizedImgPath = path + "/myoriginprofile.jpeg";
					out = new FileOutputStream(resizedImgPath);
					// Saved as JPEG at quality 80 over any earlier file of the same name.
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Sends the resized file and the crop path together; the reply returns under a key
				// containing images/add.
				cm.sendImagePostRequest(SettingView.this, "/images/add", userKey, resizedImgPath , cropImgPath);

				resizedBitmap.recycle();
				break;
			case MSG_EDIT_UPLOADED_PROFILE_PIC:   
				if (cropImgPath != null) {
					// The "true" text comes only from the successful upload branch, which then
					// shows the cropped file.
					if((((String) msg.obj).equals("true"))) {	
						profileImg.setImageDrawable(new BitmapDrawable(cropImgPath));  
					}
				}
				break;
			case MSG_EDIT_USERNAME:
				// Name, status and gender edits take the new text from msg.obj and update both the
				// field and its label.
				mUserName = (String) msg.obj;
				mTextViewUserName.setText(mUserName);
				break;
			case MSG_EDIT_USER_STATUS:
				mUserStatus = (String) msg.obj;
				mTextViewUserStatus.setText(mUserStatus);
				break;
			case MSG_EDIT_USER_GENDER:
				mUserGender = (String) msg.obj;
				mTextViewUserGender.setText(mUserGender);
				break;
			case MSG_EDIT_USER_ALERT:
				// Alert and sound edits ignore msg.obj and reread the flag from the database,
				// which the editor activity is expected to have written.
				mOnAlert = dbMgr.isOnAlarm();
				if (mOnAlert) {
					mTextViewAlert.setText(R.string.user_setting_on);
				} else {
					mTextViewAlert.setText(R.string.user_setting_off);
				}
				break;
			case MSG_EDIT_USER_SOUND:
				mOnSound = dbMgr.isOnSound();
				if (mOnSound) {
					mTextViewSound.setText(R.string.user_setting_on);
				} else {
					mTextViewSound.setText(R.string.user_setting_off);
				}
				break;
			case MSG_FRIEND_SYNC:
				String response = (String) msg.obj;
				// The server's contact reply is handed to a daemon ContactThread, and the sync UI
				// is reset at once without waiting for that thread.
				ContactThread thread = new ContactThread(dbMgr, response);
				thread.setDaemon(true);
				thread.start();
				
				((MainActivity) mAct).stopLoading();
				mFriendSync.stopAnimation();
				mOnFriendSync = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves a content Uri to a file path from the DATA column of the first row, or null when
	 * the provider has no such column.
	 */
	private String getPath(Uri uri) {
		// Only the DATA column is requested, and the first row is read, so a Uri naming several
		// rows yields the first path.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = mAct.managedQuery(
				uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return column_index == -1 ? null : cursor.getString(column_index);
	}
}
