/*
 * Shows four face-down word cards, three random words from the database and one trend word, and
 * lets the user pick one to draw. Each card has an open flag in mWordCardsOpen. A first tap plays
 * a sound if enabled, flips the card and sets the flag, then a timer task shows the word after 150
 * ms by posting to the main-thread handler. A second tap, accepted only once the word is visible,
 * passes the partner extras and the chosen word to MyDrawActivity and finishes this screen.
 * Opening the secret card also shows a search button leading to WordSearchActivity.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.CardFlipView;
import kr.y2b.pentalk.database.DatabaseManager;

public class WordChooseActivity extends Activity {
  private Timer timer;
  private TimerTask mTimerTask;
  private Handler mHandler;
  private int mDeviceWidth, mDeviceHeight;

  private CardFlipView easyView;
  private CardFlipView normalView;
  private CardFlipView hardView;
  private ImageView secretView;
  private TextView easyWord;
  private TextView normalWord;
  private TextView hardWord;
  private TextView secretWord;
  private ImageView searchView;
  private ImageView searchArrowView;
  private TextView trySearchView;

  private String mSelectedWord;
  /**
   * One flag per card: index 0 easy, 1 normal, 2 hard, 3 secret. False means the next tap flips
   * the card; true means the next tap selects its word.
   */
  private boolean mWordCardsOpen[] = new boolean[4];
  private SoundPool mSoundPool = null;
  private int mCardSound;
  private int mHiddenSound;
  private DatabaseManager mDatabaseManager;

  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.word_choose);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Up to 5 simultaneous streams on the music stream, the same stream the volume keys were bound
    // to just above, so those keys adjust these effects.
    mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    // load returns the sound IDs that play() takes later; the flip sound serves the three normal
    // cards and the second sound serves the secret card.
    mCardSound = mSoundPool.load(getBaseContext(), R.raw.alarm1, 1);
    mHiddenSound = mSoundPool.load(getBaseContext(), R.raw.s4_2, 1);
    mDatabaseManager = DatabaseManager.getInstance();

    easyView = (CardFlipView) findViewById(R.id.word_easy);
    normalView = (CardFlipView) findViewById(R.id.word_normal);
    hardView = (CardFlipView) findViewById(R.id.word_hard);
    secretView = (ImageView) findViewById(R.id.word_secret);

    easyWord = (TextView) findViewById(R.id.word_easy_text);
    normalWord = (TextView) findViewById(R.id.word_normal_text);
    hardWord = (TextView) findViewById(R.id.word_hard_text);
    secretWord = (TextView) findViewById(R.id.word_secret_text);

    searchView = (ImageView) findViewById(R.id.word_search);
    searchArrowView = (ImageView) findViewById(R.id.search_arrow);
    trySearchView = (TextView) findViewById(R.id.try_search);

    // Java already starts the array as all false; these lines make the face-down starting state
    // explicit.
    mWordCardsOpen[0] = false;
    mWordCardsOpen[1] = false;
    mWordCardsOpen[2] = false;
    mWordCardsOpen[3] = false;

    // Indices 0 to 2 fill the easy, normal and hard cards; on null the three text views keep
    // whatever text the layout gives them.
    String words[] = DatabaseManager.getInstance().getRandomWord();
    if (words != null) {
      easyWord.setText(words[0]);
      normalWord.setText(words[1]);
      hardWord.setText(words[2]);
    }

    // The random words are passed in for the trend lookup; a null result leaves the secret card
    // with its layout text.
    String trendWord = DatabaseManager.getInstance().getTrendWord(words);
    if (trendWord != null) {
      secretWord.setText(trendWord);
    }

    // Created on the UI thread in onCreate, so anything posted to it, including from the Timer
    // thread, runs where views may be changed.
    mHandler = new Handler();
    // A single Timer thread runs the delayed reveal for every card; mTimerTask only keeps the most
    // recently scheduled task.
    timer = new Timer();

    // First tap flips a card and reveals its word shortly after; second tap picks the word.
    easyView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mWordCardsOpen[0] == false) {
          if (mSoundPool != null && mDatabaseManager.isOnSound()) {
            // Arguments: sound ID, left and right volume 2, priority 0, loop 0 so it plays once,
            // rate 1 for normal speed.
            mSoundPool.play(mCardSound, 2f, 2f, 0, 0, 1);
          }
          easyView.startAnimation();
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              setWordTextViewVisible(easyWord);
            }
          };
          // The 150 ms delay lets the flip animation start before the word appears; the task runs
          // on the timer thread, so it goes through setWordTextViewVisible.
          timer.schedule(mTimerTask, 150);
          // Set right after scheduling, so a second tap within the 150 ms finds the flag true but
          // the word still hidden, and matches neither branch.
          mWordCardsOpen[0] = true;
        }
        else if (mWordCardsOpen[0] == true && easyWord.getVisibility() == View.VISIBLE) {
          // The word is read and the intent built inside the posted runnable, on the main thread.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              String word = easyWord.getText().toString();
              Bundle extras = getIntent().getExtras();
              Intent intent = new Intent(WordChooseActivity.this, MyDrawActivity.class);
              // If MyDrawActivity is already on top of the task, it receives this intent instead
              // of a new instance being created.
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              // Partner fields are forwarded only when this screen was started with extras; each
              // key that is absent there is forwarded as null.
              if (null != extras) {
                intent.putExtra("partnerKey", extras.getString("partnerKey"));
                intent.putExtra("partnerName", extras.getString("partnerName"));
                intent.putExtra("partnerPhoto", extras.getString("partnerPhoto"));
                intent.putExtra("partnerGender", extras.getString("partnerGender"));
              }
              intent.putExtra("word", word);
              startActivity(intent);
              // Finishing removes the chooser, so going back from the drawing screen does not
              // return to these cards.
              finish();
            }
          });
        }
      }
    });

    // Same two-tap flow as the easy card, using flag index 1 and the normal word.
    normalView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mWordCardsOpen[1] == false) {
          if (mSoundPool != null && mDatabaseManager.isOnSound()) {
            mSoundPool.play(mCardSound, 2f, 2f, 0, 0, 1);
          }
          normalView.startAnimation();
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              setWordTextViewVisible(normalWord);
            }
          };
          timer.schedule(mTimerTask, 150);
          mWordCardsOpen[1] = true;
        }
        else if (mWordCardsOpen[1] == true && normalWord.getVisibility() == View.VISIBLE) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              String word = normalWord.getText().toString();
              Bundle extras = getIntent().getExtras();
              Intent intent = new Intent(WordChooseActivity.this, MyDrawActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              if (null != extras) {
                intent.putExtra("partnerKey", extras.getString("partnerKey"));
                intent.putExtra("partnerName", extras.getString("partnerName"));
                intent.putExtra("partnerPhoto", extras.getString("partnerPhoto"));
                intent.putExtra("partnerGender", extras.getString("partnerGender"));
              }
              intent.putExtra("word", word);
              startActivity(intent);
              finish();
            }
          });
        }
      }
    });

    // Same two-tap flow using index 2; selecting also stores the word in mSelectedWord before
    // posting.
    hardView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mWordCardsOpen[2] == false) {
          if (mSoundPool != null && mDatabaseManager.isOnSound()) {
            mSoundPool.play(mCardSound, 2f, 2f, 0, 0, 1);
          }
          hardView.startAnimation();
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              setWordTextViewVisible(hardWord);
            }
          };
          timer.schedule(mTimerTask, 150);
          mWordCardsOpen[2] = true;
        }
        else if (mWordCardsOpen[2] == true && hardWord.getVisibility() == View.VISIBLE) {
          mSelectedWord = hardWord.getText().toString();
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              String word = hardWord.getText().toString();
              Bundle extras = getIntent().getExtras();
              Intent intent = new Intent(WordChooseActivity.this, MyDrawActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              if (null != extras) {
                intent.putExtra("partnerKey", extras.getString("partnerKey"));
                intent.putExtra("partnerName", extras.getString("partnerName"));
                intent.putExtra("partnerPhoto", extras.getString("partnerPhoto"));
                intent.putExtra("partnerGender", extras.getString("partnerGender"));
              }
              intent.putExtra("word", word);
              startActivity(intent);
              finish();
            }
          });
        }
      }
    });

    // The secret card is a plain ImageView, so instead of a flip animation it swaps to the open
    // image and plays the second sound at volume 1.
    secretView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mWordCardsOpen[3] == false) {
          if (mSoundPool != null && mDatabaseManager.isOnSound()) {
            mSoundPool.play(mHiddenSound, 1f, 1f, 0, 0, 1);
          }
          secretView.setImageResource(R.drawable.word_card_secret_open);
          mTimerTask = new TimerTask() {
            @Override
            public void run() {
              setWordTextViewVisible(secretWord);
            }
          };
          timer.schedule(mTimerTask, 150);
          // The search button, hint text and arrow appear at once, while the secret word itself
          // appears after the 150 ms delay.
          searchView.setVisibility(View.VISIBLE);
          trySearchView.setVisibility(View.VISIBLE);
          searchArrowView.setVisibility(View.VISIBLE);
          // Attached only when the secret card is first opened. Search does not finish this
          // screen, so going back returns here with the opened cards still showing.
          searchView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              String word = secretWord.getText().toString();
              Intent intent = new Intent(WordChooseActivity.this, WordSearchActivity.class);
              intent.putExtra("word", word);
              startActivity(intent);
            }
          });
          mWordCardsOpen[3] = true;
        }
        else if (mWordCardsOpen[3] == true && secretWord.getVisibility() == View.VISIBLE) {
          mSelectedWord = secretWord.getText().toString();
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              String word = secretWord.getText().toString();
              Bundle extras = getIntent().getExtras();
              Intent intent = new Intent(WordChooseActivity.this, MyDrawActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              if (null != extras) {
                intent.putExtra("partnerKey", extras.getString("partnerKey"));
                intent.putExtra("partnerName", extras.getString("partnerName"));
                intent.putExtra("partnerPhoto", extras.getString("partnerPhoto"));
                intent.putExtra("partnerGender", extras.getString("partnerGender"));
              }
              intent.putExtra("word", word);
              startActivity(intent);
              finish();
            }
          });
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling ends the timer thread and drops any reveal still pending; releasing and nulling
    // the pool makes the click handlers' null check skip playback.
    timer.cancel();
    mSoundPool.release();
    mSoundPool = null;
  }

  /**
   * Callable from any thread: the visibility change is always posted to mHandler and so applied on
   * the main thread.
   */
  protected void setWordTextViewVisible(TextView wordTextView) {
    // Copied into a final local so the anonymous Runnable can capture it.
    final TextView word = wordTextView;
    Runnable updater = new Runnable() {
      public void run() {
        word.setVisibility(android.view.View.VISIBLE);
      }
    };
    mHandler.post(updater);
  }
}
