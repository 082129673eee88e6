/*
 * Drives the guessing side of the drawing game through Robolectric screens against App.server.
 * Each test signs up, has a partner send or answer talks with App.post, opens the rooms list and
 * follows the screens it leads to. The unqualified helpers such as partner, partnerSends, sendTo,
 * openRooms, openRow, rooms and text come from the statically imported Game. The private helpers
 * here turn deck cards, share items and the profile's play button into clicks. The DatabaseManager
 * singleton is read back to check what the app stored locally, and setUp empties the static phone
 * book and match queue that all tests share.
 */
package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kr.y2b.pentalk.Game.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cauly.android.ad.AdView;

import kr.y2b.pentalk.act.AnswerPlayActivity;
import kr.y2b.pentalk.act.AnswerPlayResultActivity;
import kr.y2b.pentalk.act.AnswerResultActivity;
import kr.y2b.pentalk.act.DrawPlayActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.MyAnswerActivity;
import kr.y2b.pentalk.act.TalkHistoryActivity;
import kr.y2b.pentalk.act.UserInfoActivity;
import kr.y2b.pentalk.act.WordChooseActivity;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.AnswerData;
import kr.y2b.pentalk.drawing.DrawPlayView;
import standin.StandInServer;

/** The game, part two: open a room by its state, guess, the results, watch the partner's guess, one talk with its comments. */
@RunWith(RobolectricTestRunner.class)
public class GamePartTwoTest {
	/**
	 * The twelve deck card ids in screen order; deck() and pickLetter walk them in this order, so
	 * a deck string such as the 12-letter one in the guessing test lists the cards as laid out.
	 */
	private static final int[] DECK = { R.id.answer_deck1, R.id.answer_deck2, R.id.answer_deck3, R.id.answer_deck4, R.id.answer_deck5,
			R.id.answer_deck6, R.id.answer_deck7, R.id.answer_deck8, R.id.answer_deck9, R.id.answer_deck10, R.id.answer_deck11,
			R.id.answer_deck12 };
	/**
	 * The shared DatabaseManager singleton, fetched again before each test.
	 */
	private DatabaseManager db;

	@Before
	public void setUp() {
		// Both lists are static and outlive a test, so leftovers from an earlier test would
		// otherwise show up in this one's friends and rooms.
		PhoneBook.entries.clear();
		App.server.matchQueue.clear();
		db = DatabaseManager.getInstance();
	}

