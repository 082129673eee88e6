/*
 * Gives an EditText a hook that sees key events before the input method does: a registered
 * ImeKeyListener may consume an event, and only events it leaves unconsumed go on to the normal
 * pre-IME dispatch.
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CommentEditText extends EditText {
    
    public interface ImeKeyListener {
        
        /**
         * 입력된 Key이벤트가 처리된 경우에는 true를 반환해야 함
         */
        public boolean onKey(KeyEvent event);
    }
    
    private ImeKeyListener mImeKeyListener;

    public CommentEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // With no listener set, every event passes straight through to the default handling.
        if (mImeKeyListener != null && mImeKeyListener.onKey(event)) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
    
    public void setImeKeyListener(ImeKeyListener l) {
        mImeKeyListener = l;
    }
}
