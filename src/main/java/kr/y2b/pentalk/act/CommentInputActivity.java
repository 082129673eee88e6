/*
 * Takes a comment for one talk, named by the "talkKey" extra, sends it through
 * CommunicationManager and reports the outcome to the caller as the activity result. Pressing
 * Enter or the send view calls sendComment. It starts a request with this activity as the
 * callback, and onResponseCommunication caches the returned JSON under the talk key and finishes.
 * The static comments list is shared state: a caller sets it before launch, with "useList" true,
 * to show a read-only list, and finish clears it.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.atom.Comment;
import kr.y2b.pentalk.atom.User;
import kr.y2b.pentalk.cache.CacheManager;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.tab.ShareView;
import kr.y2b.pentalk.view.CommentEditText;
import kr.y2b.pentalk.view.CommentEditText.ImeKeyListener;

public class CommentInputActivity extends Activity implements ICommunicationCallback {
	
	private boolean useListView;
	private View mCommentInputView;
	private ListView listView;
	private CommentEditText mCommentEditView;
	private View mCommentSendView;
	private String mTalkKey;
	/**
	 * Read only in onCreate and reset to null in finish, so a caller must set it again for each
	 * launch.
	 */
	public static ArrayList<Comment> comments;
	private InputMethodManager mImm;
	private CommentItemAdapter mCommentItemAdapter;
	private LoadingView mLoadingView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard up on open. The focus requested in onResume also shows it through the
		// focus listener.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.comment_input);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The launching intent must carry extras. talkKey is both the request target and the cache
		// key for the response.
		mTalkKey = getIntent().getExtras().getString("talkKey");
		useListView = getIntent().getExtras().getBoolean("useList");
		mCommentInputView = findViewById(R.id.comment_input);
		mLoadingView = (LoadingView)findViewById(R.id.loading);
		mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mCommentEditView = (CommentEditText)mCommentInputView.findViewById(R.id.comment_edit);
		mCommentSendView = findViewById(R.id.comment_send);
		mCommentEditView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only key-down is handled. Returning true consumes Enter, so no newline is
				// inserted. Back here hides the input but does not finish.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					sendComment();
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					hideCommentInputView();
					return true;
				}
				return false;
			}
		});
		mCommentEditView.setImeKeyListener(new ImeKeyListener() {
			
			@Override
			public boolean onKey(KeyEvent event) {
				// Back from the keyboard cancels and closes the activity. Returning false lets the
				// event carry on to other handlers.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					hideCommentInputView();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				return false;
			}
		});
		
		mCommentEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					mImm.showSoftInput(mCommentEditView, 0);
			}
		});
		
		mCommentSendView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		
		// The list appears only if both the flag and the static list are set. Otherwise the
		// adapter stays null: getAdapter then returns null and clear does nothing.
		if (useListView && comments != null) {
			mCommentItemAdapter = new CommentItemAdapter(this, R.layout.comment_line, comments);
			listView = (ListView)mCommentInputView.findViewById(R.id.list);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(mCommentItemAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestFocus();
	}

	@Override
	public void onResponseCommunication(String requestTag, boolean isSuccess, String json) {
		// On success the server JSON replaces the cached entry for this talk. The caller gets its
		// own intent back with RESULT_OK. Both outcomes finish.
		if (isSuccess) {
			CacheManager.getInstance().put(mTalkKey, json);
			setResult(Activity.RESULT_OK, getIntent());
		}
		else {
			setResult(Activity.RESULT_CANCELED);
		}
		
		finish();
	}
	
	@Override
	public void finish() {
		comments = null;
		super.finish();
	}
	
	private void sendComment() {
		// Text is trimmed, so whitespace-only input sends nothing, though the keyboard and input
		// are still hidden.
		String comment = mCommentEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(comment)) {
			User user = DatabaseManager.getInstance().getUser();
			// The input stays hidden and the loading animation runs until the response finishes
			// the activity.
			mCommentInputView.setVisibility(View.GONE);
			mLoadingView.startAnimation();
			CommunicationManager.getInstance().sendCommentRequest(this, mTalkKey, user.getKey(), comment);
		}
		mImm.hideSoftInputFromWindow(mCommentEditView.getWindowToken(), 0);
		hideCommentInputView();
	}
	
	public void hideCommentInputView() {
		mCommentInputView.setVisibility(View.GONE);
		mCommentEditView.setText("");
	}
	
	public void requestFocus() {
		mCommentEditView.requestFocus();
	}
	
	public ListAdapter getAdapter() {
		return mCommentItemAdapter;
	}
	
	public void clear() {
		if (mCommentItemAdapter != null) {
			mCommentItemAdapter.clear();
			mCommentItemAdapter.notifyDataSetChanged();
		}
	}
	
	public void hideKeyboard() {
		mImm.hideSoftInputFromWindow(mCommentEditView.getWindowToken(), 0);
	}
	
	/**
	 * Read-only rows: isEnabled is false for each position, and each row is filled by
	 * ShareView.fillComment. ArrayAdapter works on the list it is given, so clear() also empties
	 * the caller's comments list.
	 */
	public static class CommentItemAdapter extends ArrayAdapter<Comment> {
		private final ArrayList<Comment> mCommentList;

		public CommentItemAdapter(Context context, int textViewResourceId,
				ArrayList<Comment> list) {
			super(context, textViewResourceId, list);

			mCommentList = list;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Recycled rows are reused, and fillComment rewrites their content for the new
			// position. New rows use comment_line_for_full_view, not the layout id passed to
			// super.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comment_line_for_full_view, null);
			}
			ShareView.fillComment(v, mCommentList, position);

			return v;
		}
	}
}
