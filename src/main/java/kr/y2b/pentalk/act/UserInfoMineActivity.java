/*
 * Shows the local user's own profile: name and status are read from DatabaseManager, and the photo
 * comes from a cached file in the app's data directory or a bundled default. Tapping the photo
 * opens UserInfoPicActivity with a Friend built from the user's name and key. The edit button
 * closes the screen with RESULT_MOVE_TO_SETTING_VIEW so the launching activity can route to
 * settings. Tapping the header, or any result delivered back here, simply closes the screen.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import kr.y2b.pentalk.database.DatabaseManager;

public class UserInfoMineActivity extends Activity {
	public static final String INTENT_USER_PHOTO = "userphoto";
	/**
	 * Result code set when the edit-profile button is tapped; the launching activity sees it in
	 * its own onActivityResult.
	 */
	public static final int RESULT_MOVE_TO_SETTING_VIEW = 10;
	public static final int USERINFO_INTENT_PLAY_GAME = 1;

	private TextView mTextViewUserName;
	private TextView mTextViewUserStatus;
	private ImageView mImageViewUserImg;
	private String mUserName = null;
	private String mUserStatus = null;
	private Button mEditProfile;
	private DatabaseManager dbMgr;
	private LinearLayout mHeaderLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_mine);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		dbMgr = DatabaseManager.getInstance();
		mUserName = dbMgr.getName();
		mUserStatus = dbMgr.getStatus();
		dbMgr.getUserKey();
		mImageViewUserImg = (ImageView) findViewById(R.id.user_photo);
		if (mImageViewUserImg != null) {
			// 이미지 파일 확인
			String filesPath = "/data/data/" + getPackageName() + "/" + "myprofile.jpeg";

			// The path is built by hand from the package name and "myprofile.jpeg"; the click
			// handler below derives the photo name from the same literal, so both must change
			// together.
			File file = new File(filesPath);
			if (file.exists() && file.isFile()) {
				// cache 이미지가 있다면 그걸 띄우고
				mImageViewUserImg.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
			} else {
				// 없으면 기본 이미지 표시
				mImageViewUserImg.setImageResource(R.drawable.bear);
			}
		}
		mImageViewUserImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 내 프로필 사진을 크게 보기
				Intent intent = new Intent(UserInfoMineActivity.this, UserInfoPicActivity.class);
				Friend tempFriend = new Friend(mUserName, dbMgr.getUserKey());
				// Strips the extension: lastIndexOf(".") is 9, so substring(0, 9) gives
				// "myprofile"; UserInfoPicActivity appends ".jpeg" again to reach the same file.
				String subFileName = "myprofile.jpeg".substring(0, "myprofile.jpeg".lastIndexOf("."));
				tempFriend.setPhoto(subFileName);
				// A null phone tells UserInfoPicActivity this is the user's own photo, so it skips
				// the server download and tries the local myoriginprofile.jpeg instead.
				tempFriend.setPhone(null);

				intent.putExtra(INTENT_USER_PHOTO, tempFriend);
				startActivity(intent);
			}
		});

		mTextViewUserName = (TextView) findViewById(R.id.user_name);
		mTextViewUserName.setText(mUserName);

		mTextViewUserStatus = (TextView) findViewById(R.id.user_status);

		// A status equal to the "no!da^ta" marker is shown as empty text rather than the marker
		// itself.
		if (!mUserStatus.equals("no!da^ta")) {
			mTextViewUserStatus.setText(mUserStatus);
		} else {
			mTextViewUserStatus.setText("");
		}

		mEditProfile = (Button) findViewById(R.id.buttonEditProfile);
		mEditProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_MOVE_TO_SETTING_VIEW);
				finish();
			}
		});

		mHeaderLayout = (LinearLayout) findViewById(R.id.main_pentalk_header);
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Any returning result, whatever its request or result code, closes this screen as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
