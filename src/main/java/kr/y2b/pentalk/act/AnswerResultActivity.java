/*
 * Shows the result of an answer: a congratulation or failure message, the matching decoration and
 * word background chosen by isCorrect, the combo count and the word. Tapping next opens
 * WordChooseActivity with the partner key, name, photo and gender that arrived as extras, then
 * finishes this screen. An ad view is attached to the bottom of the main layout in every case.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cauly.android.ad.AdInfo;
import com.cauly.android.ad.AdView;

import kr.y2b.pentalk.R;

public class AnswerResultActivity extends Activity {

	private String mPartnerKey = "";
	private String mPartnerName = "";
	private String mPartnerPhoto = "";
	private String mPartnerGender = "";
	
	private int mCombo = 0;
	private int mOldCombo = 0;
	private String mWord = "";
	
	private boolean isCorrect;
	
	
	private Handler mHandler;
	
	// Ad
	private AdView adView;
	private AdInfo adInfo;
	private RelativeLayout mainLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requesting the no-title feature must come before setContentView, otherwise the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_result);
		
		// Hardware volume keys control the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mHandler = new Handler();
		
		Bundle b = getIntent().getExtras();
		// With no extras, nothing below runs: texts stay as in the layout and the next button has
		// no click handler.
		if (b != null) {
			mPartnerKey = b.getString("partnerKey");
			mPartnerName = b.getString("partnerName");
			mPartnerPhoto = b.getString("partnerPhoto");
			mPartnerGender = b.getString("partnerGender");
			mWord = b.getString("word");
			// getInt returns 0 for a missing combo key, so the combo view then shows "0".
			mCombo = b.getInt("combo");
			mOldCombo = b.getInt("oldCombo");
			mWord = b.getString("word");
			isCorrect = b.getBoolean("isCorrect");
			
			final TextView msgView = (TextView)findViewById(R.id.result_msg);
			final TextView comboView = (TextView)findViewById(R.id.result_combo);
			final TextView wordView = (TextView)findViewById(R.id.result_word);
			Button btnNext = (Button)findViewById(R.id.result_next);
			ImageView resultDeco = (ImageView)findViewById(R.id.result_deco);
			
			// Message, decoration and word background are switched together, so success and
			// failure each get a consistent set of three resources.
			if (isCorrect) {
				msgView.setText(R.string.congratulation);
				resultDeco.setImageResource(R.drawable.answer_result_deco);
				wordView.setBackgroundResource(R.drawable.answer_result_word);
			}
			else {
				msgView.setText(R.string.answer_fail);
				resultDeco.setImageResource(R.drawable.answer_result_deco_fail);
				wordView.setBackgroundResource(R.drawable.answer_result_word_fail);
			}
			
			comboView.setText(String.valueOf(mCombo));
			wordView.setText(mWord);
			
			btnNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Posting defers the screen change until the current click dispatch has
					// returned on the UI thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Intent i = new Intent(AnswerResultActivity.this, WordChooseActivity.class);
							// SINGLE_TOP reuses a WordChooseActivity that is already on top
							// instead of stacking a second one.
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Partner extras are passed on unchanged; any that were missing arrive
							// as null.
							i.putExtra("partnerKey", mPartnerKey);
							i.putExtra("partnerName", mPartnerName);
							i.putExtra("partnerPhoto", mPartnerPhoto);
							i.putExtra("partnerGender", mPartnerGender);
							startActivity(i);
							finish();
						}
					});
				}
			});
		}
		
		
		// Ad
		adInfo = new AdInfo();
		adInfo.initData(
				"YOUR_APP_CODE", // APP Code
				"cpc",		// CPC or CPM
				"all",		// CGY
				"all",		// ADTYPE
				"off",		// ANI on/off
				"default",	// UI Effect
				"yes",		// close button
				30,			// rotate time
				true		// debug
		);
				
		adView = new AdView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Aligned to the parent bottom so the ad sits under the result views inside the
		// RelativeLayout main_layout.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 

        adView.setVisibility(View.VISIBLE);

        adView.setLayoutParams(layoutParams);
		
		mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		mainLayout.addView(adView);

	}

}
