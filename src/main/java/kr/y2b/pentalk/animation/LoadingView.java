/*
 * Full-screen loading overlay that inflates a layout holding a backdrop image and a
 * LoadingSmallView, then shows or hides both together. startAnimation makes both visible and
 * starts the inner view's animation. stopAnimation stops that animation first and then hides both.
 * Both methods post to the view's queue, so they may be called off the UI thread and run in the
 * order they were called.
 */
package kr.y2b.pentalk.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.y2b.pentalk.R;

public class LoadingView extends LinearLayout {
    private LoadingSmallView loadingImage;
    private ImageView backImage;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the inflated root's own layout parameters are dropped and this
        // LinearLayout's defaults apply.
        addView(inflater.inflate(R.layout.loading_full, null));

        backImage = (ImageView) findViewById(R.id.loading_back);
        // The cast requires loading_anim in the layout to be a LoadingSmallView, otherwise
        // construction fails with ClassCastException.
        loadingImage = (LoadingSmallView) findViewById(R.id.loading_anim);

        // 로딩 중에는 뒤쪽 화면으로 키/터치 입력이 가지 않도록 막습니다.
        backImage.setOnKeyListener(new ImageView.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });

        backImage.setOnTouchListener(new ImageView.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    public void startAnimation() {
        post(new Runnable() {

            @Override
            public void run() {
                backImage.setVisibility(View.VISIBLE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation();
                return;
            }

        });
    }

    public void stopAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                // The inner animation is stopped before either view is hidden.
                loadingImage.stopAnimation();
                backImage.setVisibility(View.GONE);
                loadingImage.setVisibility(View.GONE);
            }

        });
    }
}
