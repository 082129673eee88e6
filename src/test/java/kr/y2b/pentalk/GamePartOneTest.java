/*
 * Drives the app under Robolectric against the server that App starts in-process, and checks both
 * the screens and what that server and the local DatabaseManager store. Each test signs up its own
 * device, registers partners over the server's HTTP API as another device's app would, then works
 * one part of the game: choosing a word, drawing and sending it, sharing it, the Rooms list,
 * random match, the room menu and the history grid. The helpers at the end chain together:
 * chooseWord queues the partner on /match, opens Rooms and presses the random button, then pick
 * flips and chooses the first card, yielding the intent that opens MyDrawActivity. App.server is a
 * static field shared by every test, and each test uses its own device id and partner uids so
 * their records do not collide.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static kr.y2b.pentalk.Game.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.y2b.pentalk.act.AnswerPlayActivity;
import kr.y2b.pentalk.act.DrawPlayActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.MyAnswerActivity;
import kr.y2b.pentalk.act.MyDrawActivity;
import kr.y2b.pentalk.act.TalkHistoryActivity;
import kr.y2b.pentalk.act.WordChooseActivity;
import kr.y2b.pentalk.act.WordSearchActivity;
import kr.y2b.pentalk.atom.Room;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.DrawView;
import standin.StandInServer;

/** The game, part one: choose a word, draw and send it, share it, the rooms, random match, room menu, history. */
@RunWith(RobolectricTestRunner.class)
public class GamePartOneTest {
	/**
	 * The app's private data directory, where a sent talk's pictures are written as "<key>.jpeg"
	 * and "<key>_full.jpeg".
	 */
	private static final String PKG = "/data/data/kr.y2b.pentalk/";
	private DatabaseManager db;

	/**
	 * Clears the phone book and the server's match queue, so a partner queued earlier cannot be
	 * matched in this test.
	 */
	@Before
	public void setUp() {
		PhoneBook.entries.clear();
		App.server.matchQueue.clear();
		db = DatabaseManager.getInstance();
	}

	/**
	 * Each card stays hidden until it is flipped, and the secret card holds a trend word that
	 * differs from the three card words. A first tap on a card only reveals it; a second tap picks
	 * it.
	 */
	@Test
	public void chooseWordFlipsACardSearchesTheSecretWordAndDrawsIt() {
		App.signUp("358240052222220", "01022220000");
		String partner = partner("p-choose", "Partner");
		App.post("/match", "{\"user\":\"" + partner + "\"}");
		WordChooseActivity chooser = App.start(randomMatch(openRooms()));

		TextView[] words = { text(chooser, R.id.word_easy_text), text(chooser, R.id.word_normal_text), text(chooser, R.id.word_hard_text) };
		TextView secret = text(chooser, R.id.word_secret_text);
		List<String> shown = new ArrayList<String>();
		for (TextView w : words) {
			assertTrue(App.server.words.contains(w.getText().toString()));
			assertEquals(View.INVISIBLE, w.getVisibility());
			shown.add(w.getText().toString());
		}
		// Three distinct values means the chooser dealt no word twice.
		assertEquals(3, shown.stream().distinct().count());
		assertTrue(App.server.trends.contains(secret.getText().toString()));
		assertFalse(shown.contains(secret.getText().toString()));

		chooser.findViewById(R.id.word_normal).performClick();
		assertTrue(App.await(() -> words[1].getVisibility() == View.VISIBLE));
		// Revealing a card must start no screen; only a second tap on the same card does.
		assertEquals(null, App.nextIntent());

		// The search button stays hidden until the secret card has been revealed.
		assertEquals(View.INVISIBLE, chooser.findViewById(R.id.word_search).getVisibility());
		chooser.findViewById(R.id.word_secret).performClick();
		assertTrue(App.await(() -> secret.getVisibility() == View.VISIBLE));
		chooser.findViewById(R.id.word_search).performClick();
		WordSearchActivity search = App.next();
		assertEquals(secret.getText().toString(), search.getIntent().getStringExtra("word"));
		String url = Shadows.shadowOf((WebView) search.findViewById(R.id.search_body)).getLastLoadedUrl();
		// Matching "query=" plus the encoded word plus "&" checks the whole parameter value, so a
		// longer word that merely begins with the secret word would not pass.
		assertTrue(url, url.contains("query=" + Uri.encode(secret.getText().toString()) + "&"));
		search.findViewById(R.id.search_done).performClick();
		assertTrue(search.isFinishing());
		// Closing the search page returns to the chooser, which stays open.
		assertFalse(chooser.isFinishing());

		// The normal card is already face up, so this tap picks it. The drawing intent carries
		// that card's word and the matched partner, and the chooser finishes.
		chooser.findViewById(R.id.word_normal).performClick();
		Intent draw = App.awaitIntent();
		assertEquals(MyDrawActivity.class.getName(), draw.getComponent().getClassName());
		assertEquals(words[1].getText().toString(), draw.getStringExtra("word"));
		assertEquals(partner, draw.getStringExtra("partnerKey"));
		assertEquals("Partner", draw.getStringExtra("partnerName"));
		assertTrue(chooser.isFinishing());
	}

