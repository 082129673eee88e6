/*
 * Keeps one shared instance, created lazily on the first getInstance call, through which callers
 * read a Typeface held in a static field.
 */
package kr.y2b.pentalk.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
	private static FontManager mInstance = null;
	private static Typeface mFace = null;
	private Context mContext = null;
	
	private FontManager() {
		return;
	}
	
	public final static FontManager getInstance() {
		if (mInstance == null) {
			mInstance = new FontManager();
		}
		return mInstance;
	}
		
	public Typeface getFontType() {
		return mFace;
	}
}
