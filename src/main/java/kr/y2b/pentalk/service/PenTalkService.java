package kr.y2b.pentalk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service that BootBroadcastReceiver launches. It offers no binding.
 */
public class PenTalkService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
