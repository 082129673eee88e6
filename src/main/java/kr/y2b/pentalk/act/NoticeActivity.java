/*
 * Shows a list of notices fetched by one GET request made at creation. The response callback posts
 * the raw body to NoticeHandler, which parses the posts into Notice objects, sorts them newest
 * first, refreshes the adapter and stops the loading animation. Tapping a row toggles its open
 * flag, and the adapter shows the body only for open notices. A failed request, or a response to
 * any other request, closes the screen with RESULT_CANCELED.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.atom.Notice;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity implements ICommunicationCallback {

    /**
     * Message code carrying the response body as obj.
     */
    private static final int MSG_GET_POSTS = 1;
    /**
     * Sent as the api_key query parameter of the posts request.
     */
    private final static String tumblr_api_key = "YOUR_TUMBLR_API_KEY";

    private TextView mNaviTitle;

    private NoticeHandler mHandler;
    private ListView listView;
    /**
     * The same list instance is given to the adapter, so adding to it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<Notice> noticesList;
    private NoticeItemAdapter noticeItemAdapter;
    private LoadingView mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mNaviTitle = (TextView) findViewById(R.id.navi_title);
        mNaviTitle.setText(getResources().getString(R.string.user_notice));

        listView = (ListView) findViewById(R.id.notice_list);
        noticesList = new ArrayList<Notice>();
        noticeItemAdapter = new NoticeItemAdapter(getApplicationContext(), R.layout.notice_item, noticesList);
        listView.setAdapter(noticeItemAdapter);
        listView.setCacheColorHint(Color.LTGRAY);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips only this notice's flag, so several can be open at once;
                // notifyDataSetChanged makes getView reapply each row's visibility.
                Notice notice = noticesList.get(position);
                if (notice.isOpen())
                    notice.setOpen(false);
                else
                    notice.setOpen(true);

                noticeItemAdapter.notifyDataSetChanged();
            }
        });

        mHandler = new NoticeHandler();

        /* 로딩 애니메이션 Drawable 설정 */
        mLoading = (LoadingView) findViewById(R.id.draw_loading);

        // If starting the request throws, the animation stops and the screen closes.
        try {
            mLoading.startAnimation();
            // The response callback matches this request by the /posts/text fragment.
            CommunicationManager.getInstance().noticeSendGetRequest(this, "/posts/text?api_key=" + tumblr_api_key);
        } catch (Exception e) {
            mLoading.stopAnimation();
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Bubble sort into descending timestamp order, stable for equal timestamps; for example [10,
     * 30, 20] becomes [30, 10, 20] and then [30, 20, 10] in the first pass. An empty list skips
     * both loops.
     */
    private void sortNoticeList() {
        for (int i = 0; i < noticesList.size() - 1; i++) {
            for (int j = 0; j < noticesList.size() - i - 1; j++) {
                Notice n1 = noticesList.get(j);
                Notice n2 = noticesList.get(j + 1);
                if (n1.getTimestamp() < n2.getTimestamp()) {
                    noticesList.set(j, n2);
                    noticesList.set(j + 1, n1);
                }
            }
        }
    }

    private void stopLoading() {
        mLoading.stopAnimation();
    }

    @Override
    public void onResponseCommunication(String request, boolean isSuccess, String response) {
        // The body is posted to the handler so that parsing and list changes run on the thread
        // that created it in onCreate.
        if (isSuccess && request.contains("/posts/text")) {
            Message msg = mHandler.obtainMessage(MSG_GET_POSTS, response);
            mHandler.sendMessage(msg);
        } else {
            Log.e(getClass().getSimpleName(), "Request fail");
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class NoticeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String response = (String) msg.obj;
            switch (msg.what) {
                case MSG_GET_POSTS:
                    JSONObject output;
                    try {
                        output = new JSONObject(response);
                        // Expects {"response":{"posts":[...]}}. A post missing any field throws
                        // and stops parsing; posts added before it stay in noticesList and show.
                        JSONArray posts = output.getJSONObject("response").getJSONArray("posts");

                        // Posts are appended and the list is never cleared, which is consistent
                        // with the single request made in onCreate.
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = (JSONObject) posts.get(i);

                            int postKey = post.getInt("id");
                            int timestamp = post.getInt("timestamp");
                            String date = post.getString("date");
                            String title = post.getString("title");
                            String body = post.getString("body");

                            noticesList.add(new Notice(postKey, title, body, date, timestamp));
                        }

                        // Sort, refresh and stop are repeated in the catch block so a partial
                        // parse still ends loading and shows its posts in order.
                        sortNoticeList();
                        noticeItemAdapter.notifyDataSetChanged();
                        stopLoading();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sortNoticeList();
                        noticeItemAdapter.notifyDataSetChanged();
                        stopLoading();
                    }
                    break;
            }
        }
    }

    /**
     * Keeps its own reference to the activity's list, so position indexes match the sorted order.
     */
    public class NoticeItemAdapter extends ArrayAdapter<Notice> {

        private ArrayList<Notice> noticesList;

        public NoticeItemAdapter(Context context, int textViewResourceId, ArrayList<Notice> noticesList) {
            super(context, textViewResourceId, noticesList);
            this.noticesList = noticesList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycles convertView when it is given; otherwise it inflates notice_item without a
            // parent.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.notice_item, null);
            }

            Notice notice = noticesList.get(position);
            if (notice != null) {
                TextView noticeSubject = (TextView) view.findViewById(R.id.notice_subject);
                TextView noticeDate = (TextView) view.findViewById(R.id.notice_date);

                // A null subject or date is shown as empty text.
                if (notice.getSubject() != null) {
                    noticeSubject.setText(notice.getSubject());
                } else {
                    noticeSubject.setText("");
                }

                if (notice.getDate() != null) {

                    String time = notice.getDate();
                    try {
                        // If the date fails to parse, the raw date string is shown instead.
                        time = TimeUtil.getTumblrTimeString(notice.getDate());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    noticeDate.setText(time);
                } else {
                    noticeDate.setText("");
                }


                LinearLayout bodyLayout = (LinearLayout) view.findViewById(R.id.notice_body_layout);
                ImageView noticeIcon = (ImageView) view.findViewById(R.id.notice_icon);

                // Both branches set visibility and icon, so a recycled row never keeps a previous
                // notice's open state.
                if (notice.isOpen()) {
                    bodyLayout.setVisibility(View.VISIBLE);

                    TextView noticeBody = (TextView) view.findViewById(R.id.notice_body_text);
                    noticeBody.setText(notice.getBody());

                    noticeIcon.setImageResource(R.drawable.notice_button_open);
                } else {
                    bodyLayout.setVisibility(View.GONE);

                    noticeIcon.setImageResource(R.drawable.notice_button);
                }
            }
            return view;
        }
    }
}
