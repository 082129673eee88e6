/*
 * Edits the user's display name, posts it to the server and keeps it locally once the server
 * confirms. The current name from the "username" extra pre-fills the edit box. Save hides the
 * keyboard, starts the loading view and sends {"name": text} to "/users/set".
 * onResponseCommunication finishes with RESULT_OK and the new name, or with RESULT_CANCELED.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유저명을 설정하는 Activity
 * 
 * @see Activity
 */
public class ProfileUsernameActivity extends Activity implements ICommunicationCallback {
	/** DB manager property */
	private DatabaseManager dbMgr = null;
	
	/** 사용자 식별 키 */
	private String        mUserkey;
	
	/** 사용자 이름 */
	private String        mUsername;
	
	/** 사용자 이름을 입력하는 Edit Text */
	private EditText      editTextUsername;
	
	/** 화면 제목을 표시하는 Text View */
	private TextView      mNaviTitle;
	
	/** 저장 버튼 */
	private Button        buttonSave;
	
	/** 사용자 입력을 서버에 전송하고 기다리게 하는 대기 애니메이션 */
	private LoadingView   mLoading;
	
	/**
	 * Activity 최초 구성
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 인스턴스 등록
		dbMgr = DatabaseManager.getInstance();
		mUserkey = dbMgr.getUserKey();
		
		Intent intent = getIntent();
		// Unlike the status screen, the incoming name is shown as is, with no marker-string check.
		mUsername = intent.getStringExtra("username");
		
		setContentView(R.layout.profile_username);
		
		editTextUsername = (EditText)findViewById(R.id.inputUsername);
		editTextUsername.setText(mUsername);
		
		mNaviTitle = (TextView)findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.user_name));
	    
	    buttonSave = (Button)findViewById(R.id.saveButton);
	    buttonSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mUsername = editTextUsername.getText().toString();
					
					// An empty name sends nothing and keeps the screen open for another try.
					if (mUsername != null && mUsername.length() != 0) {
						try {
							// 키보드를 사라지게 함
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editTextUsername.getWindowToken(), 0);
							
							mLoading.startAnimation();
							
							// 사용자가 입력한 이름을 전송한다.
							JSONObject jsonObject = new JSONObject();
							// The name is sent as typed, with no trimming, so surrounding spaces
							// reach the server and the local DB.
							jsonObject.put("name", mUsername);
							
							CommunicationManager cm = CommunicationManager.getInstance();
							cm.sendPostRequest(ProfileUsernameActivity.this, "/users/set", jsonObject.toString());
						}
						catch (JSONException e) {
							// If building the JSON fails, the loading view is stopped, because no
							// request was sent and no callback will arrive to close the screen.
							mLoading.stopAnimation();
							e.printStackTrace();
						}
					}
				}
			});
	    
	    // Set after the listener is registered, which is fine because clicks are only handled once
	    // onCreate has finished.
	    mLoading = (LoadingView)findViewById(R.id.draw_loading);
	}
	
	/*
	 * (non-Javadoc)
	 * @see kr.y2b.pentalk.communication.ICommunicationCallback#onResponseCommunication(java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		// Only a successful reply to a "/users/set" request counts, and anything else falls
		// through to cancellation.
		if (isSuccess && request.contains("/users/set")) {
			// 로컬 DB에 사용자 이름 정보를 추가한다.
			dbMgr.addName(mUsername);
			Intent intent = getIntent();
			// The confirmed name goes back to the caller in the same "username" extra it was
			// passed in.
			intent.putExtra("username", mUsername);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		
		// On failure, the local DB keeps the old name and the caller gets no data.
		setResult(RESULT_CANCELED);
		finish();
	}
}
