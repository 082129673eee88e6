package kr.y2b.pentalk;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Robolectric's activity shadow builds a managed dialog with onCreateDialog(int) and prepares it
 * only once; the platform calls onCreateDialog(int, Bundle) and onPrepareDialog on every show,
 * which the main screen's dialogs rely on. This runs the platform's own showDialog. It is set for
 * every test in robolectric.properties, so that all tests share one sandbox (and one stand-in).
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
