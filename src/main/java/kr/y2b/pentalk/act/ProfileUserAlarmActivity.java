/*
 * Shows the notification setting as an on/off radio choice and saves it locally. The current flag
 * is read from DatabaseManager to pre-check a button. On save, the checked button's label decides
 * the new flag, which is written back, and the activity returns RESULT_OK.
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
import kr.y2b.pentalk.database.DatabaseManager;

/**
 * This activity is triggered when user wants to turn notifications on or off.
 * 
 */
public class ProfileUserAlarmActivity extends Activity {
	private DatabaseManager     dbMgr   = null;
	private RadioGroup          mAlarmGroup;
	private RadioButton         mAlarm;
	private TextView            mNaviTitle;
	private boolean             mOnAlarm;
	private Button              buttonSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbMgr = DatabaseManager.getInstance();
		mOnAlarm = dbMgr.isOnAlarm();
		setContentView(R.layout.profile_alert);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mAlarmGroup = (RadioGroup)findViewById(R.id.alert);
		
		if (mOnAlarm == true)
			mAlarmGroup.check(R.id.alert_on);
		else
			mAlarmGroup.check(R.id.alert_off);
		
		// This initial lookup is replaced in onClick, which reads the checked button again at save
		// time.
		mAlarm = (RadioButton)findViewById(mAlarmGroup.getCheckedRadioButtonId());
		
		mNaviTitle = (TextView)findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.set_notification));
	    
	    buttonSave = (Button)findViewById(R.id.saveButton);
	    
	    buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAlarm = (RadioButton)findViewById(mAlarmGroup.getCheckedRadioButtonId());
				String checkStr = mAlarm.getText().toString();
				
				// The decision is made by comparing label text, not button ids, so any label other
				// than the user_setting_on string counts as off.
				if (checkStr.equals(getString(R.string.user_setting_on))) {
					mOnAlarm = true;
				} else {
					mOnAlarm = false;
				}
				
				dbMgr.setAlarm(mOnAlarm);
				// The launching intent is returned unchanged as the result data, and the new value
				// is only stored through dbMgr.
				Intent intent = getIntent();
				ProfileUserAlarmActivity.this.setResult(RESULT_OK, intent);
				
				finish(); 
			}
		});
	    
	}
}
