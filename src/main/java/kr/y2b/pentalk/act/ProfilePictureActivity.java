/*
 * Lets the user crop a square profile picture from a photo and hands the saved file's path back to
 * the caller. onCreate resolves the photo URI from the launching intent to a file path through
 * getPath, then decodes it at reduced size into the zoomable image view. On save, the layout is
 * captured as a bitmap, cropped to the guide rectangle, scaled and written as a JPEG. The path
 * goes back in the SELECTED_IMAGE_AREA extra.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.util.ImageDownloader;
import kr.y2b.pentalk.view.ImgViewTouch;

/**
 * This activity is triggered when user wants to change profile picture.
 * 
 */
public class ProfilePictureActivity extends Activity implements ICommunicationCallback {
	public static final String MY_PROFILE = "myprofile.jpeg";
	public static final String SELECTED_IMAGE_AREA = "selected_image_area";

	/** 피커를 통해 선택된 사진 정보 */
	private Uri photoUri;

	/** 이미지 확대/축소 가능한 View */
	private ImgViewTouch mImage;

	/** 가이드 구간 설정 */
	private ImageView mRect;

	private TextView mNaviTitle;

	private RelativeLayout mMainLayout;

	private ImageView mHeader;
	private ImageView mFooter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The launching intent's data URI must point to a MediaStore image, because getPath looks
		// up its file path from it.
		photoUri = getIntent().getData();
		setContentView(R.layout.profile_pic);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mMainLayout = (RelativeLayout) findViewById(R.id.profile_pic_layout);
		mImage = (ImgViewTouch) findViewById(R.id.user_photo);

		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Decodes at a quarter of each dimension, so a 4000x3000 photo becomes a 1000x750
			// bitmap and uses about one sixteenth of the memory.
			bitmapOptions.inSampleSize = 4;

			Bitmap bitmap = BitmapFactory.decodeFile(getPath(photoUri), bitmapOptions);
			mImage.setImageBitmap(bitmap);
		}
		catch (OutOfMemoryError e) {
			// On OutOfMemoryError, frees the image download cache, requests garbage collection and
			// retries the same decode once. A second failure is not caught.
			ImageDownloader.getInstance().clearCache();
			System.gc();

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = 4;

			Bitmap bitmap = BitmapFactory.decodeFile(getPath(photoUri), bitmapOptions);
			mImage.setImageBitmap(bitmap);
		}

		mRect = (ImageView) findViewById(R.id.profile_rect);

		Button saveView = (Button) findViewById(R.id.profile_pic_save);

		mNaviTitle = (TextView) findViewById(R.id.navi_title);
		mNaviTitle.setText(getResources().getString(R.string.modify_pic));

		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the guide frame first so its outline does not appear in the captured
				// drawing cache.
				mRect.setVisibility(View.INVISIBLE);

				Bitmap captureView = null;
				Bitmap temp = null;
				Bitmap resizeBitmap = null;

				/*
				 * 1. X, Y 픽셀이 포함된 백트맵을 꺼낸다.
				 */
				try {
					mMainLayout.buildDrawingCache();
					captureView = mMainLayout.getDrawingCache();
					// The guide's width is used for both sides, so the crop is always square. For
					// example, a 300-pixel guide at (50,120) takes columns 50–349 and rows
					// 120–419.
					temp = Bitmap.createBitmap(captureView, mRect.getLeft(), mRect.getTop(), mRect.getWidth(), mRect.getWidth());
					// Scales the square crop to a fixed 100x100 with filtering, so every saved
					// picture has the same size whatever the guide's size.
					resizeBitmap = Bitmap.createScaledBitmap(temp, 100, 100, true);
					temp.recycle();
				}
				catch (Exception | OutOfMemoryError e) {
					// On any exception or OutOfMemoryError, clears both caches, requests garbage
					// collection and repeats the capture once. A second failure propagates out of
					// onClick.
					ImageDownloader.getInstance().clearCache();
					CacheManager.getInstance().clear();
					System.gc();

					mMainLayout.buildDrawingCache();
					captureView = mMainLayout.getDrawingCache();
					temp = Bitmap.createBitmap(captureView, mRect.getLeft(), mRect.getTop(), mRect.getWidth(), mRect.getWidth());
					resizeBitmap = Bitmap.createScaledBitmap(temp, 100, 100, true);
					temp.recycle();
				}

				/*
				 * 2. 1에서 꺼낸 백트맵을 파일로 저장한다
				 */
				try {
					// Writes into the app's own data directory, creating it if needed, under the
					// fixed name MY_PROFILE, so each save replaces the previous file.
					String path = "/data/data/" + getPackageName();
					File file = new File(path);

					if (!file.isDirectory()) {
						file.mkdir();
					}

					String imgPath = path + "/" + MY_PROFILE;
					FileOutputStream fos = new FileOutputStream(imgPath);
					// JPEG quality 80 out of 100.
					resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.close();

					/*
					 * 3. 호출한 화면에게 자른 이미지파일 경로를 넘겨준다.
					 */
					Intent result = new Intent();
					result.putExtra(SELECTED_IMAGE_AREA, imgPath);
					setResult(RESULT_OK, result);

					// Finishing right after setResult delivers the file path to the calling
					// activity's result handler.
					finish();
				}
				catch (IOException e1) {
					e1.printStackTrace();

					// A write failure returns RESULT_CANCELED with no path, so the caller gets no
					// new picture.
					setResult(RESULT_CANCELED);
					finish();
				}

				// These lines still run after finish(), on both the success and the failure path,
				// because finish does not end the method. They release the scaled bitmap and the
				// layout's drawing cache.
				resizeBitmap.recycle();
				mMainLayout.destroyDrawingCache();
			}
		});
	}

	/**
	 * Turns a content URI into a filesystem path by querying its MediaStore DATA column and
	 * reading the first row.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// The URI is expected to yield at least one row, since the column is read right after
		// moving to the first one.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/*
	 * (non-Javadoc)
	 * @see kr.y2b.pentalk.communication.ICommunicationCallback#onResponseCommunication(java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
	}
}
