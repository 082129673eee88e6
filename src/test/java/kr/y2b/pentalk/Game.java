package kr.y2b.pentalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.MyDrawActivity;
import kr.y2b.pentalk.atom.Room;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.DrawView;

/** The game's steps for the game tests: partners, talks sent both ways, the Rooms tab, dialogs. */
final class Game {
	/** The partner's drawing: colour, two widths, a stroke of down, two moves and up (7 steps). */
	static final String DRAWING = "%01^21@0k0k#0l0l0m0m$";

	private Game() {
	}

	/** A second user, registered as another device's app would. */
	static String partner(String uid, String name) {
		try {
			return new JSONObject(App.post("/users/add", "{\"uid\":\"" + uid + "\",\"name\":\"" + name + "\",\"clientVersion\":1.1}")).getString("key");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The partner draws a word for "to" and sends it, as the partner's app posts it; returns the talk key. */
	static String partnerSends(String from, String to, String word, int combo) {
		try {
			return new JSONObject(App.post("/talks/add", "{\"isActive\":true,\"isPublic\":false,\"combo\":" + combo + ",\"width\":320,"
					+ "\"event\":\"" + DRAWING + "\",\"word\":\"" + word + "\",\"isCorrect\":false,\"userFrom\":\"" + from
					+ "\",\"userTo\":\"" + to + "\"}")).getString("key");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user likes the talk, as the user's app posts it. */
	static void like(String user, String talk) {
		App.post("/likes/" + talk, "{\"user\":\"" + user + "\",\"unlike\":false}");
	}

	/** The user comments on the talk, as the user's app posts it. */
	static void comment(String user, String talk, String text) {
		App.post("/comments/" + talk, "{\"user\":\"" + user + "\",\"comment\":\"" + text + "\"}");
	}

	/** This device draws the word for the partner and sends it; returns the talk key. */
	static String sendTo(String partnerKey, String partnerName, String word) {
		// The extras WordChooseActivity hands on.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyDrawActivity.class).putExtra("partnerKey", partnerKey)
				.putExtra("partnerName", partnerName).putExtra("partnerPhoto", "no!da^ta").putExtra("partnerGender", "unisex")
				.putExtra("word", word);
		return drawAndSend(App.start(i));
	}

	/** Draws a stroke on the open drawing, sends it and waits until its picture is stored; returns the talk key. */
	static String drawAndSend(MyDrawActivity draw) {
		stroke((DrawView) draw.findViewById(R.id.draw_canvas), 20, 20, 60, 60);
		draw.findViewById(R.id.draw_send).performClick();
		confirm(R.string.drawsend, AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.await(() -> draw.isFinishing()));
		String[] record = null;
		for (String t : DatabaseManager.getInstance().getAllActiveTalk()) {
			if (t.contains(draw.getIntent().getStringExtra("partnerKey"))) {
				record = t.split(":!:");
			}
		}
		assertFalse("picture not stored", record[16].equals("no!da^ta"));
		return record[12];
	}

	/** MainActivity as the app opens it after the splash: the Rooms tab. */
	static MainActivity openRooms() {
		return App.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isFirst", false));
	}

	static void reselectRooms(MainActivity main) {
		App.tap(main.findViewById(R.id.main_friend));
		App.tap(main.findViewById(R.id.main_room));
	}

	static void awaitRooms(MainActivity main, int count) {
		assertTrue(App.await(() -> rooms(main).getAdapter().getCount() == count));
		App.idle(100);
	}

	/** Taps the room's row once the list holds it; returns the intent it starts. */
	static Intent openRow(MainActivity main, int position) {
		awaitRooms(main, position + 1);
		ListView list = rooms(main);
		list.performItemClick(list.getChildAt(position), position, 0);
		return App.awaitIntent();
	}

	static ListView rooms(MainActivity main) {
		return (ListView) main.findViewById(R.id.room_list);
	}

	static Room room(MainActivity main, int position) {
		return (Room) rooms(main).getAdapter().getItem(position);
	}

	/** Answers the dialog just shown, after checking its message. */
	static void confirm(int message, int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), Shadows.shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		App.idle(0);
	}

	static void stroke(View canvas, float x1, float y1, float x2, float y2) {
		App.touch(canvas, MotionEvent.ACTION_DOWN, x1, y1);
		App.touch(canvas, MotionEvent.ACTION_MOVE, x2, y2);
		App.touch(canvas, MotionEvent.ACTION_UP, x2, y2);
	}

	static TextView text(android.app.Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	static TextView text(View v, int id) {
		return (TextView) v.findViewById(id);
	}
}
