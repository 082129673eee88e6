/*
 * Shows a scrollable feed of shared drawings as a tab. selectTab first fills the list from cached
 * responses. When the list is near its top, it resets paging and asks the server for the first ten
 * feeds, and onScroll asks for further pages of ten when the footer comes into view. Replies come
 * back through onResponseCommunication and are handed to ShareHandler, which parses them, merges
 * them into mShareList through updateShareList and refreshes the adapter. mShareList,
 * firstRequestDone, needLoadMore and lastIndex are shared by the scroll listener, selectTab and
 * the handler. The static fillShareItem and fillComment bind each row: photo, name and time,
 * drawing, like and comment counts and the last three comments.
 */
package kr.y2b.pentalk.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.CommentInputActivity;
import kr.y2b.pentalk.act.DrawPlayActivity;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.atom.Comment;
import kr.y2b.pentalk.atom.Share;
import kr.y2b.pentalk.atom.Talk;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.dialog.DialogManager;
import kr.y2b.pentalk.drawing.DrawPlayView;
import kr.y2b.pentalk.util.ImageDownloader;
import kr.y2b.pentalk.util.TimeUtil;
import kr.y2b.pentalk.view.LoadMoreView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setActivity must be called before selectTab or any row is bound, since both use mAct and
 * selectTab casts it to MainActivity.
 */
public class ShareView extends RelativeLayout implements ITabView, ICommunicationCallback {

	private Activity mAct;
	/**
	 * Backing list of the adapter, which is built over this same list, so changes here show once
	 * notifyDataSetChanged is called.
	 */
	private final ArrayList<Share> mShareList = new ArrayList<Share>();
	private ShareItemAdapter mShareItemAdapter;
	private final ShareHandler mHandler = new ShareHandler();
	private static final int MSG_GET_FEEDS = 1000;
	private ListView mListView;
	private LoadingView mLoadingView;
	private static final String SHARE_RESPONSE_KEY = "share_response";
	/**
	 * False from selectTab's reset until the first page's reply is handled; while false, onScroll
	 * sends no load-more request.
	 */
	private boolean firstRequestDone;
	private LoadMoreView loadMoreView;
	/**
	 * Count of load-more pages received since the last reset; the next load-more request uses
	 * lastIndex + 1 as its offset.
	 */
	int lastIndex = 0;
	/**
	 * False after a page with fewer than ten feeds, or while a load-more request is pending.
	 */
	private boolean needLoadMore = true;
	
