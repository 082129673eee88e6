/*
 * Routes the app on each resume: when DatabaseManager reports that the user has agreed,
 * WelcomeActivity starts, otherwise PolicyAgree does. The activity then finishes itself, so going
 * back skips it.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import kr.y2b.pentalk.database.DatabaseManager;

public class FirstCheckActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onResume() {
    super.onResume();
  
    boolean isAgree = DatabaseManager.getInstance().isAgree();

    
    // Purpose : 동의했다면 WelcomeActivity로 넘어가도록 한다.
    if(isAgree){
      Intent i = new Intent(this, WelcomeActivity.class);
      startActivity(i);
    }else{
      Intent i = new Intent(this, PolicyAgree.class);
      startActivity(i);
    }

    finish();
  }
  
}
