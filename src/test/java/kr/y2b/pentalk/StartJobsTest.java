/*
 * Robolectric tests that run the app's start-up screens against the in-memory StandInServer in
 * App.server, checking what the app stored through DatabaseManager and what the server recorded.
 * Each test starts with an empty PhoneBook and uses the single DatabaseManager instance. A test
 * launches the app, takes the next started activity with App.next or the next started intent with
 * App.nextIntent, and uses App.await to poll for background results. The server-down test stops
 * App.server and must restore it before the next test runs.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import kr.y2b.pentalk.act.AppGuideActivity;
import kr.y2b.pentalk.act.FirstCheckActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.PolicyAgree;
import kr.y2b.pentalk.act.WelcomeActivity;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.database.DatabaseManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private DatabaseManager db;

	@Before
	public void setUp() {
		// Contacts added by an earlier test would otherwise join this test's contact upload, and
		// returningStartFetchesWordsAndSendsNewContacts expects exactly one contact.
		PhoneBook.entries.clear();
		db = DatabaseManager.getInstance();
	}

	@Test
	public void termsMustBeTickedAndAreRemembered() {
		// With no agreement stored, launch gives FirstCheckActivity and then the terms screen; the
		// second launch below, after agreeing, goes straight to WelcomeActivity.
		assertEquals(FirstCheckActivity.class, App.launch().getClass());
		PolicyAgree terms = App.next();
		View row = terms.findViewById(R.id.checkbox_wrapper);
		Button ok = (Button) terms.findViewById(R.id.btn_ok);
		assertFalse(ok.isEnabled());
		// Each click on the row toggles the tick and the OK button with it, so the third click
		// leaves the terms ticked.
		row.performClick();
		assertTrue(ok.isEnabled());
		row.performClick();
		assertFalse(ok.isEnabled());
		row.performClick();
		ok.performClick();
		assertTrue(db.isAgree());
		assertEquals(WelcomeActivity.class.getName(), App.nextIntent().getComponent().getClassName());

		App.launch();
		assertEquals(WelcomeActivity.class.getName(), App.nextIntent().getComponent().getClassName());
	}

	@Test
	public void firstRunRegistersTheUserAndOpensTheGuide() {
		// The number carries the +82 prefix, but the expected hash on the server is of
		// "01082345678", with the +82 replaced by a leading 0.
		App.device("358240051111110", "+821082345678");
		db.setAgree();
		App.launch();
		WelcomeActivity welcome = App.next();
		// The user key keeps the unregistered marker until the registration reply is stored, which
		// the server-down test relies on.
		assertTrue(App.await(() -> !db.getUserKey().equals("no!da^ta")));

		StandInServer.User u = App.server.users.get(db.getUserKey());
		assertEquals("358240051111110", u.uid);
		assertEquals(CommunicationManager.getHashed("01082345678"), u.phone);
		assertEquals(db.getName(), u.name);
		assertEquals(u.sk, db.getSecret());
		// usersAdd answers 1.1 when no positive clientVersion is posted, and the app keeps that
		// value.
		assertEquals(1.1f, db.getClientVersion(), 0.001);
		assertEquals(welcome.getString(R.string.gender_none), db.getGender());
		// Registration also starts the C2DM REGISTER service.
		Intent register = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		App.idle(10000);
		Intent guide = App.nextIntent();
		assertEquals(AppGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getBooleanExtra("isFirst", false));
	}

	@Test
	public void aLocalNumberWith82InsideIsRegisteredAsItIs() {
		// "01082821234" is hashed unchanged, so an 82 that is not a leading country code is left
		// as it is.
		String me = App.signUp("358240051111114", "01082821234");
		assertEquals(CommunicationManager.getHashed("01082821234"), App.server.users.get(me).phone);
	}

	@Test
	public void firstRunWithTheServerDownToastsAndStays() throws Exception {
		// The port is kept so the finally block can restart the server at the same address for the
		// tests that follow.
		int port = App.server.port();
		App.server.stop();
		try {
			db.setAgree();
			App.launch();
			WelcomeActivity welcome = App.next();
			assertTrue(App.await(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals(welcome.getString(R.string.connectfail), ShadowToast.getTextOfLatestToast());
			App.idle(10000);
			// Null means no activity was started, so the app stays on the welcome screen.
			assertEquals(null, App.nextIntent());
			assertEquals("no!da^ta", db.getUserKey());
		} finally {
			App.server = StandInServer.start(port);
		}
	}

	@Test
	public void returningStartFetchesWordsAndSendsNewContacts() throws Exception {
		String me = App.signUp("358240051111111", "01011112222");
		// The friend is registered directly, posting the hash of the same number the phone book
		// entry below holds.
		String friend = new JSONObject(App.post("/users/add", "{\"uid\":\"other\",\"name\":\"Friend\",\"phone\":\""
				+ CommunicationManager.getHashed("01033334444") + "\",\"clientVersion\":1.1}")).getString("key");
		// The dashed form "010-3333-4444" must reach the server as the hash of "01033334444",
		// which the check on App.server.contacts below asserts.
		PhoneBook.add("친구", "010-3333-4444");
		// Update times of 0 make this returning start fetch words, trend words and contacts again.
		db.setWordsUpdateTime(0);
		db.setTrendWordsUpdateTime(0);
		db.setContactUpdateTime(0);

		App.launch();
		App.next();
		// The friend comes back because contactsAdd finds a user with the uploaded phone hash.
		assertTrue(App.await(() -> db.hasWords() && db.hasTrendWords() && db.getContacts().length == 1 && db.getFriends().length == 1));
		assertTrue(db.getFriends()[0].contains(friend));
		assertTrue(App.server.contacts.get(me).containsKey(CommunicationManager.getHashed("01033334444")));
		App.idle(2000);
		assertEquals(MainActivity.class.getName(), App.nextIntent().getComponent().getClassName());
	}

	@Test
	public void guideHasThreePagesAndEndsOnTheSettingsTab() {
		App.signUp("358240051111112", "01011113333");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AppGuideActivity.class).putExtra("isFirst", true);
		AppGuideActivity guide = App.start(i);
		View back = guide.findViewById(R.id.guide_button_back);
		View next = guide.findViewById(R.id.guide_button_next);
		View end = guide.findViewById(R.id.guide_button_end);
		// Two clicks on next go from page one to page three, where end replaces next.
		next.performClick();
		App.idle(1000);
		next.performClick();
		App.idle(1000);
		assertEquals(View.VISIBLE, end.getVisibility());
		assertEquals(View.GONE, next.getVisibility());
		end.performClick();
		MainActivity main = App.next();
		assertEquals(main.getString(R.string.tab_fourth), title(main));
	}

	@Test
	public void mainTabsSwitchSurviveRecreationAndPushOpensRooms() {
		App.signUp("358240051111113", "01011114444");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		MainActivity main = c.get();
		// Without extras MainActivity opens on the second tab.
		assertEquals(main.getString(R.string.tab_second), title(main));
		View friends = main.findViewById(R.id.main_friend);
		friends.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		friends.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(main.getString(R.string.tab_first), title(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.friendView).getVisibility());
		for (int id : new int[] { R.id.main_room, R.id.main_share, R.id.main_setting }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}

		// After recreation the tab chosen before, the first one, is kept.
		main = c.recreate().get();
		assertEquals(main.getString(R.string.tab_first), title(main));

		// The receivedPush extra opens the second tab with the room list, whatever tab was chosen
		// before.
		MainActivity pushed = App.start(new Intent(i).putExtra("receivedPush", true));
		assertEquals(main.getString(R.string.tab_second), title(pushed));
		assertEquals(View.VISIBLE, pushed.findViewById(R.id.roomView).getVisibility());
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.navi_title)).getText().toString();
	}
}
