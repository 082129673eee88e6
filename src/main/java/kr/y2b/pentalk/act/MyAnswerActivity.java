package kr.y2b.pentalk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import kr.y2b.pentalk.atom.User;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.dialog.DialogManager;
import kr.y2b.pentalk.drawing.AnswerData;
import kr.y2b.pentalk.drawing.AnswerEvent;
import kr.y2b.pentalk.drawing.DrawPlayView;
import kr.y2b.pentalk.drawing.IAnswerViewListener;
import kr.y2b.pentalk.drawing.IDrawPlayEventListener;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 그림을 보고 단어를 유추하는 액티비티입니다.
 * 
 * 이 액티비티는 톡 키로 톡 정보를 받아 그림 데이터와 정답 단어를 얻습니다.
 * 받은 데이터를 기반으로 그림을 플레이 하고, 단어를 유추합니다. 유추된 결과는 서버에 전송됩니다.
 */
public class MyAnswerActivity extends Activity implements ICommunicationCallback, IDrawPlayEventListener, IAnswerViewListener {

    
    /**
     * True once the play button has started guessing.
     */
    private boolean isCreated;
    /**
     * True while the drawing is being played back.
     */
    private boolean isPlayed;
    
    
    /**
     * 덱의 최대 카드 수 입니다.
     */
    
    
    
    
    private final int MAX_DECK_NUM = 12;

    /**
     * 정답 단어의 최대 길이입니다.
     */
    private final int MAX_ANSWER_NUM = 6;

    /**
     * 답의 길이만큼 할당된 배열 입니다. 빈칸의 처리를 위해 빈 스트링을 일정 문자로 대체한 String 입니다.
     */
    private String[] mMyAnswer;

    /**
     * 덱 카드가 들어있는 배열입니다.
     */
    private String[] mDeck;

    /**
     * 공백의 의미를 가질 문자 String 입니다. 
     */
    private final String BLANK = "*";

    /**
     * 출제할 단어를 제시할 때 사용할 글자들로 이루어진 문장입니다.
     */
    private final String freqWord = "기치방이다가지나아마장고자하서시리저어개수사눈국안";

    
    /**
     * 공백을 포함한 정답 단어의 길이 입니다.
     */
    private int mAnswerNum;
    
    /**
     * 덱과 답의 글자를 보여줄 StyledTextView 배열입니다.
     */
    private final StyledTextView[] mAnswerList = new StyledTextView[MAX_ANSWER_NUM];
    private final StyledTextView[] mDeckList = new StyledTextView[MAX_DECK_NUM];
    
    /**
     * 현재 톡의 콤보 점수 입니다.
     */
    private int mCombo = 1;

    /**
     * 정답을 제출한 후 최종적으로 계산된 콤보 점수 입니다.
     */
    private int mFinalCombo = 1;

    /**
     * 현재 콤보에 참가한 대화 상대방의 정보 입니다.
     */
    private String mPartnerKey = "";
    private String mPartnerName = "";
    private String mPartnerPhoto = "";
    private String mPartnerGender = "";

    /**
     * 재생 뷰를 클릭해 재생한 후 최종적으로 제출한 답의 정답 여부를 저장하는 String 변수 입니다.
     */
    private String isCorrect = "";

    /**
     * 정답을 패스하는 다이얼로그의 아이디를 나타냅니다.
     */
    private final int DIALOG_PASS = 1;

    /**
     * 좋아요 현황을 보여줄 다이얼로그의 아이디를 나타냅니다.
     */
    private final int DIALOG_LIST = 2;

    /**
     * 이벤트 효과음을 내기 위한 사운드 풀 입니다.
     */
    SoundPool mSoundPool = null;
    private int mNormalSound; // 버튼 클릭할 때 효과음 아이디 입니다.
    private int mPutSound; // 덱에 카드를 놓을 때 효과음 아이디 입니다.
    private int mPullSound; // 덱의 카드를 답으로 끌어올 때 효과음 아이디 입니다.
    private int mCorrectSound; // 정답을 맞췄을 때 효과음 아이디 입니다.
    private int mWrongSound; // 정답 입력을 틀렸을 때 효과음 아이디 입니다.

    /**
     * 랜덤 단어 맞추기에서 필요한 각종 레이아웃 입니다. 
     * Deck과 Answer 등의 부분입니다.
     */
    private LinearLayout mAnswerWrapper;
    private ViewFlipper mSocialButtons;
    private View mShareCollapsed;
    private ImageView mDoneView, mPassView, mPlayView, mWrongView, mCorrectView, mPlayState, mHighView;
    private ImageView mShuffle;

