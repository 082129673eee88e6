/*
 * Robolectric tests for the friends tab of MainActivity and the profile screens it opens. The
 * tests cover friend fetching and sorting, a recommended friend, the profile screens, phone-book
 * sync, the twenty-second refetch interval and a server that is down. Other users are created
 * directly on App.server through /users/add, given a status with /users/set and a photo with a
 * multipart /images/add. Photos are square JPEGs with a 90-pixel full image and a 20-pixel thumb,
 * so px() can tell from a view's bitmap width which image it shows. Files the app writes under
 * fixed names are deleted before and after each test.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.UserInfoActivity;
import kr.y2b.pentalk.act.UserInfoMineActivity;
import kr.y2b.pentalk.act.UserInfoPicActivity;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.database.DatabaseManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
	/**
	 * This is the app's data directory, where ImageDownloader and ImageUtil keep downloaded
	 * thumbnails as <photo>.jpeg.
	 */
	private static final File DATA = new File("/data/data/kr.y2b.pentalk");
	private DatabaseManager db;

	@Before
	public void setUp() {
		// App sets server.url before CommunicationManager, which reads it once, is first used.
		App.server.port();
		PhoneBook.entries.clear();
		db = DatabaseManager.getInstance();
		// Running tearDown here as well removes files an earlier run left behind.
		tearDown();
	}

	/** The app's files under fixed names (my photo, the last full photo) go, so no test sees another's. */
	@After
	public void tearDown() {
		new File(DATA, "myprofile.jpeg").delete();
		new File(DATA, "temp_origin.jpeg").delete();
	}

	@Test
	public void friendListIsFetchedStoredSortedAndShown() throws Exception {
		// This device's user is registered with a name, status and photo before the app signs in
		// with the same id and number.
		String me = registered("358240054444441", "01044440001");
		PhoneBook.add("Bo", "010-4444-0002");
		App.signUp("358240054444441", "01044440001");
		// Sign-up syncs the phone book, so Bo's entry becomes the one stored contact.
		assertTrue(App.await(() -> db.getContacts().length == 1));
		// The server name Zed is expected to show as Bo, the name from this phone's book.
		String bo = user("Zed", "01044440002");
		set(bo, "{\"status\":\"drawing\",\"gender\":\"male\"}");
		String pic = image(bo, 90, 20);
		String amy = user("amy", "01044440003");
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + amy + "\"}");

		MainActivity main = main();
		assertTrue(App.await(() -> new File(DATA, "myprofile.jpeg").isFile()));
		App.tap(main.findViewById(R.id.main_friend));
		ListView list = (ListView) main.findViewById(R.id.friends_list);
		// Three rows are the header plus two friends. The wait also needs Bo's 20-pixel thumb to
		// be loaded.
		assertTrue(App.await(() -> list.getCount() == 3 && px(list.getChildAt(2), R.id.user_photo) == 20));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.navi_loading).getVisibility());
		// Shown order is amy then Bo, which ignores case: a plain String comparison would put "Bo"
		// first, since 'B' is 66 and 'a' is 97.
		assertEquals("amy", text(list.getChildAt(1), R.id.user_name));
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.user_status).getVisibility());
		// amy has no photo and no status, so she shows a 48-pixel default image and a hidden
		// status.
		assertEquals(48, px(list.getChildAt(1), R.id.user_photo));
		assertEquals("Bo", text(list.getChildAt(2), R.id.user_name));
		assertEquals("drawing", text(list.getChildAt(2), R.id.user_status));
		assertTrue(new File(DATA, pic + ".jpeg").isFile());
		View header = main.findViewById(R.id.friend_mine);
		assertEquals("Me", text(header, R.id.user_name));
		assertEquals("hello", text(header, R.id.user_status));
		assertEquals(20, px(header, R.id.user_photo));
		// Stored order is Bo then amy, unlike the shown order, and each stored entry joins name,
		// key, hashed phone, photo id and status with ":!:".
		String[] stored = db.getFriends();
		assertEquals(2, stored.length);
		assertTrue(stored[0].startsWith("Bo:!:" + bo + ":!:" + CommunicationManager.getHashed("01044440002") + ":!:" + pic + ":!:drawing:!:"));
		assertTrue(stored[1].startsWith("amy:!:" + amy + ":!:"));
	}

	@Test
	public void recommendedFriendIsAddedFromTheHeader() throws Exception {
		String me = App.signUp("358240054444411", "01044440011");
		String rex = user("Rex", "01044440012");
		// Rex lists this user as a friend but is not a friend of this user, which makes him a
		// recommendation.
		App.post("/friends/add", "{\"user\":\"" + rex + "\",\"friend\":\"" + me + "\"}");

		MainActivity main = main();
		App.tap(main.findViewById(R.id.main_friend));
		View reco = main.findViewById(R.id.recommend_friend);
		assertTrue(App.await(() -> reco.getVisibility() == View.VISIBLE));
		assertEquals("Rex", text(reco, R.id.friend_name));
		assertTrue(db.getRecommendFriends()[0].startsWith("Rex:!:" + rex + ":!:"));

		reco.findViewById(R.id.add_friend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.add_friend), Shadows.shadowOf(dialog).getMessage());
		// NEGATIVE dismisses the dialog; after waiting, the server has no new friend and the
		// header is still shown.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Thread.sleep(500);
		App.idle(0);
		assertFalse(App.server.friends.get(me).contains(rex));
		assertEquals(View.VISIBLE, reco.getVisibility());

		reco.findViewById(R.id.add_friend).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) main.findViewById(R.id.friends_list);
		// Two rows are the header plus Rex, who is added on the server, stored first in
		// DatabaseManager and removed from the recommendations.
		assertTrue(App.await(() -> list.getCount() == 2));
		assertTrue(App.server.friends.get(me).contains(rex));
		assertEquals("Rex", text(list.getChildAt(1), R.id.user_name));
		assertEquals(View.GONE, reco.getVisibility());
		assertFalse(String.join("", db.getRecommendFriends()).contains(rex));
		assertTrue(db.getFriends()[0].startsWith("Rex:!:" + rex + ":!:"));

		// With none left, the next recommendations fetch shows a new one again.
		App.post("/friends/add", "{\"user\":\"" + user("Sue", "01044440013") + "\",\"friend\":\"" + me + "\"}");
		// Zeroing the recommendation update time makes the next visit to the tab fetch
		// recommendations again.
		db.setRecommendUpdateTime(0);
		App.tap(main.findViewById(R.id.main_room));
		App.tap(main.findViewById(R.id.main_friend));
		assertTrue(App.await(() -> reco.getVisibility() == View.VISIBLE));
		assertEquals("Sue", text(reco, R.id.friend_name));
	}

	@Test
	public void friendRowOpensTheProfileWithTheActiveTalkAndTheFullPhoto() throws Exception {
		String me = App.signUp("358240054444421", "01044440021");
		String kim = user("Kim", "01044440022");
		set(kim, "{\"status\":\"busy\",\"gender\":\"female\"}");
		String pic = image(kim, 90, 20);
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + kim + "\"}");
		App.post("/talks/add", "{\"userFrom\":\"" + kim + "\",\"userTo\":\"" + me
				+ "\",\"word\":\"apple\",\"event\":\"\",\"width\":320,\"combo\":3,\"isActive\":true}");

		MainActivity main = main();
		// The wait lasts until the stored active talk for Kim is no longer the "no!da^ta" marker.
		assertTrue(App.await(() -> !db.getActiveTalk(kim).equals("no!da^ta")));
		App.tap(main.findViewById(R.id.main_friend));
		ListView list = (ListView) main.findViewById(R.id.friends_list);
		assertTrue(App.await(() -> list.getCount() == 2 && new File(DATA, pic + ".jpeg").isFile()));
		// Child 1 is Kim's row, since child 0 is the header.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		App.idle(0);
		UserInfoActivity info = App.next();
		assertEquals("Kim", text(info.getWindow().getDecorView(), R.id.user_name));
		assertEquals("busy", text(info.getWindow().getDecorView(), R.id.user_status));
		assertEquals("3", text(info.getWindow().getDecorView(), R.id.game_combo_text));
		assertEquals(info.getString(R.string.room_status2), text(info.getWindow().getDecorView(), R.id.buttonPlayGame));
		// The profile shows the 20-pixel thumb, while the full photo screen waits for the 90-pixel
		// image and saves it as temp_origin.jpeg.
		assertEquals(20, px(info.getWindow().getDecorView(), R.id.user_photo));

		info.findViewById(R.id.user_photo).performClick();
		UserInfoPicActivity full = App.next();
		assertTrue(App.await(() -> px(full.getWindow().getDecorView(), R.id.user_photo) == 90));
		assertTrue(new File(DATA, "temp_origin.jpeg").isFile());
	}

	@Test
	public void myProfileCardShowsMyProfileAndEditMovesToSettings() throws Exception {
		registered("358240054444431", "01044440031");
		App.signUp("358240054444431", "01044440031");
		MainActivity main = main();
		// Waiting for myprofile.jpeg ensures the card can show this user's photo.
		assertTrue(App.await(() -> new File(DATA, "myprofile.jpeg").isFile()));
		App.tap(main.findViewById(R.id.main_friend));
		main.findViewById(R.id.friend_mine).performClick();
		Intent opened = App.nextIntent();
		UserInfoMineActivity mine = App.start(opened);
		View card = mine.getWindow().getDecorView();
		assertEquals("Me", text(card, R.id.user_name));
		assertEquals("hello", text(card, R.id.user_status));
		assertEquals(20, px(card, R.id.user_photo));

		mine.findViewById(R.id.buttonEditProfile).performClick();
		assertTrue(mine.isFinishing());
		// The finished screen's result is handed to MainActivity, which switches to the settings
		// tab and hides the friends view.
		Shadows.shadowOf(main).receiveResult(opened, Shadows.shadowOf(mine).getResultCode(), Shadows.shadowOf(mine).getResultIntent());
		assertEquals(main.getString(R.string.tab_fourth), text(main.getWindow().getDecorView(), R.id.navi_title));
		assertEquals(View.VISIBLE, main.findViewById(R.id.settingView).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.friendView).getVisibility());
	}

	@Test
	public void phoneBookSyncReplacesTheStoredFriends() throws Exception {
		String me = App.signUp("358240054444444", "01044440041");
		String old = user("Old", "01044440042");
		String mom = user("Mom", "01044440043");
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + old + "\"}");
		MainActivity main = main();
		App.tap(main.findViewById(R.id.main_friend));
		// Before the sync, Old is the one stored friend.
		assertTrue(App.await(() -> db.getFriends().length == 1));

		PhoneBook.add("엄마", "010-4444-0043");
		App.tap(main.findViewById(R.id.main_setting));
		View sync = main.findViewById(R.id.user_sync);
		sync.performClick();
		// The sync replaces Old with 엄마, so there is still one friend and the first stored contact
		// starts with her name.
		assertTrue(App.await(() -> db.getContacts()[0].startsWith("엄마") && db.getFriends().length == 1));
		// The phone book has "010-4444-0043", and the stored hash matches "01044440043", so the
		// dashes are dropped before hashing.
		String hash = CommunicationManager.getHashed("01044440043");
		assertTrue(db.getFriends()[0].startsWith("엄마:!:" + mom + ":!:" + hash + ":!:"));
		assertArrayEquals(new String[] { "엄마:!:" + hash }, db.getContacts());
		assertEquals("엄마", App.server.contacts.get(me).get(hash));
		// The phone-book cursor is closed once the sync has read it.
		assertTrue(PhoneBook.last.isClosed());
		// The sync button's animated background is replaced when the sync ends.
		assertTrue(App.await(() -> !(sync.getBackground() instanceof AnimationDrawable)));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.navi_loading).getVisibility());
	}

	@Test
	public void friendListIsFetchedAgainOnlyAfterTwentySeconds() throws Exception {
		String me = App.signUp("358240054444451", "01044440051");
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + user("Ann", "01044440052") + "\"}");
		MainActivity main = main();
		View friends = main.findViewById(R.id.main_friend), rooms = main.findViewById(R.id.main_room);
		App.tap(friends);
		ListView list = (ListView) main.findViewById(R.id.friends_list);
		assertTrue(App.await(() -> list.getCount() == 2));

		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + user("Ben", "01044440053") + "\"}");
		App.tap(rooms);
		App.tap(friends);
		Thread.sleep(500);
		App.idle(0);
		// Ben was added, but the second visit within twenty seconds does not fetch, so the list
		// stays at header plus Ann.
		assertEquals(2, list.getCount());
		// Moving the stored time back by 20001 ms, just over twenty seconds, makes the next visit
		// fetch and show Ben as a third row.
		db.setFriendsUpdateTime(db.getFriendsUpdateTime() - 20001);
		App.tap(rooms);
		App.tap(friends);
		assertTrue(App.await(() -> list.getCount() == 3));
	}

	@Test
	public void serverDownKeepsTheStoredFriendsAndStopsTheSpinner() throws Exception {
		String me = App.signUp("358240054444461", "01044440061");
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + user("Ann", "01044440062") + "\"}");
		MainActivity main = main();
		App.tap(main.findViewById(R.id.main_friend));
		assertTrue(App.await(() -> db.getFriends().length == 1));
		long stale = db.getFriendsUpdateTime() - 20001;
		// The stale time makes the next visit try a fetch that will fail.
		db.setFriendsUpdateTime(stale);

		int port = App.server.port();
		App.server.stop();
		try {
			MainActivity again = main();
			App.tap(again.findViewById(R.id.main_friend));
			ListView list = (ListView) again.findViewById(R.id.friends_list);
			// The spinner is hidden even though the fetch failed.
			assertTrue(App.await(() -> again.findViewById(R.id.navi_loading).getVisibility() == View.INVISIBLE));
			assertEquals(2, list.getCount());
			assertEquals("Ann", text(list.getChildAt(1), R.id.user_name));
			// A failed fetch leaves the update time unchanged, so the next visit tries again.
			assertEquals(stale, db.getFriendsUpdateTime());
		} finally {
			App.server = StandInServer.start(port);
		}
	}

	/** Starts MainActivity as the splash does after sign-up. */
	private static MainActivity main() {
		return App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isFirst", false));
	}

	/** This device's user as registered before (name, status, photo), which the app's first run then signs into. */
	private static String registered(String id, String number) throws Exception {
		// The uid is the device id here, and the phone field is the hash of the number, as the app
		// sends it.
		String me = new JSONObject(App.post("/users/add", "{\"uid\":\"" + id + "\",\"name\":\"Me\",\"phone\":\""
				+ CommunicationManager.getHashed(number) + "\",\"clientVersion\":1.1}")).getString("key");
		set(me, "{\"status\":\"hello\"}");
		// This user's photo is a 90-pixel full image with a 20-pixel thumb.
		image(me, 90, 20);
		return me;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Width in pixels of the bitmap an ImageView shows, or -1. */
	private static int px(View root, int id) {
		// root may be null while a list row is not laid out yet, and that case also yields -1.
		Drawable d = root == null ? null : ((ImageView) root.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** Another device's user, registered through /users/add; returns its key. */
	private static String user(String name, String number) throws Exception {
		// The phone number doubles as the uid, so each number gives a distinct user.
		return new JSONObject(App.post("/users/add", "{\"uid\":\"" + number + "\",\"name\":\"" + name
				+ "\",\"phone\":\"" + CommunicationManager.getHashed(number) + "\",\"clientVersion\":1.1}")).getString("key");
	}

	/** That user's /users/set, as its own app sends it (User header). */
	private static void set(String key, String json) throws Exception {
		send("/users/set", "application/json", key, json.getBytes("UTF-8"));
	}

	/** That user's photo through /images/add: a full and a thumb JPEG of the given sizes; returns the image key. */
	private static String image(String key, int full, int thumb) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] names = { "full_image", "thumb_image" };
		int[] sizes = { full, thumb };
		for (int i = 0; i < 2; i++) {
			// Each part is a form-data header with its name and filename, then the JPEG bytes and
			// a CRLF.
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"; filename=\"" + names[i]
					+ ".jpeg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// The photo is square, so its width alone tells the full image from the thumb.
			Bitmap b = Bitmap.createBitmap(sizes[i], sizes[i], Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF3366CC);
			b.compress(Bitmap.CompressFormat.JPEG, 90, body);
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary has two trailing dashes and ends the multipart body.
		body.write("--b0undary--\r\n".getBytes("UTF-8"));
		String reply = send("/images/add?key=" + key, "multipart/form-data; boundary=b0undary", null, body.toByteArray());
		return new JSONObject(reply).getString("key");
	}

	private static String send(String path, String type, String user, byte[] body) throws Exception {
		// Requests go straight to the local server's current port, not through the app.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + App.server.port() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		if (user != null) {
			// The User header is only set when a key is given, as the /users/set calls require.
			c.setRequestProperty("User", user);
		}
		c.getOutputStream().write(body);
		// HttpURLConnection throws an IOException from getInputStream on an error status, so a
		// rejected request fails the test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}

