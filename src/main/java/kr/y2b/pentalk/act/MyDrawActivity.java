/*
 * Runs the drawing screen on which the user draws a picture for a partner's word and sends it as a
 * talk. onCreate reads the partner and word from the launching intent, derives the combo count
 * from the locally stored active talk, and builds the pen, eraser and palette buttons with their
 * popup lists, which drive DrawView's color and stroke width through the select methods. Sending
 * takes two server steps joined by mTalkKey. sendDrawing posts the talk, and MyDrawHandler stores
 * it locally and calls sendImage to upload a full capture and a thumbnail, then attaches the image
 * key and closes the screen. The share buttons save a capture of the whole layout as a PNG on
 * external storage and hand it to one specific app.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.drawing.COLOR;
import kr.y2b.pentalk.drawing.DrawView;
import kr.y2b.pentalk.drawing.IDrawEventListener;
import kr.y2b.pentalk.drawing.STROKE;
import kr.y2b.pentalk.util.ImageDownloader;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives touch-down and event-buffer notices from DrawView through IDrawEventListener, and
 * server replies through ICommunicationCallback.
 */
public class MyDrawActivity extends Activity implements IDrawEventListener,
		ICommunicationCallback {

	private RelativeLayout mMainLayout;
	private LinearLayout mTitleBar;
	private LoadingView mLoading;

	private DrawView mDrawView;
	private int mDeviceWidth;
	private int mDeviceHeight;
	private float mRatio;

	/**
	 * Stroke widths offered by both width popups, indexed in parallel with mStrokeList and
	 * mEraserStrokeList. getMyStrokeList fills it before either list is built, because their array
	 * sizes come from it.
	 */
	private LinkedList<Integer> mMyStroke;
	private LinkedList<Integer> mMyColors;
	private int mMyStrokeNum;
	private int mMyColorNum;
	/**
	 * Popup views: view i of each array shows and selects entry i of mMyStroke or mMyColors.
	 */
	private ImageView[] mStrokeList;
	private ImageView[] mEraserStrokeList;
	private ImageView[] mColorList;

	private ImageView mColorView;
	private ImageView mEraserView;
	private ImageView mPenView;
	private ImageView mTrashCan;
	private ImageView mDoneView;

	private ImageView mCacao;
	private ImageView mFacebook;
	private ImageView mEmail;

	private DatabaseManager mDatabaseManager;

	/**
	 * Indexes of the current color, pen width and eraser width. They are -1 until onCreate makes
	 * the default selections, and the ImageView overloads of the select methods use them as array
	 * indexes, so the defaults must be set first.
	 */
	private int mSelectedColor = -1;
	private int mSelectedStroke = -1;
	private int mSelectedEraserStroke = -1;

	/**
	 * Combo count sent with the talk and saved with the local record; derived in onCreate from the
	 * partner's active talk.
	 */
	private int mCombo;
	private String mWord = "";
	private String mPartnerKey = "";
	private String mPartnerName = "";
	private String mPartnerPhoto = "";
	private String mPartnerGender = "";

	/**
	 * Message codes for MyDrawHandler, one for each server call whose reply it processes.
	 */
	private final int MSG_ADD_TALK = 1;
	private final int MSG_ADD_TALK_IMG = 2;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int DIALOG_CLEAR = 2;
	private final int DIALOG_EXIT = 3;
	private final int DIALOG_SEND = 4;

	SoundPool mSoundPool = null;
	private int mNormalSound;
	private int mSelectSound;
	private int mSendSound;
	private int mTrashSound;
	/**
	 * Key the server returns for the added talk. It stays null until a talk add succeeds, and the
	 * send dialog uses it to choose between the full send and an image-only retry.
	 */
	private String mTalkKey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before setContentView, so this precedes the layout
		// inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mDeviceWidth = dm.widthPixels;
		mDeviceHeight = dm.heightPixels;

		setContentView(R.layout.mydraw);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Allows up to five overlapping sounds on the music stream. Every playback below first
		// checks mSoundPool for null and the user's sound setting, because onDestroy releases and
		// clears the pool.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mNormalSound = mSoundPool.load(getBaseContext(), R.raw.s1_1, 1);
		mSelectSound = mSoundPool.load(getBaseContext(), R.raw.s1_2, 1);
		mTrashSound = mSoundPool.load(getBaseContext(), R.raw.s6, 1);
		mSendSound = mSoundPool.load(getBaseContext(), R.raw.s4_1, 1);

		mDatabaseManager = DatabaseManager.getInstance();

		// Extras are optional. Without them the partner fields keep their empty-string defaults
		// and the word and partner labels are left as the layout has them.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPartnerKey = extras.getString("partnerKey");
			mPartnerName = extras.getString("partnerName");
			mPartnerPhoto = extras.getString("partnerPhoto");
			mPartnerGender = extras.getString("partnerGender");
			mWord = extras.getString("word");
			StyledTextView word = (StyledTextView) findViewById(R.id.draw_word);
			StyledTextView partner = (StyledTextView) findViewById(R.id.draw_partner);
			word.setText(mWord);
			partner.setText(mPartnerName);
		}

		// Height over width, e.g. a 1080x1920 screen gives 1920 / 1080 ≈ 1.78.
		mRatio = (float) mDeviceHeight / mDeviceWidth;

		// 콤보 수 세팅
		String activeTalk = DatabaseManager.getInstance().getActiveTalk(
				mPartnerKey);

		// getActiveTalk returns this marker when no talk is stored for the partner. Otherwise the
		// record is a ':!:'-separated string whose field 9 holds the combo and field 15 whether
		// the talk was solved.
		if (!activeTalk.equalsIgnoreCase("no!da^ta")) {
			String values[] = activeTalk.split(":!:");

			int combo = Integer.parseInt(values[9]);
			boolean isSolved = Boolean.parseBoolean(values[15]);

			// A solved talk extends the streak: a stored combo of 3 with solved true gives 4. An
			// unsolved talk or no stored talk resets the streak to 1.
			if (isSolved) {
				mCombo = combo + 1;
			} else {
				mCombo = 1;
			}
		} else {
			mCombo = 1;
		}

		mMainLayout = (RelativeLayout) findViewById(R.id.draw_main);
		mTitleBar = (LinearLayout) findViewById(R.id.draw_titlebar);
		mDrawView = (DrawView) findViewById(R.id.draw_canvas);

		mDrawView.setEventListener(this);

		// Order matters. The stroke list must exist before createStrokeList and
		// createEraserStrokeList size their arrays from it. All buttons and popups must exist
		// before the default selections below touch them.
		getMyStrokeList();
		createPen();
		createEraser();
		createColor();

		createStrokeList();
		createEraserStrokeList();
		createColorList();

		createTrashCan();
		createDone();

		createShare();

		// Defaults are index 0 of the colors (BLACK), index 1 of the widths for the eraser
		// (MEDIUM) and index 2 for the pen (SMALL). selectStroke runs last, so DrawView ends with
		// the pen width, because selectEraserStroke writes the same stroke width.
		selectColor(0);
		selectEraserStroke(1);
		selectStroke(2);

		mLoading = (LoadingView) findViewById(R.id.draw_loading);
		// Created here in onCreate, so the handler is bound to the main looper and every Runnable
		// posted to it runs on the UI thread.
		mHandler = new MyDrawHandler();
	}

	// 팔레트 버튼
	private void createColor() {

		mColorView = (ImageView) findViewById(R.id.draw_color);
		// Toggles the palette popup and forces both width popups closed. It then re-applies the
		// stored color and pen width, which takes DrawView out of eraser mode.
		mColorView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				// Each color view is flipped on its own, so the palette opens and closes as a
				// group only because all its views share one visibility.
				for (int i = 0; i < mMyColorNum; i++) {
					if (mColorList[i].getVisibility() == View.VISIBLE) {
						mColorList[i].setVisibility(View.INVISIBLE);
					} else {
						mColorList[i].setVisibility(View.VISIBLE);
					}
				}
				for (int i = 0; i < mMyStrokeNum; i++) {
					if (mEraserStrokeList[i].getVisibility() == View.VISIBLE) {
						mEraserStrokeList[i].setVisibility(View.INVISIBLE);
					}
					if (mStrokeList[i].getVisibility() == View.VISIBLE) {
						mStrokeList[i].setVisibility(View.INVISIBLE);
					}
				}
				mEraserView.setImageResource(R.drawable.draw_eraser);
				mPenView.setImageResource(R.drawable.draw_pen2);
				selectColor(mSelectedColor);
				selectStroke(mSelectedStroke);

			}
		});
	}

	// 연필 버튼
	private void createPen() {

		mPenView = (ImageView) findViewById(R.id.draw_pen);
		mPenView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				// Closes the palette and toggles the pen width popup, while the eraser width popup
				// is only ever closed here.
				for (int i = 0; i < mMyColorNum; i++) {
					mColorList[i].setVisibility(View.INVISIBLE);
				}
				for (int i = 0; i < mMyStrokeNum; i++) {
					if (mStrokeList[i].getVisibility() == View.VISIBLE) {
						mStrokeList[i].setVisibility(View.INVISIBLE);
					} else {
						mStrokeList[i].setVisibility(View.VISIBLE);
					}
					if (mEraserStrokeList[i].getVisibility() == View.VISIBLE) {
						mEraserStrokeList[i].setVisibility(View.INVISIBLE);
					}
				}

				mEraserView.setImageResource(R.drawable.draw_eraser_btn);
				mPenView.setImageResource(R.drawable.draw_pen2);
				// Re-applying the stored color and width undoes the COLOR.ERASER color and the
				// eraser width that the eraser button set.
				selectColor(mSelectedColor);
				selectStroke(mSelectedStroke);
			}
		});
	}

	// 지우개 버튼
	private void createEraser() {

		mEraserView = (ImageView) findViewById(R.id.draw_eraser);
		mEraserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				mEraserView.setImageResource(R.drawable.draw_eraser2);
				mPenView.setImageResource(R.drawable.draw_pen_btn);
				// Erasing is just a color in DrawView. The width comes from the eraser's own
				// stored selection, so pen and eraser keep separate remembered widths even though
				// DrawView holds only one.
				mDrawView.setColor(COLOR.ERASER);
				selectEraserStroke(mSelectedEraserStroke);

				for (int i = 0; i < mMyColorNum; i++) {
					mColorList[i].setVisibility(View.INVISIBLE);
				}
				// mStrokeList.length equals mMyStrokeNum, since both width arrays are sized from
				// mMyStroke.
				for (int i = 0; i < mStrokeList.length; i++) {
					if (mEraserStrokeList[i].getVisibility() == View.VISIBLE) {
						mEraserStrokeList[i].setVisibility(View.INVISIBLE);
					} else {
						mEraserStrokeList[i].setVisibility(View.VISIBLE);
					}
					if (mStrokeList[i].getVisibility() == View.VISIBLE) {
						mStrokeList[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	// 펜 버튼 메뉴 창
	private void createStrokeList() {

		// The array is sized from mMyStroke but exactly three views are bound, so mMyStroke must
		// hold exactly three entries.
		mMyStrokeNum = mMyStroke.size();
		mStrokeList = new ImageView[mMyStrokeNum];

		mStrokeList[0] = (ImageView) findViewById(R.id.draw_stroke_small);
		mStrokeList[1] = (ImageView) findViewById(R.id.draw_stroke_mid);
		mStrokeList[2] = (ImageView) findViewById(R.id.draw_stroke_large);

		// Each view's image comes from the stroke value at its index, so with the order LARGE,
		// MEDIUM, SMALL the first view shows and selects the large width.
		for (int i = 0; i < mMyStrokeNum; i++) {
			mStrokeList[i].setImageResource(STROKE.getStrokeImage(mMyStroke
					.get(i)));
			mStrokeList[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mSoundPool != null) {
						if (mDatabaseManager.isOnSound()) {
							mSoundPool.play(mSelectSound, 2, 2, 0, 0, 1);
						}
					}

					selectStroke((ImageView) v);
				}
			});
		}
	}

	// 지우개 버튼 메뉴 창
	private void createEraserStrokeList() {

		// Same three-entry rule and index mapping as the pen list. Recomputing mMyStrokeNum gives
		// the same value, because both come from mMyStroke.
		mMyStrokeNum = mMyStroke.size();
		mEraserStrokeList = new ImageView[mMyStrokeNum];

		mEraserStrokeList[0] = (ImageView) findViewById(R.id.draw_estroke_small);
		mEraserStrokeList[1] = (ImageView) findViewById(R.id.draw_estroke_mid);
		mEraserStrokeList[2] = (ImageView) findViewById(R.id.draw_estroke_large);

		for (int i = 0; i < mMyStrokeNum; i++) {
			mEraserStrokeList[i].setImageResource(STROKE.getStrokeImage(mMyStroke
					.get(i)));

			mEraserStrokeList[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mSoundPool != null) {
						if (mDatabaseManager.isOnSound()) {
							mSoundPool.play(mSelectSound, 2, 2, 0, 0, 1);
						}
					}

					selectEraserStroke((ImageView) v);
				}
			});
		}
	}

	// 펠레트 버튼 메뉴 창
	private void createColorList() {

		// Builds mMyColors first. Six views are bound, so the list must hold exactly six colors,
		// and view i selects color i.
		getMyColorList();
		mMyColorNum = mMyColors.size();
		mColorList = new ImageView[mMyColorNum];

		mColorList[0] = (ImageView) findViewById(R.id.draw_black_color);
		mColorList[1] = (ImageView) findViewById(R.id.draw_yellow_color);
		mColorList[2] = (ImageView) findViewById(R.id.draw_blue_color);
		mColorList[3] = (ImageView) findViewById(R.id.draw_green_color);
		mColorList[4] = (ImageView) findViewById(R.id.draw_pink_color);
		mColorList[5] = (ImageView) findViewById(R.id.draw_violet_color);

		for (int i = 0; i < mMyColorNum; i++) {
			mColorList[i].setImageResource(COLOR.getColorImage(mMyColors.get(i)));
			mColorList[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mSoundPool != null) {
						if (mDatabaseManager.isOnSound()) {
							mSoundPool.play(mSelectSound, 2, 2, 0, 0, 1);
						}
					}

					selectColor((ImageView) v);
				}
			});
		}
	}

	// 사용자 색 정보 가져오기
	private void getMyColorList() {

		// The insertion order fixes each index, from 0 for BLACK to 5 for VIOLET, matching the six
		// views bound in createColorList.
		mMyColors = new LinkedList<Integer>();

		mMyColors.add(COLOR.BLACK);
		mMyColors.add(COLOR.YELLOW);
		mMyColors.add(COLOR.BLUE);
		mMyColors.add(COLOR.GREEN);
		mMyColors.add(COLOR.PINK);
		mMyColors.add(COLOR.VIOLET);

	}

	// 사용자 굵기 정보 가져오기
	private void getMyStrokeList() {
		// The insertion order fixes each index: 0 is LARGE, 1 MEDIUM and 2 SMALL. The default
		// selections in onCreate refer to these indexes.
		mMyStroke = new LinkedList<Integer>();

		mMyStroke.add(STROKE.LARGE);
		mMyStroke.add(STROKE.MEDIUM);
		mMyStroke.add(STROKE.SMALL);
	}

	/**
	 * Finds the tapped view's index by searching the array for it. A view that is not in the list
	 * falls back to index 0.
	 */
	private void selectColor(ImageView view) {

		int num = 0;
		for (int i = 0; i < mMyColorNum; i++) {
			if (view.equals(mColorList[i])) {
				num = i;
				break;
			}
		}

		mPenView.setImageResource(R.drawable.draw_pen2);
		mEraserView.setImageResource(R.drawable.draw_eraser_btn);

		// Tapping the already-selected color only updates the pen and eraser icons and leaves the
		// palette open. A different color restores the old view's plain image, closes the palette
		// and applies the new color.
		if (mSelectedColor != num) {
			mColorList[mSelectedColor].setImageResource(COLOR
					.getColorImage(mMyColors.get(mSelectedColor)));
			for (int i = 0; i < mMyColorNum; i++) {
				mColorList[i].setVisibility(View.INVISIBLE);
			}
			selectColor(num);
		}
	}

	/**
	 * Applies color num to DrawView, marks its view as selected and records num. The switch covers
	 * each of the six palette colors and mirrors the choice on the palette button; any other value
	 * leaves that button's image as it was.
	 */
	private void selectColor(int num) {
		mDrawView.setColor(mMyColors.get(num));
		mColorList[num].setImageResource(COLOR.getColorSelectedImage(mMyColors
				.get(num)));
		switch (mMyColors.get(num)) {
		case COLOR.BLACK:
			mColorView.setImageResource(R.drawable.draw_color_black);
			break;

		case COLOR.BLUE:
			mColorView.setImageResource(R.drawable.draw_color_blue);
			break;

		case COLOR.VIOLET:
			mColorView.setImageResource(R.drawable.draw_color_violet);
			break;

		case COLOR.YELLOW:
			mColorView.setImageResource(R.drawable.draw_color_yellow);
			break;

		case COLOR.PINK:
			mColorView.setImageResource(R.drawable.draw_color_pink);
			break;

		case COLOR.GREEN:
			mColorView.setImageResource(R.drawable.draw_color_green);
			break;
		}

		mSelectedColor = num;
	}

	/**
	 * Same index lookup as selectColor, with unknown views falling back to 0, but this popup is
	 * not closed after a change.
	 */
	private void selectStroke(ImageView view) {
		int num = 0;
		for (int i = 0; i < mStrokeList.length; i++) {
			if (view.equals(mStrokeList[i])) {
				num = i;
				break;
			}
		}

		if (mSelectedStroke != num) {
			mStrokeList[mSelectedStroke].setImageResource(STROKE
					.getStrokeImage(mMyStroke.get(mSelectedStroke)));
			selectStroke(num);
		}
	}

	/**
	 * Eraser-list counterpart of the pen-width lookup. It restores the old view's plain image
	 * before applying the new width.
	 */
	private void selectEraserStroke(ImageView view) {
		int num = 0;
		for (int i = 0; i < mEraserStrokeList.length; i++) {
			if (view.equals(mEraserStrokeList[i])) {
				num = i;
				break;
			}
		}

		if (mSelectedEraserStroke != num) {
			mEraserStrokeList[mSelectedEraserStroke].setImageResource(STROKE
					.getStrokeImage(mMyStroke.get(mSelectedEraserStroke)));
			selectEraserStroke(num);
		}
	}

	/**
	 * Sets DrawView's width and records the pen choice. It does not reset the previously selected
	 * view's image; the ImageView overload does that before calling this.
	 */
	private void selectStroke(int num) {
		mDrawView.setStrokeWidth(mMyStroke.get(num));
		mStrokeList[num].setImageResource(STROKE.getStrokeSelectedImage(mMyStroke
				.get(num)));
		mSelectedStroke = num;
	}

	/**
	 * Writes the same DrawView width that the pen uses, so whichever of the two select methods ran
	 * last decides the width in use.
	 */
	private void selectEraserStroke(int num) {
		mDrawView.setStrokeWidth(mMyStroke.get(num));
		mEraserStrokeList[num].setImageResource(STROKE.getStrokeSelectedImage(mMyStroke
				.get(num)));
		mSelectedEraserStroke = num;
	}

	// 드로잉 밀기 버튼
	private void createTrashCan() {

		mTrashCan = (ImageView) findViewById(R.id.draw_trash);
		mTrashCan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				// The canvas is cleared only after the user confirms in the DIALOG_CLEAR dialog.
				showDialog(DIALOG_CLEAR);

			}
		});
	}

	// 드로잉 전송 버튼
	private void createDone() {

		mDoneView = (ImageView) findViewById(R.id.draw_send);
		mDoneView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				// The send itself starts from the DIALOG_SEND dialog's positive button.
				showDialog(DIALOG_SEND);
			}
		});
	}

	/**
	 * Wires three share buttons that repeat one flow, each with its own target package and
	 * missing-app message. The flow captures the main layout, saves it as a PNG on external
	 * storage and sends it with ACTION_SEND to that package.
	 */
	private void createShare() {
		mCacao = (ImageView) findViewById(R.id.draw_cacao);
		mFacebook = (ImageView) findViewById(R.id.draw_fb);
		mEmail = (ImageView) findViewById(R.id.draw_email);

		mCacao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The title bar is hidden only while the drawing cache is built, so the
					// captured bitmap leaves it out, and it is shown again right after.
					mTitleBar.setVisibility(View.INVISIBLE);

					mMainLayout.buildDrawingCache();
					Bitmap captureView = mMainLayout.getDrawingCache();

					mTitleBar.setVisibility(View.VISIBLE);
					try {
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ getPackageName();
						File file = new File(path);
						if (!file.isDirectory()) {
							file.mkdir();
						}
						// list() returns null when the path is not a readable directory, and then
						// nothing is saved or shared.
						if (file.list() != null) {
							int num = file.list().length;
							// The name is numbered from how many entries the folder holds, e.g.
							// with two entries present the capture becomes capture2.png.
							String fileName = path + "/capture" + num + ".png";
							FileOutputStream fos = null;
							fos = new FileOutputStream(fileName);
							captureView.compress(CompressFormat.PNG, 100, fos);
							fos.close();

							File sharefile = new File(fileName);
							Uri uri = Uri.fromFile(sharefile);

							Intent share = new Intent(Intent.ACTION_SEND);
							share.putExtra(Intent.EXTRA_STREAM, uri);
							share.setType("image/png");

							PackageManager pmg = getPackageManager();

							// setPackage limits the intent to one app. getApplicationInfo throws
							// NameNotFoundException when that app is not installed, in which case
							// the toast is shown instead of starting the activity.
							try {
								String packagestring = "com.kakao.talk";
								share.setPackage(packagestring);

								pmg.getApplicationInfo(
										packagestring.toLowerCase(),
										PackageManager.GET_META_DATA);
								startActivity(share);
							} catch (NameNotFoundException e) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getBaseContext(),
												R.string.nokakao,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Releases the cached bitmap after the attempt, even when writing the file
					// threw IOException.
					mMainLayout.destroyDrawingCache();
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.nosdcard,
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		});

		// Same capture-and-share flow with another target package and its own missing-app message.
		// Here the drawing cache is released at the end of the try block.
		mFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mTitleBar.setVisibility(View.INVISIBLE);

					mMainLayout.buildDrawingCache();
					Bitmap captureView = mMainLayout.getDrawingCache();

					mTitleBar.setVisibility(View.VISIBLE);
					try {
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ getPackageName();
						File file = new File(path);
						if (!file.isDirectory()) {
							file.mkdir();
						}
						if (file.list() != null) {
							int num = file.list().length;
							String fileName = path + "/capture" + num + ".png";
							FileOutputStream fos = null;
							fos = new FileOutputStream(fileName);
							captureView.compress(CompressFormat.PNG, 100, fos);
							fos.close();

							File sharefile = new File(fileName);
							Uri uri = Uri.fromFile(sharefile);

							Intent share = new Intent(Intent.ACTION_SEND);
							share.putExtra(Intent.EXTRA_STREAM, uri);
							share.setType("image/png");

							PackageManager pmg = getPackageManager();

							try {
								String packagestring = "com.facebook.katana";
								share.setPackage(packagestring);

								pmg.getApplicationInfo(
										packagestring.toLowerCase(),
										PackageManager.GET_META_DATA);
								startActivity(share);
							} catch (NameNotFoundException e) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getBaseContext(),
												R.string.nofacebook,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						mMainLayout.destroyDrawingCache();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.nosdcard,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		// Same capture-and-share flow again, for the mail target package.
		mEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mSoundPool != null) {
					if (mDatabaseManager.isOnSound()) {
						mSoundPool.play(mNormalSound, 2, 2, 0, 0, 1);
					}
				}

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mTitleBar.setVisibility(View.INVISIBLE);

					mMainLayout.buildDrawingCache();
					Bitmap captureView = mMainLayout.getDrawingCache();

					mTitleBar.setVisibility(View.VISIBLE);
					try {
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ getPackageName();
						File file = new File(path);
						if (!file.isDirectory()) {
							file.mkdir();
						}
						if (file.list() != null) {
							int num = file.list().length;
							String fileName = path + "/capture" + num + ".png";
							FileOutputStream fos = null;
							fos = new FileOutputStream(fileName);
							captureView.compress(CompressFormat.PNG, 100, fos);
							fos.close();

							File sharefile = new File(fileName);
							Uri uri = Uri.fromFile(sharefile);

							Intent share = new Intent(Intent.ACTION_SEND);
							share.putExtra(Intent.EXTRA_STREAM, uri);
							share.setType("image/png");

							PackageManager pmg = getPackageManager();

							try {
								String packagestring = "com.google.android.gm";
								share.setPackage(packagestring);

								pmg.getApplicationInfo(
										packagestring.toLowerCase(),
										PackageManager.GET_META_DATA);
								startActivity(share);
							} catch (NameNotFoundException e) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getBaseContext(),
												R.string.nogmail,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						mMainLayout.destroyDrawingCache();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.nosdcard,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	// 서버로 드로잉 전송
	private void sendDrawing() {

		// First of the two send steps; the server's reply comes back through
		// onResponseCommunication.
		CommunicationManager cm = CommunicationManager.getInstance();

		JSONObject talkObj = new JSONObject();

		try {
			// The user key and the partner key must both be non-null and non-empty before anything
			// is posted.
			if (DatabaseManager.getInstance().getUserKey() == null
					|| mPartnerKey == null
					|| DatabaseManager.getInstance().getUserKey().length() == 0
					|| mPartnerKey.length() == 0) {
				Log.e("HS", "user is null");
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getBaseContext(), R.string.sendusernull,
								Toast.LENGTH_SHORT).show();
						// Posted from here, so it runs after the loading start that the send
						// dialog posts once this method returns.
						mLoading.stopAnimation();
					}
				});
			} else {
				// The talk is posted as active, not public and not yet answered correctly.
				talkObj.put("isActive", true);
				talkObj.put("isPublic", false);

				talkObj.put("combo", mCombo);
				talkObj.put("width", mDeviceWidth);
				// The device width goes next to the serialized drawing events from DrawView. The
				// same pair is saved locally once the server accepts the talk.
				talkObj.put("event", mDrawView.getDrawingData().getDataString());
				talkObj.put("word", mWord);
				talkObj.put("isCorrect", false);

				talkObj.put("userFrom", DatabaseManager.getInstance()
						.getUserKey());
				talkObj.put("userTo", mPartnerKey);

				// onResponseCommunication matches this request path to route the reply as
				// MSG_ADD_TALK.
				cm.sendPostRequest(this, "/talks/add",
						talkObj.toString());
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * showDialog calls this only the first time each id is used, and the Activity reuses that
	 * dialog afterwards, so these listeners are built once. Every dialog is non-cancelable, so
	 * only its buttons close it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_CLEAR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.drawclear)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									if (mSoundPool != null) {
										if (mDatabaseManager.isOnSound()) {
											mSoundPool.play(mTrashSound, 1, 1,
													0, 0, 1);
										}
									}

									mDrawView.clearCanvas();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;

		case DIALOG_EXIT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.drawexit)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;

		case DIALOG_SEND:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.drawsend)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									if (mSoundPool != null) {
										if (mDatabaseManager.isOnSound()) {
											mSoundPool.play(mSendSound, 2, 2,
													0, 0, 1);
										}
									}
									// With no talk key, the full send runs. Once a talk has been
									// accepted but the image step ended without closing the
									// screen, confirming again only retries the image upload, so
									// the talk is not added a second time.
									if (mTalkKey == null) {
										sendDrawing();
									} else {
										sendImage();
									}
									// The loading view keeps running until a failure path or the
									// image reply calls stopAnimation.
									mLoading.startAnimation();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Routes server replies to MyDrawHandler by substring of the service name, with the raw
	 * response as the message object. A successful reply from any other service is ignored. Any
	 * failure stops the loading view and shows a toast.
	 */
	@Override
	public void onResponseCommunication(String serviceName,
			boolean isSuccess, String response) {

		if (isSuccess) {
			if (serviceName.contains("talks/add")) {
				Message msg = mHandler.obtainMessage(MSG_ADD_TALK, response);
				mHandler.sendMessage(msg);
			} else if (serviceName.contains("/images/add")) {
				Message msg = mHandler
						.obtainMessage(MSG_ADD_TALK_IMG, response);
				mHandler.sendMessage(msg);
			}
		} else {
			mLoading.stopAnimation();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getBaseContext(), R.string.connectfail,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Back never leaves the screen directly; it asks for confirmation through DIALOG_EXIT.
	 */
	@Override
	public void onBackPressed() {
		showDialog(DIALOG_EXIT);
	}

	/**
	 * Any touch on the canvas closes all three popups. The work is posted to mHandler, so it runs
	 * on the UI thread.
	 */
	@Override
	public void onTouchDownEventOccurred() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < mMyStrokeNum; i++) {
					if (mStrokeList[i].getVisibility() == View.VISIBLE) {
						mStrokeList[i].setVisibility(View.INVISIBLE);
					}
					if (mEraserStrokeList[i].getVisibility() == View.VISIBLE) {
						mEraserStrokeList[i].setVisibility(View.INVISIBLE);
					}
				}

				for (int i = 0; i < mMyColorNum; i++) {
					mColorList[i].setVisibility(View.INVISIBLE);
				}

			}
		});
	}

	/**
	 * Set at the end of onCreate; the posting methods use it to reach the UI thread.
	 */
	MyDrawHandler mHandler;

	/**
	 * Handles the send chain on the main looper. MSG_ADD_TALK saves the accepted talk and starts
	 * the image upload. MSG_ADD_TALK_IMG links the uploaded image to that talk and closes the
	 * screen.
	 */
	private class MyDrawHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			String response = (String) msg.obj;

			switch (msg.what) {
			case MSG_ADD_TALK:

				try {
					JSONObject jsonRes = new JSONObject(response);

					if (jsonRes.getBoolean("result")) {

						// mTalkKey is set before the local save. If a later step fails without
						// finishing the screen, the next confirmed send therefore goes straight to
						// sendImage.
						mTalkKey = jsonRes.getString("key");
						String updatedTime = jsonRes.getString("createdTime");
						String id = jsonRes.getString("id");

						// Keeps only the text before the first dot, dropping a fractional-seconds
						// suffix such as '.123'. The no-data marker is passed through unchanged.
						if (!updatedTime.equalsIgnoreCase("no!da^ta")) {
							updatedTime = new StringTokenizer(updatedTime, ".")
									.nextToken();
						}

						// The local record mirrors what was posted: the drawing data and width are
						// read again from DrawView, and the marker stands in for values not known
						// yet.
						String result = DatabaseManager.getInstance().addTalk(
								updatedTime, "true", mPartnerKey, "no!da^ta",
								mDrawView.getDrawingData().getDataString(),
								Integer.toString(mDeviceWidth), mWord,
								mTalkKey, mPartnerName, mPartnerPhoto,
								Integer.toString(mCombo), "no!da^ta", id,
								mPartnerGender);

						// addTalk returns the marker when the save fails. That case, a false
						// result or an unparsable reply ends the screen through failAddTalk
						// instead of uploading an image.
						if (result.equalsIgnoreCase("no!da^ta")) {
							failAddTalk();
						} else {
							sendImage();
						}

					} else {
						failAddTalk();
					}

				} catch (JSONException e) {
					failAddTalk();
					e.printStackTrace();
				}
				break;

			case MSG_ADD_TALK_IMG:
				// Loading stops before the reply is parsed, so every outcome below leaves the view
				// idle.
				mLoading.stopAnimation();

				try {
					JSONObject jsonRes = new JSONObject(response);
					if (jsonRes.getBoolean("result")) {

						String imgKey = jsonRes.getString("key");

						String talk = DatabaseManager.getInstance()
								.getTalk(mTalkKey);
						String updatedTalk = DatabaseManager.getInstance()
								.setTalkImage(talk, imgKey);
						// The screen closes only when the image key was written into the local
						// talk. Otherwise it stays open with mTalkKey set, ready for another image
						// attempt.
						if (!updatedTalk.equalsIgnoreCase("no!da^ta")) {
							finish();
						}
					} else {
						// post here is this handler's own method, so the toast runs on the main
						// looper after this message finishes.
						post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getBaseContext(),
										R.string.responsefail,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					mLoading.stopAnimation();
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Second send step. It captures DrawView, writes a thumbnail and the full capture into the
	 * app's data directory, and uploads both under mTalkKey. It is called by MyDrawHandler after
	 * the talk is stored, or from the send dialog when a talk key already exists.
	 */
	public void sendImage() {
		Bitmap captureView;
		Bitmap resizedBitmap;
		mDrawView.setDrawingCacheEnabled(true);
		try {
			mDrawView.buildDrawingCache();
			captureView = mDrawView.getDrawingCache();
			// The thumbnail is scaled to 100x100 whatever the view's shape, e.g. a 1080x1500
			// capture is squeezed to a square.
			resizedBitmap = Bitmap.createScaledBitmap(captureView, 100, 100,
					true);
		} catch (Exception | OutOfMemoryError e) {
			// Tries once more after clearing the image downloader's cache and requesting garbage
			// collection. If the second attempt also fails, the screen stops loading and closes
			// without uploading.
			try {
				ImageDownloader.getInstance().clearCache();

				System.gc();

				mDrawView.setDrawingCacheEnabled(true);
				mDrawView.buildDrawingCache();
				captureView = mDrawView.getDrawingCache();
				resizedBitmap = Bitmap.createScaledBitmap(captureView, 100, 100,
						true);
			} catch (Exception | OutOfMemoryError e1) {
				Log.d("MyDrawAcitvity", "Image is not uploaded");
				mLoading.stopAnimation();
				finish();
				return;
			}
		}

		String path, thumbFileName = "", fullFileName = "";

		try {
			path = "/data/data/" + getPackageName();
			File file = new File(path);
			if (!file.isDirectory()) {
				file.mkdir();
			}
			if (file.list() != null) {
				// Both files are named from mTalkKey in the app's data directory. thumbFileName
				// gets the thumbnail and fullFileName the full capture, both as JPEG at quality
				// 75.
				thumbFileName = path + "/" + mTalkKey + ".jpeg";

				fullFileName = path + "/" + mTalkKey + "_full.jpeg";

				FileOutputStream fos = null;
				fos = new FileOutputStream(thumbFileName);
				resizedBitmap.compress(CompressFormat.JPEG, 75, fos);
				fos.close();

				FileOutputStream fos2 = null;
				fos2 = new FileOutputStream(fullFileName);
				captureView.compress(CompressFormat.JPEG, 75, fos2);
				fos2.close();

			}
		} catch (IOException e) {
			mLoading.stopAnimation();
			e.printStackTrace();
		}

		// The cache is destroyed only after both files are written, because captureView is the
		// cache bitmap itself. The scaled copy is recycled at the same point.
		mDrawView.destroyDrawingCache();
		resizedBitmap.recycle();

		CommunicationManager cm = CommunicationManager.getInstance();

		// The reply returns through onResponseCommunication and is handled as MSG_ADD_TALK_IMG.
		cm.sendImagePostRequest(this, "/images/add",
				mTalkKey, fullFileName, thumbFileName);
	}

	/**
	 * Stops loading, resets the local talk state through resetTalk and closes the screen. It runs
	 * when the server rejects the talk, the reply does not parse, or the local save returns the
	 * marker.
	 */
	public void failAddTalk() {
		mLoading.stopAnimation();
		DatabaseManager.getInstance().resetTalk();
		finish();
	}

	/**
	 * Clearing mSoundPool after release makes the null checks before each play skip sound for any
	 * later callback.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSoundPool.release();
		mSoundPool = null;
	}

	/**
	 * Only a warning, so drawing continues. The long toast is posted so it is shown on the UI
	 * thread.
	 */
	@Override
	public void onWarningFullEventBuffer() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), R.string.warning_event,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onFullEventBuffer() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), R.string.full_event,
						Toast.LENGTH_LONG).show();
			}
		});
		// Once DrawView's event buffer is full, the pen, eraser, palette, trash and popup views
		// all lose their listeners. The send and share buttons keep theirs, so the drawing can
		// still be sent or shared but no longer edited from these controls.
		mColorView.setOnClickListener(null);
		mEraserView.setOnClickListener(null);
		mTrashCan.setOnClickListener(null);
		mPenView.setOnClickListener(null);

		for (int i = 0; i < mMyColorNum; i++) {
			mColorList[i].setOnClickListener(null);
		}

		for (int i = 0; i < mMyStrokeNum; i++) {
			mEraserStrokeList[i].setOnClickListener(null);
			mStrokeList[i].setOnClickListener(null);
		}
	}
}
