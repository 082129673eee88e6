/*
 * Plays back a partner's recorded drawing alongside their recorded attempt to spell the word, then
 * hands off to a result screen. onCreate shows any cached talk and requests it by the old key.
 * onResponseCommunication caches and parses the reply and passes control to AnswerHandler, which
 * stores the word and both event streams, records the outcome locally and wires the buttons.
 * Pressing play starts a self-rescheduling MSG_ANIMATE tick that feeds drawing events to
 * DrawPlayView and releases each answer event once its delay is spent. Answer events move single
 * letters between a twelve-card deck and the answer slots, kept in string arrays mirrored into
 * text views.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.atom.Talk;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.AnswerData;
import kr.y2b.pentalk.drawing.AnswerEvent;
import kr.y2b.pentalk.drawing.DrawPlayView;
import kr.y2b.pentalk.drawing.DrawingData;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives network replies through ICommunicationCallback and moves all view work onto mHandler,
 * so the tick loop, event dispatch and button wiring run in handler order.
 */
public class AnswerPlayActivity extends Activity implements ICommunicationCallback {
	/**
	 * Gate for the tick loop: playStart sets it, and nextPage or running out of answer events
	 * clears it, after which a pending MSG_ANIMATE returns without rescheduling.
	 */
	private boolean mAnimating;
	protected static final int GET_COMMENT = 0;
	private final int MAX_DECK_NUM = 12;
	private final int MAX_ANSWER_NUM = 6;
	/**
	 * Marks an empty deck card or answer slot in mDeck and mMyAnswer; such positions are shown as
	 * empty text.
	 */
	private final String BLANK = "*";
	private String mAnswer;
	private int mCombo;
	/**
	 * Combo passed to the result screen: one more than mCombo when the attempt was correct,
	 * otherwise reset to 1 (e.g. combo 4 and correct gives 5).
	 */
	private int mFinalCombo;
	private int mAnswerNum;
	private Talk mTalk;
	private boolean isCorrect;
	/**
	 * True while a replay is running; blocks a second start from a tap on the drawing until
	 * EVENT_SOLVED or EVENT_PASS clears it.
	 */
	private boolean isPlayed;
	/**
	 * Set once the play button has been used; only then can tapping the drawing start a replay.
	 */
	private boolean isCreated;
	/**
	 * True between EVENT_PLAYSTART and EVENT_PLAYFINISH; only then does a tick pull drawing events
	 * and count down mDelayCnt.
	 */
	private boolean isDrawPlayed;
	private DrawPlayView mDrawPlayView;
	private AnswerData mAnswerData;
	private ImageView mPlayView;
	private LoadingView mLoadingView;

