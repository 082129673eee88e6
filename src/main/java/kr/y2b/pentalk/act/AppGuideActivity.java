/*
 * Shows a swipeable quick guide built from numbered drawables, with a page indicator and Back,
 * Next and End buttons that follow the selected page. onCreate collects the drawable ids in page
 * order, hands the list to the gallery through GuideImageAdapter and sizes the navigator to the
 * same count. Each selection changes which buttons are visible and points their click listeners at
 * the pages next to it. The End button on the last page opens MainActivity, passes on the
 * "isFirst" extra from the launching intent, and closes the guide.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.util.RecycleUtils;
import kr.y2b.pentalk.view.FlingGallery;
import kr.y2b.pentalk.view.GalleryNavigator;

public class AppGuideActivity extends Activity {
	
	private Button mButtonBack;
	private Button mButtonNext;
	private Button mButtonEnd;
	
	/**
	 * Stays false when the launching intent has no extras, and is forwarded unchanged to
	 * MainActivity.
	 */
	private boolean isFirst = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_guide);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mButtonBack = (Button)findViewById(R.id.guide_button_back);
		mButtonNext = (Button)findViewById(R.id.guide_button_next);
		mButtonEnd = (Button)findViewById(R.id.guide_button_end);
		
		// The format pads to two digits, so page 1 is looked up as "quickguide_main_01"; the list
		// order is the page order.
		final ArrayList<Integer> resourceList = createResourceList("quickguide_main_%02d");
		
		mAdapter = new GuideImageAdapter(this, resourceList);
		final FlingGallery gallery = (FlingGallery)findViewById(R.id.gallery);
		final GalleryNavigator navi = (GalleryNavigator)findViewById(R.id.navi);
		// Navigator and adapter are sized from the same list, so the indicator count matches the
		// page count.
		navi.setSize(resourceList.size());
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			isFirst = b.getBoolean("isFirst");
		}

		gallery.setAdapter(mAdapter);
		
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Runs on every selection; the listeners set below are replaced each time so that
				// they use the page just selected.
				navi.setPosition(position);
				navi.invalidate();
				// Back and Next step to the neighbouring page.
				if (position == 0) {
					// First page: Back is hidden and Next always goes to page 1.
					mButtonBack.setVisibility(View.INVISIBLE);
					mButtonNext.setVisibility(View.VISIBLE);
					mButtonEnd.setVisibility(View.GONE);
					mButtonNext.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gallery.setSelection(1);
						}
					});
					
				}
				else if (position == resourceList.size() - 1) {
					// Last page: only End remains.
					mButtonBack.setVisibility(View.GONE);
					mButtonNext.setVisibility(View.GONE);
					mButtonEnd.setVisibility(View.VISIBLE);
					
					mButtonEnd.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(AppGuideActivity.this, MainActivity.class);
							i.putExtra("isFirst", isFirst);
							startActivity(i);
							AppGuideActivity.this.finish();
						}
					});
				}
				else {
					mButtonBack.setVisibility(View.VISIBLE);
					mButtonNext.setVisibility(View.VISIBLE);
					mButtonEnd.setVisibility(View.GONE);
					
					mButtonBack.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// position is the page selected when this listener was set, e.g.
							// selecting page 3 makes Back go to 2 and Next to 4.
							gallery.setSelection(position - 1);
						}
					});
					
					mButtonNext.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gallery.setSelection(position + 1);
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private GuideImageAdapter mAdapter;

	/**
	 * Probes names 1, 2, 3… with getIdentifier, which returns 0 for an unknown name, and stops at
	 * the first gap. With _01 to _03 and _05 present, the result holds three ids. It is empty if
	 * _01 is missing.
	 */
	private ArrayList<Integer> createResourceList(String format) {

		// res/drawable/{format}, numbered from 1 until the first missing one
		ArrayList<Integer> resourceList = new ArrayList<Integer>();
		for (int i = 1; true; i++) {
			Resources resources = getResources();
			String pkg = getPackageName();

			String name = String.format(format, i);
			int id = resources.getIdentifier(name, "drawable", pkg);

			if (id == 0 )
				break;
			else
				resourceList.add(id);
		}
		return resourceList;
	}

	// gallery helper ///////////////////////////////////////////////////////////////////////////////
	public class GuideImageAdapter extends BaseAdapter {

		/**
		 * Weak references to each ImageView handed out, oldest first, so that recycleHalf can
		 * release the earliest views.
		 */
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		private Context mContext;

		private ArrayList<Integer> mResources;
		

		public GuideImageAdapter(Context c, ArrayList<Integer> resources) {
			mContext = c;
			mResources = resources;
		}

		public int getCount() {
			return mResources.size();
		}

		public Object getItem(int position) {
			return mResources.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void recycle() {
			RecycleUtils.recursiveRecycle(mRecycleList);
		}

		/**
		 * Recycles the older half, rounded down (5 entries give 2), and then removes that many
		 * from the front. subList is a view backed by mRecycleList, so it must be recycled before
		 * the removals change the list.
		 */
		public void recycleHalf() {
			int size = mRecycleList.size() / 2;

			List<WeakReference<View>> recycleHalfList = mRecycleList.subList(0,
					size);

			RecycleUtils.recursiveRecycle(recycleHalfList);

			for (int i = 0; i < size; i++)
				mRecycleList.remove(0);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new ImageView is built on every call; convertView is not reused.
			ImageView imageView = new ImageView(mContext);

			try {
				int resId = mResources.get(position);
				imageView.setImageResource(resId);

			}
			catch (OutOfMemoryError e) {
				
				// Retries only while more views are tracked than the gallery holds. For example, 6
				// tracked against 3 children recycles 3 and calls getView again. Otherwise the
				// error is rethrown.
				if (mRecycleList.size() > parent.getChildCount()) {
					Log.w("" + this, e.toString());
					recycleHalf();
					System.gc();
					return getView(position, convertView, parent);
				}
				throw e;
			}

			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

			View view = imageView;

			// Only views whose image loaded are tracked.
			mRecycleList.add(new WeakReference<View>(view));
			return view;
		}
	}
}