    /**
     * 정답 그림과 각종 정보를 저장하는 Talk 객체 입니다.
     */
    private Talk mTalk;

    /**
     * 액티비티 스레드에서 메시지나 콜백을 처리하기 위한 핸들러 입니다.
     */
    private MyAnswerHandler mHandler;

    /**
     * 정답 제출 결과를 핸들러로 전달하는 메시지 아이디 입니다.
     */
    private final int MSG_SETKEY = 1;

    /**
     * 서버로부터 받은 해당 톡의 속성값을 String으로 저장합니다.
     */
    private String mTalkKey, mEventList, mAnswer, mTalkID;

    /**
     * 디바이스의 화면 폭과 높이 입니다.
     */
    private int mDeviceWidth;
    private int mDeviceHeight;

    /**
     * 그리기 플레이 뷰의 가로 폭입니다.
     */
    private int mDrawingWidth;

    /**
     * 그림을 그리고 재생하거나 보여주는Canvas 뷰 입니다.
     */
    private DrawPlayView mDrawPlayView;

    /**
     * 그리기와 유사하게 재생과 유추과정을 기록합니다.
     */
    private AnswerData mAnswerData;

    /**
     * 그리기 플레이의 진행도를 나타냅니다. 재생 중 그리기 이벤트가 발생할 때 마다 +1 해줍니다.
     */
    private int mDrawPlayCount;

    /**
     * 데이터 베이스 접근을 위한 매니저 객체 입니다.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * 액션에 대한 처리를 하거나 통신을 요청한 후 서버의 응답을 기다리는 동안 로딩 애니메이션을 보여줄 뷰입니다.
     */
    private LoadingView mLoadingView;

    private View mShareButton, mCommentButton;

    /**
     * 마지막 유추 이벤트가 기록된 시점의 그리기 플레이 진행도입니다.
     * 
     * 유추 이벤트는 이 값과 현재 진행도의 차이를 간격으로 기록합니다.
     */
    private int mLastEventCount;

    private StyledTextView mPartner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 없애기
        super.onCreate(savedInstanceState);

        // 데이터를 초기화 한다.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mDeviceWidth = dm.widthPixels;
        mDeviceHeight = dm.heightPixels;

        // 그림 그리기 플레이 환경을 설정한다.
        setContentView(R.layout.myanswer);

        // Media볼륨 설정
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 레이아웃 초기화
        mLoadingView = (LoadingView) findViewById(R.id.answer_loading);
        mPartner = (StyledTextView) findViewById(R.id.answer_partner);
        mShareButton = findViewById(R.id.share_container);
        mCommentButton = findViewById(R.id.comment_container);
        mShuffle = (ImageView) findViewById(R.id.answer_shuffle);
        mPassView = (ImageView) findViewById(R.id.answer_pass);
        mPlayState = (ImageView) findViewById(R.id.answer_state);
        mHighView = (ImageView) findViewById(R.id.answer_highlight);
        mDrawPlayView = (DrawPlayView) findViewById(R.id.draw_play);
        mDoneView = (ImageView) findViewById(R.id.answer_done);
        mWrongView = (ImageView) findViewById(R.id.answer_wrong);
        mCorrectView = (ImageView) findViewById(R.id.answer_correct);
        mAnswerWrapper = (LinearLayout) findViewById(R.id.answer_wrapper);
        mPlayView = (ImageView) findViewById(R.id.answer_playbtn);
        mSocialButtons = (ViewFlipper) findViewById(R.id.social_buttons);
        mShareCollapsed = findViewById(R.id.share_collapsed);

        mHandler = new MyAnswerHandler();

        // 톡 키값을 설정해서 값을 확인한다.
        Bundle extra = getIntent().getExtras();
        findViewById(R.id.comment_input);