	private class ShareHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_FEEDS:
				String response = (String)msg.obj;
				try {
					// A load-more page (arg1 0) that arrives after selectTab's reset belongs to the
					// list being replaced, so it is dropped.
					if(!TextUtils.isEmpty(response) && (msg.arg1 == 1 || firstRequestDone)){
						
						JSONArray feeds = new JSONArray(response);
						
						// A page shorter than the limit of ten means no further pages, so the
						// footer is hidden. A full page keeps it shown, so scrolling to it asks
						// for the next page.
						if( feeds.length() < 10 ){
							needLoadMore = false;
							loadMoreView.setVisibility(View.GONE);
							loadMoreView.stopAnimation();
						} else {
							needLoadMore = true;
							loadMoreView.setVisibility(View.VISIBLE);
							loadMoreView.startAnimation();
						}
						
						// The first page replaces the list and is cached under SHARE_RESPONSE_KEY,
						// so selectTab can show it before the next reply arrives; later pages are
						// merged into the existing rows.
						if(!firstRequestDone){
							firstRequestDone = true;
							CacheManager.getInstance().put(SHARE_RESPONSE_KEY, response);
							mShareList.clear();
							updateShareList(feeds);							
						} else {
							// After the first page lastIndex is 0 and the next request uses offset
							// 1. When that page arrives lastIndex becomes 1, so the following
							// request uses offset 2.
							lastIndex++;
							updateShareList(feeds);							
						}
						
						if(mShareItemAdapter!=null){
							mShareItemAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Receives the like dialog's reply. On success the returned talk JSON is cached under its key
	 * and the matching row is replaced; on failure a toast is shown. The loading view is stopped
	 * either way.
	 */
	private final ICommunicationCallback onCommentResponse = new ICommunicationCallback() {

		@Override
		public void onResponseCommunication(String request, boolean isSuccess, String response) {
			if(isSuccess){
				if(!TextUtils.isEmpty(response)){
					try {
						final Talk talk = Talk.fromJson(new JSONObject(response));
						CacheManager.getInstance().put(talk.getTalkKey(), response);
						
						// The shown list is changed on mHandler's thread, the one the adapter is
						// used from, not on this callback's thread.
						mHandler.post(new Runnable() {
							public void run() {
								findAndUpdateTalk(talk);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
					}
				});
			}
			mLoadingView.stopAnimation();
		}
	};


	public ShareView(Context context) {
		super(context);
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Wires the list, adapter, footer and scroll listener once the layout is inflated; the footer
	 * is added before setAdapter is called.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mListView = (ListView)findViewById(R.id.share_list);

		mListView.setDivider(getContext().getResources().getDrawable(R.drawable.penbook_divider));

		mShareItemAdapter =  new ShareItemAdapter(getContext(), R.layout.share_item, mShareList);
		mLoadingView = (LoadingView)findViewById(R.id.comment_loading);

		View loadingMoreView = inflate(getContext(), R.layout.loading_more_item, null);
		mListView.addFooterView(loadingMoreView);
		LoadMoreView loadingMore = (LoadMoreView)loadingMoreView.findViewById(R.id.loading);
		loadingMore.startAnimation();

		mListView.setAdapter(mShareItemAdapter);

		// Its visibility gates load-more requests in onScroll, and ShareHandler shows or hides it
		// by page size.
		loadMoreView = (LoadMoreView)findViewById(R.id.loading);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// lastItem equals totalItemCount when the last row, footer included, is visible.
				// For example, first 5 with 6 visible and 11 total (ten feeds plus the footer)
				// gives 11, which starts a request.
				int lastItem = firstVisibleItem + visibleItemCount;
				if(loadMoreView.getVisibility()==View.VISIBLE && lastItem == totalItemCount){

					if( needLoadMore && firstRequestDone){
						// Cleared before sending because onScroll fires repeatedly while the
						// footer stays in view; only a full page or a failed request sets it
						// again, so at most one load-more request is pending.
						needLoadMore = false;
						final String param = String.format("?offset=%d&limit=10&min=true", lastIndex + 1);
						CommunicationManager.getInstance().sendGetRequest(ShareView.this, "/feeds/"+ DatabaseManager.getInstance().getUserKey() + param);						
					}
				}

			}
		});
	}

	/**
	 * Replaces each row whose talk key matches newTalk with a new Share and posts an adapter
	 * refresh to this view's queue. If no row matches, nothing changes.
	 */
	public void findAndUpdateTalk(Talk newTalk) {
		for(int i=0, len=mShareList.size(); i < len; i++){
			Share share = mShareList.get(i);
			if(newTalk.getTalkKey().equals(share.getTalkKey())){
				mShareList.set(i, new Share(newTalk));
				if(mShareItemAdapter!=null){
					post(new Runnable(){

						@Override
						public void run() {
							mShareItemAdapter.notifyDataSetChanged();
						}					
					});
				}
			}
		}

	}

	@Override
	public void selectTab(boolean selected) {
		if (selected) {
			setVisibility(VISIBLE);

			((MainActivity)mAct).stopLoading();
			((MainActivity)mAct).setNaviTitle(getResources().getString(R.string.tab_third));

			// With an empty list, the cached first page is shown at once, before any reply
			// arrives.
			if(mShareList.isEmpty()){
				try {

					final String response = CacheManager.getInstance().get(SHARE_RESPONSE_KEY);
					if(!TextUtils.isEmpty(response)){
						updateShareList(new JSONArray(response));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A row is replaced by its cached talk when that talk has more comments or more likes,
			// so updates cached while the tab was away show on reselection. Lower counts keep the
			// row as it is.
			boolean listUpdated = false;
			for(int i=0, len=mShareList.size(); i<len; i++){
				final Share share = mShareList.get(i);
				String talkResponse = CacheManager.getInstance().get(share.getTalkKey());
				try {
					Talk talk = Talk.fromJson(new JSONObject(talkResponse));
					if ( talk.getComments().size() > share.getComments().size()
							|| talk.getLikes().size() > share.getLikes().size()){
						mShareList.set(i, new Share(talk));
						listUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(listUpdated && mShareItemAdapter!=null){
				mShareItemAdapter.notifyDataSetChanged();
			}

			// reload the first 10 feeds when the list is near the top
			if(mListView.getFirstVisiblePosition() <= 1){
				CommunicationManager cm = CommunicationManager.getInstance();
				// Resetting firstRequestDone makes the next first-page reply replace the list and
				// blocks load-more until that reply is handled.
				firstRequestDone = false;
				lastIndex = 0;
				cm.sendGetRequest(this, "/feeds/" + DatabaseManager.getInstance().getUserKey() + "?offset=0&limit=10&min=true");
				((MainActivity)mAct).beginLoading();

			}
		}
		else {
			setVisibility(INVISIBLE);
		}
	}

	@Override
	public void setActivity(Activity act) {
		mAct = act;
	}

	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		if(isSuccess){
			// Parsing and list changes go through mHandler so they run on the looper of the thread
			// that built this view, the one the adapter is used from.
			// arg1 is 1 for the first page, the one selectTab asks for.
			Message msg = mHandler.obtainMessage(MSG_GET_FEEDS, request.contains("?offset=0&") ? 1 : 0, 0, response);
			mHandler.sendMessage(msg);
		}else{
			mHandler.post(new Runnable() {
				public void run() {
					// A failed page is asked for again when the footer next comes into view.
					needLoadMore = true;
					Toast.makeText(getContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
				}
			});			
		}
		((MainActivity)mAct).stopLoading();
	}

	/**
	 * Rows are not selectable; all interaction goes through the click listeners that getView
	 * passes to fillShareItem.
	 */
	public class ShareItemAdapter extends ArrayAdapter<Share> {
		public ShareItemAdapter(Context context, int textViewResourceId, ArrayList<Share> shareList) {
			super(context, textViewResourceId, shareList);
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A new row gets a ViewHolder as its tag; a reused convertView keeps its holder, and
			// fillShareItem rebinds every field.
			if(view == null){
				final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.share_item, null);
				view.setTag(createViewHolder(view));
			}
			final Share share = getItem(position);

			// The three listeners open comment input for a result, show the like dialog whose
			// reply goes to onCommentResponse, and open the drawing player. Each is keyed by this
			// row's talk key.
			fillShareItem(share, view, mAct.getPackageName(), new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mAct, CommentInputActivity.class);
					intent.putExtra("talkKey", share.getTalkKey());
					mAct.startActivityForResult(intent, MainActivity.GET_COMMENT);


				}
			},
			// LIKE
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					DialogManager.getInstance().createLikeDialog(
							getContext(), share.getTalkKey(), share.getTalkID(), onCommentResponse, mLoadingView).show();
				}
			},
			// Play
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					String talkKey = share.getTalkKey();
					Intent intent = new Intent(mAct, DrawPlayActivity.class);
					intent.putExtra("talkKey", talkKey);
					mAct.startActivity(intent);
				}
			});
			return view;
		}

		private static final int MAX_COMMENT = 3;
	}

