/*
 * Edits the user's status message, sends it to the server and stores it locally after success. The
 * current text comes from the "userstatus" extra. Save hides the keyboard, starts the loading view
 * and posts {"status": text} to "/users/set". onResponseCommunication then either records the
 * message and returns it in the "userstatus" extra with RESULT_OK, or finishes with
 * RESULT_CANCELED.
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
 * This activity is triggered when user wants to change status message.
 * 
 */
public class ProfileUserStatusActivity extends Activity implements ICommunicationCallback {
	private DatabaseManager dbMgr = null;
	
	private EditText      editTextUserStatus;
	private TextView      mNaviTitle;
	private String        mUserkey;
	private String        mUserStatus;
	private Button        buttonSave;
	private LoadingView   mLoading;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 인스턴스 등록
		dbMgr = DatabaseManager.getInstance();
		mUserkey = dbMgr.getUserKey();
		
		Intent intent = getIntent();
		// The "userstatus" extra has to be present, since equals is called on it directly.
		mUserStatus = intent.getStringExtra("userstatus");
		// The marker string "no!da^ta" means no status, so the edit box starts empty instead of
		// showing the marker.
		if ( mUserStatus.equals("no!da^ta") ) {
			mUserStatus = "";
		}
		
		setContentView(R.layout.profile_status);
		
		editTextUserStatus = (EditText)findViewById(R.id.inputUserStatus);
		editTextUserStatus.setText(mUserStatus);
		
		mNaviTitle = (TextView)findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.user_status_msg));
	    
	    buttonSave = (Button)findViewById(R.id.saveButton);
	    buttonSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mUserStatus = editTextUserStatus.getText().toString();
					
					// Empty text sends nothing, so a status cannot be cleared to blank from here,
					// and the screen stays open.
					if (mUserStatus != null && mUserStatus.length() != 0) {
						try {
							// 키보드를 사라지게 함
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hides the soft keyboard before the loading animation so the
							// animation is not partly covered.
							imm.hideSoftInputFromWindow(editTextUserStatus.getWindowToken(), 0);
							
							mLoading.startAnimation();
							
							// 사용자가 입력한 상태메시지를 전송한다.
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("status", mUserStatus);
							
							CommunicationManager cm = CommunicationManager.getInstance();
							cm.sendPostRequest(ProfileUserStatusActivity.this, "/users/set", jsonObject.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				}
			});
	    
	    // Assigning after registering the listener still works, because clicks can only be handled
	    // after onCreate returns.
	    mLoading = (LoadingView)findViewById(R.id.draw_loading);
	}
	
	/*
	 * (non-Javadoc)
	 * @see kr.y2b.pentalk.communication.ICommunicationCallback#onResponseCommunication(java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		// mUserStatus still holds the text sent from onClick, so the stored value is the one the
		// server accepted.
		if (isSuccess && request.contains("/users/set")) {
			// 로컬 DB에 상태 메시지를 추가한다.
			dbMgr.addStatus(mUserStatus);
			Intent intent = getIntent();
			intent.putExtra("userstatus", mUserStatus);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		
		// Failure leaves the local status unchanged and returns no extra.
		setResult(RESULT_CANCELED);
		finish();
	}
}
