/*
 * Plays a frame-by-frame flip animation held in the card_flip drawable, which init installs as the
 * view's background and keeps as flipAnimation. startAnimation shows the view and starts the
 * frames; stopAnimation hides it with GONE and stops them. Both use View.post, so the change runs
 * later on the UI thread, in the order the calls were posted.
 */
package kr.y2b.pentalk.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kr.y2b.pentalk.R;

public class CardFlipView extends ImageView {
    private AnimationDrawable flipAnimation;

    public CardFlipView(Context context) {
        super(context);
        init(context);
    }

    public CardFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setImageBitmap(null);
        setBackgroundResource(R.drawable.card_flip);
        // The cast requires card_flip to resolve to an AnimationDrawable; any other drawable type
        // fails here with ClassCastException.
        flipAnimation = (AnimationDrawable) getBackground();
        setVisibility(View.VISIBLE);
    }

    public void startAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                if (flipAnimation != null) {
                    flipAnimation.start();
                }
            }
        });
    }

    public void stopAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                flipAnimation.stop();
            }
        });
    }
}