	/**
	 * Caches a row's child views so that rebinding a recycled row skips repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		TextView nameAndTime;
		TextView title;
		View sticker;
		DrawPlayView drawPlayView;
		View shareContainer;
		View shareButton;
		View shareButtonSelected;
		View commentContainer;
		View dotDivider;
		TextView commentNumber;
		TextView shareNumber;
		View more;
		View comment1;
		View comment2;
		View comment3;
	}

	private static ViewHolder createViewHolder(View view) {
		final ViewHolder viewHolder = new ViewHolder(); 
		viewHolder.nameAndTime = (TextView)view.findViewById(R.id.name_and_time);
		viewHolder.title = (TextView)view.findViewById(R.id.title);
		viewHolder.sticker = view.findViewById(R.id.sticker);
		// Tapping the sticker hides it only until the row is bound again, because fillShareItem
		// shows it again for solved shares.
		viewHolder.sticker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(GONE);
			}
		});
		viewHolder.drawPlayView = (DrawPlayView)view.findViewById(R.id.play);
		viewHolder.shareContainer = view.findViewById(R.id.share_container);
		viewHolder.shareButton = view.findViewById(R.id.share_button);
		viewHolder.shareButtonSelected = view.findViewById(R.id.share_button_selected);

		viewHolder.commentContainer = view.findViewById(R.id.comment_container);

		viewHolder.dotDivider = view.findViewById(R.id.dot_divider);
		viewHolder.commentNumber = (TextView)view.findViewById(R.id.comment_number);

		viewHolder.shareNumber = (TextView)view.findViewById(R.id.share_number);

		viewHolder.more = view.findViewById(R.id.more);

		viewHolder.comment1 = view.findViewById(R.id.comment1);
		viewHolder.comment2 = view.findViewById(R.id.comment2);
		viewHolder.comment3 = view.findViewById(R.id.comment3);
		return viewHolder;
	}

	/**
	 * Binds one row of the share_item layout from share. When the view has no tag, a ViewHolder is
	 * built for this call only and is not stored.
	 */
	public static void fillShareItem(
			final Share share, View view, 
			final String packageName,
			OnClickListener commentClickListener,
			OnClickListener likeClickListener, 
			OnClickListener moreListener) {

		ImageView photo = null;

		photo = (ImageView)view.findViewById(R.id.photo);
		if(photo!=null){
			// A photo equal to the marker string compared here shows the bundled bear image.
			// Otherwise a local jpeg named after the photo in the app's data directory is used; if
			// that is not a file, the thumbnail is downloaded into the view, keyed by the photo
			// name.
			if(share.getPhoto().equalsIgnoreCase("no!da^ta")){
				photo.setImageResource(R.drawable.bear);
			} else {

				final String path = "/data/data/" + packageName;
				final String imgPath = path + "/" + share.getPhoto() + ".jpeg";
				File file = new File(imgPath);
				if(file.isFile()){
					photo.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
				} else {
					final String url = "http://drawings.example/images/" + share.getPhoto() + "/thumb";
					ImageDownloader.getInstance().download(url, photo, share.getPhoto());
				}
			}
		}


		ViewHolder viewHolder = null;
		if(view.getTag()==null){
			viewHolder = createViewHolder(view);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}

		SpannableStringBuilder nameAndTime = new SpannableStringBuilder(share.getName());
		try {
			// Only the appended line, the newline plus the time, gets the small text style; start
			// marks where the name ends. If the time fails to parse, the row shows the name alone.
			int start = nameAndTime.length();
			nameAndTime.append("\n"+TimeUtil.getTimeString(share.getUpdatedTime()));
			nameAndTime.setSpan(
					new TextAppearanceSpan(view.getContext(), R.style.PenbookSmallText), 
					start, nameAndTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		viewHolder.nameAndTime.setText(nameAndTime);
		if(share.hasSolved()){
			viewHolder.title.setText(share.getAnswer());
			viewHolder.sticker.setVisibility(VISIBLE);
		} else {
			viewHolder.title.setText(null);
			viewHolder.sticker.setVisibility(GONE);
		}
		// The drawing is shown complete at first. A tap replays its strokes, or, while a replay is
		// running, draws everything at once.
		DrawPlayView drawPlayView = viewHolder.drawPlayView;
		drawPlayView.setDrawingData(share.getDraw());
		drawPlayView.clearCanvas();
		drawPlayView.drawAll();
		drawPlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawPlayView dpv = (DrawPlayView)v;
				if(!dpv.isAnimating()){
					dpv.clearAndSetDrawingData(share.getDraw());
					dpv.playDrawing();
				} else {
					dpv.drawAll();
					v.invalidate();
				}


			}
		});

