/*
 * Runs the startup splash screen. On a first run it registers the device with the server and
 * stores the account it gets back; on later runs it goes straight to refreshing cached data.
 * Server replies come back through onResponseCommunication, which turns each successful reply into
 * a WelcomeHandler message chosen by request path, and the handler writes the result to
 * DatabaseManager, either directly or on a daemon thread. startPenTalkActivity schedules
 * SplashRunnable, which checks the stored user key and opens the guide screen on a first run or
 * the main screen otherwise. On a first run, startPenTalkActivity is reached only after the
 * MSG_ADD_USER branch has stored the user data.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.c2dm.C2DMUtil;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.thread.ContactAddThread;
import kr.y2b.pentalk.thread.ContactThread;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements ICommunicationCallback {
    /**
     * Sent as clientVersion on registration. The server's clientVersion is stored afterwards, and
     * a stored value of 0 makes checkFirstRun report a first run.
     */
    private static final float CLIENT_VERSION = 1.1F;
    LoadingView mLoading;
    private DatabaseManager dbMgr = null;
    /**
     * Created as a field while the activity is being constructed, so it is bound to the looper of
     * the thread that builds the activity; each message and post runs there.
     */
    private final WelcomeHandler handler = new WelcomeHandler();
    private String mPhone = null;
    private String mDevice = null;
    /**
     * Always null here, so registration sends a null email and the account stored after sign-up is
     * null as well.
     */
    private final String mAccount = null;
    private String mName = null;
    /**
     * Message codes used by onResponseCommunication to route each server reply to its branch in
     * WelcomeHandler.
     */
    private final int MSG_ADD_USER = 1;
    private final int MSG_ADD_CONTACTS = 2;
    private final int MSG_ADD_WORDS = 3;
    private final int MSG_ADD_TREND_WORDS = 4;

    /**
     * Start of the splash screen, used by startPenTalkActivity to keep the splash visible for at
     * least two seconds in total.
     */
    private long startTime;

    private ImageView mStartButton;

    /**
     * Set only on the first-run path. It makes startPenTalkActivity wait longer and makes
     * SplashRunnable open AppGuideActivity and pass the flag on.
     */
    private boolean isFirst = false;

    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView is called.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startTime = System.currentTimeMillis();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        dbMgr = DatabaseManager.getInstance();

        // loading bar
        mLoading = (LoadingView) findViewById(R.id.welcome_loading);

        mStartButton = (ImageView) findViewById(R.id.welcome_button);
        
        String pushKey = DatabaseManager.getInstance().getC2DMRegistrationId();
        // Existing users get a push registration request here if none is stored. On a first run
        // the request waits until the MSG_ADD_USER branch has saved the account.
        if (!checkFirstRun() && TextUtils.isEmpty(pushKey)) {
        	C2DMUtil.requestRegistrationId(this);
        }

        // INFO: if not first run , just start apps!!
        if (checkFirstRun()) {
        	// The animation keeps running until the delayed runnable in startPenTalkActivity stops
        	// it. If the registration reply never arrives, or fails to parse, that runnable is
        	// never scheduled.
        	isFirst = true;
            mLoading.startAnimation();
            addUserAccount();
        } else {
            startPenTalkActivity();
        }
    }

    // 최초 실행인지 확인하기.
    private boolean checkFirstRun() {

        // The user key holds the marker "no!da^ta" until the server's key is saved, and the client
        // version is 0 until it is first stored; either one counts as not yet registered.
        if (dbMgr.getUserKey().compareToIgnoreCase("no!da^ta") == 0 || dbMgr.getClientVersion() == 0) {
            // 인증키가 없다면 true;
            return true;
        }

        return false;
    }

    private void addUserAccount() {
        // Device ID 불러오기
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The device ID and phone number both stay null when no telephony service is
            // available, and the request is then sent without "uid" and "phone".
            mDevice = telephonyManager.getDeviceId();

            // 전화번호 불러오기
            mPhone = telephonyManager.getLine1Number();
            // 국가번호 제거
            if (mPhone != null && mPhone.length() != 0 && telephonyManager.getSimCountryIso().equalsIgnoreCase("kr")) {
                // Turns a Korean international number into its domestic form. For example,
                // "+821012345678" drops the first three characters and gains a leading 0, giving
                // "01012345678". "821012345678" drops two characters and gives the same result.
                if (mPhone.contains("+82")) {
                    mPhone = "0" + mPhone.substring(3);
                } else if (mPhone.startsWith("82")) {
                    mPhone = "0" + mPhone.substring(2);
                }

            }
            if (mPhone != null) {
                // 전화번호 정규화 ( 0~9 만 허용)
                StringBuilder temp = new StringBuilder();
                for (int j = 0; j < mPhone.length(); j++) {
                    char ch = mPhone.charAt(j);
                    if (Character.isDigit(ch)) {
                        temp.append(ch);
                    }

                }
                mPhone = temp.toString();
                // Only the hashed digits are sent and later stored, never the raw number.
                mPhone = CommunicationManager.getHashed(mPhone);
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();

            if (mDevice != null && mDevice.length() != 0) {
                jsonObject.put("uid", mDevice);
            }
            if (mPhone != null && mPhone.length() != 0) {
                jsonObject.put("phone", mPhone);
            }

            jsonObject.put("email", mAccount);
            mName = DatabaseManager.getInstance().getRandomName();
            jsonObject.put("name", mName);
            jsonObject.put("push_key", DatabaseManager.getInstance().getC2DMRegistrationId());

            jsonObject.put("clientVersion", CLIENT_VERSION);

            // The reply arrives asynchronously in onResponseCommunication under the "users/add"
            // path.
            CommunicationManager.getInstance().sendPostRequest(this, "/users/add", jsonObject.toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    private void startPenTalkActivity() {
        long currentTime = System.currentTimeMillis();
        
        // Time still owed to the two-second splash. For example, after 500 ms have passed this is
        // 1500, so SplashRunnable runs 1.5 s later; after 2500 ms it is -500 and SplashRunnable is
        // posted at once.
        long remainTime = 2000 - (currentTime - startTime);

        // Contact 추가
        if (currentTime - DatabaseManager.getInstance().getContactUpdateTime() > 60000){
        	// Contacts are uploaded again only if the last update is more than 60000 ms (one
        	// minute) old.
        	ContactAddThread thread = new ContactAddThread(dbMgr, this);
            thread.setDaemon(true);
            thread.start();
        }

        // Words 추가
        long updatedTime = currentTime - DatabaseManager.getInstance().getWordsUpdateTime();
        // 432000000 ms is five days. The word list is fetched when it is empty or older than that.
        if(!DatabaseManager.getInstance().hasWords() || updatedTime > 432000000){
            CommunicationManager.getInstance().sendGetRequest(this, "/words");
        }
        // TrendWords 추가
        updatedTime = (currentTime - DatabaseManager.getInstance().getTrendWordsUpdateTime());
        // Trend words are refetched when there are none or the last update is more than two hours
        // old (7200000 ms).
        if(!DatabaseManager.getInstance().hasTrendWords() || updatedTime > 120*60*1000){
        	CommunicationManager.getInstance().sendGetRequest(this, "/trends");
        }

        // INFO: show loading bar in first run
		if (!isFirst) {
		// 스플래시 시간이 지나면 Main으로 이동
        if (remainTime > 0)
        	handler.postDelayed(new SplashRunnable(), remainTime);
        else
        	handler.post(new SplashRunnable());
		} else {
			// wait 10 seconds before moving on
        	handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// On a first run the ten-second wait replaces the two-second splash, and the
					// loading animation stops just before navigating.
					mLoading.stopAnimation();
					handler.post(new SplashRunnable());
				}
			}, 10000L);
		}

    }

    @Override
    public void onResponseCommunication(String request, boolean isSuccess, String response) {
        // Replies are matched by substring of the request path and the checks are not exclusive.
        // Only a failed registration shows a message; failures of the other requests are dropped
        // silently.
        if (request.contains("users/add")) {
            if (isSuccess) {
                Message msg = handler.obtainMessage(MSG_ADD_USER, response);
                handler.sendMessage(msg);
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        if (request.contains("contacts/add")) {
            if (isSuccess) {

                Message msg = handler.obtainMessage(MSG_ADD_CONTACTS, response);
                handler.sendMessage(msg);
            }
        }
        if (request.contains("/words")) {
            if (isSuccess) {
                Message msg = handler.obtainMessage(MSG_ADD_WORDS, response);
                handler.sendMessage(msg);
            }
        }
        if (request.contains("/trends")) {
            if (isSuccess) {
                Message msg = handler.obtainMessage(MSG_ADD_TREND_WORDS, response);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Writes the downloaded word list to the database off the handler thread.
     */
    private class WordThread extends Thread {
        private String mWord = "";

        public WordThread(String word) {
            mWord = word;
        }

        public void run() {
            dbMgr.addWords(mWord);
        }
    }

    private class WelcomeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_USER:

                try {
                    String response = (String) msg.obj;
                    JSONObject jsonObj = new JSONObject(response);

                    // getString throws if any of these keys is missing. The catch below then only
                    // logs the error, so nothing is stored and startPenTalkActivity is never
                    // called.
                    String key = jsonObj.getString("key");
                    String secret = jsonObj.getString("sk");
                    String status = jsonObj.getString("status");
                    String gender = jsonObj.getString("gender");
                    String name = jsonObj.getString("name");
                    float version = (float) jsonObj.getDouble("clientVersion");
                    // An empty status or the literal text "null" is stored as the same "no!da^ta"
                    // marker used for the user key.
                    if (status == null || status.length() == 0 || status.equalsIgnoreCase("null")) {
                        status = "no!da^ta";
                    }
                    // The server gender value is replaced by a localized label before it is
                    // stored; any value other than male or female maps to the "none" label.
                    if (gender.equalsIgnoreCase("male")) {
                        gender = WelcomeActivity.this.getResources().getString(R.string.male);
                    } else if (gender.equalsIgnoreCase("female")) {
                        gender = WelcomeActivity.this.getResources().getString(R.string.female);
                    } else {
                        // gender == "" or "none"
                        gender = WelcomeActivity.this.getResources().getString(R.string.gender_none);
                    }
                    // Everything must be stored before startPenTalkActivity. SplashRunnable and
                    // ContactAddThread both read the user key.
                    dbMgr.addUser(key);
                    dbMgr.addSecret(secret);
                    dbMgr.addPhone(mPhone);
                    dbMgr.addDevice(mDevice);
                    dbMgr.addAccount(mAccount);
                    dbMgr.addGender(gender);
                    dbMgr.addStatus(status);
                    dbMgr.addName(name);
                    dbMgr.putClientVersion(version);
                    // The first-run path skipped push registration in onCreate, so it is requested
                    // here once the account exists.
                    String pushKey = DatabaseManager.getInstance().getC2DMRegistrationId();
                    if (TextUtils.isEmpty(pushKey)) {
                    	C2DMUtil.requestRegistrationId(WelcomeActivity.this);
                    }
                    startPenTalkActivity();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case MSG_ADD_CONTACTS:
                String response = (String) msg.obj;

                // The contact reply is processed on a daemon thread, so it does not keep the
                // process alive.
                ContactThread thread = new ContactThread(dbMgr, response);
                thread.setDaemon(true);
                thread.start();

                break;

            case MSG_ADD_WORDS:
                response = (String) msg.obj;

                WordThread thread2 = new WordThread(response);
                thread2.setDaemon(true);
                thread2.start();

                break;

            case MSG_ADD_TREND_WORDS:
                response = (String) msg.obj;
                // Unlike words and contacts, trend words are stored on the handler thread, and
                // their update time is set right after to restart the two-hour window.
                dbMgr.addTrendWords(response);
                
        		DatabaseManager.getInstance().setTrendWordsUpdateTime(System.currentTimeMillis());
                break;
            }
        }

    }

    class SplashRunnable implements Runnable {
        public void run() {
            // The key still equal to the marker means registration never stored a key. In that
            // case the user sees a sign-in failure message and the activity stays open.
            if (!dbMgr.getUserKey().equalsIgnoreCase("no!da^ta")) {
            	Intent intent;

            	if (isFirst) {
            	    intent = new Intent(WelcomeActivity.this, AppGuideActivity.class);
            	} else {
            	    intent = new Intent(WelcomeActivity.this, MainActivity.class);
            	}
            	intent.putExtra("isFirst", isFirst);
            	startActivity(intent);
            	// Finishing removes the splash from the back stack, so pressing back from the next
            	// screen does not return here.
            	WelcomeActivity.this.finish();
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.signinfail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
