package kr.y2b.pentalk.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import kr.y2b.pentalk.font.FontManager;

/**
 * A TextView that takes the app font from FontManager. While FontManager has no face loaded it
 * keeps the default typeface.
 */
public class StyledTextView extends TextView {

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Typeface face = FontManager.getInstance().getFontType();
		if (face != null) {
			setTypeface(face);
		}
	}
}