	private LinearLayout mAnswerWrapper;
	private final StyledTextView[] mAnswerList = new StyledTextView[MAX_ANSWER_NUM];
	private final StyledTextView[] mDeckList = new StyledTextView[MAX_DECK_NUM];
	private String mNewKey = "";
	private String mOldKey = "";
	private String mPartnerKey = "";
	private String mPartnerName = "";
	private String mPartnerPhoto = "";
	private String mPartnerGender = "";
	private final int DIALOG_LIST = 1;
	private final int MSG_EVENT = 1;
	private final int MSG_GETKEY = 2;
	private final int MSG_ANIMATE = 3;
	private StyledTextView mPartner;
	private ImageView mCorrectView;
	private ImageView mWrongView;
	private String[] mDeck;
	private String[] mMyAnswer;
	private String mEventList;
	private String mAnswerEvent;
	private View mShareButton;
	private View mCommentButton;
	private ViewFlipper mSocialButtons;
	private ImageView mPlayState;
	private ImageView mDoneView;
	private AnswerHandler mHandler;
	/**
	 * Runs all UI work for this screen: setting up the loaded talk (MSG_GETKEY), applying one
	 * answer event (MSG_EVENT), and advancing playback by one tick (MSG_ANIMATE).
	 */
	private class AnswerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GETKEY) {
				mEventList = mTalk.getDraw();
				mAnswer = mTalk.getWord();
				mAnswerEvent = mTalk.getAnswer();
				isCorrect = mTalk.getIsCorrect();
				mCombo = mTalk.getCombo();
				// Example: a stored combo of 2 becomes 3 on a correct attempt; any wrong attempt
				// restarts at 1.
				if (isCorrect)
					mFinalCombo = mCombo + 1;
				else
					mFinalCombo = 1;
				// First play: flips the social buttons, shows the answer slots sized to the word,
				// loads both event streams and starts the tick loop, then hides the play button
				// for good.
				mPlayView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSocialButtons.showNext();
						mAnswerWrapper.setVisibility(View.VISIBLE);
						setAnswer(mAnswer);
						mDrawPlayView.clearAndSetDrawingData(mEventList);
						mAnswerData = new AnswerData(mAnswerEvent);
						playStart();
						isPlayed = true;
						mPlayView.setVisibility(View.GONE);
						isCreated = true;
					}
				});

				mDrawPlayView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A tap on the drawing flips the social buttons to their second child if
						// they still show the first, and replays only after the first play and
						// when no replay is running.
						if (mSocialButtons.getDisplayedChild() == 0) {
							mSocialButtons.showNext();
						}
						if (isCreated == true && isPlayed == false) {
							((DrawPlayView) v).clearAndSetDrawingData(mEventList);
							mAnswerData = new AnswerData(mAnswerEvent);
							playStart();
							isPlayed = true;
						}

					}
				});

				mDoneView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						nextPage();
					}
				});

				// Writes the answer events and the outcome (as the text "true" or "false") into
				// the locally stored record for the old key, then links that record to the new
				// key.
				String localdata = DatabaseManager.getInstance().getTalk(mOldKey);
				String isCorr;
				if (isCorrect)
					isCorr = "true";
				else
					isCorr = "false";
				localdata = DatabaseManager.getInstance().setAnswer(localdata, mAnswerEvent, isCorr);
				DatabaseManager.getInstance().setNextTalk(localdata, mNewKey);

				mLoadingView.stopAnimation();
				mPlayView.setVisibility(View.VISIBLE);

				mShareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_LIST);
					}
				});
				
				// The talk's comments are handed over through a static field on
				// CommentInputActivity before it starts; a RESULT_OK return refreshes the counts
				// in onActivityResult.
				mCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AnswerPlayActivity.this, CommentInputActivity.class);
						intent.putExtra("talkKey", mTalk.getTalkKey());
						intent.putExtra("useList", true);
						CommentInputActivity.comments = mTalk.getComments();
						startActivityForResult(intent, GET_COMMENT);
					}
				});
				updateView();
			} else if (msg.what == MSG_EVENT) {
				AnswerEvent event = (AnswerEvent) msg.obj;
				switch (event.getEventType()) {
				// Fast drawing playback: ticks every 12 ms and starts from a cleared canvas.
				case AnswerEvent.EVENT_PLAYSTART:
					isDrawPlayed = true;
					mSleepTime = 12;
					mDrawPlayView.clearCanvasAndPost();
					break;
				// Shows the whole drawing at once, slows ticks to 150 ms and rewinds the drawing
				// events so a later replay starts from its first stroke.
				case AnswerEvent.EVENT_PLAYFINISH:
					isDrawPlayed = false;
					mDrawPlayView.drawAll();
					mSleepTime = 150;
					mDrawPlayView.getDrawingData().resetEvent();
					break;
				case AnswerEvent.EVENT_SETDECK:
					setDeck(event.getDeck());
					break;
				case AnswerEvent.EVENT_CLEARANSWER:
					clearAnswer();
					break;
				case AnswerEvent.EVENT_CLICKDECK:
					selectCard(event.getIndex());
					break;
				case AnswerEvent.EVENT_CLICKANSWER:
					selectAnswer(event.getIndex());
					break;
				// Outlines every used answer slot with the solved background and marks playback
				// done; clearing isPlayed lets a tap on the drawing replay it.
				case AnswerEvent.EVENT_SOLVED:
					mCorrectView.setVisibility(View.VISIBLE);
					for (int i = 0; i < mAnswerNum; i++) {
						mAnswerList[i].setBackgroundResource(R.drawable.answer_brect);
					}
					mPlayState.setImageResource(R.drawable.play_done);
					isPlayed = false;
					isDrawPlayed = false;
					break;
				case AnswerEvent.EVENT_PASS:
					mWrongView.setVisibility(View.VISIBLE);
					for (int i = 0; i < mAnswerNum; i++) {
						mAnswerList[i].setBackgroundResource(R.drawable.answer_rrect);
					}
					isPlayed = false;
					isDrawPlayed = false;
					mPlayState.setImageResource(R.drawable.play_done);
					break;

				}
			}else if(msg.what == MSG_ANIMATE) {
				if(!mAnimating)
					return;
				// Once the delay of the pending event is used up, dispatch it and fetch the next one
				if(mDelayCnt == 0) {
					if(mDelayedEvent != null) {
						Message message = mHandler.obtainMessage(MSG_EVENT, mDelayedEvent);
						mHandler.sendMessage(message);
						mDelayedEvent = null;
					} else {
						final AnswerEvent event = mAnswerData.getNextEvent();
						if(event == null) {
							mAnimating = false;
							return;
						}
						mDelayCnt = event.getDelay();
						mDelayedEvent = event;
					}
				} 

				// The delay counts replayed drawing events, not ticks: it only falls while the
				// drawing is playing and DrawPlayView still has an event to give.
				if (mDelayCnt != 0 && isDrawPlayed ==true) {
					final DrawingData.DrawingEvent evtMsg = mDrawPlayView.getDrawingData().getNextEvent();
					if(evtMsg != null) {
						final Message message = mDrawPlayView.getHandler().obtainMessage(DrawPlayView.MSG_ANSWER_PLAY, evtMsg);
						mDrawPlayView.getHandler().sendMessage(message);	
						mDelayCnt--;
					}
				}
				// The tick interval is mSleepTime, which event types 1 and 3 switch between 12 and
				// 150 ms.
				mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), SystemClock.uptimeMillis() + mSleepTime);
			}
		}

	}

	/**
	 * Answer event fetched from mAnswerData and waiting for mDelayCnt to reach zero; null when the
	 * next tick should fetch another.
	 */
	AnswerEvent mDelayedEvent = null;
	public int mSleepTime = 12;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since a window feature cannot be requested once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		setContentView(R.layout.answerplay);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mAnimating = false;
		mHandler = new AnswerHandler();
		mDrawPlayView = (DrawPlayView) findViewById(R.id.draw_play);
		isPlayed = false;
		isCreated = false;
		mAnswerData = null;
		isDrawPlayed = false;
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();

		mPlayView = (ImageView) findViewById(R.id.answer_playbtn);
		mLoadingView = (LoadingView) findViewById(R.id.answer_loading);
		mPartner = (StyledTextView) findViewById(R.id.answer_partner);

		// Shows like and comment counts from a cached copy of the talk straight away, before the
		// network reply arrives.
		String savedTalk = CacheManager.getInstance().get(extra != null ? extra.getString("oldKey") : mOldKey);
		if (savedTalk != null) {
			try {
				mTalk = Talk.fromJson(new JSONObject(savedTalk));
				updateView();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (extra != null) {
			mNewKey = extra.getString("newKey");
			mOldKey = extra.getString("oldKey");
			mPartnerKey = extra.getString("partnerKey");
			mPartnerName = extra.getString("partnerName");
			mPartnerPhoto = extra.getString("partnerPhoto");
			mPartnerGender = extra.getString("partnerGender");
			DatabaseManager.getInstance();
			// This marker key means there is no talk to show: the local talk store is reset and
			// the activity closes without sending a request.
			if (mOldKey.equalsIgnoreCase("no!da^ta")) {
				DatabaseManager.getInstance().resetTalk();
				finish();
				return;
			}
			CommunicationManager cm = CommunicationManager.getInstance();
			// The reply comes back in onResponseCommunication, matched by the "key/" prefix and
			// this key; the loading animation runs until then.
			cm.sendGetRequest(this, "/key/" + mOldKey);
			mLoadingView.startAnimation();
		}
		mPartner.setText(mPartnerName);
		
		mAnswerList[0] = (StyledTextView) findViewById(R.id.answer_a1);
		mAnswerList[1] = (StyledTextView) findViewById(R.id.answer_a2);
		mAnswerList[2] = (StyledTextView) findViewById(R.id.answer_a3);
		mAnswerList[3] = (StyledTextView) findViewById(R.id.answer_a4);
		mAnswerList[4] = (StyledTextView) findViewById(R.id.answer_a5);
		mAnswerList[5] = (StyledTextView) findViewById(R.id.answer_a6);

		mDeckList[0] = (StyledTextView) findViewById(R.id.answer_deck1);
		mDeckList[1] = (StyledTextView) findViewById(R.id.answer_deck2);
		mDeckList[2] = (StyledTextView) findViewById(R.id.answer_deck3);
		mDeckList[3] = (StyledTextView) findViewById(R.id.answer_deck4);
		mDeckList[4] = (StyledTextView) findViewById(R.id.answer_deck5);
		mDeckList[5] = (StyledTextView) findViewById(R.id.answer_deck6);
		mDeckList[6] = (StyledTextView) findViewById(R.id.answer_deck7);
		mDeckList[7] = (StyledTextView) findViewById(R.id.answer_deck8);
		mDeckList[8] = (StyledTextView) findViewById(R.id.answer_deck9);
		mDeckList[9] = (StyledTextView) findViewById(R.id.answer_deck10);
		mDeckList[10] = (StyledTextView) findViewById(R.id.answer_deck11);
		mDeckList[11] = (StyledTextView) findViewById(R.id.answer_deck12);

		mAnswerWrapper = (LinearLayout) findViewById(R.id.answer_wrapper);
		mCorrectView = (ImageView) findViewById(R.id.answer_correct);
		mWrongView = (ImageView) findViewById(R.id.answer_wrong);

		mShareButton = findViewById(R.id.share_container);
		mCommentButton = findViewById(R.id.comment_container);
		mSocialButtons = (ViewFlipper) findViewById(R.id.social_buttons);
		
		findViewById(R.id.share_collapsed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSocialButtons.showPrevious();
			}
		});
		
		mPlayState = (ImageView) findViewById(R.id.answer_state);
		mDoneView = (ImageView) findViewById(R.id.answer_done);
	}

	/**
	 * Lowercases the word and shows one slot per letter, making every slot blank; a new, unfilled
	 * deck array is created for setDeck to fill.
	 */
	public void setAnswer(String word) {
		mAnswer = word.toLowerCase();
		mAnswerNum = mAnswer.length();
		mMyAnswer = new String[mAnswerNum];
		mDeck = new String[MAX_DECK_NUM];
		for (int i = 0; i < mAnswerNum; i++) {
			mMyAnswer[i] = BLANK;
			mAnswerList[i].setVisibility(View.VISIBLE);
		}
 
	}

	/**
	 * Returns the index of the first blank deck card, or -1 when all twelve hold letters.
	 */
	private int checkBlankonDeck() {
		int i, index = -1;
		for (i = 0; i < MAX_DECK_NUM; i++) {
			if (mDeck[i].equalsIgnoreCase(BLANK)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the index of the first blank answer slot among the word's letters, or -1 when every
	 * slot is filled.
	 */
	private int checkBlankonAnswer() {
		int i, index = -1;
		for (i = 0; i < mAnswerNum; i++) {
			if (mMyAnswer[i].equalsIgnoreCase(BLANK)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Hides the correct/wrong marks, resets slot backgrounds and moves each filled slot's letter
	 * back to the first blank deck card. If the deck has no blank card it stops there, leaving
	 * later slots untouched.
	 */
	public void clearAnswer() {
		mCorrectView.setVisibility(View.GONE);
		mWrongView.setVisibility(View.GONE);
		int i;
		for (i = 0; i < mAnswerNum; i++) {
			mAnswerList[i].setBackgroundResource(R.drawable.answer_arect);
			if (mMyAnswer[i] == BLANK)
				continue;
			int index = checkBlankonDeck();
			if (index == -1)
				return;
			mDeck[index] = mMyAnswer[i];
			mMyAnswer[i] = BLANK;
			mDeckList[index].setText(mDeck[index]);
			mAnswerList[i].setText("");
		}
	}

	/**
	 * Reads one character per card from the event's deck string, so it needs at least twelve
	 * characters. Example: "ab*…" puts a and b on cards 0 and 1 and leaves card 2 shown empty.
	 */
	public void setDeck(String string) {
		int i;
		if (mDeckList != null) {
			for (i = 0; i < MAX_DECK_NUM; i++) {
				mDeck[i] = string.substring(i, i + 1);
				if (mDeck[i].equalsIgnoreCase(BLANK))
					mDeckList[i].setText("");
				else
					mDeckList[i].setText(mDeck[i]);
			}
		}
	}

	/**
	 * Moves a deck card into the first blank answer slot, doing nothing if the answer is full or
	 * the index is -1. Example: answer "c**" and card 4 holding a gives "ca*" with card 4 now
	 * blank.
	 */
	public void selectCard(int cardnum) {
		int index = checkBlankonAnswer();
		if (index == -1)
			return;
		if (cardnum == -1)
			return;
		mMyAnswer[index] = mDeck[cardnum];
		mDeck[cardnum] = BLANK;
		mAnswerList[index].setText(mMyAnswer[index]);

		mDeckList[cardnum].setText("");
	}

	/**
	 * Reverse of selectCard: returns a filled slot's letter to the first blank deck card; ignored
	 * for -1, an already blank slot or a full deck.
	 */
	public void selectAnswer(int ansnum) {
		int index = checkBlankonDeck();
		if (ansnum == -1)
			return;
		if (mMyAnswer[ansnum] == BLANK)
			return;
		if (index == -1)
			return;
		mDeck[index] = mMyAnswer[ansnum];
		mMyAnswer[ansnum] = BLANK;
		mDeckList[index].setText(mDeck[index]);

		mAnswerList[ansnum].setText("");
	}

	/**
	 * Rewinds both event streams, zeroes the delay counter so the first tick fetches an event at
	 * once, and sends the first MSG_ANIMATE.
	 */
	public void playStart() {
		mPlayState.setVisibility(View.VISIBLE);
		mPlayState.setImageResource(R.drawable.play_now);
		clearAnswer();
		mAnimating = true;
		mAnswerData.resetEvent();
		mDrawPlayView.getDrawingData().resetEvent();
		mDelayCnt = 0;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ANIMATE));
	}
	
	/**
	 * Drawing events still to replay before mDelayedEvent is dispatched.
	 */
	int mDelayCnt;
	
	/**
	 * Clearing mAnimating first stops the tick loop at its next message; the result screen is then
	 * started from a posted runnable and this activity finishes.
	 */
	public void nextPage() {
		mAnimating = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(AnswerPlayActivity.this, AnswerPlayResultActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("nextTalk", mNewKey);
				i.putExtra("partnerKey", mPartnerKey);
				i.putExtra("partnerName", mPartnerName);
				i.putExtra("partnerPhoto", mPartnerPhoto);
				i.putExtra("partnerGender", mPartnerGender);
				i.putExtra("oldCombo", mCombo);
				i.putExtra("isCorrect", isCorrect);
				i.putExtra("combo", mFinalCombo);
				i.putExtra("word", mAnswer);
				startActivity(i);
				finish();
			}
		});

	}

	/**
	 * Builds the share list: the first item sends a like request for the old key, and the other
	 * three send the share text to one specific app each.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LIST: {

			final CharSequence[] items = { getResources().getString(R.string.penbook),
					getResources().getString(R.string.kakao), getResources().getString(R.string.facebook),
					getResources().getString(R.string.twiter) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.selectsns);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent share = new Intent(Intent.ACTION_SEND);

					if (mOldKey != null) {
						String data = DatabaseManager.getInstance().getTalk(mOldKey);
						// The stored record is split on ":!:" and used only when it has exactly
						// TALKS_COLUMN_NUM fields; otherwise the tap does nothing.
						if (!data.equalsIgnoreCase("no!da^ta")) {
							String[] list = data.split(":!:");
							if (list.length != DatabaseManager.TALKS_COLUMN_NUM)
								return;
							String key = list[17];
							String text = "PenPlay - http://share.example/p/" + key;
							share.putExtra(Intent.EXTRA_TEXT, text);
							share.setType("text/plain");
							PackageManager pm = getPackageManager();
							switch (item) {
							case 0:
								mLoadingView.startAnimation();
								CommunicationManager.getInstance().sendLikeRequest(AnswerPlayActivity.this, mOldKey, false);
								break;
							case 1:
								try {
									String packname = "com.kakao.talk";
									share.setPackage(packname);
									// Checks that the target package is installed; if not,
									// NameNotFoundException skips startActivity and a toast is
									// shown instead.
									pm.getApplicationInfo(packname.toLowerCase(), PackageManager.GET_META_DATA);
									startActivity(share);
								} catch (PackageManager.NameNotFoundException e) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getBaseContext(), R.string.nokakao, Toast.LENGTH_SHORT).show();
										}
									});
								}
								break;
							case 2:
								try {
									String packname = "com.facebook.katana";
									share.setPackage(packname);
									pm.getApplicationInfo(packname.toLowerCase(), PackageManager.GET_META_DATA);
									startActivity(share);
								} catch (PackageManager.NameNotFoundException e) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getBaseContext(), R.string.nofacebook, Toast.LENGTH_SHORT).show();
										}
									});
								}

								break;
							case 3:
								try {
									String packname = "com.twitter.android";
									share.setPackage(packname);
									pm.getApplicationInfo(packname.toLowerCase(), PackageManager.GET_META_DATA);
									startActivity(share);
								} catch (PackageManager.NameNotFoundException e) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getBaseContext(), R.string.notwiter, Toast.LENGTH_SHORT).show();
										}
									});
								}
								break;
							}
						}
					}
				}
			});
			dialog = builder.create();
		}
			break;
		}
		return dialog;

	}

	@Override
	public void onResponseCommunication(final String request, final boolean isSuccess, final String response) {
		if (isSuccess) {
			// Matches the talk request sent from onCreate: the raw reply is cached under the old
			// key for the next visit, then the parsed talk is handed to the handler to set up the
			// screen.
			if (request.contains("key/" + mOldKey)) {
				try {
					CacheManager.getInstance().put(mOldKey, response);
					mTalk = Talk.fromJson(new JSONObject(response));
					mHandler.sendMessage(mHandler.obtainMessage(MSG_GETKEY, response));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (request.contains("like")) {
				CacheManager.getInstance().put(mOldKey, response);
				updateButtonFromCache();
			}
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getBaseContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Runs on success and failure alike, so the loading animation always stops once a reply
		// comes in.
		mLoadingView.stopAnimation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_COMMENT && resultCode == RESULT_OK) {
			updateButtonFromCache();
		}
	}
	
	/**
	 * Re-reads the talk from the cache under its talk key and redraws the counts on the handler;
	 * an empty or missing entry leaves the screen as it is.
	 */
	private void updateButtonFromCache() {
		String savedTalk = CacheManager.getInstance().get(mTalk.getTalkKey());
		if (!TextUtils.isEmpty(savedTalk)) {
			try {
				mTalk = Talk.fromJson(new JSONObject(savedTalk));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateView();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The like count and the liked state pick which of the two share button views is visible; the
	 * comment count is shown next to it.
	 */
	private void updateView() {
		TextView shareNumber = (TextView) findViewById(R.id.share_number);
		shareNumber.setText(String.valueOf(mTalk.getLikeSize()));
		TextView commentNumber = (TextView) findViewById(R.id.comment_number);
		commentNumber.setText(String.valueOf(mTalk.getCommentSize()));
		if (mTalk.getLiked()) {
			findViewById(R.id.share_button).setVisibility(View.GONE);
			findViewById(R.id.share_button_selected).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.share_button).setVisibility(View.VISIBLE);
			findViewById(R.id.share_button_selected).setVisibility(View.GONE);
		}
		mPartner.setText(mPartnerName);
	}
}
