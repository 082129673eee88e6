package kr.y2b.pentalk.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks C2DM for a registration id. The answer arrives at C2dmReceiver as a REGISTRATION
 * broadcast.
 */
public class C2DMUtil {
	/** The C2DM sender account. */
	public static final String SENDER = "YOUR_C2DM_SENDER";

	private C2DMUtil() {
	}

	/**
	 * Failures are only printed: where no service answers the request, nothing is registered.
	 */
	public static void requestRegistrationId(Context ctx) {
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
			intent.putExtra("sender", SENDER);
			ctx.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
