/*
 * Shows one profile photo in an ImgViewTouch, taking the Friend passed under
 * UserInfoMineActivity.INTENT_USER_PHOTO. It first shows the cached thumbnail named by the
 * friend's photo field, or a default image, and then tries to replace it with a full-size picture.
 * With a phone set, it asks CommunicationManager for the full image saved as temp_origin.jpeg, and
 * PicHandler swaps it in when the callback reports success. With no phone, it loads
 * myoriginprofile.jpeg directly if that file exists.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView.ScaleType;

import java.io.File;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.atom.Friend;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.view.ImgViewTouch;

public class UserInfoPicActivity extends Activity implements ICommunicationCallback {
	private ImgViewTouch mUserPhoto;
	private Friend mFriend;
	/**
	 * Created during activity construction on the main thread, so handleMessage updates mUserPhoto
	 * on that thread whatever thread delivers the callback.
	 */
	PicHandler mHandler = new PicHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_info_pic);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 선택한 사람의 key,status, photo 가져오기
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		mFriend = (Friend) extras.getParcelable(UserInfoMineActivity.INTENT_USER_PHOTO);

		mUserPhoto = (ImgViewTouch) findViewById(R.id.user_photo);
		// FIT_CENTER is used for the thumbnail; the scale type changes to MATRIX only once a
		// full-size image replaces it.
		mUserPhoto.setScaleType(ScaleType.FIT_CENTER);

		// bitmap 생성
		if (mFriend.getPhoto() != null && mFriend.getPhoto().compareTo("no!da^ta") != 0) {
			File file = new File("/data/data/" + getPackageName() + "/" + mFriend.getPhoto() + ".jpeg");
			mUserPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
		} else {
			mUserPhoto.setImageResource(R.drawable.bear);
		}

		// 고화질 사진 받아오기
		if (mFriend.getPhone() != null) {
			CommunicationManager cm = CommunicationManager.getInstance();
			// PicHandler later reads temp_origin.jpeg from the data directory, so this file name
			// and the one in handleMessage must match.
			cm.sendGetImageRequest(this, "http://app-server.example/images/" + mFriend.getPhoto() + "/" + "full", "temp_origin.jpeg");
		} else {
			File originfile = new File("/data/data/" + getPackageName() + "/myoriginprofile.jpeg");
			if (originfile.exists() && originfile.isFile()) {
				mUserPhoto.setImageDrawable(new BitmapDrawable(originfile.getAbsolutePath()));
				mUserPhoto.setScaleType(ScaleType.MATRIX);
			}
		}
	}

	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		// Only successful image requests trigger a swap; on failure the thumbnail stays as it is.
		if (request.contains("images/")) {
			if (isSuccess) {
				mHandler.sendMessage(mHandler.obtainMessage(1));
			}
		}
	}

	private class PicHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is the only one handled, and it is sent only by onResponseCommunication.
			case 1:
				File file = new File("/data/data/" + getBaseContext().getPackageName() + "/" + "temp_origin.jpeg");
				mUserPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
				mUserPhoto.setScaleType(ScaleType.MATRIX);
				break;
			}
		}

	}

}
