/*
 * Checks that a fresh launch first shows FirstCheckActivity and that the screen reached next,
 * PolicyAgree, opens with its OK button disabled.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.y2b.pentalk.act.FirstCheckActivity;
import kr.y2b.pentalk.act.PolicyAgree;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void newInstallOpensTermsWithOkDisabled() {
		Activity first = App.launch();
		assertEquals(FirstCheckActivity.class, first.getClass());
		PolicyAgree terms = App.next();
		// The button is checked straight after the screen starts, before anything on it is
		// touched.
		assertFalse(((Button) terms.findViewById(R.id.btn_ok)).isEnabled());
	}
}