        if (extra != null) {
            mTalkKey = extra.getString("talkKey");

            // 캐쉬 매니져를 사용해서 기존의 정보를 받아옴
            String cachedData = CacheManager.getInstance().get(mTalkKey);

            // With cached data the view fills at once. Otherwise the server reply arrives in
            // onResponseCommunication.
            if (!TextUtils.isEmpty(cachedData)) {
                try {
                    parseTalkResponse(cachedData);
                    updateView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 캐시가 없으면 서버에 톡 정보를 요청함
                mLoadingView.startAnimation();
                CommunicationManager communicationManager = CommunicationManager.getInstance();
                communicationManager.sendGetRequest(this, "/key/" + mTalkKey); // 서버를 요청한다.
            }
        }

        // 이펙트 사운드를 설정합니다.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mNormalSound = mSoundPool.load(getBaseContext(), R.raw.s1_1, 1);
        mPutSound = mSoundPool.load(getBaseContext(), R.raw.s2_1, 1);
        mPullSound = mSoundPool.load(getBaseContext(), R.raw.s3_1, 1);
        mCorrectSound = mSoundPool.load(getBaseContext(), R.raw.s4_1, 1);
        mWrongSound = mSoundPool.load(getBaseContext(), R.raw.s5_1, 1);

        // 데이터 베이스 매니저를 가져온다.
        mDatabaseManager = DatabaseManager.getInstance();

        // 변수를 초기화 한다.
        mDrawPlayCount = 0;

        // 유추 데이터 객체를 초기화한다.
        mAnswerData = new AnswerData();

        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
                    }

