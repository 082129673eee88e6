/*
 * Robolectric tests for MainActivity's feed tab, the screens that like and comment on a talk, the
 * C2DM push and registration receivers, and the boot service. Each test signs up its own device
 * user through App, builds talks, likes and comments with helpers statically imported from Game,
 * opens a screen, and then checks three things: the views, the records in App.server, and what
 * DatabaseManager stored. Tests that take the server down restart it on the same port in a finally
 * block, and setUp restarts it again, so each test starts with an empty talk list. The private
 * helpers at the end open the feed, the like dialog and C2DM intents.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.y2b.pentalk.Game.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.y2b.pentalk.act.AnswerPlayActivity;
import kr.y2b.pentalk.act.CommentInputActivity;
import kr.y2b.pentalk.act.DrawPlayActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.MyAnswerActivity;
import kr.y2b.pentalk.act.StreamActivity;
import kr.y2b.pentalk.c2dm.C2dmReceiver;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.DrawPlayView;
import kr.y2b.pentalk.service.BootBroadcastReceiver;
import kr.y2b.pentalk.service.PenTalkService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedAndPushTest {
	/**
	 * c2dm() appends REGISTRATION or RECEIVE to this prefix to build the action names the push
	 * receiver is matched on.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";
	/**
	 * The application context is used to send broadcasts, query the manifest's receivers and read
	 * started services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseManager db;
	/**
	 * openFeed reassigns main and feed, and some tests reassign main directly, so helpers and
	 * assertions always see the latest activity and list.
	 */
	private MainActivity main;
	private ListView feed;

	/** A fresh stand-in, so the feed holds only this test's talks; the screen is touched, as a phone's is. */
	@Before
	public void setUp() throws Exception {
		// The port is read before the stop, so the new server listens at the address the app
		// already uses.
		int port = App.server.port();
		App.server.stop();
		App.server = StandInServer.start(port);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Clearing the phone book keeps contacts added by another test from being synced during
		// this one.
		PhoneBook.entries.clear();
		db = DatabaseManager.getInstance();
	}

	@Test
	public void feedShowsLikedTalksAndFetchesTheNextPageAtTheFooter() throws Exception {
		String me = App.signUp("358240057777701", "01077770001");
		String a = partner("a1", "Drawer"), b = partner("b1", "Guesser");
		// Eleven talks are liked here; with t below, the feed holds twelve liked talks, more than
		// the first page's ten rows.
		for (int i = 0; i < 11; i++) {
			like(b, partnerSends(a, b, "단어" + i, 1));
		}
		String t = partnerSends(a, b, "사과", 1);
		// t is marked answered correctly before the feed opens, and the sticker check below
		// expects that mark.
		App.post("/talks/set/" + t, "{\"event_word\":\"0@0(\",\"isCorrect\":true}");
		// Four comments are added, 말1 to 말4. The row has three comment slots and shows the last
		// three, oldest first, so 말2 is in comment1 and 말4 is in comment3, while the count reads
		// 4.
		for (int i = 1; i <= 4; i++) {
			comment(b, t, "말" + i);
		}
		// This like makes t the newest liked talk, so it is row 0, and it sets its share count to
		// 1.
		like(b, t);

		// openFeed(10) waits for 11 adapter items: ten talk rows plus the loading footer.
		openFeed(10);
		View row = feed.getChildAt(0);
		assertTrue(text(row, R.id.name_and_time).getText().toString().startsWith("Drawer\n0"));
		assertEquals("사과", text(row, R.id.title).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.sticker).getVisibility());
		assertEquals("1", text(row, R.id.share_number).getText().toString());
		assertEquals("4", text(row, R.id.comment_number).getText().toString());
		assertEquals("말2", text(row.findViewById(R.id.comment1), R.id.comment_string).getText().toString());
		assertEquals("Guesser", text(row.findViewById(R.id.comment3), R.id.comment_id).getText().toString());
		assertEquals("말4", text(row.findViewById(R.id.comment3), R.id.comment_string).getText().toString());
		// The raw feed reply is kept in CacheManager under share_response, which is what the
		// offline test reads back.
		assertTrue(CacheManager.getInstance().get("share_response").contains(t));
		DrawPlayView play = (DrawPlayView) row.findViewById(R.id.play);
		play.performClick();
		// Tapping the drawing starts its replay animation on the DrawPlayView.
		assertTrue(play.isAnimating());

		View footer = feed.findViewById(R.id.loading);
		// The footer is visible because twelve talks exceed the first page.
		assertEquals(View.VISIBLE, footer.getVisibility());
		// A failed next page is asked for again when the footer comes back.
		App.server.failNext = "/feeds/" + me;
		// Selecting the last item brings the footer on screen, which makes the feed ask for the
		// next page.
		feed.setSelection(feed.getAdapter().getCount() - 1);
		// The test waits until failNext is null again, which shows the page request arrived and
		// got the forced failure.
		assertTrue(App.await(() -> App.server.failNext == null));
		App.idle(100);
		// Scrolling to the top and back brings the footer on screen again, and that second
		// appearance is what makes the feed retry the failed page.
		feed.setSelection(0);
		App.idle(100);
		feed.setSelection(feed.getAdapter().getCount() - 1);
		// 13 items are the twelve talks plus the footer, so the second page added the remaining
		// two rows.
		assertTrue(App.await(() -> feed.getAdapter().getCount() == 13));
		App.idle(100);
		// With no page left the footer stays in the adapter but is no longer shown.
		assertFalse(footer.isShown());
	}

	@Test
	public void feedWithTheServerDownShowsTheCachedPageAndToasts() throws Exception {
		App.signUp("358240057777702", "01077770011");
		String a = partner("a2", "Drawer"), b = partner("b2", "Guesser");
		like(b, partnerSends(a, b, "사과", 1));
		// Opening the feed once while the server is up stores the first page in the cache that the
		// next MainActivity shows offline.
		openFeed(1);
		int port = App.server.port();
		App.server.stop();
		try {
			MainActivity again = App.start(new Intent(app, MainActivity.class));
			App.tap(again.findViewById(R.id.main_share));
			ListView list = (ListView) again.findViewById(R.id.share_list);
			// Two items are the one cached talk and the footer, and they are present before the
			// failed request reports back.
			assertEquals(2, list.getAdapter().getCount());
			assertTrue(App.await(() -> again.getString(R.string.connectfail).equals(ShadowToast.getTextOfLatestToast())));
			// After the connection-failure toast the list still holds the cached page instead of
			// being cleared.
			assertEquals(2, list.getAdapter().getCount());
		} finally {
			// The restart sits in finally so later tests still find a server when an assertion
			// above fails.
			App.server = StandInServer.start(port);
		}
	}

	@Test
	public void likeFromTheFeedCountsAndTheLinkGoesToAnInstalledApp() throws Exception {
		String me = App.signUp("358240057777703", "01077770021");
		String a = partner("a3", "Drawer"), b = partner("b3", "Guesser");
		String t = partnerSends(a, b, "사과", 1);
		like(b, t);
		openFeed(1);

		// The reply changes the shown list on the main thread only, so not while this one sleeps.
		Object shown = feed.getAdapter().getItem(0);
		// Item 0 of the like dialog likes the talk as this device's user.
		likeDialog(feed.getChildAt(0)).clickOnItem(0);
		Thread.sleep(1000);
		assertTrue(App.server.talks.get(t).likes.containsKey(me));
		// The same object at position 0 shows that the adapter was not replaced while the main
		// thread was held.
		assertSame(shown, feed.getAdapter().getItem(0));
		// Once the looper runs, the reply raises the share count to 2: the partner's like plus
		// this user's.
		assertTrue(App.await(() -> "2".equals(text(feed.getChildAt(0), R.id.share_number).getText().toString())));
		assertEquals(View.VISIBLE, feed.getChildAt(0).findViewById(R.id.share_button_selected).getVisibility());

		// Installing this package lets item 1 target it instead of toasting.
		App.install("com.kakao.talk");
		likeDialog(feed.getChildAt(0)).clickOnItem(1);
		Intent sent = App.nextIntent();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.kakao.talk", sent.getPackage());
		// The shared text ends with " - " and the share link built from the talk's server id.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - http://share.example/p/" + App.server.talks.get(t).id));
		likeDialog(feed.getChildAt(0)).clickOnItem(3);
		// Item 3 only shows R.string.notwiter and starts no activity, as the null from nextIntent
		// shows.
		assertEquals(main.getString(R.string.notwiter), ShadowToast.getTextOfLatestToast());
		assertNull(App.nextIntent());
	}

	@Test
	public void commentFromTheFeedIsPostedCachedAndShownInTheRow() throws Exception {
		App.signUp("358240057777704", "01077770031");
		String a = partner("a4", "Drawer"), b = partner("b4", "Guesser");
		String t = partnerSends(a, b, "사과", 1);
		like(b, t);
		openFeed(1);

		feed.getChildAt(0).findViewById(R.id.comment_container).performClick();
		Intent ask = App.nextIntent();
		CommentInputActivity input = App.start(ask);
		((EditText) input.findViewById(R.id.comment_edit)).setText("  멋지다 ");
		input.findViewById(R.id.comment_send).performClick();
		assertTrue(App.await(input::isFinishing));
		// RESULT_OK is only set after the server accepted the comment, as the failed case in the
		// next test shows with RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertEquals("멋지다", App.server.talks.get(t).comments.get(0).comment);
		// The new comment is also cached under the talk's key, so a later open can show it without
		// a fetch.
		assertTrue(CacheManager.getInstance().get(t).contains("멋지다"));

		// Robolectric does not deliver the result by itself, so it is passed to MainActivity here,
		// and that updates the row.
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		App.idle(100);
		View row = feed.getChildAt(0);
		assertEquals("1", text(row, R.id.comment_number).getText().toString());
		// With a single comment it lands in the last slot, comment3, because the slots fill from
		// the newest.
		assertEquals("멋지다", text(row.findViewById(R.id.comment3), R.id.comment_string).getText().toString());
	}

	@Test
	public void anEmptyCommentSendsNothingAndAFailedOneCancels() throws Exception {
		App.signUp("358240057777705", "01077770041");
		String a = partner("a5", "Drawer"), b = partner("b5", "Guesser");
		String t = partnerSends(a, b, "사과", 1);
		like(b, t);
		openFeed(1);
		feed.getChildAt(0).findViewById(R.id.comment_container).performClick();
		CommentInputActivity input = App.next();
		EditText edit = (EditText) input.findViewById(R.id.comment_edit);
		// A text of only spaces counts as empty after trimming.
		edit.setText("   ");
		input.findViewById(R.id.comment_send).performClick();
		settle();
		// The input screen stays open, so a blank comment neither posts nor returns a result.
		assertFalse(input.isFinishing());
		assertTrue(App.server.talks.get(t).comments.isEmpty());

		int port = App.server.port();
		App.server.stop();
		try {
			edit.setText("멋지다");
			input.findViewById(R.id.comment_send).performClick();
			// With the server stopped, the send still finishes the screen, but it returns
			// RESULT_CANCELED.
			assertTrue(App.await(input::isFinishing));
			assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		} finally {
			App.server = StandInServer.start(port);
		}
	}

	@Test
	public void moreOpensTheTalkWithAllCommentsAndTakesLikesAndComments() throws Exception {
		String me = App.signUp("358240057777706", "01077770051");
		String a = partner("a6", "Drawer"), b = partner("b6", "Guesser");
		String t = partnerSends(a, b, "사과", 1);
		for (int i = 1; i <= 4; i++) {
			comment(b, t, "말" + i);
		}
		like(b, t);
		openFeed(1);

		feed.getChildAt(0).findViewById(R.id.more).performClick();
		DrawPlayActivity play = App.next();
		ListView comments = (ListView) play.findViewById(R.id.comments);
		// Five items are four comments plus one leading item, so 말1, the oldest, is at position 1.
		assertTrue(App.await(() -> comments.getAdapter().getCount() == 5));
		App.idle(100);
		assertEquals("4", text(play.findViewById(R.id.share_item), R.id.comment_number).getText().toString());
		App.idle(100);
		assertEquals("말1", text(comments.getAdapter().getView(1, null, comments), R.id.comment_string).getText().toString());

		likeDialog(play.findViewById(R.id.share_item)).clickOnItem(0);
		// Liking from this screen raises the count in its share_item header from 1 to 2.
		assertTrue(App.await(() -> "2".equals(text(play.findViewById(R.id.share_item), R.id.share_number).getText().toString())));

		play.findViewById(R.id.comment_container).performClick();
		Intent ask = App.nextIntent();
		CommentInputActivity input = App.start(ask);
		((EditText) input.findViewById(R.id.comment_edit)).setText("멋지다");
		input.findViewById(R.id.comment_send).performClick();
		assertTrue(App.await(input::isFinishing));
		shadowOf(play).receiveResult(ask, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		// The returned result adds the new comment as the sixth item, and the server stores it
		// fifth, at index 4, under this user's key.
		assertTrue(App.await(() -> comments.getAdapter().getCount() == 6));
		assertEquals(me, App.server.talks.get(t).comments.get(4).user);
	}

	@Test
	public void aCommentWhoseTimeCannotBeReadShowsWithoutATime() throws Exception {
		App.signUp("358240057777713", "01077770121");
		String a = partner("a13", "Drawer"), b = partner("b13", "Guesser");
		String t = partnerSends(a, b, "사과", 1);
		comment(b, t, "말");
		// The comment's time is replaced with a string in another format, and the row is expected
		// to show the comment with an empty time instead of failing.
		App.server.talks.get(t).comments.get(0).updatedTime = "2012-05-01 10:15";
		like(b, t);
		openFeed(1);
		View c = feed.getChildAt(0).findViewById(R.id.comment3);
		assertEquals("말", text(c, R.id.comment_string).getText().toString());
		assertEquals("", text(c, R.id.time).getText().toString());
	}

	@Test
	public void theGuessingScreenLikesAndCommentsWithItsList() throws Exception {
		String me = App.signUp("358240057777707", "01077770061");
		String a = partner("a7", "Drawer");
		// Here the partner draws for this user, so row 0 of the rooms list opens the guessing
		// screen, MyAnswerActivity.
		String t = partnerSends(a, me, "사과", 1);
		comment(a, t, "맞혀봐");
		MyAnswerActivity answer = App.start(openRow(openRooms(), 0));
		// The count of 1 is the partner's comment, loaded after the screen opens.
		assertTrue(App.await(() -> "1".equals(text(answer, R.id.comment_number).getText().toString())));

		answer.findViewById(R.id.share_container).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(App.await(() -> "1".equals(text(answer, R.id.share_number).getText().toString())));

		answer.findViewById(R.id.comment_container).performClick();
		Intent ask = App.nextIntent();
		// The guessing screen asks CommentInputActivity to show a list, and this test expects that
		// list to hold one item.
		assertTrue(ask.getBooleanExtra("useList", false));
		CommentInputActivity input = App.start(ask);
		ListView list = (ListView) input.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		((EditText) input.findViewById(R.id.comment_edit)).setText("고양이?");
		input.findViewById(R.id.comment_send).performClick();
		assertTrue(App.await(input::isFinishing));
		shadowOf(answer).receiveResult(ask, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertTrue(App.await(() -> "2".equals(text(answer, R.id.comment_number).getText().toString())));
	}

	@Test
	public void theReplayScreenComments() throws Exception {
		String me = App.signUp("358240057777711", "01077770101");
		String a = partner("a11", "Drawer");
		// This user's earlier talk is marked correct before the partner's reply, so row 0 opens
		// the replay screen, AnswerPlayActivity.
		String old = partnerSends(me, a, "사과", 1);
		App.post("/talks/set/" + old, "{\"event_word\":\"0@0(\",\"isCorrect\":true}");
		partnerSends(a, me, "포도", 1);
		AnswerPlayActivity replay = App.start(openRow(openRooms(), 0));
		// The comment button gets its listener only after the talk is loaded, so waiting for it
		// makes the later tap take effect.
		assertTrue(App.await(() -> replay.findViewById(R.id.comment_container).hasOnClickListeners()));
		assertEquals("0", text(replay, R.id.comment_number).getText().toString());

		replay.findViewById(R.id.comment_container).performClick();
		Intent ask = App.nextIntent();
		CommentInputActivity input = App.start(ask);
		((EditText) input.findViewById(R.id.comment_edit)).setText("멋지다");
		input.findViewById(R.id.comment_send).performClick();
		assertTrue(App.await(input::isFinishing));
		shadowOf(replay).receiveResult(ask, Activity.RESULT_OK, shadowOf(input).getResultIntent());
		assertTrue(App.await(() -> "1".equals(text(replay, R.id.comment_number).getText().toString())));
	}

	@Test
	public void registrationPostsThePushKeyAndStoresItButAnErrorDoesNot() throws Exception {
		String me = App.signUp("358240057777708", "01077770071");
		Intent reg = c2dm("REGISTRATION").putExtra("registration_id", "APA91-reg-1");
		// The manifest must register C2dmReceiver for the registration action, or the broadcast
		// below would reach nothing.
		assertTrue(receivers(reg).contains(C2dmReceiver.class.getName()));
		app.sendBroadcast(reg);
		// A good registration is stored in DatabaseManager, and its id is posted to the server as
		// this user's pushKey.
		assertTrue(App.await(() -> "APA91-reg-1".equals(db.getC2DMRegistrationId())));
		assertEquals("APA91-reg-1", App.server.users.get(me).pushKey);

		// This broadcast carries both a new id and an error; the error must keep either copy of
		// the old id from being replaced.
		app.sendBroadcast(c2dm("REGISTRATION").putExtra("registration_id", "APA91-reg-2").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		settle();
		assertEquals("APA91-reg-1", db.getC2DMRegistrationId());
		assertEquals("APA91-reg-1", App.server.users.get(me).pushKey);
	}

	@Test
	public void commentPushRaisesTheLogoCountAndTheStreamOpensTheTalk() throws Exception {
		String me = App.signUp("358240057777709", "01077770081");
		String a = partner("a9", "Drawer");
		String t = partnerSends(me, a, "사과", 1);
		comment(a, t, "멋지다");
		main = App.start(new Intent(app, MainActivity.class));
		TextView badge = (TextView) main.findViewById(R.id.number);
		assertEquals(View.GONE, badge.getVisibility());
		String push = "{\"type\":\"comment\",\"pic\":null,\"updatedTime\":\"2012-05-01T10:20:00.000000\","
				+ "\"userName\":\"Drawer\",\"word\":\"사과\",\"commentString\":\"멋지다\",\"talkKey\":\"" + t + "\"}";
		// The same comment push is sent twice and a like push once, yet the badge shows 1 and the
		// stream keeps only the first push.
		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", push));
		App.idle(10);
		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", push));
		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", "{\"type\":\"like\",\"pic\":null,\"updatedTime\":\"2012-05-01T10:21:00\"}"));
		App.idle(10);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		TextView title = (TextView) main.findViewById(R.id.navi_title);
		App.idle(10);
		// While there are new activities the title is wider than the logo and reads the second
		// tab's name.
		assertTrue(title.getWidth() > main.findViewById(R.id.logo).getWidth());
		assertEquals(main.getString(R.string.tab_second), title.getText().toString());
		assertEquals(Arrays.asList(push), Arrays.asList(db.getActivityStream()));

		main.findViewById(R.id.logo).performClick();
		ActivityController<StreamActivity> c = Robolectric.buildActivity(StreamActivity.class, App.nextIntent()).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		App.idle(100);
		View row = list.getChildAt(0);
		assertEquals(1, list.getCount());
		// The stream row puts the push's userName, word and commentString into one sentence.
		assertEquals("Drawer님이 사과 그림에 댓글을 남겼습니다: \"멋지다\"", text(row, R.id.text).getText().toString());
		assertEquals(-6831932, ((ColorDrawable) row.getBackground()).getColor());
		list.performItemClick(row, 0, 0);
		Intent open = App.nextIntent();
		// Opening the talk from the stream asks it to refresh, so the pushed comment is fetched
		// instead of cached data being shown.
		assertTrue(open.getBooleanExtra("force_refresh", false));
		c.pause().stop().destroy();
		// Closing the stream resets the new-activity count, which hides the badge on MainActivity.
		assertEquals(0, db.getNewActivityCount());
		assertEquals(View.GONE, badge.getVisibility());

		DrawPlayActivity talk = App.start(open);
		ListView comments = (ListView) talk.findViewById(R.id.comments);
		// Two items are the leading item plus the partner's one comment.
		assertTrue(App.await(() -> comments.getAdapter().getCount() == 2));
		assertEquals("멋지다", text(comments.getAdapter().getView(1, null, comments), R.id.comment_string).getText().toString());
	}

	@Test
	public void textPushNotifiesOpensTheRoomsAndPlaysTheAlarmWhenOn() throws Exception {
		App.signUp("358240057777710", "01077770091");
		DataSource alarm = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm2);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(app.getResources().openRawResource(R.raw.alarm2)))) {
			// The alarm length in milliseconds is frames × 1000 / frame rate; for example, 22050
			// frames at 44100 Hz give 500 ms.
			int ms = (int) (1000 * in.getFrameLength() / in.getFormat().getFrameRate());
			// Registering the clip's length with ShadowMediaPlayer lets the player the app creates
			// be prepared and played.
			ShadowMediaPlayer.addMediaInfo(alarm, new ShadowMediaPlayer.MediaInfo(ms, 0));
		}
		List<MediaPlayer> played = new ArrayList<MediaPlayer>();
		// Each MediaPlayer the app creates is collected, so the test can count and inspect them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
		// Both update times are set to a nonzero value so the checks below can see the push reset
		// them to 0.
		db.setTalksUpdateTime(123);
		db.setFriendsUpdateTime(123);

		// A push whose msg is plain text, not JSON, is handled as a new talk from the named user.
		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", "Guesser"));
		App.idle(10);
		// The notification is read back by its id, 1.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull(n);
		assertEquals(app.getString(R.string.new_pentalk), n.tickerText);
		assertEquals("Guesser", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, db.getTalksUpdateTime());
		assertEquals(0, db.getFriendsUpdateTime());
		assertEquals(1, played.size());
		assertEquals(R.raw.alarm2, shadowOf(played.get(0)).getSourceResId());
		assertTrue(played.get(0).isPlaying());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification opens MainActivity on the second tab.
		MainActivity opened = App.start(open);
		assertEquals(opened.getString(R.string.tab_second), text(opened, R.id.navi_title).getText().toString());

		// With sound off, the next push posts a new notification under id 1 but creates no player.
		db.setSound(false);
		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg", "Drawer"));
		App.idle(10);
		assertEquals(1, played.size());
		assertNotSame(n, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
	}

	@Test
	public void bootStartsTheServiceAndADestroyedServiceIsStartedAgain() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The boot broadcast reaches BootBroadcastReceiver only through the manifest registration
		// checked here.
		assertTrue(receivers(boot).contains(BootBroadcastReceiver.class.getName()));
		app.sendBroadcast(boot);
		App.idle(10);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PenTalkService.class.getName(), started.getComponent().getClassName());

		// Destroying the service sends the restart broadcast from PenTalkService.onDestroy, and
		// the receiver starts the service again.
		Robolectric.buildService(PenTalkService.class, started).create().startCommand(0, 1).destroy();
		App.idle(10);
		assertEquals(PenTalkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Opens MainActivity's feed tab as the user does and waits for the first page's rows. */
	private void openFeed(int rows) {
		main = App.start(new Intent(app, MainActivity.class));
		App.tap(main.findViewById(R.id.main_share));
		feed = (ListView) main.findViewById(R.id.share_list);
		// The adapter holds one item more than the rows, the loading footer.
		assertTrue(App.await(() -> feed.getAdapter().getCount() == rows + 1));
		App.idle(100);
	}

	private static ShadowAlertDialog likeDialog(View row) {
		row.findViewById(R.id.share_container).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The like dialog has four items; tests tap 0 to like, 1 to share to an installed app, and
		// 3 for the toast case.
		assertEquals(4, d.getListView().getCount());
		return shadowOf(d);
	}

	private List<String> receivers(Intent i) {
		List<String> names = new ArrayList<String>();
		// Resolving against the package manager lists the receiver class names the manifest
		// declares for this intent.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0)) {
			names.add(r.activityInfo.name);
		}
		return names;
	}

	private static Intent c2dm(String action) {
		// The category is the app's package, which the receivers are matched on along with the
		// action.
		return new Intent(C2DM + action).addCategory("kr.y2b.pentalk");
	}

	/** Gives a request that should not have been sent time to arrive. */
	private static void settle() throws InterruptedException {
		// The loop waits ten times 50 ms, 500 ms in all, and runs the main looper between waits so
		// replies are handled.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			App.idle(10);
		}
	}

}