	/**
	 * One room goes through every state, and each time both the profile's play button label and
	 * the screen it opens are checked: a new talk, then asking, waiting, watching and answering.
	 */
	@Test
	public void theFriendsPlayButtonAndTheRoomRowOpenTheScreenOfEachState() {
		String me = App.signUp("358240062222220", "01062220000");
		String partner = partner("p2-state", "State");
		// play() later waits for exactly two rows in the Friends list and taps the second, so the
		// partner must be added as a friend first.
		App.post("/friends/add", "{\"user\":\"" + me + "\",\"friend\":\"" + partner + "\"}");
		MainActivity main = openRooms();

		String t1 = partnerSends(partner, me, "사과", 1);
		Intent answer = play(main, R.string.room_status2, DatabaseManager.STATE_NEW_TALK);
		assertEquals(MyAnswerActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals(t1, answer.getStringExtra("talkKey"));

		// My guess, as the guessing screen posts it; the room fetch brings it back.
		App.post("/talks/set/" + t1, "{\"event_word\":\"0@0(\",\"isCorrect\":true}");
		// Once my guess is stored, it is my turn to draw, and the button opens word choice with
		// the partner's key and name.
		Intent ask = play(main, R.string.room_status3, DatabaseManager.STATE_ASKING);
		assertEquals(WordChooseActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(partner, ask.getStringExtra("partnerKey"));
		assertEquals("State", ask.getStringExtra("partnerName"));

		String t2 = sendTo(partner, "State", "바나나");
		Intent waiting = play(main, R.string.history, DatabaseManager.STATE_WAITING);
		assertEquals(TalkHistoryActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals(partner, waiting.getStringExtra("partnerKey"));

		// The partner's wrong guess of my talk plus a new talk from them puts the room in the
		// watching state, whose intent carries both keys: oldKey for the guess to watch and newKey
		// for the talk to answer next.
		App.post("/talks/set/" + t2, "{\"event_word\":\"0)\",\"isCorrect\":false}");
		String t3 = partnerSends(partner, me, "우산", 1);
		Intent watch = play(main, R.string.room_status4, DatabaseManager.STATE_WATCHING);
		assertEquals(AnswerPlayActivity.class.getName(), watch.getComponent().getClassName());
		assertEquals(t3, watch.getStringExtra("newKey"));
		assertEquals(t2, watch.getStringExtra("oldKey"));

		// Watching moves the room on: it now answers the new talk.
		AnswerPlayActivity player = App.start(watch);
		// The share button gets its listener only once the partner's guess has loaded, so this
		// wait shows the player has finished loading.
		assertTrue(App.await(() -> player.findViewById(R.id.share_container).hasOnClickListeners()));
		Intent next = play(main, R.string.room_status2, DatabaseManager.STATE_ANSWERING);
		assertEquals(MyAnswerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(t3, next.getStringExtra("talkKey"));
		// The room row itself, not only the profile button, leads to the same answer screen for
		// t3.
		ListView list = rooms(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(t3, App.awaitIntent().getStringExtra("talkKey"));
	}

	/**
	 * Covers the whole guessing screen: replay, deck, a slot left empty, shuffle, a wrong word,
	 * the right word, the recorded events and the result screen.
	 */
	@Test
	public void guessingReplaysTheDrawingRefusesAWrongWordAndPostsTheRightOne() {
		String me = App.signUp("358240062222221", "01062220001");
		String partner = partner("p2-guess", "Guess");
		String talk = partnerSends(partner, me, "사과", 2);
		// shown() draws the window once first, so the drawing view has been laid out and drawn
		// before play is pressed.
		MyAnswerActivity guess = shown(App.start(openRow(openRooms(), 0)));
		assertEquals("Guess", text(guess, R.id.answer_partner).getText().toString());
		// The answer slots stay hidden until the drawing is played.
		assertEquals(View.INVISIBLE, guess.findViewById(R.id.answer_wrapper).getVisibility());

		guess.findViewById(R.id.answer_playbtn).performClick();
		DrawPlayView drawing = (DrawPlayView) guess.findViewById(R.id.draw_play);
		assertTrue(drawing.isAnimating());
		assertEquals(View.VISIBLE, guess.findViewById(R.id.answer_wrapper).getVisibility());
		// For the two-letter word the second slot is shown and the third stays gone.
		assertEquals(View.VISIBLE, guess.findViewById(R.id.answer_a2).getVisibility());
		assertEquals(View.GONE, guess.findViewById(R.id.answer_a3).getVisibility());
		String first = deck(guess);
		// The deck is always twelve cards, holding the word's letters among the others.
		assertEquals(12, first.length());
		assertTrue(first, first.contains("사") && first.contains("과"));
		// A second of idle time lets the replay run to its end.
		App.idle(1000);
		assertFalse(drawing.isAnimating());

		// Done with a slot still empty puts the letters back.
		pickLetter(guess, "사");
		guess.findViewById(R.id.answer_done).performClick();
		assertEquals("", text(guess, R.id.answer_a1).getText().toString());
		// Sorting both strings compares the letters as a multiset, so only what is on the deck
		// counts, not where each card sits.
		assertEquals(sorted(first), sorted(deck(guess)));

		// Shuffling keeps the same letters; the new order is kept in second because it is also
		// recorded.
		guess.findViewById(R.id.answer_shuffle).performClick();
		String second = deck(guess);
		assertEquals(sorted(first), sorted(second));
		// A wrong word: the slots turn red and nothing is sent; clear puts the letters back.
		pickLetter(guess, "과");
		pickLetter(guess, "사");
		assertEquals(View.VISIBLE, guess.findViewById(R.id.answer_highlight).getVisibility());
		guess.findViewById(R.id.answer_done).performClick();
		assertEquals(View.VISIBLE, guess.findViewById(R.id.answer_wrong).getVisibility());
		// Half a second of idle time gives any send a chance to run; the server's event word stays
		// null and no screen is started.
		App.idle(500);
		assertNull(App.server.talks.get(talk).eventWord);
		assertEquals(null, App.nextIntent());
		// Tapping the wrong-answer overlay hides it and returns both letters to the shuffled deck.
		guess.findViewById(R.id.answer_wrong).performClick();
		assertEquals(View.GONE, guess.findViewById(R.id.answer_wrong).getVisibility());
		assertEquals(sorted(second), sorted(deck(guess)));
		assertEquals("", text(guess, R.id.answer_a1).getText().toString());

		pickLetter(guess, "사");
		pickLetter(guess, "과");
		guess.findViewById(R.id.answer_done).performClick();
		assertEquals(View.VISIBLE, guess.findViewById(R.id.answer_correct).getVisibility());
		Intent result = App.awaitIntent();
		assertEquals(AnswerResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(guess.isFinishing());
		StandInServer.Talk t = App.server.talks.get(talk);
		assertTrue(t.isCorrect);
		// Deck, play, the drawing's 7 steps, a card, clear, the shuffled deck, then the cards.
		String recorded = "0%" + first + "0@7$0&" + Integer.toString(first.indexOf("사"), 32) + "0^0%" + second + "0&";
		assertTrue(t.eventWord, t.eventWord.startsWith(recorded));
		assertTrue(t.eventWord, t.eventWord.endsWith("("));
		// The local talk record is split on ":!:". Field 4 holds the recorded events and field 15
		// holds the correctness as text, the same indices the other tests read.
		String[] record = db.getTalk(talk).split(":!:");
		assertEquals(t.eventWord, record[4]);
		assertEquals("true", record[15]);
		// With the answer stored, the room state derived from the talk record is asking, meaning
		// my turn to draw.
		assertEquals(DatabaseManager.STATE_ASKING, db.getRoomState(db.getTalk(talk)));

		// My result: right, the combo goes on, Next draws back for the same partner.
		AnswerResultActivity shown = App.start(result);
		assertEquals(shown.getString(R.string.congratulation), text(shown, R.id.result_msg).getText().toString());
		assertEquals("3", text(shown, R.id.result_combo).getText().toString());
		assertEquals("사과", text(shown, R.id.result_word).getText().toString());
		ViewGroup layout = (ViewGroup) shown.findViewById(R.id.main_layout);
		// An ad view is appended as the last child of the result layout.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		shown.findViewById(R.id.result_next).performClick();
		Intent draw = App.awaitIntent();
		assertEquals(WordChooseActivity.class.getName(), draw.getComponent().getClassName());
		assertEquals(partner, draw.getStringExtra("partnerKey"));
		assertEquals("Guess", draw.getStringExtra("partnerName"));
		assertTrue(shown.isFinishing());
	}

	/**
	 * Passing needs confirmation, and a talk missing from CacheManager is fetched from the server,
	 * including after one failed fetch.
	 */
	@Test
	public void passingAsksFirstAndATalkNotCachedComesFromTheServer() {
		String me = App.signUp("358240062222222", "01062220002");
		String partner = partner("p2-pass", "Pass");
		String talk = partnerSends(partner, me, "우산", 3);
		Intent open = openRow(openRooms(), 0);
		// Emptying the cache after the row's intent is built makes the answer screen fetch the
		// talk itself.
		CacheManager.getInstance().clear();
		// Not loaded (its fetch fails): the comment button does nothing.
		App.server.failNext = "/key/" + talk;
		MyAnswerActivity failed = App.start(open);
		assertTrue(App.await(() -> App.server.failNext == null));
		// With the talk never loaded, tapping comments starts nothing.
		failed.findViewById(R.id.comment_container).performClick();
		assertNull(App.nextIntent());
		MyAnswerActivity guess = shown(App.start(open));
		assertTrue(App.await(() -> "Pass".equals(text(guess, R.id.answer_partner).getText().toString())));
		// The successful fetch has put the talk's data, word included, into the cache.
		assertTrue(CacheManager.getInstance().get(talk).contains("우산"));
		// No one has liked the talk yet, so the like count reads 0.
		assertEquals("0", text(guess, R.id.share_number).getText().toString());

		guess.findViewById(R.id.answer_playbtn).performClick();
		guess.findViewById(R.id.answer_pass).performClick();
		// The negative button dismisses the pass dialog, and half a second later still nothing has
		// been posted.
		confirm(R.string.passtalk, AlertDialog.BUTTON_NEGATIVE);
		App.idle(500);
		assertNull(App.server.talks.get(talk).eventWord);
		guess.findViewById(R.id.answer_pass).performClick();
		// Confirming posts the talk as not solved: isCorrect is false, the events end with ")" and
		// the local record's field 15 reads "false".
		confirm(R.string.passtalk, AlertDialog.BUTTON_POSITIVE);
		Intent result = App.awaitIntent();
		StandInServer.Talk t = App.server.talks.get(talk);
		assertFalse(t.isCorrect);
		assertTrue(t.eventWord, t.eventWord.endsWith(")"));
		assertEquals("false", db.getTalk(talk).split(":!:")[15]);

		AnswerResultActivity shown = App.start(result);
		assertEquals(shown.getString(R.string.answer_fail), text(shown, R.id.result_msg).getText().toString());
		// After a failed answer the combo reads 1.
		assertEquals("1", text(shown, R.id.result_combo).getText().toString());
		assertEquals("우산", text(shown, R.id.result_word).getText().toString());
	}

	@Test
	public void leavingTheGuessWhileTheDrawingPlaysStopsIt() {
		String me = App.signUp("358240062222227", "01062220007");
		partnerSends(partner("p2-leave", "Leave"), me, "사과", 1);
		// buildActivity is used instead of App.start so the controller can later drive the screen
		// through pause, stop and destroy.
		ActivityController<MyAnswerActivity> screen = Robolectric.buildActivity(MyAnswerActivity.class, openRow(openRooms(), 0)).setup();
		MyAnswerActivity guess = shown(screen.get());
		guess.findViewById(R.id.answer_playbtn).performClick();
		DrawPlayView drawing = (DrawPlayView) guess.findViewById(R.id.draw_play);
		assertTrue(drawing.isAnimating());
		// Tearing the screen down must end the replay; otherwise the view would keep animating
		// after its screen is gone.
		screen.pause().stop().destroy();
		assertFalse(drawing.isAnimating());
	}

	/** What the guessing screen records reads back whole, whichever click or deck it ends with. */
	@Test
	public void aRecordingReadsBackToItsLastEvent() {
		String deck = "과사기치방이다가지나아마";
		AnswerData rec = new AnswerData();
		// The play-start event counts as the first event, so after step i the read-back holds i +
		// 2 events; for example, after the first deck click there are 2.
		rec.addPlayStartEvent(0);
		// A deck click and its zero-delay repeat, the same for an answer click and a deck set.
		Runnable[] steps = { () -> rec.addClickDeckEvent(3, 1), () -> rec.addClickDeckEvent(0, 0), () -> rec.addClickAnswerEvent(2, 1),
				() -> rec.addClickAnswerEvent(0, 0), () -> rec.addSetDeckEvent(5, deck), () -> rec.addSetDeckEvent(0, deck) };
		for (int i = 0; i < steps.length; i++) {
			steps[i].run();
			// Parsing a fresh AnswerData from the string each time checks that the encoding ends
			// cleanly whatever the last event was.
			AnswerData read = new AnswerData(rec.getDataString());
			int events = 0;
			while (read.getNextEvent() != null) {
				events++;
			}
			assertEquals(rec.getDataString(), i + 2, events);
		}
		// A one-character string reads back as no event at all.
		assertNull(new AnswerData("1").getNextEvent());
	}

	@Test
	public void aRefusedAnswerToastsAndKeepsTheGuess() {
		String me = App.signUp("358240062222223", "01062220003");
		String talk = partnerSends(partner("p2-refused", "Refused"), me, "사과", 1);
		MyAnswerActivity guess = shown(App.start(openRow(openRooms(), 0)));
		guess.findViewById(R.id.answer_playbtn).performClick();
		// With the talk taken out of the server's map, sending the answer fails; the talk object
		// is kept so it can be put back later.
		StandInServer.Talk t = App.server.talks.remove(talk);
		pickLetter(guess, "사");
		pickLetter(guess, "과");
		guess.findViewById(R.id.answer_done).performClick();
		// The failure is reported as a connection toast, and the guess screen stays open with no
		// result screen started.
		assertTrue(App.await(() -> guess.getString(R.string.connectfail).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(guess.isFinishing());
		assertEquals(null, App.nextIntent());
		// Field 4 of the local record still reads "no!da^ta", so the failed answer was not stored
		// locally.
		assertEquals("no!da^ta", db.getTalk(talk).split(":!:")[4]);

		// Done again once the server has the talk: sent again, solved once.
		App.server.talks.put(talk, t);
		guess.findViewById(R.id.answer_done).performClick();
		assertEquals(AnswerResultActivity.class.getName(), App.awaitIntent().getComponent().getClassName());
		// Exactly one "(" in the server's events shows that the resend produced a single solved
		// recording, not one per press.
		assertEquals(t.eventWord, 1, t.eventWord.chars().filter(c -> c == '(').count());
	}

	/**
	 * Replays the partner's right guess of my talk; its result screen then leads on to the talk
	 * the partner drew back.
	 */
	@Test
	public void watchingReplaysThePartnersGuessAndItsResultOpensTheNextTalk() {
		String me = App.signUp("358240062222224", "01062220004");
		String partner = partner("p2-watch", "Watch");
		String mine = sendTo(partner, "Watch", "사과");
		// GUESS is stored as the partner's right answer to my talk, and the partner's new talk
		// becomes the reply.
		String reply = answerAndReply(partner, me, mine);
		AnswerPlayActivity player = watch(openRooms());
		assertEquals("Watch", text(player, R.id.answer_partner).getText().toString());
		String[] record = db.getTalk(mine).split(":!:");
		// The local record of my talk now holds the partner's events in field 4, "true" in field
		// 15 and the reply's key in field 11.
		assertEquals(GUESS, record[4]);
		assertEquals("true", record[15]);
		assertEquals(reply, record[11]);

		player.findViewById(R.id.answer_playbtn).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.answer_wrapper).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.answer_a3).getVisibility());
		// About 20 ms into the replay the recorded deck has been laid out as it was in GUESS.
		App.idle(20);
		assertEquals("과사기치방이다가지나아마", deck(player));
		// After five idle seconds both recorded card taps have played: the two letters sit in the
		// slots and the deck is down to the other ten.
		App.idle(5000);
		assertEquals("사", text(player, R.id.answer_a1).getText().toString());
		assertEquals("과", text(player, R.id.answer_a2).getText().toString());
		assertEquals("기치방이다가지나아마", deck(player));
		assertEquals(View.VISIBLE, player.findViewById(R.id.answer_correct).getVisibility());

		player.findViewById(R.id.answer_done).performClick();
		Intent result = App.awaitIntent();
		assertEquals(AnswerPlayResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(player.isFinishing());
		AnswerPlayResultActivity shown = App.start(result);
		// A watched right guess shows the success message and a combo of 2.
		assertEquals(shown.getString(R.string.answer_result_success), text(shown, R.id.play_result_msg).getText().toString());
		assertEquals("2", text(shown, R.id.play_result_combo).getText().toString());
		assertEquals("사과", text(shown, R.id.play_result_word).getText().toString());
		ViewGroup layout = (ViewGroup) shown.findViewById(R.id.main_layout);
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		// Next opens the answer screen for the reply, with the partner's name carried over.
		shown.findViewById(R.id.play_result_next).performClick();
		Intent next = App.awaitIntent();
		assertEquals(MyAnswerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(reply, next.getStringExtra("talkKey"));
		MyAnswerActivity guess = App.start(next);
		assertEquals("Watch", text(guess, R.id.answer_partner).getText().toString());
	}

	@Test
	public void theWatchedTalksLikeAndShareItems() {
		String me = App.signUp("358240062222225", "01062220005");
		String partner = partner("p2-share", "Share");
		String mine = sendTo(partner, "Share", "사과");
		answerAndReply(partner, me, mine);
		AnswerPlayActivity player = watch(openRooms());
		// The suffix the shared text must end with is built from the server's numeric id for my
		// talk.
		String link = " - http://share.example/p/" + App.server.talks.get(mine).id;

		// Item 0 likes the talk. The count turns to 1 on the server and on screen, and the like
		// button is replaced by its selected form.
		shareItem(player, 0);
		assertTrue(App.await(() -> "1".equals(text(player, R.id.share_number).getText().toString())));
		assertTrue(App.server.talks.get(mine).likes.containsKey(me));
		assertEquals(View.VISIBLE, player.findViewById(R.id.share_button_selected).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.share_button).getVisibility());

		// With that package installed, item 1 sends ACTION_SEND aimed at it, and the text ends
		// with the talk's link.
		App.install("com.kakao.talk");
		shareItem(player, 1);
		Intent send = App.nextIntent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.kakao.talk", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

		// Items 2 and 3 only toast their not-installed messages and start nothing.
		shareItem(player, 2);
		assertEquals(player.getString(R.string.nofacebook), ShadowToast.getTextOfLatestToast());
		shareItem(player, 3);
		assertEquals(player.getString(R.string.notwiter), ShadowToast.getTextOfLatestToast());
		assertEquals(null, App.nextIntent());

		// Opened again, it shows the cached talk before any reply (here the server has it no more).
		App.server.talks.remove(mine);
		// The reopened player shows a like count of 1 even though the server no longer has the
		// talk, so the value came from the cache.
		AnswerPlayActivity again = App.start(player.getIntent());
		assertEquals("1", text(again, R.id.share_number).getText().toString());
	}

	/**
	 * A talk opened from the history grid shows its word, like count and all four comments. A
	 * second opening is served from the cache unless force_refresh is set.
	 */
	@Test
	public void oneTalkShowsItsDrawingWordLikesAndEveryComment() {
		String me = App.signUp("358240062222226", "01062220006");
		String partner = partner("p2-comments", "Comments");
		String mine = sendTo(partner, "Comments", "사과");
		// Marking my talk as answered before the rooms load puts it in the history grid that is
		// opened below.
		App.post("/talks/set/" + mine, "{\"event_word\":\"" + GUESS + "\",\"isCorrect\":true}");
		like(partner, mine);
		for (int i = 1; i <= 4; i++) {
			comment(partner, mine, "댓글" + i);
		}
		MainActivity main = openRooms();
		awaitRooms(main, 1);
		TalkHistoryActivity history = App.start(openRow(main, 0));
		GridView grid = (GridView) history.findViewById(R.id.history_grid);
		assertTrue(App.await(() -> grid.getAdapter().getCount() == 1));
		App.idle(100);
		// Emptying the cache before the tap makes DrawPlayActivity fetch the talk and its comments
		// from the server.
		CacheManager.getInstance().clear();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = App.awaitIntent();
		assertEquals(DrawPlayActivity.class.getName(), open.getComponent().getClassName());

		DrawPlayActivity talk = App.start(open);
		ListView list = (ListView) talk.findViewById(R.id.comments);
		// Five rows: the adapter's first row is the talk's header and the other four are the
		// comments, which is why the loop below starts at 1.
		assertTrue(App.await(() -> list.getAdapter().getCount() == 5));
		App.idle(100);
		assertEquals(talk.getString(R.string.penbook), text(talk, R.id.navi_title).getText().toString());
		View header = talk.findViewById(R.id.share_item);
		assertEquals("사과", text(header, R.id.title).getText().toString());
		assertEquals("1", text(header, R.id.share_number).getText().toString());
		assertEquals("4", text(header, R.id.comment_number).getText().toString());
		assertEquals(View.VISIBLE, header.findViewById(R.id.share_button).getVisibility());
		// The header's own comment preview is hidden, because the comments are listed in full
		// below it.
		assertEquals(View.GONE, header.findViewById(R.id.comment1).getVisibility());
		List<String> shown = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(text(row, R.id.comment_string).getText().toString());
			assertEquals("Comments", text(row, R.id.comment_id).getText().toString());
		}
		assertEquals(java.util.Arrays.asList("댓글1", "댓글2", "댓글3", "댓글4"), shown);
		DrawPlayView drawing = (DrawPlayView) header.findViewById(R.id.play);
		shown(talk);
		drawing.performClick();
		assertTrue(drawing.isAnimating());

		// Opened again it comes from the cache; the stream's force_refresh fetches it anew.
		comment(partner, mine, "댓글5");
		DrawPlayActivity cached = App.start(open);
		// The cached copy still shows five rows, although the server now has a fifth comment.
		assertEquals(5, ((ListView) cached.findViewById(R.id.comments)).getAdapter().getCount());
		DrawPlayActivity fresh = App.start(new Intent(open).putExtra("force_refresh", true));
		ListView freshList = (ListView) fresh.findViewById(R.id.comments);
		// force_refresh bypasses the cache, so the new comment arrives and the list grows to six
		// rows.
		assertTrue(App.await(() -> freshList.getAdapter().getCount() == 6));
	}

	// ---- The game's steps

	/**
	 * A right guess of "사과" as the partner's guessing screen records it while the drawing that
	 * sendTo makes (6 steps) plays: deck, play, two cards after 3 steps, the end of the drawing, solved.
	 */
	private static final String GUESS = "0%과사기치방이다가지나아마0@3&1/03$0(";

	/** The partner guesses my talk right and draws back; returns the new talk. */
	private static String answerAndReply(String partner, String me, String mine) {
		App.post("/talks/set/" + mine, "{\"event_word\":\"" + GUESS + "\",\"isCorrect\":true}");
		return partnerSends(partner, me, "우산", 2);
	}

	/** Opens the watching room's row and waits for the partner's guess. */
	private static AnswerPlayActivity watch(MainActivity main) {
		// Exactly one room, and it must be in the watching state, before its row is opened.
		awaitRooms(main, 1);
		assertEquals(DatabaseManager.STATE_WATCHING, room(main, 0).getState());
		AnswerPlayActivity player = shown(App.start(openRow(main, 0)));
		// The share button works once the partner's guess has come.
		assertTrue(App.await(() -> player.findViewById(R.id.share_container).hasOnClickListeners()));
		return player;
	}

	/** Opens the friend's profile from the Friends tab, checks the play label and presses it. */
	private Intent play(MainActivity main, int label, int state) {
		// The talks update time is zeroed before the rooms tab is reselected, so the list is
		// brought up to date and the await can see the new state.
		db.setTalksUpdateTime(0);
		reselectRooms(main);
		assertTrue(App.await(() -> rooms(main).getAdapter().getCount() == 1 && room(main, 0).getState() == state));
		// The friends update time is zeroed the same way before the Friends tab is opened.
		db.setFriendsUpdateTime(0);
		App.tap(main.findViewById(R.id.main_friend));
		ListView friends = (ListView) main.findViewById(R.id.friends_list);
		// Row 1 is tapped after the short idle, so the list's rows exist when performItemClick
		// runs.
		assertTrue(App.await(() -> friends.getAdapter().getCount() == 2));
		App.idle(100);
		friends.performItemClick(friends.getChildAt(1), 1, 0);
		UserInfoActivity profile = App.start(App.awaitIntent());
		TextView button = (TextView) profile.findViewById(R.id.buttonPlayGame);
		// The label is checked before the press, since it is what shows which state the profile
		// read.
		assertEquals(profile.getString(label), button.getText().toString());
		button.performClick();
		return App.awaitIntent();
	}

	/** Draws the screen once, as the device shows it: views that draw from onDraw get their canvas. */
	private static <T extends Activity> T shown(T a) {
		View root = a.getWindow().getDecorView();
		// The bitmap matches the decor view's current size, so the whole tree draws once into it
		// the way a frame would.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return a;
	}

	/** Taps the deck card that shows the letter. */
	private static void pickLetter(Activity a, String letter) {
		// Taps the first card whose text equals the letter. If no card matches, it fails and lists
		// the whole deck to show what was there.
		for (int id : DECK) {
			if (text(a, id).getText().toString().equals(letter)) {
				a.findViewById(id).performClick();
				return;
			}
		}
		throw new AssertionError("no card " + letter + " in " + deck(a));
	}

	/** The deck's letters in order, an empty card as nothing. */
	private static String deck(Activity a) {
		// An empty card adds nothing, so the string's length counts the cards that still hold
		// letters.
		StringBuilder sb = new StringBuilder();
		for (int id : DECK) {
			sb.append(text(a, id).getText());
		}
		return sb.toString();
	}

	/**
	 * Sorts the characters so two decks can be compared as sets of letters regardless of order.
	 */
	private static String sorted(String s) {
		char[] c = s.toCharArray();
		java.util.Arrays.sort(c);
		return new String(c);
	}

	/**
	 * Opens the share dialog, checks its title and picks an item. idle(0) runs the pending work
	 * that shows the dialog, and idle(100) lets the item's action finish.
	 */
	private static void shareItem(AnswerPlayActivity player, int item) {
		player.findViewById(R.id.share_container).performClick();
		App.idle(0);
		ShadowAlertDialog dialog = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(player.getString(R.string.selectsns), dialog.getTitle().toString());
		dialog.clickOnItem(item);
		App.idle(100);
	}
}
