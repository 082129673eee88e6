package kr.y2b.pentalk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service that BootBroadcastReceiver launches. It offers no binding; when it is
 * destroyed it asks BootBroadcastReceiver to start it again.
 */
public class PenTalkService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent(BootBroadcastReceiver.ACTION_RESTART_PERSISTENTSERVICE));
	}
}
