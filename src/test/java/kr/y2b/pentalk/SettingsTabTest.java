/*
 * Exercises the Settings tab of MainActivity and the screens it starts, against App.server. Each
 * test signs up, opens MainActivity with isFirst so it lands on the tab, then taps a row; open()
 * starts the screen named by the resulting intent and records that intent in requests. When the
 * screen finishes, save() and back() pass its result code and intent to main's shadow through
 * receiveResult, because the screen was started by hand. The Pictures provider and jpeg() supply
 * gallery files for the picture tests.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.NoticeActivity;
import kr.y2b.pentalk.act.ProfilePictureActivity;
import kr.y2b.pentalk.act.ProfileUserGenderActivity;
import kr.y2b.pentalk.act.ProfileUsernameActivity;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.RestClient;
import kr.y2b.pentalk.database.DatabaseManager;
import standin.StandInServer;

/** The Settings tab of MainActivity and the screens it starts, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
	/**
	 * The app's data directory, where the profile JPEGs are written. setUp deletes them so each
	 * test's tab has to produce them anew.
	 */
	private static final File DATA = new File("/data/data/kr.y2b.pentalk");

	private DatabaseManager db;
	/** The intent each open screen was started with, to hand its result back. */
	private final Map<Activity, Intent> requests = new HashMap<>();

	@Before
	public void setUp() {
		PhoneBook.entries.clear();
		db = DatabaseManager.getInstance();
		new File(DATA, "myprofile.jpeg").delete();
		new File(DATA, "myoriginprofile.jpeg").delete();
	}

	@Test
	public void tabShowsStoredProfileAndFetchesMyPicture() throws Exception {
		String me = App.signUp("358240058888801", "01088880001");
		// My picture as an earlier install of the app uploaded it.
		RestClient upload = new RestClient(CommunicationManager.SERVER + "/images/add?key=" + me);
		upload.AddPartImage(jpeg(300, 300, Color.BLUE, Color.BLUE), "full_image");
		upload.AddPartImage(jpeg(100, 100, Color.RED, Color.RED), "thumb_image");
		upload.Execute(CommunicationManager.RequestMethod.POST);

		MainActivity main = settingsTab();
		assertEquals(db.getName(), text(main, R.id.user_name));
		// A fresh account shows an empty status, no gender and alarms on.
		assertEquals("", text(main, R.id.user_status));
		assertEquals(main.getString(R.string.gender_none), text(main, R.id.user_gender));
		assertEquals(main.getString(R.string.user_setting_on), text(main, R.id.user_alert_setting));
		ImageView photo = (ImageView) tab(main).findViewById(R.id.user_photo);
		// Waits for both the written file and a 100-wide drawable, which rules out the full-size
		// image.
		assertTrue(App.await(() -> new File(DATA, "myprofile.jpeg").exists() && size(photo) == 100));
		assertEquals(Color.RED, centre(((BitmapDrawable) photo.getDrawable()).getBitmap()));
	}

	@Test
	public void savedNameStatusAndGenderGoToServerStoreAndTab() {
		String me = App.signUp("358240058888802", "01088880002");
		MainActivity main = settingsTab();
		StandInServer.User u = App.server.users.get(me);

		Activity name = open(main, R.id.user_name);
		assertEquals(db.getName(), ((EditText) name.findViewById(R.id.inputUsername)).getText().toString());
		// A saved name must land in three places: the server's user, the local store and the tab's
		// row.
		save(main, name, R.id.inputUsername, "그림쟁이");
		assertEquals("그림쟁이", u.name);
		assertEquals("그림쟁이", db.getName());
		assertEquals("그림쟁이", text(main, R.id.user_name));

		save(main, open(main, R.id.user_status), R.id.inputUserStatus, "오늘도 한 장");
		assertEquals("오늘도 한 장", u.status);
		assertEquals("오늘도 한 장", db.getStatus());
		assertEquals("오늘도 한 장", text(main, R.id.user_status));

		ProfileUserGenderActivity gender = open(main, R.id.user_gender);
		RadioGroup group = (RadioGroup) gender.findViewById(R.id.gender);
		assertEquals(R.id.none, group.getCheckedRadioButtonId());
		group.check(R.id.female);
		// Passing null skips typing; the radio button checked above is the value being saved.
		save(main, gender, 0, null);
		assertEquals("female", u.gender);
		// The server keeps the plain value "female", while the local store and the tab keep the
		// localized label.
		assertEquals(main.getString(R.string.female), db.getGender());
		assertEquals(main.getString(R.string.female), text(main, R.id.user_gender));
	}

	@Test
	public void emptyNameOrStatusIsRefusedAndAFailedSaveIsReported() throws Exception {
		String me = App.signUp("358240058888803", "01088880003");
		String stored = db.getName();
		MainActivity main = settingsTab();
		// For each of the name and status screens, an emptied field with Save pressed leaves the
		// screen open a second later, and the server's values are unchanged.
		for (int row : new int[] { R.id.user_name, R.id.user_status }) {
			Activity screen = open(main, row);
			EditText input = (EditText) screen.findViewById(row == R.id.user_name ? R.id.inputUsername : R.id.inputUserStatus);
			input.setText("");
			screen.findViewById(R.id.saveButton).performClick();
			App.idle(1000);
			assertFalse(screen.isFinishing());
		}
		assertEquals(stored, App.server.users.get(me).name);
		assertNull(App.server.users.get(me).status);

		// The port is kept so the finally block can restart the server at the same address for
		// later tests.
		int port = App.server.port();
		App.server.stop();
		try {
			ProfileUsernameActivity name = open(main, R.id.user_name);
			save(main, name, R.id.inputUsername, "새이름");
			// With the server down, the save is reported with the response-failure toast and the
			// result is cancelled. The tab and the local store keep the old name.
			assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(name).getResultCode());
			assertEquals(main.getString(R.string.responsefail), ShadowToast.getTextOfLatestToast());
			assertEquals(stored, text(main, R.id.user_name));
			assertEquals(stored, db.getName());

			// The notice screen closes itself with a cancelled result when its fetch fails.
			NoticeActivity notices = open(main, R.id.user_notice);
			assertTrue(App.await(notices::isFinishing));
			assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(notices).getResultCode());
		} finally {
			App.server = StandInServer.start(port);
		}
	}

	@Test
	public void pickedPictureIsPannedCroppedUploadedAndShown() throws Exception {
		String me = App.signUp("358240058888804", "01088880004");
		// A 1200×800 source whose left half is red and right half blue; the provider hands its
		// path to any query.
		Pictures.path = jpeg(1200, 800, Color.RED, Color.BLUE);
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		MainActivity main = settingsTab();

		tab(main).findViewById(R.id.user_photo).performClick();
		Intent pick = App.nextIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		App.idle(100);
		Intent edit = App.nextIntent();
		assertEquals(picked, edit.getData());
		ProfilePictureActivity picture = App.start(edit);

		View image = picture.findViewById(R.id.user_photo);
		// A drag from x=100 to x=160 at a fixed y pans the picture before it is cropped. The
		// checks below expect the red half at the thumbnail's centre.
		touch(image, MotionEvent.ACTION_DOWN, 100);
		touch(image, MotionEvent.ACTION_MOVE, 130);
		touch(image, MotionEvent.ACTION_MOVE, 160);
		touch(image, MotionEvent.ACTION_UP, 160);
		picture.findViewById(R.id.profile_pic_save).performClick();
		back(main, edit, picture);

		assertTrue(App.await(() -> App.server.users.get(me).pic != null && size((ImageView) tab(main).findViewById(R.id.user_photo)) == 100));
		StandInServer.Image sent = App.server.images.get(App.server.users.get(me).pic);
		Bitmap thumb = BitmapFactory.decodeByteArray(sent.thumb, 0, sent.thumb.length);
		Bitmap full = BitmapFactory.decodeByteArray(sent.full, 0, sent.full.length);
		assertEquals(100, thumb.getWidth());
		assertEquals(Color.RED, centre(thumb));
		// The full image is scaled to 800 px wide keeping its aspect: 800 × 800 / 1200 = 533.3,
		// stored as 533.
		assertEquals(800, full.getWidth());
		assertEquals(533, full.getHeight());
		// The uploaded full image has exactly the size of the saved myoriginprofile.jpeg.
		assertEquals(new File(DATA, "myoriginprofile.jpeg").length(), sent.full.length);
		assertEquals(Color.RED, centre(((BitmapDrawable) ((ImageView) tab(main).findViewById(R.id.user_photo)).getDrawable()).getBitmap()));
	}

	@Test
	public void aPictureWithNoFileIsRefusedAndOneOfTheTargetSizeIsUploadedAsItIs() throws Exception {
		String me = App.signUp("358240058888807", "01088880007");
		// With no path, the provider's cursor has only a name column, so no file is found. No
		// editing screen opens and the failure toast is shown.
		Pictures.path = null;
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		MainActivity main = settingsTab();
		assertNull(pick(main));
		assertEquals(main.getString(R.string.responsefail), ShadowToast.getTextOfLatestToast());

		// An 800×600 picture is already 800 wide, so both its sides reach the server unchanged.
		Pictures.path = jpeg(800, 600, Color.RED, Color.BLUE);
		Intent edit = pick(main);
		ProfilePictureActivity picture = App.start(edit);
		picture.findViewById(R.id.profile_pic_save).performClick();
		back(main, edit, picture);
		assertTrue(App.await(() -> App.server.users.get(me).pic != null));
		StandInServer.Image sent = App.server.images.get(App.server.users.get(me).pic);
		Bitmap full = BitmapFactory.decodeByteArray(sent.full, 0, sent.full.length);
		assertEquals(800, full.getWidth());
		assertEquals(600, full.getHeight());
	}

	@Test
	public void alarmAndSoundAreStoredAndShownAndSoundGatesThePushSound() {
		App.signUp("358240058888805", "01088880005");
		MainActivity main = settingsTab();
		assertEquals(main.getString(R.string.user_setting_on), text(main, R.id.user_sound_setting));

		Activity alarm = open(main, R.id.user_alert_setting);
		((RadioGroup) alarm.findViewById(R.id.alert)).check(R.id.alert_off);
		save(main, alarm, 0, null);
		assertFalse(db.isOnAlarm());
		assertEquals(main.getString(R.string.user_setting_off), text(main, R.id.user_alert_setting));
		alarm = open(main, R.id.user_alert_setting);
		((RadioGroup) alarm.findViewById(R.id.alert)).check(R.id.alert_on);
		save(main, alarm, 0, null);
		assertTrue(db.isOnAlarm());
		assertEquals(main.getString(R.string.user_setting_on), text(main, R.id.user_alert_setting));

		List<MediaPlayer> played = new ArrayList<>();
		// The media info provider lets the shadow player accept any source, and each player
		// created is recorded, so one push with sound on counts exactly one player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
		push("친구가 그림을 보냈어요");
		assertEquals(1, played.size());

		Activity sound = open(main, R.id.user_sound_setting);
		((RadioGroup) sound.findViewById(R.id.sound)).check(R.id.sound_off);
		save(main, sound, 0, null);
		assertFalse(db.isOnSound());
		assertEquals(main.getString(R.string.user_setting_off), text(main, R.id.user_sound_setting));
		// With sound off, a push creates no new player, so the count stays at 1.
		push("친구가 또 그림을 보냈어요");
		assertEquals(1, played.size());
	}

	@Test
	public void noticesAreListedNewestFirstAndOpenOnTap() {
		App.signUp("358240058888806", "01088880006");
		MainActivity main = settingsTab();
		NoticeActivity notices = open(main, R.id.user_notice);
		ListView list = (ListView) notices.findViewById(R.id.notice_list);
		// The three notices are listed newest first, each with its body collapsed.
		assertTrue(App.await(() -> list.getChildCount() == 3));
		String[] subjects = { "점검 안내", "새 단어 추가", "서비스 오픈 안내" };
		String[] dates = { "2012.05.15", "2012.05.08", "2012.05.01" };
		for (int i = 0; i < 3; i++) {
			assertEquals(subjects[i], text(list.getChildAt(i), R.id.notice_subject));
			assertEquals(dates[i], text(list.getChildAt(i), R.id.notice_date));
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.notice_body_layout).getVisibility());
		}

		// Tapping row 1 expands only that row and shows its body; tapping it again collapses it.
		list.performItemClick(list.getChildAt(1), 1, 1);
		App.idle(100);
		View row = list.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_body_layout).getVisibility());
		assertEquals("그림 단어가 새로 추가되었습니다. 어려운 단어에 도전해 보세요.", text(row, R.id.notice_body_text));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notice_body_layout).getVisibility());
		list.performItemClick(row, 1, 1);
		App.idle(100);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.notice_body_layout).getVisibility());
	}

	@Test
	public void aNoticeLackingAFieldLeavesTheOthersListed() throws Exception {
		App.signUp("358240058888808", "01088880008");
		// Adds a notice with only an id. The list still shows the three complete notices, and the
		// finally block removes index 3 so later tests see the usual three.
		App.server.notices.put(new JSONObject().put("id", 9));
		try {
			NoticeActivity notices = open(settingsTab(), R.id.user_notice);
			ListView list = (ListView) notices.findViewById(R.id.notice_list);
			assertTrue(App.await(() -> list.getChildCount() == 3));
			assertEquals("점검 안내", text(list.getChildAt(0), R.id.notice_subject));
		} finally {
			App.server.notices.remove(3);
		}
	}

	/** The gallery as the picker's content Uri resolves: one row whose DATA column is the file; with no file, no DATA column. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; it must be set before
		 * setupContentProvider and query reads it each time.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The column is chosen by whether a file exists: the DATA column when there is a path,
			// otherwise only DISPLAY_NAME holding null.
			MatrixCursor c = new MatrixCursor(new String[] { path == null ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Always reports a JPEG type, whatever the Uri.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** MainActivity as the app guide's end opens it after sign-up: on the Settings tab. */
	private static MainActivity settingsTab() {
		// isFirst opens the Settings tab directly, which the title check confirms.
		MainActivity main = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isFirst", true));
		assertEquals(main.getString(R.string.tab_fourth), text(main.getWindow().getDecorView(), R.id.navi_title));
		return main;
	}

	/** Taps a row of the tab and starts the screen it asks for. */
	private <T extends Activity> T open(MainActivity main, int row) {
		// Fails at once if the row started nothing. The started screen is mapped to its intent so
		// back() can return the result for the right request.
		tab(main).findViewById(row).performClick();
		Intent i = App.nextIntent();
		assertNotNull(i);
		T screen = App.start(i);
		requests.put(screen, i);
		return screen;
	}

	/** Types the value (if any), taps Save, waits for the screen to close and hands its result back. */
	private void save(MainActivity main, Activity screen, int input, String value) {
		// value is null for screens chosen by radio buttons, in which case input is not read.
		if (value != null) {
			((EditText) screen.findViewById(input)).setText(value);
		}
		screen.findViewById(R.id.saveButton).performClick();
		assertTrue(App.await(screen::isFinishing));
		back(main, requests.get(screen), screen);
	}

	/** Taps my photo and hands a picked picture back: the intent of the screen it opens, or null. */
	private static Intent pick(MainActivity main) {
		// The picker's intent is answered with a fixed media Uri. The screen started afterwards is
		// returned, or null if none.
		tab(main).findViewById(R.id.user_photo).performClick();
		Shadows.shadowOf(main).receiveResult(App.nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		App.idle(100);
		return App.nextIntent();
	}

	private static void back(MainActivity main, Intent request, Activity screen) {
		assertTrue(App.await(screen::isFinishing));
		// Hands main whatever result code and intent the finished screen set, including a cancel,
		// as if the system had returned it.
		Shadows.shadowOf(main).receiveResult(request, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
		App.idle(100);
	}

	private static void push(String msg) {
		// A C2DM receive broadcast with the app's category and the message in "msg"; the idle time
		// lets the receiver play its sound.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("kr.y2b.pentalk").putExtra("msg", msg);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		App.idle(100);
	}

	private static void touch(View v, int action, float x) {
		// Every touch is at y=150, so only the horizontal position changes during a drag.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 150, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A JPEG file whose left half is one colour and right half another. */
	private static String jpeg(int width, int height, int left, int right) throws Exception {
		// Fills the whole bitmap with the right colour, then clips to the left half and fills that
		// with the left colour.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(right);
		c.clipRect(0, 0, width / 2, height);
		c.drawColor(left);
		File f = File.createTempFile("picked", ".jpeg");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	private static int size(ImageView v) {
		// Returns -1 when the view holds no bitmap drawable, so size checks simply fail until the
		// picture arrives.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** The centre pixel as Color.RED or Color.BLUE when it is clearly one of them (JPEG is lossy), else as it is. */
	private static int centre(Bitmap b) {
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Channel thresholds absorb JPEG's colour drift: red above 200 with blue below 60 counts
		// as red, and the opposite as blue.
		return Color.red(p) > 200 && Color.blue(p) < 60 ? Color.RED : Color.blue(p) > 200 && Color.red(p) < 60 ? Color.BLUE : p;
	}

	/** A text of the Settings tab (the Friends tab's header has views with the same ids), or of another screen. */
	private static String text(Activity a, int id) {
		// For MainActivity, the lookup goes through the settings view, because the Friends tab
		// header reuses the same ids.
		return text(a instanceof MainActivity ? tab(a) : a.getWindow().getDecorView(), id);
	}

	private static View tab(Activity main) {
		return main.findViewById(R.id.settingView);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
