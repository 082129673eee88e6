/*
 * Shows one talk, picked by its key, as a drawing playback view above a list that has a share
 * header followed by the talk's comments. parseIntent reads the key from the starting intent or
 * from a newly delivered one. It applies the cached JSON for that key when present, otherwise it
 * requests the talk from the server. Server and like responses are parsed, stored in CacheManager
 * under the talk key and applied through updateTalk on the UI thread. The cache is the state
 * shared by these paths, so a comment added elsewhere is read back from it.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.y2b.pentalk.R;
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
import kr.y2b.pentalk.drawing.IDrawPlayEventListener;
import kr.y2b.pentalk.tab.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawPlayActivity extends Activity implements IDrawPlayEventListener, ICommunicationCallback {
  
  /**
   * Request code for CommentInputActivity; onActivityResult ignores results with any other code.
   */
  private static final int GET_COMMENT = 1;
  boolean isPlayed = false;
  
  private TextView mTitleView;
  private ListView mCommentsListView;
  private CommentInputActivity.CommentItemAdapter mCommentItemAdapter;
  private LoadingView mLoadingView;
  private Talk mTalk;
  private String mTalkKey;
  
  Handler mHandler;
  
  private View shareItemView;
  
  /**
   * Like callback: on success with a non-empty body it caches the raw response and queues
   * updateTalk on the UI thread, so the header shows the new like state.
   */
  private final ICommunicationCallback onLikeResponse = new ICommunicationCallback() {
    
    @Override
    public void onResponseCommunication(String request, boolean isSuccess, String response) {
      if(isSuccess && !TextUtils.isEmpty(response)){
        try {
          final Talk talk = Talk.fromJson(new JSONObject(response));
          mLoadingView.post(new Runnable() {
            
            @Override
            public void run() {
              // Purpose : 좋아요 성공 후 처리
              updateTalk(talk);
            }
          });
          CacheManager.getInstance().put(talk.getTalkKey(), response);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      
      // Reached on success, failure and JSON errors alike, so the spinner never keeps running
      // after a like request.
      mLoadingView.stopAnimation();
    }
  };

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature has to be called before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.drawplay);
    
    // Volume keys control the music stream while this screen is in front, which is the stream
    // drawing playback would use.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    mTitleView = (TextView) findViewById(R.id.navi_title);
    mTitleView.setText(getResources().getString(R.string.penbook));
    
    mHandler = new Handler();
    
    mCommentsListView = (ListView)findViewById(R.id.comments);
    mLoadingView = (LoadingView) findViewById(R.id.loading);
    
    mCommentsListView.setDivider(null);
    
    // The share layout is inflated without a parent and added as a list header, so it scrolls with
    // the comments; updateTalk later finds it by R.id.share_item.
    shareItemView = getLayoutInflater().inflate(R.layout.share_item, null);
    mCommentsListView.addHeaderView(shareItemView);
    
    mDrawPlayView = (DrawPlayView)findViewById(R.id.play);
    mDrawPlayView.setEventListener(this);
    
    // Hides the inline comment previews and the "more" link of the share layout, because the full
    // comments appear in the list below; updateTalk hides them again after each refill.
    findViewById(R.id.comment1).setVisibility(View.GONE);
    findViewById(R.id.comment2).setVisibility(View.GONE);
    findViewById(R.id.comment3).setVisibility(View.GONE);
    findViewById(R.id.more).setVisibility(View.GONE);
    
    // The adapter holds mCommentList itself, so updateCommentList changes that list in place and
    // notifies the adapter.
    mCommentItemAdapter = new CommentInputActivity.CommentItemAdapter(this,R.layout.comment_line,mCommentList);
    mCommentsListView.setAdapter(mCommentItemAdapter);
    parseIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent delivered to the running activity reloads the screen for the key it carries.
    parseIntent(intent);
  }
  
  private void parseIntent(Intent intent){
    Bundle b = intent.getExtras();
    
    if(b != null){
      // Purpose : talkKey 를 받아온다. 업데이트인지 아닌지 받아온다.
      
      mTalkKey = b.getString("talkKey");
      // When the extra is absent this is false, so the cache is used whenever it holds the key.
      boolean isReloading = b.getBoolean("force_refresh");
      String cacheValue = CacheManager.getInstance().get(mTalkKey);
      try {
        if(cacheValue == null || isReloading){
          CommunicationManager.getInstance().sendGetRequest(this, "/key/"+mTalkKey+
              "?user_key="+DatabaseManager.getInstance().getUserKey());
          mLoadingView.startAnimation();
        }else{
          Talk talk = Talk.fromJson(new JSONObject(cacheValue));
          updateTalk(talk);
          // The cached talk may hold fewer comments than its count. For example, with commentSize
          // 5 and 3 stored comments, the list is emptied and the full talk is fetched.
          if(mTalk.getCommentSize() != mTalk.getComments().size()){
            mCommentList.clear();
            mCommentItemAdapter.notifyDataSetChanged();
            CommunicationManager.getInstance().sendGetRequest(this, "/key/"+mTalkKey+
                "?user_key="+DatabaseManager.getInstance().getUserKey());
            mLoadingView.startAnimation();
          }
        }
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
  }
  
  public void gotoBottom(){
    if(mCommentsListView != null){
      // The header counts as a row, so with no comments getCount() is 1 and the header is
      // selected.
      mCommentsListView.setSelection(mCommentsListView.getCount() -1);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == GET_COMMENT){
      if(resultCode == RESULT_OK){
        // Comment input is expected to have written the updated talk into the cache under the same
        // key.
        String cacheValue = CacheManager.getInstance().get(mTalk.getTalkKey());
        try {
          Talk talk = Talk.fromJson(new JSONObject(cacheValue));
          updateTalk(talk);

          gotoBottom();
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public void onDrawEventOccurred() {
    
  }
  
  private DrawPlayView mDrawPlayView;
  
  private final ArrayList<Comment> mCommentList = new ArrayList<Comment>();
  
  @Override
  public void onDrawPlayFinished() { isPlayed = false; }




  /**
   * Stores the talk and refreshes the comment rows at once. Filling the header is posted to the
   * view's queue, so it runs after the current UI work.
   */
  private void updateTalk(Talk talk){
    mTalk = talk;
    // Purpose : 공유 정보를 화면에 뿌린다.
    final View view = findViewById(R.id.share_item);
    updateCommentList(talk.getComments());
    view.post(new Runnable() {
      @Override
      public void run() {
        
        ShareView.fillShareItem(new Share(mTalk), view, getPackageName(), new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Its result comes back to onActivityResult, which reloads the talk from the cache and
            // scrolls to the last comment.
            Intent i = new Intent(DrawPlayActivity.this, CommentInputActivity.class);
            i.putExtra("talkKey", mTalk.getTalkKey());
            startActivityForResult(i, GET_COMMENT);
          }
        }, new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog reports through onLikeResponse and shows mLoadingView while the request
            // runs.
            DialogManager.getInstance().createLikeDialog(DrawPlayActivity.this, mTalk.getTalkKey(),
                mTalk.getTalkID(), onLikeResponse, mLoadingView).show();
          }
        },null);
        
        findViewById(R.id.comment1).setVisibility(View.GONE);
        findViewById(R.id.comment2).setVisibility(View.GONE);
        findViewById(R.id.comment3).setVisibility(View.GONE);
      }
    });
  }
  
  @Override
  public void onResponseCommunication(String request, boolean isSuccess, String response) {
    // Purpose : 서버 응답 후 처리
    
    if(isSuccess){
      // On failure the talk already on screen is left as it is.
      try {
        final Talk talk = Talk.fromJson(new JSONObject(response));
        CacheManager.getInstance().put(talk.getTalkKey(), response);
        mLoadingView.post(new Runnable() {
          @Override
          public void run() {
            updateTalk(talk);
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    
    // Purpose : LoadingView 멈춘다.
    if(mLoadingView != null){
      // Posted to the same view queue as the updateTalk runnable above, so the new data is applied
      // before the spinner stops.
      mLoadingView.post(new Runnable() {
        @Override
        public void run() {
          mLoadingView.stopAnimation();
        }
      });
    }
  }
  
  public void updateCommentList(ArrayList<Comment> comments){
    // The list is cleared and refilled in place, not replaced, because the adapter holds a
    // reference to this list object.
    mCommentList.clear();
    mCommentList.addAll(comments);
    
    if(mCommentItemAdapter != null){
      mCommentItemAdapter.notifyDataSetChanged();
    }
  }
  
}
