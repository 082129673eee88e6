/*
 * Hosts the app's four tab panes (friends, rooms, share and settings), each pairing a tab-bar
 * RelativeLayout with an ITabView, and switches between them only through selectTab, which
 * restyles the tab bar and tells the old and new views their new state. The starting tab comes
 * from the launch extras or the saved tab index, and touch listeners on the tab bar drive both
 * pressed feedback and selection. Results from started activities are forwarded as Messages to the
 * settings view, used to switch tabs, or used to refresh a share item from the cache. The cache is
 * read from disk on the first resume in the process and written back on every pause.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingSmallView;
import kr.y2b.pentalk.atom.Talk;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.tab.FriendView;
import kr.y2b.pentalk.tab.ITabView;
import kr.y2b.pentalk.tab.RoomView;
import kr.y2b.pentalk.tab.SettingView;
import kr.y2b.pentalk.tab.ShareView;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ICommunicationCallback {

    /**
     * Bundle key for the selected tab index; 0 to 3 mean friend, room, share and setting, and -1
     * means none was selected.
     */
    private static final String TAB_INDEX = "tab_index";

    /**
     * Request codes that onActivityResult dispatches on, so each must stay distinct.
     */
    public static final int SETTING_INTENT_GET_PICTURE = 1;
    public static final int SETTING_INTENT_SELECT_PICTURE_AREA = 2;
    public static final int SETTING_INTENT_PROFILE_USERNAME = 3;
    public static final int SETTING_INTENT_PROFILE_USER_STATUS = 4;
    public static final int SETTING_INTENT_PROFILE_USER_GENDER = 5;
    public static final int SETTING_INTENT_PROFILE_ALERT = 6;
    public static final int SETTING_INTENT_NOTICE = 7;
    public static final int FRIEND_INTENT_USER_INFO = 8;
    public static final int FRIEND_INTENT_USER_INFO_MINE = 9;
    public static final int SETTING_INTENT_PROFILE_SOUND = 10;
    public static final int GET_COMMENT = 11;

    /**
     * Dialog ids; DIALOG_ROOM expects args talkKey, partnerKey, partnerName and partnerPhoto, and
     * DIALOG_ADDFRIEND expects friendKey.
     */
    public static final int DIALOG_ROOM = 1;
    public static final int DIALOG_ADDFRIEND = 2;

    /* Tab */
    private Tab mTabFriend;
    private Tab mTabRoom;
    private Tab mTabSetting;
    private Tab mTabShare;
    /**
     * Set by the first selectTab call in onCreate; onResume and deEffectTab dereference it.
     */
    private Tab mSelectedTab = null;

    /**
     * Static, so it survives activity recreation and the cache is loaded from disk only on the
     * first onResume in the process.
     */
    private static boolean cacheLoaded;

    /* MainActivity Handler */
    MainHandler mHandler;

    /* Temp value after click */
    private String mSelectedTalk;
    /**
     * Copied from the dialog args in onPrepareDialog on every show, because the click listeners
     * are built once in onCreateDialog and can only read the latest values through these fields.
     */
    private String mSelectedPartnerKey;
    private String mSelectedPartnerName;
    private String mSelectedPartnerPhoto;
    private String mSelectedFriend;

    /* Top User Interface */
    private TextView mNaviTitle;
    private LoadingSmallView mNaviLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mHandler = new MainHandler();

        // Each Tab ties the tab-bar layout that receives touches to the content view that is
        // notified on selection.
        mTabFriend = new Tab((RelativeLayout) findViewById(R.id.main_friend), (FriendView) findViewById(R.id.friendView));
        mTabRoom = new Tab((RelativeLayout) findViewById(R.id.main_room), (RoomView) findViewById(R.id.roomView));
        mTabShare = new Tab((RelativeLayout) findViewById(R.id.main_share), (ShareView) findViewById(R.id.shareView));
        mTabSetting = new Tab((RelativeLayout) findViewById(R.id.main_setting), (SettingView) findViewById(R.id.settingView));

        mNaviTitle = (TextView) findViewById(R.id.navi_title);
        mNaviLoading = (LoadingSmallView) findViewById(R.id.navi_loading);

        /* Activity 를 각 View 들에 설정한다. */
        ((FriendView) findViewById(R.id.friendView)).setActivity(this);
        ((RoomView) findViewById(R.id.roomView)).setActivity(this);
        ((ShareView) findViewById(R.id.shareView)).setActivity(this);
        ((SettingView) findViewById(R.id.settingView)).setActivity(this);

        /* Get Application initial start flag */
        boolean receivePushMsg = false;
        // Missing extras keys read as false, so a launch without receivedPush or isFirst behaves
        // like a normal start.
        Bundle b = getIntent().getExtras();
        if (b != null)
            receivePushMsg = b.getBoolean("receivedPush");

        /* Handling Saved State */
        int lastSavedTabIndex = -1;
        if (savedInstanceState != null) {
            lastSavedTabIndex = savedInstanceState.getInt(TAB_INDEX, -1);
        }

        // Priority is push flag, then saved index, then isFirst; for example, a rotation with
        // share selected saves 2 and restores share, while a first launch without saved state
        // opens settings.
        if (receivePushMsg) {
            /* Notification 을 받아 실행하는경우 방 Tab 을 선택한다. */
            selectTab(mTabRoom);
        } else {
            if (lastSavedTabIndex == -1) {
                if (b != null) {
                    boolean isFirst = b.getBoolean("isFirst");
                    if (isFirst)
                        selectTab(mTabSetting);
                    else
                        selectTab(mTabRoom);
                } else {
                    selectTab(mTabRoom);
                }
            } else {
                switch (lastSavedTabIndex) {
                    case 0:
                        selectTab(mTabFriend);
                        break;
                    case 1:
                        selectTab(mTabRoom);
                        break;
                    case 2:
                        selectTab(mTabShare);
                        break;
                    case 3:
                        selectTab(mTabSetting);
                        break;
                }
            }
        }

        // Listeners are attached after the initial tab is chosen, and each tab gets its own
        // instance.
        findViewById(R.id.main_friend).setOnTouchListener(new TabTouchListener());
        findViewById(R.id.main_room).setOnTouchListener(new TabTouchListener());
        findViewById(R.id.main_share).setOnTouchListener(new TabTouchListener());
        findViewById(R.id.main_setting).setOnTouchListener(new TabTouchListener());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle b = intent.getExtras();
        if (b != null) {
            boolean receivePushMsg = b.getBoolean("receivedPush");
            if (receivePushMsg) {
                selectTab(mTabRoom);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same 0 to 3 mapping that onCreate's switch reads back; -1 makes onCreate fall
        // back to the launch rules.
        int lastTabIndex = -1;
        if (mSelectedTab == mTabFriend) {
            lastTabIndex = 0;
        } else if (mSelectedTab == mTabRoom) {
            lastTabIndex = 1;
        } else if (mSelectedTab == mTabShare) {
            lastTabIndex = 2;
        } else if (mSelectedTab == mTabSetting) {
            lastTabIndex = 3;
        }
        outState.putInt(TAB_INDEX, lastTabIndex);
    }

    /* Public Interface for external activities */

    public void setNaviTitle(String title) {
        // Does nothing if the layout has no navi_title view.
        if (mNaviTitle != null)
            mNaviTitle.setText(title);
    }

    public void beginLoading() {
        if (mNaviLoading != null)
            mNaviLoading.startAnimation();
    }

    public void stopLoading() {
        if (mNaviLoading != null)
            mNaviLoading.stopAnimation();
    }

    @Override
    protected void onResume() {
        // The cache is loaded before the selected view is told it is selected; on first start that
        // view receives selectTab(true) twice, once from onCreate and once here.
        if (!cacheLoaded) {
            CacheManager.getInstance().loadFromDisk(this, DatabaseManager.getInstance().getSecret());
            cacheLoaded = true;
        }
        mSelectedTab.getView().selectTab(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes on every pause, using the same secret as the load, so the disk copy matches the
        // state when the screen leaves the foreground.
        CacheManager.getInstance().saveToDisk(this, DatabaseManager.getInstance().getSecret());
    }

    /**
     * Coordinates are relative to the view and both edges count as inside; with width 120, x 120
     * is inside but 121 and -1 are not.
     */
    private boolean isInsideArea(int x, int y, int width, int height) {
        if (x < 0) {
            return false;
        } else if (x > width) {
            return false;
        } else if (y < 0) {
            return false;
        } else if (y > height) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Restores the unselected look, except on the selected tab, so dragging a finger off the
     * current tab does not remove its highlight. It expects children 0 and 1 to be the divider
     * TextViews, plus children with the ids tab_text and tab_icon.
     */
    private void deEffectTab(RelativeLayout view) {
        if (view != mSelectedTab.getTab()) {
            view.setBackgroundResource(R.drawable.menu_back);

            TextView left = (TextView) view.getChildAt(0);
            TextView right = (TextView) view.getChildAt(1);

            left.setBackgroundResource(R.drawable.tab_divider_l);
            right.setBackgroundResource(R.drawable.tab_divider_r);

            StyledTextView textView = (StyledTextView) view.findViewById(R.id.tab_text);
            textView.setTextColor(Color.WHITE);

            ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
            if (view.getId() == R.id.main_friend) {
                icon.setImageResource(R.drawable.friend_icon2);
            } else if (view.getId() == R.id.main_room) {
                icon.setImageResource(R.drawable.room_icon2);
            } else if (view.getId() == R.id.main_share) {
                icon.setImageResource(R.drawable.share_icon2);
            } else if (view.getId() == R.id.main_setting) {
                icon.setImageResource(R.drawable.setting_icon2);
            }
        }
    }

    /**
     * Applies the selected look unconditionally; it is used both for real selection and for
     * pressed feedback while a finger is down.
     */
    private void effectTab(RelativeLayout view) {
        view.setBackgroundResource(R.drawable.tab_sel3);

        TextView left = (TextView) view.getChildAt(0);
        TextView right = (TextView) view.getChildAt(1);

        left.setBackgroundResource(R.drawable.tab_select_l);
        right.setBackgroundResource(R.drawable.tab_select_r);

        StyledTextView textView = (StyledTextView) view.findViewById(R.id.tab_text);
        textView.setTextColor(Color.rgb(62, 62, 62));

        ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
        if (view.getId() == R.id.main_friend) {
            icon.setImageResource(R.drawable.friend_icon);
        } else if (view.getId() == R.id.main_room) {
            icon.setImageResource(R.drawable.room_icon);
        } else if (view.getId() == R.id.main_share) {
            icon.setImageResource(R.drawable.share_icon);
        } else if (view.getId() == R.id.main_setting) {
            icon.setImageResource(R.drawable.setting_icon);
        }
    }

    /**
     * Does nothing if the tab is already selected. mSelectedTab must be reassigned before
     * deEffectTab runs, because deEffectTab skips whichever tab is currently selected and would
     * otherwise leave the old tab highlighted. The old view gets false before the new one gets
     * true, and old is null only on the first call.
     */
    private void selectTab(Tab tab) {
        if (mSelectedTab != tab) {
            Tab old = mSelectedTab;
            mSelectedTab = tab;
            if (old != null) {
                deEffectTab(old.getTab());
                old.getView().selectTab(false);
            }
            effectTab(mSelectedTab.getTab());
            mSelectedTab.getView().selectTab(true);
        }
    }

    /**
     * Used by onActivityResult when the profile screen asks to open settings.
     */
    protected void moveToSettingTab() {
        selectTab(mTabSetting);
    }

    /**
     * A press highlights the tab, a drag highlights it while inside and reverts it when outside,
     * and a release inside selects it. Returning true consumes every event, so the tab views
     * receive no clicks of their own.
     */
    private class TabTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int xPos = (int) event.getX();
            int yPos = (int) event.getY();
            int width = v.getWidth();
            int height = v.getHeight();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                effectTab((RelativeLayout) v);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (isInsideArea(xPos, yPos, width, height)) {
                    effectTab((RelativeLayout) v);
                } else {
                    deEffectTab((RelativeLayout) v);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isInsideArea(xPos, yPos, width, height)) {
                    // Tabs are identified by comparing the touched view with the layout views by
                    // identity.
                    if (v == findViewById(R.id.main_friend)) {
                        selectTab(mTabFriend);
                    } else if (v == findViewById(R.id.main_room)) {
                        selectTab(mTabRoom);
                    } else if (v == findViewById(R.id.main_share)) {
                        ((ShareView) mTabShare.getView()).goToTop();
                        selectTab(mTabShare);
                    } else if (v == findViewById(R.id.main_setting)) {
                        selectTab(mTabSetting);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Handles no messages; it is only used to obtain Message objects whose what and obj are passed
     * to SettingView.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Called before each show with the args passed to showDialog; these ids expect non-null
        // args.
        if (id == DIALOG_ROOM) {
            mSelectedTalk = args.getString("talkKey");
            mSelectedPartnerKey = args.getString("partnerKey");
            mSelectedPartnerName = args.getString("partnerName");
            mSelectedPartnerPhoto = args.getString("partnerPhoto");
        } else if (id == DIALOG_ADDFRIEND) {
            mSelectedFriend = args.getString("friendKey");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ROOM:
                // Item positions 0 and 1 must match the cases in the click switch below.
                String[] items = {getResources().getString(R.string.show_history), getResources().getString(R.string.hide_room)};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_anything);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                Intent intent = new Intent(MainActivity.this, TalkHistoryActivity.class);
                                intent.putExtra("partnerKey", mSelectedPartnerKey);
                                intent.putExtra("partnerName", mSelectedPartnerName);
                                intent.putExtra("partnerPhoto", mSelectedPartnerPhoto);
                                startActivity(intent);
                                break;
                            }
                            case 1:
                                ((RoomView) mTabRoom.getView()).hideRoom(mSelectedTalk);
                                break;
                        }
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_ADDFRIEND:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                // Not cancelable, so only Yes or No closes it; Yes adds the friend key stored by
                // onPrepareDialog.
                builder2.setMessage(R.string.add_friend)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((FriendView) mTabFriend.getView()).addFriend(mSelectedFriend);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = builder2.create();
                break;
        }

        return dialog;
    }

    /**
     * Responses delivered here are ignored.
     */
    @Override
    public void onResponseCommunication(String request, boolean isSuccess, String response) {

    }

    /**
     * Settings results are wrapped as a Message with a SettingView code and the returned extra as
     * obj, then handed to the settings view. Canceled results are dropped except for the username.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SETTING_INTENT_GET_PICTURE) {
            /* 설정 - 프로파일 사진을 설정 */
            if (resultCode == RESULT_OK) {
                // The URI of the chosen picture becomes the message obj.
                Uri fullPhotoUri = data.getData();
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_CHOOSE_PROFILE_PIC, fullPhotoUri);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        } else if (requestCode == SETTING_INTENT_SELECT_PICTURE_AREA) {
            /* 설정 - 프로파일 사진을 설정 */
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("selected_image_area");
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_CONFIRM_PROFILE_PIC, filePath);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        } else if (requestCode == SETTING_INTENT_PROFILE_USERNAME) {
            /* 설정 - 유저 이름을 설정한다. */
            if (resultCode == RESULT_OK) {
                String userName = data.getStringExtra("username");
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_USERNAME, userName);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            } else if (resultCode == RESULT_CANCELED) {
                // Only the username request reports a cancel, with a failure toast.
                Toast.makeText(getBaseContext(), R.string.responsefail, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == SETTING_INTENT_PROFILE_USER_STATUS) {
            /* 설정 - 상태 메시지를 설정한다. */
            if (resultCode == RESULT_OK) {
                String userStatus = data.getStringExtra("userstatus");
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_USER_STATUS, userStatus);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        } else if (requestCode == SETTING_INTENT_PROFILE_USER_GENDER) {
            /* 설정 - 유저 성별을 설정한다. */
            if (resultCode == RESULT_OK) {
                String userGender = data.getStringExtra("usergender");
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_USER_GENDER, userGender);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        } else if (requestCode == SETTING_INTENT_PROFILE_ALERT) {
            /* 설정 - '알림 허용' 설정 */
            if (resultCode == RESULT_OK) {
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_USER_ALERT);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        } else if (requestCode == SETTING_INTENT_PROFILE_SOUND) {
            /* 설정 - '소리' 설정 */
            if (resultCode == RESULT_OK) {
                Message msg = mHandler.obtainMessage(SettingView.MSG_EDIT_USER_SOUND);
                ((SettingView) mTabSetting.getView()).sendSettingHandlerMsg(msg);
            }
        }
        /* 프로파일 수정에 대한 결과를 MainActivity 에서 받는다. */
        else if (requestCode == FRIEND_INTENT_USER_INFO_MINE) {
            // A custom result code from the profile screen switches to the settings tab; any other
            // result is ignored.
            if (resultCode == UserInfoMineActivity.RESULT_MOVE_TO_SETTING_VIEW) {
                moveToSettingTab();
            }
        } else if (requestCode == GET_COMMENT) {
            // The returned talkKey is looked up in the cache, and its JSON is parsed into a Talk
            // so the share view can update its copy. A missing key or cache entry does nothing,
            // and bad JSON is only logged.
            if (resultCode == RESULT_OK) {
                String talkKey = data.getStringExtra("talkKey");
                if (talkKey != null) {
                    String body = CacheManager.getInstance().get(talkKey);
                    if (body != null) {
                        try {
                            Talk talk = Talk.fromJson(new JSONObject(body));
                            ((ShareView) mTabShare.getView()).findAndUpdateTalk(talk);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Immutable pair; tabs are compared by reference throughout the activity.
     */
    private class Tab {

        private final RelativeLayout mTab;

        private final ITabView mView;

        public Tab(RelativeLayout tab, ITabView view) {
            mTab = tab;
            mView = view;
        }

        public RelativeLayout getTab() {
            return mTab;
        }

        public ITabView getView() {
            return mView;
        }
    }
}
