/*
 * Shows the terms of use from a bundled HTML asset and keeps the confirm button disabled until the
 * agreement row is ticked. Confirming records the agreement in the local database, opens the
 * welcome screen and closes this one, so the back button does not return here.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.database.DatabaseManager;

/**
 * 약관동의 화면을 제어하는 Activity
 * 
 * @see Activity
 */
public class PolicyAgree extends Activity {

	/**
	 * 약관내용
	 */
	private WebView mBody;

	/**
	 * 동의 체크박스
	 */
	private ImageView mCheckbox;

	/**
	 * 동의 버튼
	 */
	private Button mButton;

	/**
	 * 체크 상태에 대한 Flag
	 */
	private boolean isCheck = false;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle state) {
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(state);

		setContentView(R.layout.policy);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mBody = (WebView) findViewById(R.id.policy_body);
		mCheckbox = (ImageView) findViewById(R.id.checkbox);
		mButton = (Button) findViewById(R.id.btn_ok);

		// 약관 HTML 파일 로드
		mBody.loadUrl("file:///android_asset/html/policy.html");

		LinearLayout wrapper = (LinearLayout) findViewById(R.id.checkbox_wrapper);
		wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap on the row flips the flag and keeps the checkbox image and the button's
				// enabled state in step with it.
				if (isCheck) {
					isCheck = false;
					mCheckbox.setImageResource(R.drawable.checkbox_n);
					mButton.setEnabled(false);
				}
				else {
					isCheck = true;
					mCheckbox.setImageResource(R.drawable.checkbox_s);
					mButton.setEnabled(true);
				}
			}
		});

		// Starts disabled to match isCheck being false, so the user has to tick the row before
		// confirming.
		mButton.setEnabled(false);
		mButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DB에 동의했음을 저장
				DatabaseManager.getInstance().setAgree();

				// 웰컴 화면 실행
				Intent intent = new Intent(PolicyAgree.this, WelcomeActivity.class);
				// finish() follows startActivity so this screen leaves the back stack once
				// agreement is saved.
				startActivity(intent);

				// 현 화면 종료
				finish();
			}
		});
	}
}
