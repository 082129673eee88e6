/*
 * Maps the three stroke ids to a line width in standard 800-unit canvas terms and to normal and
 * selected drawable resources; an unknown id yields 0 from every method.
 */
package kr.y2b.pentalk.drawing;

import kr.y2b.pentalk.R;

public class STROKE {
	public static final int SMALL = 1;
	public static final int MEDIUM = 2;
	public static final int LARGE = 3;

	public static int getStrokeValue(int strokeId) {
		int stroke = 0;

		switch(strokeId) {
		// DrawView divides these widths by its canvas ratio, e.g. 8 becomes 4.8 px on a 480 px
		// view.
		case SMALL: stroke = 8; break;
		case MEDIUM: stroke = 30; break;
		case LARGE: stroke = 90; break;
		}

		return stroke;
	}
	
	public static int getStrokeImage(int strokeId) {
		int image = 0;
		
		switch(strokeId) {
		case SMALL: image = R.drawable.draw_small; break;
		case MEDIUM: image = R.drawable.draw_mid; break;
		case LARGE: image = R.drawable.draw_large; break;
		}
		
		return image;
	}
	
	public static int getStrokeSelectedImage(int strokeId) {
		int image = 0;
		
		switch(strokeId) {
		case SMALL: image = R.drawable.draw_small2; break;
		case MEDIUM: image = R.drawable.draw_mid2; break;
		case LARGE: image = R.drawable.draw_large2; break;
		}
		
		return image;
	}
}
