/*
 * Lets the user pick a gender, sends it to the server and stores it locally once the server
 * confirms. The current value comes in the "usergender" extra as a display label and pre-selects a
 * radio button. Save maps the checked label to a server value, shows the loading view and posts to
 * "/users/set". The reply arrives in onResponseCommunication, which saves the chosen label and
 * finishes with RESULT_OK, or finishes with RESULT_CANCELED.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is triggered when user wants to change user gender.
 * 
 */
public class ProfileUserGenderActivity extends Activity implements ICommunicationCallback {
	private DatabaseManager dbMgr = null;
	
	private RadioGroup    mGenderGroup;
	private RadioButton   mGender;
	private TextView      mNaviTitle;
	private String        mUserkey;
	private String        mUserGender;
	private Button        buttonSave;
	private LoadingView   mLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 데이터베이스 관리 인스턴스를 얻는다.
		dbMgr = DatabaseManager.getInstance();
		
		// 사용자 정보를 가져온다.
		mUserkey = dbMgr.getUserKey();
		Intent intent = getIntent();
		// The caller passes the display label, such as the male or female string, rather than a
		// server value.
		mUserGender = intent.getStringExtra("usergender");
		
		// 성별 설정 화면을 구성한다.
		setContentView(R.layout.profile_gender);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 성별을 선택하는 라디오 버튼을 구성한다.
		mGenderGroup = (RadioGroup)findViewById(R.id.gender);
		
		mNaviTitle = (TextView)findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.user_gender));
		
		// A null extra, the marker string "no!da^ta", the gender_none label or any unrecognized
		// label all pre-select the none button.
		if (mUserGender != null 
				&& mUserGender.compareTo("no!da^ta") != 0 
				&& !mUserGender.equals(getString(R.string.gender_none))) {
			if (mUserGender.equals(getString(R.string.male))){
				 mGenderGroup.check(R.id.male);
			} else if (mUserGender.equals(getString(R.string.female))) {
				mGenderGroup.check(R.id.female);
			} else {
				mGenderGroup.check(R.id.none);
			}
		} else {
			mGenderGroup.check(R.id.none);
		}
		
		mGender = (RadioButton)findViewById(mGenderGroup.getCheckedRadioButtonId());
		
		mLoading = (LoadingView) findViewById(R.id.draw_loading);
		
		// 설정완료 버튼을 구성한다.
	    buttonSave = (Button)findViewById(R.id.saveButton);
	    buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGender = (RadioButton)findViewById(mGenderGroup.getCheckedRadioButtonId());
				mUserGender = mGender.getText().toString();
				
				// An empty label sends nothing and leaves the activity open.
				if (mUserGender != null && mUserGender.length() != 0) {
					try {
						mLoading.startAnimation();
						
						// 사용자가 선택한 성별을 전송한다.
						JSONObject jsonObject = new JSONObject();
						
						// Turns the localized label into the server's value. The male and female
						// labels map to "male" and "female", and anything else maps to "unisex".
						if (mUserGender.equals(getString(R.string.male))) {
							jsonObject.put("gender", "male");
						} else if (mUserGender.equals(getString(R.string.female))) {
							jsonObject.put("gender", "female");
						} else {
							jsonObject.put("gender", "unisex");
						}
						
						CommunicationManager cm = CommunicationManager.getInstance();
						// This activity is passed as the callback, so the server's reply comes
						// back through onResponseCommunication below.
						cm.sendPostRequest(ProfileUserGenderActivity.this, "/users/set", jsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see kr.y2b.pentalk.communication.ICommunicationCallback#onResponseCommunication(java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		// 전송에 성공하면
		if (isSuccess && request.contains("/users/set")) {
			// 로컬 DB에 성별을 추가한다.
			dbMgr.addGender(mUserGender);
			// The localized label, not the server value, is stored and returned in the
			// "usergender" extra, matching what the caller passed in.
			Intent intent = getIntent();
			intent.putExtra("usergender", mUserGender);
			setResult(RESULT_OK,intent);
			finish();
			return;
		}
		
		// 전송에 실패하면
		setResult(RESULT_CANCELED);
		// Any failure, or a reply for a request not containing "/users/set", closes the screen as
		// cancelled without changing local data.
		finish();
	}
}