	/**
	 * Records every tool change in the drawing data, checks that clearing appends to the data
	 * rather than erasing it, then sends the drawing and compares the server's talk and the local
	 * record field by field.
	 */
	@Test
	public void drawingRecordsEveryToolAndSendingPostsTheTalkAndItsPictures() {
		String me = App.signUp("358240052222221", "01022220001");
		String partner = partner("p-draw", "Drawee");
		MyDrawActivity draw = App.start(chooseWord(partner));
		String word = draw.getIntent().getStringExtra("word");
		assertEquals(word, text(draw, R.id.draw_word).getText().toString());
		assertEquals("Drawee", text(draw, R.id.draw_partner).getText().toString());
		DrawView canvas = (DrawView) draw.findViewById(R.id.draw_canvas);

		// The first stroke uses the default pen.
		stroke(canvas, 40, 40, 80, 80);
		// The pen and colour menus each become visible when their button is pressed, and choosing
		// a colour hides the palette again.
		draw.findViewById(R.id.draw_pen).performClick();
		assertEquals(View.VISIBLE, draw.findViewById(R.id.draw_stroke_small).getVisibility());
		draw.findViewById(R.id.draw_stroke_small).performClick();
		draw.findViewById(R.id.draw_color).performClick();
		assertEquals(View.VISIBLE, draw.findViewById(R.id.draw_blue_color).getVisibility());
		draw.findViewById(R.id.draw_blue_color).performClick();
		assertEquals(View.INVISIBLE, draw.findViewById(R.id.draw_blue_color).getVisibility());
		stroke(canvas, 160, 160, 200, 120);
		draw.findViewById(R.id.draw_eraser).performClick();
		draw.findViewById(R.id.draw_estroke_large).performClick();
		stroke(canvas, 160, 160, 170, 170);
		// Pen 1 at the start; the pen menu's first item is width 3; the palette re-applies colour and
		// width; the eraser is colour 12 with its width 2, then 1.
		String before = canvas.getDrawingData().getDataString();
		assertEquals("%01^21@3434#6868$%01^13%01^3%06@cgcg#fk9c$%0c^21@cgcg#d9d9$", before);

		// Trash asks first. The negative button leaves the data unchanged, while the positive one
		// appends "&" to the same string, so the sent event still holds every earlier stroke.
		draw.findViewById(R.id.draw_trash).performClick();
		confirm(R.string.drawclear, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, canvas.getDrawingData().getDataString());
		draw.findViewById(R.id.draw_trash).performClick();
		confirm(R.string.drawclear, AlertDialog.BUTTON_POSITIVE);
		assertEquals(before + "&", canvas.getDrawingData().getDataString());
		draw.findViewById(R.id.draw_pen).performClick();
		stroke(canvas, 100, 100, 140, 100);

		// drawAndSend adds one more stroke with the pen chosen just before. A new talk starts at
		// combo 1, and its width is the canvas width in pixels.
		String key = drawAndSend(draw);
		StandInServer.Talk t = App.server.talks.get(key);
		assertEquals(canvas.getDrawingData().getDataString(), t.event);
		assertEquals(word, t.word);
		assertEquals(me, t.from);
		assertEquals(partner, t.to);
		assertEquals(1, t.combo);
		assertEquals(canvas.getWidth(), t.width);
		assertNotNull(App.server.images.get(t.pic).thumb);
		// In the local record, field 1 holds "true", field 2 the partner, field 5 the event, field
		// 16 the server's picture id and field 17 the server's talk id.
		String[] record = db.getTalk(key).split(":!:");
		assertEquals("true", record[1]);
		assertEquals(partner, record[2]);
		assertEquals(t.event, record[5]);
		assertEquals(t.id, record[17]);
		assertEquals(t.pic, record[16]);
		assertTrue(new File(PKG + key + ".jpeg").isFile());
		assertTrue(new File(PKG + key + "_full.jpeg").isFile());
	}