		viewHolder.shareContainer.setOnClickListener(likeClickListener);

		viewHolder.commentContainer.setOnClickListener(commentClickListener);

		if(share.getLiked()){
			viewHolder.shareButton.setVisibility(GONE);
			viewHolder.shareButtonSelected.setVisibility(VISIBLE);
		} else {
			viewHolder.shareButton.setVisibility(VISIBLE);
			viewHolder.shareButtonSelected.setVisibility(GONE);
		}


		// The dot divider is hidden when there are no comments.
		int commentSize = share.getCommentSize();
		if(0==commentSize){
			viewHolder.dotDivider.setVisibility(GONE);
		} else {
			viewHolder.dotDivider.setVisibility(VISIBLE);
		}
		viewHolder.commentNumber.setText(String.valueOf(commentSize));

		viewHolder.shareNumber.setText(String.valueOf(share.getLikeSize()));

		viewHolder.more.setOnClickListener(moreListener);

		// Indices size-3, size-2 and size-1 pick the last three comments in list order, and
		// fillComment hides any slot whose index is negative. For example, two comments give -1,
		// 0, 1, so comment1 is hidden.
		ArrayList<Comment> commentsList = share.getComments();
		fillComment(viewHolder.comment1, commentsList, commentsList.size() - 3);
		fillComment(viewHolder.comment2, commentsList, commentsList.size() - 2);
		fillComment(viewHolder.comment3, commentsList, commentsList.size() - 1);
	}

	/**
	 * Shows comments.get(i) in one slot, or hides the slot when i is outside the list. The bubble
	 * colour follows the user's gender: green for male, red for female, gray for any other value.
	 */
	public static void fillComment(View comment, ArrayList<Comment> comments, int i) {
		if(!(i < comments.size() && i >= 0)){
			comment.setVisibility(GONE);
			return;
		}
		comment.setVisibility(VISIBLE);

		final Comment commentItem = comments.get(i);

		boolean male = false;
		boolean female = false;
		boolean unisex = false;

		if(commentItem.getUser().getGender().equals("male")){
			male = true;
		} else if(commentItem.getUser().getGender().equals("female")){
			female = true;
		} else {
			unisex =true;
		}
		comment.findViewById(R.id.comment_bubble_green).setVisibility(male? VISIBLE : GONE);
		comment.findViewById(R.id.comment_bubble_red).setVisibility(female? VISIBLE : GONE);
		comment.findViewById(R.id.comment_bubble_gray).setVisibility(unisex? VISIBLE : GONE);

		TextView commentId = (TextView)comment.findViewById(R.id.comment_id);
		commentId.setText( commentItem.getUser().getName());

		TextView time = (TextView)comment.findViewById(R.id.time); 
		time.setText( commentItem.getTimeString());
		TextView commentString = (TextView)comment.findViewById(R.id.comment_string); 
		commentString.setText(commentItem.getComment());
	}

	/**
	 * Scrolls to the first row; does nothing before the list has been found in onFinishInflate.
	 */
	public void goToTop(){
		if(mListView != null)
			mListView.setSelection(0);
	}

	/**
	 * Merges feeds into mShareList by talk key. Each talk's JSON is cached, an existing row is
	 * replaced only when the new talk has more comments or more likes, and a talk not already
	 * listed is appended at the end.
	 */
	private void updateShareList(JSONArray feeds) throws JSONException {
		for(int i=0, len=feeds.length(); i<len; i++){
			final JSONObject talkObject = ((JSONObject)feeds.get(i)).getJSONObject("talk");
			Talk talk = Talk.fromJson(talkObject);
			CacheManager.getInstance().put(talk.getTalkKey(), talkObject.toString());
			
			boolean found = false;
			for(int j=0, jlen=mShareList.size(); j<jlen; j++){
				if(mShareList.get(j).getTalkKey().equals(talk.getTalkKey())){
					found = true;
					if ( talk.getComments().size() > mShareList.get(j).getComments().size()
							|| talk.getLikes().size() > mShareList.get(j).getLikes().size()){
						mShareList.set(j, new Share(talk));
						CacheManager.getInstance().put(talk.getTalkKey(), talkObject.toString());
						break;
					}
				}
			}
			if(!found){
				mShareList.add(new Share(talk));
				CacheManager.getInstance().put(talk.getTalkKey(), talkObject.toString());
			}
		}
	}
}
