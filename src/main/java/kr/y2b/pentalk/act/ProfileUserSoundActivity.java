/*
 * Shows the sound setting as an on/off radio choice and saves it locally. The current flag from
 * DatabaseManager pre-checks a button. Save reads the checked button's label, turns it into a
 * boolean, stores it with setSound and finishes with RESULT_OK.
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
 * 사운드 설정 화면을 제어하는 Activity
 * 
 * @see Activity
 */
public class ProfileUserSoundActivity extends Activity {
	private DatabaseManager dbMgr = null;
	
	private RadioGroup          mSoundGroup;
	private RadioButton         mSound;
	private TextView            mNaviTitle;
	private boolean             mOnSound;
	private Button              buttonSave;
		
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 인스턴스 등록
		dbMgr = DatabaseManager.getInstance();
		mOnSound = dbMgr.isOnSound();
		setContentView(R.layout.profile_sound);
		
		mSoundGroup = (RadioGroup)findViewById(R.id.sound);
		
		if (mOnSound == true) mSoundGroup.check(R.id.sound_on);
		else                  mSoundGroup.check(R.id.sound_off);
		
		// This initial value is not used for saving, because onClick looks up the checked button
		// again.
		mSound = (RadioButton)findViewById(mSoundGroup.getCheckedRadioButtonId());
		
		mNaviTitle = (TextView)findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.set_sound));
		
	    buttonSave = (Button)findViewById(R.id.saveButton);
	    
	    buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSound = (RadioButton)findViewById(mSoundGroup.getCheckedRadioButtonId());
				String checkStr = mSound.getText().toString();
				
				// The choice is decided by label text, so only the user_setting_on string means on
				// and every other label means off.
				if (checkStr.equals(getString(R.string.user_setting_on))) {
					mOnSound = true;
				} else {
					mOnSound = false;
				}
				
				dbMgr.setSound(mOnSound);
				// The original launching intent is sent back unchanged, and the new setting lives
				// only in dbMgr.
				Intent intent = getIntent();
				ProfileUserSoundActivity.this.setResult(RESULT_OK, intent);
				
				finish(); 
			}
		});
	    
	}
}