	/**
	 * Back opens a confirmation: the negative button keeps the drawing open, and the positive one
	 * finishes it.
	 */
	@Test
	public void leavingTheDrawingAsksFirst() {
		App.signUp("358240052222222", "01022220002");
		MyDrawActivity draw = App.start(chooseWord(partner("p-exit", "Exit")));
		draw.onBackPressed();
		confirm(R.string.drawexit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(draw.isFinishing());
		draw.onBackPressed();
		confirm(R.string.drawexit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(draw.isFinishing());
	}

	/**
	 * Sending to a user the server no longer knows fails. Afterwards no stored talk with an
	 * unrelated partner remains, and the next Rooms fetch stores that partner's talk again.
	 */
	@Test
	public void aRefusedTalkWipesTheStoredTalksAndTheRoomsFetchBringsThemBack() {
		String me = App.signUp("358240052222223", "01022220003");
		String friend = partner("p-keep", "Keep");
		String talk = partnerSends(friend, me, "사과", 1);
		MainActivity main = openRooms();
		awaitRooms(main, 1);
		String gone = partner("p-gone", "Gone");
		MyDrawActivity draw = App.start(chooseWord(gone));
		// Removing the partner from the server after the word screen has opened makes the send
		// that follows fail.
		App.server.users.remove(gone);
		stroke((DrawView) draw.findViewById(R.id.draw_canvas), 40, 40, 80, 80);
		draw.findViewById(R.id.draw_send).performClick();
		confirm(R.string.drawsend, AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.await(() -> draw.isFinishing()));
		// The unrelated friend's talks are gone too, so the failure clears more than the room it
		// came from.
		assertEquals(0, db.getTalksWith(friend).length);

		main = openRooms();
		awaitRooms(main, 1);
		// getTalk returns the empty-value marker until the fetch has stored the talk again, so the
		// test waits on that rather than on the row alone.
		assertTrue(App.await(() -> !db.getTalk(talk).equals("no!da^ta")));
		assertEquals(talk, room(main, 0).getTalkKey());
		// The stored time keeps only the part of the server's createdTime before the first '.'.
		assertEquals(App.server.talks.get(talk).createdTime.split("\\.")[0], db.getTalk(talk).split(":!:")[0]);
	}

	@Test
	public void removingTheOnlyStoredTalkLeavesNoTalks() {
		// addTalk takes its fourteen values in record order, and removeTalk takes the whole record
		// string that getTalk returns.
		db.addTalk("2012-05-01T10:15:30", "false", "p-only", "no!da^ta", DRAWING, "320", "사과", "k-only", "Only", "no!da^ta", "1", "no!da^ta", "1", "male");
		db.removeTalk(db.getTalk("k-only"));
		assertEquals(0, db.getAllActiveTalk().length);
	}

	/**
	 * Runs a layout pass after a stroke, then renders the view into a bitmap to check that the
	 * stroke is still painted.
	 */
	@Test
	public void aLayoutPassAfterDrawingKeepsTheStrokes() {
		App.signUp("358240052222232", "01022220012");
		DrawView canvas = (DrawView) App.<MyDrawActivity>start(chooseWord(partner("p-layout", "Layout"))).findViewById(R.id.draw_canvas);
		stroke(canvas, 40, 40, 80, 80);
		canvas.requestLayout();
		App.idle(0);
		Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(shown));
		// (60,60) lies on the stroke from (40,40) to (80,80), so a black pixel there shows the
		// stroke survived the relayout.
		assertEquals(Color.BLACK, shown.getPixel(60, 60));
	}

	/**
	 * With storage mounted and the share target's package installed, its button sends an
	 * ACTION_SEND intent to that package, carrying a PNG written under external storage. The
	 * drawing screen stays open.
	 */
	@Test
	public void shareIconSendsAPngOfTheDrawingToTheInstalledApp() throws Exception {
		App.signUp("358240052222224", "01022220004");
		MyDrawActivity draw = App.start(chooseWord(partner("p-share", "Share")));
		stroke((DrawView) draw.findViewById(R.id.draw_canvas), 40, 40, 80, 80);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		App.install("com.kakao.talk");
		draw.findViewById(R.id.draw_cacao).performClick();
		Intent share = App.nextIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.kakao.talk", share.getPackage());
		assertEquals("image/png", share.getType());
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "kr.y2b.pentalk/capture0.png"), png);
		byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(png.toPath()), 4);
		assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
		assertFalse(draw.isFinishing());
	}

	/**
	 * Each share button that finds its target app missing only toasts. With the app present but
	 * storage unmounted, it toasts about the missing card instead, and in every case no intent is
	 * sent.
	 */
	@Test
	public void shareWithoutTheAppOrWithoutAnSdCardOnlyToasts() {
		App.signUp("358240052222225", "01022220005");
		MyDrawActivity draw = App.start(chooseWord(partner("p-noshare", "NoShare")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		draw.findViewById(R.id.draw_fb).performClick();
		// Lets the toast post before it is read.
		App.idle(100);
		assertEquals(draw.getString(R.string.nofacebook), ShadowToast.getTextOfLatestToast());
		draw.findViewById(R.id.draw_email).performClick();
		App.idle(100);
		assertEquals(draw.getString(R.string.nogmail), ShadowToast.getTextOfLatestToast());
		assertEquals(null, App.nextIntent());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		App.install("com.kakao.talk");
		draw.findViewById(R.id.draw_cacao).performClick();
		App.idle(100);
		assertEquals(draw.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(null, App.nextIntent());
	}

	/**
	 * One incoming talk and one talk sent by this device give two rooms. The incoming one comes
	 * first as a new talk with its marker shown, and the sent one waits.
	 */
	@Test
	public void roomsTabShowsOneRoomPerPartnerWithItsStateAndFetchesOnlyWhenStale() {
		String me = App.signUp("358240052222226", "01022220006");
		String asker = partner("p-asker", "Asker");
		String drawee = partner("p-drawee", "Drawee");
		String incoming = partnerSends(asker, me, "사과", 1);
		String mine = sendTo(drawee, "Drawee", "바나나");

		MainActivity main = openRooms();
		awaitRooms(main, 2);
		Room first = room(main, 0), second = room(main, 1);
		assertEquals(asker, first.getPartnerKey());
		assertEquals(DatabaseManager.STATE_NEW_TALK, first.getState());
		assertEquals(drawee, second.getPartnerKey());
		assertEquals(DatabaseManager.STATE_WAITING, second.getState());
		ListView list = (ListView) main.findViewById(R.id.room_list);
		assertEquals("Asker", text(list.getChildAt(0), R.id.friend_name).getText().toString());
		assertEquals(main.getString(R.string.room_status5), text(list.getChildAt(0), R.id.room_status).getText().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.room_marker).getVisibility());
		assertEquals(main.getString(R.string.room_status1), text(list.getChildAt(1), R.id.room_status).getText().toString());
		// Opening Rooms fetched the incoming talk, stored its event locally and cached it under
		// its own key.
		assertEquals(App.server.talks.get(incoming).event, db.getTalk(incoming).split(":!:")[5]);
		assertTrue(CacheManager.getInstance().get(incoming).contains(incoming));
		// The fetch time stored is the updatedTime of the newest talk fetched, here the one this
		// device sent.
		assertEquals(App.server.talks.get(mine).updatedTime, db.getTalksGetTime());

		// The fetch time is still fresh, so reselecting the tab must not fetch. settle gives any
		// request enough time to land, so an unchanged state shows that none was sent rather than
		// that it was slow.
		String reply = partnerSends(drawee, me, "우산", 1);
		reselectRooms(main);
		settle();
		assertEquals(DatabaseManager.STATE_WAITING, room(main, 1).getState());
		// Moving the last update 21 seconds into the past makes it stale, so the next reselect
		// fetches and the drawee's reply turns the room into watching.
		db.setTalksUpdateTime(System.currentTimeMillis() - 21000);
		reselectRooms(main);
		assertTrue(App.await(() -> room(main, 1).getState() == DatabaseManager.STATE_WATCHING));
		assertEquals(reply, room(main, 1).getTalkKey());
		assertEquals(App.server.talks.get(reply).updatedTime, db.getTalksGetTime());

		// Lets pending UI work run before the row is tapped.
		App.idle(100);
		// A watching row opens AnswerPlayActivity with the reply as newKey and this device's
		// earlier talk as oldKey. A new-talk row opens MyAnswerActivity with the talk's key.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent watch = App.awaitIntent();
		assertEquals(AnswerPlayActivity.class.getName(), watch.getComponent().getClassName());
		assertEquals(reply, watch.getStringExtra("newKey"));
		assertEquals(mine, watch.getStringExtra("oldKey"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent answer = App.awaitIntent();
		assertEquals(MyAnswerActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals(incoming, answer.getStringExtra("talkKey"));
	}

	/**
	 * With nobody queued, the button disables itself, shows the waiting toast, puts this user in
	 * the match queue, sets the pending flag and opens no word screen.
	 */
	@Test
	public void randomMatchWaitsThenTheMatchedPartnersTalkOpensARoom() {
		String me = App.signUp("358240052222227", "01022220007");
		MainActivity main = openRooms();
		View random = main.findViewById(R.id.random_button);
		assertTrue(random.isEnabled());
		random.performClick();
		assertFalse(random.isEnabled());
		assertTrue(App.await(() -> main.getString(R.string.random_waiting).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Arrays.asList(me), App.server.matchQueue);
		assertTrue(db.isPenting());
		assertEquals(null, App.nextIntent());

		String partner = partner("p-random", "Random");
		// The partner's /match reply names this user, so the two are matched. The talk the partner
		// then sends, fetched after the timestamp is reset to 0, opens the room and enables the
		// button again.
		String reply = App.post("/match", "{\"user\":\"" + partner + "\"}");
		assertTrue(reply, reply.contains(me));
		partnerSends(partner, me, "사과", 1);
		db.setTalksUpdateTime(0);
		reselectRooms(main);
		awaitRooms(main, 1);
		assertTrue(App.await(() -> random.isEnabled()));
		assertEquals(partner, room(main, 0).getPartnerKey());
	}

	/**
	 * A match with a partner who already has a room empties the queue but opens no word screen.
	 * With the server down, the button toasts the connection failure.
	 */
	@Test
	public void aMatchWithAKnownPartnerOpensNothingAndAFailedMatchToasts() throws Exception {
		String me = App.signUp("358240052222228", "01022220008");
		String partner = partner("p-known", "Known");
		partnerSends(partner, me, "사과", 1);
		MainActivity main = openRooms();
		awaitRooms(main, 1);
		App.post("/match", "{\"user\":\"" + partner + "\"}");
		main.findViewById(R.id.random_button).performClick();
		assertTrue(App.await(() -> App.server.matchQueue.isEmpty()));
		App.idle(1000);
		assertEquals(null, App.nextIntent());

		// The server is restarted on the same port in finally, so later tests still reach it where
		// the app expects it.
		int port = App.server.port();
		App.server.stop();
		try {
			MainActivity again = App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
			again.findViewById(R.id.random_button).performClick();
			assertTrue(App.await(() -> again.getString(R.string.connectfail).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			App.server = StandInServer.start(port);
		}
	}

	/**
	 * The long-press menu's first item opens the history, and its second hides the room. The room
	 * stays hidden when Rooms is reopened, until a newer talk from that partner arrives and clears
	 * the hidden flag.
	 */
	@Test
	public void roomMenuOpensTheHistoryAndHidesTheRoomUntilANewerTalk() {
		String me = App.signUp("358240052222229", "01022220009");
		String partner = partner("p-menu", "Menu");
		String talk = partnerSends(partner, me, "사과", 1);
		MainActivity main = openRooms();
		awaitRooms(main, 1);

		ShadowAlertDialog menu = longPress(main, 0);
		assertEquals(main.getString(R.string.show_history), menu.getItems()[0].toString());
		menu.clickOnItem(0);
		Intent history = App.awaitIntent();
		assertEquals(TalkHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(partner, history.getStringExtra("partnerKey"));
		assertEquals("Menu", history.getStringExtra("partnerName"));

		// Hiding empties the list at once, without a refetch.
		longPress(main, 0).clickOnItem(1);
		assertEquals(0, rooms(main).getAdapter().getCount());
		assertTrue(db.isHideRoom(talk));
		MainActivity again = openRooms();
		App.idle(1000);
		assertEquals(0, rooms(again).getAdapter().getCount());

		db.setTalksUpdateTime(0);
		String newer = partnerSends(partner, me, "바나나", 1);
		again = openRooms();
		awaitRooms(again, 1);
		assertEquals(newer, room(again, 0).getTalkKey());
		assertFalse(db.isHideRoom(talk));
	}

	/**
	 * Each talk is a second apart so their stored times, kept to whole seconds, sort them. The
	 * twelve newer incoming talks are not fetched, because the fetch time is still fresh, so the
	 * room still shows this device's last talk as waiting.
	 */
	@Test
	public void historyOfAWaitingRoomShowsStoredAndServerTalksNewestFirst() {
		String me = App.signUp("358240052222230", "01022220010");
		String partner = partner("p-history", "History");
		String first = sendTo(partner, "History", "사과");
		nextSecond();
		String second = partnerSends(partner, me, "바나나", 1);
		MainActivity main = openRooms();
		awaitRooms(main, 1);
		nextSecond();
		String third = sendTo(partner, "History", "우산");
		// The first talk is no longer stored locally, so the history has to take it from the
		// server.
		assertEquals("no!da^ta", db.getTalk(first));
		List<String> newest = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			// Inserting at the front keeps the list newest first, matching the grid's order.
			newest.add(0, partnerSends(partner, me, "시계", 1));
		}

		main = openRooms();
		ListView list = rooms(main);
		assertEquals(DatabaseManager.STATE_WAITING, room(main, 0).getState());
		list.performItemClick(list.getChildAt(0), 0, 0);
		TalkHistoryActivity history = App.start(App.awaitIntent());
		assertEquals(history.getString(R.string.history), text(history, R.id.navi_title).getText().toString());
		GridView grid = (GridView) history.findViewById(R.id.history_grid);
		// The first load shows 14 of the 15 talks and caches them under "history_" plus the
		// partner key, including the oldest of the twelve.
		assertTrue(App.await(() -> grid.getAdapter().getCount() == 14));
		assertTrue(CacheManager.getInstance().get("history_" + partner).contains(newest.get(11)));
		// The next page fails once; scrolling to the end again asks for it anew.
		App.server.failNext = "/talks/history";
		grid.setSelection(13);
		// failNext turning null shows the failing request was made. The next wait repeats the
		// scroll until the retry brings in the fifteenth talk.
		assertTrue(App.await(() -> App.server.failNext == null));
		assertTrue(App.await(() -> {
			grid.setSelection(13);
			return grid.getAdapter().getCount() == 15;
		}));
		List<String> all = new ArrayList<String>(newest);
		all.addAll(Arrays.asList(third, second, first));
		assertEquals(all, keys(grid));

		grid.setSelection(14);
		App.idle(100);
		// Child views exist only for visible rows, so the child index is the position minus the
		// first visible position.
		grid.performItemClick(grid.getChildAt(14 - grid.getFirstVisiblePosition()), 14, 0);
		Intent play = App.awaitIntent();
		// The oldest talk was sent by this device, so tapping it replays the drawing rather than
		// opening an answer screen.
		assertEquals(DrawPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(first, play.getStringExtra("talkKey"));
	}

	/**
	 * The partner's talk arrives with combo 2. Once the guess is posted as correct and the rooms
	 * are refetched, the room asks this user to draw back, and the drawing sent back carries combo
	 * 3.
	 */
	@Test
	public void aSolvedTalkContinuesTheComboWhenDrawingBack() {
		String me = App.signUp("358240052222231", "01022220011");
		String partner = partner("p-combo", "Combo");
		String talk = partnerSends(partner, me, "사과", 2);
		MainActivity main = openRooms();
		awaitRooms(main, 1);
		// A right guess, as the guessing screen posts it.
		App.post("/talks/set/" + talk, "{\"event_word\":\"0@0(\",\"isCorrect\":true}");
		db.setTalksUpdateTime(0);
		reselectRooms(main);
		assertTrue(App.await(() -> room(main, 0).getState() == DatabaseManager.STATE_ASKING));

		ListView list = rooms(main);
		App.idle(100);
		list.performItemClick(list.getChildAt(0), 0, 0);
		WordChooseActivity chooser = App.start(App.awaitIntent());
		String key = drawAndSend(App.start(pick(chooser)));
		assertEquals(3, App.server.talks.get(key).combo);
		// Field 10 of the new record links the new talk to the talk it answers.
		assertEquals(talk, db.getTalk(key).split(":!:")[10]);
	}

	// ---- Helpers

	/** The random button with a partner waiting: the intent of the word screen it opens. */
	private static Intent randomMatch(MainActivity main) {
		// A partner must already be queued on /match; otherwise the button only waits and no word
		// screen opens.
		main.findViewById(R.id.random_button).performClick();
		Intent i = App.awaitIntent();
		assertEquals(WordChooseActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Random match with the partner, then the first card: the drawing's intent. */
	private static Intent chooseWord(String partnerKey) {
		// Queuing the partner first makes the button's match succeed at once.
		App.post("/match", "{\"user\":\"" + partnerKey + "\"}");
		return pick(App.start(randomMatch(openRooms())));
	}

	/** Flips the first card and picks it: the drawing's intent. */
	private static Intent pick(WordChooseActivity chooser) {
		// The first click flips the card. The test waits until its word shows, because a second
		// click before then would not be a pick.
		View card = chooser.findViewById(R.id.word_easy);
		card.performClick();
		assertTrue(App.await(() -> chooser.findViewById(R.id.word_easy_text).getVisibility() == View.VISIBLE));
		card.performClick();
		return App.awaitIntent();
	}

	private static ShadowAlertDialog longPress(MainActivity main, int position) {
		ListView list = rooms(main);
		// Calls the long-click listener directly, then idles so the menu dialog is shown before it
		// is read.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		App.idle(0);
		return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static List<String> keys(GridView grid) {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The history grid's items are Talk atoms, read here by key in display order.
			keys.add(((kr.y2b.pentalk.atom.Talk) grid.getAdapter().getItem(i)).getTalkKey());
		}
		return keys;
	}

	/** Waits past the current second: stored talk times keep whole seconds only. */
	private static void nextSecond() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the interruption is not lost.
			Thread.currentThread().interrupt();
		}
	}

	/** Lets a request that may have been sent finish and its reply run. */
	private static void settle() {
		// Ten rounds, each running the main looper for 10 ms and then sleeping 50 ms, give a
		// request on another thread at least half a second to finish and post its reply.
		for (int i = 0; i < 10; i++) {
			App.idle(10);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