                // 다이얼로그를 보여준다.
                showDialog(DIALOG_LIST);
            }
        });

        mCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The talk is null until it has loaded, so clicks before that do nothing.
                if (mTalk == null)
                    return;
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
                    }
                Intent i = new Intent(MyAnswerActivity.this, CommentInputActivity.class);
                i.putExtra("talkKey", mTalk.getTalkKey());
                i.putExtra("useList", true);
                // The comment list is handed over through a static field before the comment screen
                // starts.
                CommentInputActivity.comments = mTalk.getComments();
                startActivityForResult(i, GET_COMMENT);
            }
        });

        mShareCollapsed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSocialButtons.showPrevious();

            }
        });

        mShuffle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
                    }
                shuffleDeck();
            }
        });

        mPassView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // 효과음을 재생합니다.
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
                    }

                showDialog(DIALOG_PASS);
            }
        });

        mDrawPlayView.setEventListener(this);
        mDrawPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first click on the drawing switches the social buttons to their next child.
                if (mSocialButtons.getDisplayedChild() == 0) {
                    mSocialButtons.showNext();
                }

                // 해당 그리기 뷰를 클릭하면 그림 플레이어가 실행된다.
                if (isCreated) {
                    // While playback runs, a click draws the whole picture at once. Once it has
                    // finished, a click restarts it and records a new play-start event.
                    if (!isPlayed) {
                        // 그리기 플레이 동작을 호출한다.
                        ((DrawPlayView) v).clearAndSetDrawingData(mEventList);
                        ((DrawPlayView) v).playDrawing();
                        isPlayed = true;

                        mDrawPlayCount = 0;
                        mLastEventCount = 0;

                        mAnswerData.addPlayStartEvent(mDrawPlayCount);
                        mLastEventCount = mDrawPlayCount;
                        mPlayState.setImageResource(R.drawable.play_now);
                    } else {
                        ((DrawPlayView) v).drawAll();
                        v.invalidate();
                    }
                }

            }
        });

        // These flags start false, so clicks on the drawing do nothing until the play button has
        // been pressed.
        isPlayed = false;
        isCreated = false;

        mPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAnswer is null until the talk has been parsed, so clicks before that do
                // nothing.
                if (mAnswer != null) {
                    mSocialButtons.showNext();

                    // setAnswer must run first. startGuess uses mAnswerNum for the answer
                    // listeners, and its shuffleDeck needs mDeck.
                    setAnswer(mAnswer);
                    startGuess();

                    // 해당 그리기 플레이 뷰를 클릭하면 그림 플레이어가 실행된다.
                    // 그리기 플레이 동작을 호출한다.
                    mDrawPlayView.clearAndSetDrawingData(mEventList);
                    mDrawPlayView.playDrawing();
                    isPlayed = true;

                    mDrawPlayCount = 0;
                    mLastEventCount = 0;

                    // The set-deck event from shuffleDeck is recorded before this play-start
                    // event.
                    mAnswerData.addPlayStartEvent(mDrawPlayCount);
                    mLastEventCount = mDrawPlayCount;
                    mPlayView.setVisibility(View.GONE);

                    // From here, clicking the drawing replays or completes it. Before this, those
                    // clicks only flip the social buttons.
                    isCreated = true;

                }
            }
        });

        // 답과 덱이 쌓여있는 view를 가져온다.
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

        // 정답 제출 버튼
        mDoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                checkAnswer();
            }

        });

        // clear버튼
        mWrongView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mPullSound, 2, 2, 0, 0, 1);
                    }
                clearAnswer();
                mWrongView.setVisibility(View.GONE);

                // 정답이 틀렸을 때, 칸의 테두리를 변경
                for (int i = 0; i < mAnswerNum; i++) {
                    mAnswerList[i].setBackgroundResource(R.drawable.answer_arect);
                }
            }// end of onClick
        });// end of setOnClickListener

    }// end of onCreate

    private void parseTalkResponse(String jsonString) throws JSONException {
        JSONObject talkObject = new JSONObject(jsonString);
        mTalk = Talk.fromJson(talkObject);
        
        User partner = mTalk.getPartner();
        mPartnerKey = partner.getKey();
        mPartnerName = partner.getName();
        mPartnerPhoto = partner.getPhoto();
        mPartnerGender = partner.getGender();
        mEventList = mTalk.getDraw();
        mAnswer = mTalk.getWord();
        mCombo = mTalk.getCombo();
        mTalkID = mTalk.getTalkID();
    }

    @Override
    public void onDrawPlayFinished() {
        // Records the draw events since the last answer event, then zeroes both counters. After
        // playback onDrawEventOccurred no longer counts, so later events record an interval of 0.
        mAnswerData.addPlayFinishEvent(mDrawPlayCount - mLastEventCount);
        mDrawPlayCount = 0;
        mLastEventCount = 0;
        mPlayState.setImageResource(R.drawable.play_done);

        isPlayed = false;

    }

    /**
     * 답에 놓인 카드를 모두 덱으로 되돌리는 메소드입니다.
     */
    public void clearAnswer() {
        for (int i = 0; i < mAnswerNum; i++) {
            // Blank slots are marked by the BLANK instance itself, so this identity test holds
            // only while every blank is assigned from BLANK.
            if (mMyAnswer[i] != BLANK) {
                int target = checkBlankonDeck();
                if (target != -1) {
                    mDeck[target] = mMyAnswer[i];
                    mMyAnswer[i] = BLANK;
                    mDeckList[target].setText(mDeck[target]);
                    mAnswerList[i].setText("");
                } else {
                    // Cards only move between the answer and the deck, so their total stays 12 and
                    // the deck has one blank per filled answer slot. A blank is therefore found
                    // for every filled slot.
                    break;
                }
            }
        }// end of for

        // 답 초기화 이벤트
        onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_CLEARANSWER));

        mHighView.setVisibility(View.INVISIBLE);
        mDoneView.setImageResource(R.drawable.btn_delete);

    }

    /**
     * 덱과 답에 이벤트를 걸어주는 메소드 입니다.
     */
    public void startGuess() {

        // All 12 deck slots get listeners, but only mAnswerNum answer slots do.
        for (int i = 0; i < MAX_DECK_NUM; i++) {
            mDeckList[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectCard(v);
                }
            });
        }

        for (int i = 0; i < mAnswerNum; i++) {
            mAnswerList[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectAnswer(v);
                }
            });
        }

        mPassView.setVisibility(View.VISIBLE);
        mShuffle.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.VISIBLE);
        mPlayState.setVisibility(View.VISIBLE);
        mAnswerWrapper.setVisibility(View.VISIBLE);

        shuffleDeck();
    }

    /**
     * 덱에 공백이 있는지 검사해주는 메소드입니다.
     * 
     * @return 공백이 있는 카드의 배열 index
     */
    private int checkBlankonDeck() {
        int target = -1;
        for (int i = 0; i < MAX_DECK_NUM; i++) {
            // Blank checks here compare content, while clearAnswer, selectAnswer and shuffleDeck
            // compare identity with BLANK.
            if (mDeck[i].equalsIgnoreCase(BLANK)) {
                target = i;
                break;
            }
        }

        return target;
    }

    /**
     * 답에 공백이 있는지 검사해주는 메소드입니다.
     * 
     * @return 공백이 있는 답의 배열 index
     */
    private int checkBlankonAnswer() {
        int target = -1;
        for (int i = 0; i < mAnswerNum; i++) {
            if (mMyAnswer[i].equalsIgnoreCase(BLANK)) {
                target = i;
                break;
            }
        }

        return target;
    }

    /**
     * 답을 선택했을 경우에 호출되는 메소드입니다.
     * 
     * 답이 들어있으면 덱에 해당 카드를 삽입해줍니다.
     * 
     * @param view 클릭한 답의 정보
     */
    public void selectAnswer(View view) {
        mHighView.setVisibility(View.INVISIBLE);
        mDoneView.setImageResource(R.drawable.btn_delete);

        StyledTextView tempView = (StyledTextView) view;
        int target = -1;

        // 클릭한 답의 index를 찾는다.
        for (int i = 0; i < mAnswerNum; i++) {
            // View does not override equals, so this compares identity with the slot views.
            if (tempView.equals(mAnswerList[i])) {
                target = i;
                break;
            }
        }

        // 덱에 빈 공간이 존재하는지 확인한다.
        int blank = checkBlankonDeck();

        // Nothing moves unless the clicked view is a visible answer slot holding a card and the
        // deck has room.
        if (target != -1 && mMyAnswer[target] != BLANK && blank != -1) {
            if (mSoundPool != null)
                if (mDatabaseManager.isOnSound()) {
                    mSoundPool.play(mPullSound, 2, 2, 0, 0, 1);
                }

            mDeck[blank] = mMyAnswer[target];
            mMyAnswer[target] = BLANK;
            mDeckList[blank].setText(mDeck[blank]);
            mAnswerList[target].setText("");

            // 답 클릭 이벤트
            onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_CLICKANSWER, target));

            // 정답이 틀렸을 때, 칸의 테두리를 변경
            mWrongView.setVisibility(View.GONE);
            for (int i = 0; i < mAnswerNum; i++) {
                mAnswerList[i].setBackgroundResource(R.drawable.answer_arect);
            }
        }
    }

    /**
     * 덱의 카드뷰를 클릭한 경우 호출되어 해당 동작을 처리하는 메소드입니다.
     * 
     * 클릭한 카드를 답으로 이동한고 덱 배열에서 해당 카드가 사라졌다는 표시를 해줍니다.
     * 
     * @param view 클릭한 카드 뷰 입니다.
     */
    public void selectCard(View view) {
        // Cards always go into the leftmost empty answer slot.
        int target = checkBlankonAnswer();
        if (target != -1) {

            StyledTextView tempView = (StyledTextView) view;
            int index = -1;
            for (int i = 0; i < MAX_DECK_NUM; i++) {
                if (tempView.equals(mDeckList[i])) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                if (!mDeck[index].equalsIgnoreCase(BLANK)) {
                    if (mSoundPool != null)
                        if (mDatabaseManager.isOnSound()) {
                            mSoundPool.play(mPutSound, 2, 2, 0, 0, 1);
                        }
                    mMyAnswer[target] = mDeck[index];
                    mDeck[index] = BLANK;
                    mAnswerList[target].setText(mMyAnswer[target]);
                    mDeckList[index].setText("");

                    // 덱 클릭 이벤트
                    onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_CLICKDECK, index));

                    // 답이 모두 차있는지를 확인한다.
                    if (checkBlankonAnswer() == -1) {
                        mHighView.setVisibility(View.VISIBLE);
                        mDoneView.setImageResource(R.drawable.btn_done);
                    }
                }
            }
        }
    }

    /**
     * 정답을 확인하는 메소드입니다.
     * 
     * 입력된 답이 맞는지를 체크하고 처리한다.
     */
    public void checkAnswer() {
        // 답의 글자들을 체크한다.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mMyAnswer.length; i++) {
            sb.append(mMyAnswer[i]);
        }

        // 빈칸 확인한다.
        if (!sb.toString().contains(BLANK)) {
            // 빈칸이 아닌 경우 정답 체크
            if (sb.toString().contains(mAnswer)) {
                // 정답인 경우
                // Sent already: after a failed reply a tap sends it again, with the solved event
                // recorded only once.
                if (isCorrect.equals("true")) {
                    finishAnswer(true);
                    return;
                }
                // 맞춘 소리! 답을 칸을 초록색으로 테두리 변경
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        mSoundPool.play(mCorrectSound, 2, 2, 0, 0, 1);
                    }

                mCorrectView.setVisibility(View.VISIBLE);
                for (int i = 0; i < mAnswerNum; i++) {
                    mAnswerList[i].setBackgroundResource(R.drawable.answer_brect);
                }

                // 정답 이벤트
                onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_SOLVED));
            } else {
                // 오답인 경우
                if (mSoundPool != null)
                    if (mDatabaseManager.isOnSound()) {
                        // The wrong-answer sound plays at half the volume of the other effects.
                        mSoundPool.play(mWrongSound, 1, 1, 0, 0, 1);
                    }

                for (int i = 0; i < mAnswerNum; i++) {
                    mAnswerList[i].setBackgroundResource(R.drawable.answer_rrect);
                }

                mWrongView.setVisibility(View.VISIBLE);

            }
        } else {
            // 공백이 존재하면 칸을 초기화 함.
            clearAnswer();
        }
    }

    /**
     * 덱의 카드 배열을 정답 글자와 무관하게 셔플합니다. 
     * 배열을 셔플하고 정답 글자가 있을 경우에도 위치를 변경해줍니다.
     */
    public void shuffleDeck() {
        // mAnswerNum is 0 until setAnswer runs, and mDeck is still null then, so nothing is
        // shuffled.
        if (mAnswerNum != 0) {
            // Sixty random swaps. When t1 equals t2 a swap changes nothing.
            for (int i = 0; i < 60; i++) {
                int t1 = (int) (Math.random() * MAX_DECK_NUM);
                int t2 = (int) (Math.random() * MAX_DECK_NUM);

                String tString = mDeck[t1];
                mDeck[t1] = mDeck[t2];
                mDeck[t2] = tString;
            }

            // 덱에 공백을 없애기 위해 정렬을 다시 해줍니다.
            for (int i = 0; i < MAX_DECK_NUM; i++) {
                if (mDeck[i] == BLANK) {
                    for (int ii = MAX_DECK_NUM - 1; ii > i; ii--) {
                        if (mDeck[ii] != BLANK) {
                            mDeck[i] = mDeck[ii];
                            mDeck[ii] = BLANK;
                            break;
                        }
                    }
                }
            }

            // 덱에 정답 단어가 그대로 나타나면 첫 글자의 위치를 바꿔줌
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < MAX_DECK_NUM; i++) {
                sb.append(mDeck[i]);
            }

            // Each deck slot holds exactly one character (BLANK included), so an index in the
            // joined string is also the array index. If the answer is spelled out in a row, for
            // example at index 3, the card at index 3 is swapped with another card.
            int target = sb.toString().indexOf(mAnswer);
            if (target != -1) {
                int newIndex = target;
                // Picks a random position that is neither the found one nor a blank. This ends
                // because at most 6 cards sit in the answer, so at least 6 of the 12 deck slots
                // hold cards.
                while (newIndex == target || sb.substring(newIndex, newIndex + 1).equalsIgnoreCase(BLANK)) {
                    newIndex = (int) (Math.random() * MAX_DECK_NUM);
                }
                String temp = mDeck[target];
                mDeck[target] = mDeck[newIndex];
                mDeck[newIndex] = temp;
            }

            sb = new StringBuilder();
            for (int i = 0; i < MAX_DECK_NUM; i++) {
                if (mDeck[i].equalsIgnoreCase(BLANK)) {
                    mDeckList[i].setText("");
                } else {
                    mDeckList[i].setText(mDeck[i]);
                }

                sb.append(mDeck[i]);
            }// end of for

            // 덱 설정 이벤트
            onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_SETDECK, sb.toString()));
        }
    }

    /**
     * 새로운 정답 단어로 답 배열과 덱 배열을 초기화하는 메소드입니다.
     * 
     * 덱은 정답 글자, 후보 글자, 자주 쓰는 글자 순으로 중복 없이 채웁니다.
     * 
     * @param newword 정답 단어
     */
    public void setAnswer(String newword) {
        // 새로 생성된 배열에 대한 초기화를 해줍니다.
        mAnswer = newword.toLowerCase();
        mAnswerNum = mAnswer.length();

        mMyAnswer = new String[mAnswerNum];
        mDeck = new String[MAX_DECK_NUM];

        for (int i = 0; i < mAnswerNum; i++) {
            // mAnswerList has MAX_ANSWER_NUM (6) slots. A word longer than 6 letters throws here.
            mAnswerList[i].setVisibility(View.VISIBLE);
        }

        // 덱에 넣을 배열 String
        final StringBuilder sb = new StringBuilder();
        // The deck starts with the answer itself, so its letters are always present. Repeated
        // letters in the answer are kept. Only candidates and filler letters are de-duplicated.
        sb.append(mAnswer);

        // 정답 단어의 각 글자에 관한 후보를 덱에 채워넣음
        for (int i = 0; i < mAnswerNum; i++) {
            String data = mAnswer.substring(i, i + 1);
            String candidate = DatabaseManager.getInstance().getCandidateWord(data, mAnswer);

            for (int ii = 0; ii < candidate.length(); ii++) {
                final String sub = candidate.substring(ii, ii + 1);
                if (!sb.toString().contains(sub)) {
                    sb.append(sub);
                }
            }
        }

        // 나머지 빈 공간을 채움(중복되지 않게 확인함)
        while (sb.length() < MAX_DECK_NUM) {
            final int j = (int) (Math.random() * freqWord.length());
            final String sub = freqWord.substring(j, j + 1);
            if (!sb.toString().contains(sub)) {
                sb.append(sub);
            }
        }

        for (int i = 0; i < MAX_DECK_NUM; i++) {
            if (i < mAnswerNum) {
                mMyAnswer[i] = BLANK;
            }
            // Only the first 12 characters become the deck. Candidates that pushed sb past 12 are
            // dropped.
            mDeck[i] = sb.substring(i, i + 1);
        }

    }

    /**
     * 정답 입력이 끝나고 결과를 서버로 전송하는 메소드입니다.
     * 
     * @param isOk 정답을 맞췄으면 true, 패스했으면 false
     */
    public void finishAnswer(boolean isOk) {
        if (isOk) {
            isCorrect = "true";
            // A correct answer raises the combo by one, for example 3 to 4. A pass resets it to 1.
            mFinalCombo = mCombo + 1;
        } else {
            isCorrect = "false";
            mFinalCombo = 1;
        }

        // 만약 아직 재생중이면 마지막까지 재생시킨다.
        if (isPlayed) {
            mDrawPlayView.drawAll();
        }

        // 결과를 서버로 전송
        JSONObject answerObj = new JSONObject();
        try {
            answerObj.put("event_word", mAnswerData.getDataString());
            // The server receives a boolean. The string form in isCorrect goes to the database and
            // the result screen.
            answerObj.put("isCorrect", isOk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommunicationManager cm = CommunicationManager.getInstance();
        // The path must stay matched by the talks/set/ check in onResponseCommunication, which
        // routes the reply to MSG_SETKEY.
        cm.sendPostRequest(this, "/talks/set/" + mTalkKey, answerObj.toString());
        mLoadingView.startAnimation();
    }

    /**
     * 기록된 유추 이벤트의 길이를 검사합니다.
     * 2000을 넘으면 경고 메시지를 보여주고,
     * 2300을 넘으면 덱, 답, 셔플, 그리기 뷰의 클릭 이벤트를 제거합니다.
     */
    private final int WARNING_EVENT_COUNT = 2000;
    private final int FULL_EVENT_COUNT = 2300;

    private boolean isWarning = false;
    private boolean isFull = false;

    public void checkAnswerEvent() {

        // The full limit is checked first, so the warning branch only runs for lengths from 2001
        // to 2300. Each notice is shown only once.
        if (mAnswerData.getEventLength() > FULL_EVENT_COUNT) {
            if (isFull)
                return;
            else {

                // Only shuffle, deck, answer and drawing clicks are removed. Done, pass and clear
                // stay active, so the talk can still be solved or passed.
                isFull = true;

                // 이벤트를 제거
                mShuffle.setOnClickListener(null);

                for (int i = 0; i < MAX_DECK_NUM; i++) {
                    mDeckList[i].setOnClickListener(null);
                }

                for (int i = 0; i < mAnswerNum; i++) {
                    mAnswerList[i].setOnClickListener(null);
                }

                mDrawPlayView.setOnClickListener(null);

                // 이벤트 길이가 너무 길다고 메시지 출력
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.full_event2, Toast.LENGTH_LONG).show();
                    }
                }); //end of post

            }//end of else
        }// end of if
        else if (mAnswerData.getEventLength() > WARNING_EVENT_COUNT) {

            if (isWarning)
                return;

            isWarning = true;
            // 경고 메시지 출력
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), R.string.warning_event2, Toast.LENGTH_LONG).show();
                }
            }); //end of post
        }
    }

    @Override
    public void onDrawEventOccurred() {
        // Draw events count toward intervals only while playback is running.
        if (isPlayed == true) {
            mDrawPlayCount++;
        }
    }

    @Override
    public void onAnswerEventOccurred(AnswerEvent event) {
        // The check runs before this event is recorded, so it sees the length without it.
        checkAnswerEvent();

        switch (event.getEventType()) {
        case AnswerEvent.EVENT_SETDECK: // 덱 설정
            // Each event stores the number of draw events since the previous answer event.
            // Example: with mLastEventCount at 10 and mDrawPlayCount at 25, the interval is 15.
            mAnswerData.addSetDeckEvent(mDrawPlayCount - mLastEventCount, event.getDeck());
            break;
        case AnswerEvent.EVENT_CLEARANSWER: // 답 초기화
            mAnswerData.addClearAnswerEvent(mDrawPlayCount - mLastEventCount);
            break;
        case AnswerEvent.EVENT_CLICKDECK: // 덱 클릭
            mAnswerData.addClickDeckEvent(mDrawPlayCount - mLastEventCount, event.getIndex());
            break;
        case AnswerEvent.EVENT_CLICKANSWER: // 답 클릭
            mAnswerData.addClickAnswerEvent(mDrawPlayCount - mLastEventCount, event.getIndex());
            break;
        case AnswerEvent.EVENT_SOLVED: // 정답
            mAnswerData.addSolvedEvent(mDrawPlayCount - mLastEventCount);
            finishAnswer(true);
            break;
        case AnswerEvent.EVENT_PASS: // 패스
            mAnswerData.addPassEvent(mDrawPlayCount - mLastEventCount);
            finishAnswer(false);
            break;
        default:
            break;
        }

        // Runs after every event, including unknown types, so the next interval counts from here.
        mLastEventCount = mDrawPlayCount;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

        case DIALOG_PASS:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the back key cannot dismiss it. Only yes or no closes it.
            builder.setMessage(R.string.passtalk).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // 패스 이벤트
                    onAnswerEventOccurred(new AnswerEvent(0, AnswerEvent.EVENT_PASS));
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();

            break;
        case DIALOG_LIST:
            // onCreateDialog runs only on the first showDialog for an id. The like dialog keeps
            // the talk key and ID it was created with.
            dialog = DialogManager.getInstance().createLikeDialog(this, mTalkKey, mTalkID, this, mLoadingView);
            break;
        }
        return dialog;
    }

    /**
     * Created in onCreate, so it runs messages and posted tasks on the main thread.
     */
    private class MyAnswerHandler extends Handler {
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_SETKEY:

                // 서버 응답의 JSON을 파싱한다.
                String jsonString = (String) msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    // A reply without a boolean result throws and lands in the catch below, so no
                    // screen change happens.
                    boolean result = jsonObj.getBoolean("result");

                    if (result) {
                        // 결과가 성공이면 데이터를 처리한다.

                        // 데이터 베이스 커넥션
                        String talk = DatabaseManager.getInstance().getTalk(mTalkKey);

                        DatabaseManager.getInstance().setAnswer(talk, mAnswerData.getDataString(), isCorrect);
                        mLoadingView.stopAnimation();

                        mHandler.post(new Runnable() {
                            public void run() {
                                boolean isOk;
                                final Intent intent = new Intent(MyAnswerActivity.this, AnswerResultActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                intent.putExtra("partnerKey", mPartnerKey);
                                intent.putExtra("partnerName", mPartnerName);
                                intent.putExtra("partnerPhoto", mPartnerPhoto);
                                intent.putExtra("partnerGender", mPartnerGender);

                                intent.putExtra("oldCombo", mCombo);
                                // Converts the stored string back to a boolean for the result
                                // screen.
                                if (isCorrect.equalsIgnoreCase("true")) {
                                    isOk = true;
                                } else {
                                    isOk = false;
                                }
                                intent.putExtra("isCorrect", isOk);
                                intent.putExtra("combo", mFinalCombo);
                                intent.putExtra("word", mAnswer);
                                startActivity(intent);
                                // Finishing removes this talk from the back stack once its result
                                // screen opens.
                                finish();
                            }
                        });
                    } else {
                        // 결과가 실패일 때에는 연결 실패했다고 알려줌

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mLoadingView.stopAnimation();

                                Toast.makeText(getBaseContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
                            }

                        });
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                break;

            } // end of switch
        } // end of handleMessage

    };

    @Override
    public void onResponseCommunication(String query, boolean isSuccessful, String response) {
        // The loading animation stops for every response, failed ones included.
        mLoadingView.stopAnimation();

        if (isSuccessful) {
            // This branch is tested first, so a submit reply is never handled as talk data.
            if (query.contains("talks/set/" + mTalkKey)) {
                // 결과는 response에 담겨있다.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SETKEY, response));

            } else if (query.contains("likes") || query.contains("key")) {
                try {

                    // Cached only once it parses, so an unparsable response is fetched again.
                    parseTalkResponse(response);
                    CacheManager.getInstance().put(mTalkKey, response);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }
                    });

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
                }
            });
        } // end of else

    } // end of onResponseCommunication

    private void updateView() {
        // 버튼 업데이트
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

    /**
     * Request code used when opening the comment screen.
     */
    protected static final int GET_COMMENT = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
        mSoundPool = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores requestCode and resultCode and reloads whatever is cached for this talk on every
        // return.
        String cachedData = CacheManager.getInstance().get(mTalkKey);

        if (!TextUtils.isEmpty(cachedData)) {
            try {
                parseTalkResponse(cachedData);
                // Posting to a view runs updateView on the UI thread after the current work.
                mLoadingView.post(new Runnable() {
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
}// end of class
