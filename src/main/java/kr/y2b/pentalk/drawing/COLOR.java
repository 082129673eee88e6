/*
 * Maps the twelve pen colour ids, 1 to 12, to an ARGB colour value for painting and to a normal
 * and a selected drawable resource id. DrawPlayView.setColor passes recorded colour ids through
 * getColorValue. An id outside 1 to 12 falls through every switch, and each method then returns 0.
 */
package kr.y2b.pentalk.drawing;

import android.graphics.Color;

import kr.y2b.pentalk.R;

public class COLOR {

	// Constants
	public static final int BLACK = 1;
	public static final int RED = 2;
	public static final int ORANGE = 3;
	public static final int YELLOW = 4;
	public static final int GREEN = 5;
	public static final int BLUE = 6;
	public static final int PINK = 7;
	public static final int WINE = 8;
	public static final int BROWN = 9;
	public static final int CYAN = 10;
	public static final int VIOLET = 11;
	public static final int ERASER = 12;
	
	// Functions
	public static int getColorValue(final int colorID) {

		// Color.rgb sets alpha to 255, so each listed id gives an opaque colour. ERASER paints
		// white, the same white that DrawPlayView clears its canvas to.
		int color = 0;

		switch (colorID) {
		case BLACK:
			color = Color.BLACK;
			break;
		case RED:
			color = Color.RED;
			break;
		case ORANGE:
			color = Color.rgb(255, 165, 0);
			break;
		case YELLOW:
			color = Color.rgb(253, 255, 51);
			break;
		case GREEN:
			color = Color.rgb(116, 243, 71);
			break;
		case BLUE:
			color = Color.rgb(57, 72, 190);
			break;
		case PINK:
			color = Color.rgb(255, 96, 96);
			break;
		case WINE:
			color = Color.rgb(128, 0, 128);
			break;
		case BROWN:
			color = Color.rgb(160, 82, 45);
			break;
		case CYAN:
			color = Color.CYAN;
			break;
		case VIOLET:
			color = Color.rgb(202, 22, 247);
			break;
		case ERASER:
			color = Color.WHITE;
			break;
		}

		return color;
	}

	public static int getColorImage(final int colorID) {
		// ERASER has no case here, so like an unknown id it returns 0 and callers get no image for
		// it.
		int image = 0;

		switch (colorID) {
		case BLACK:
			image = R.drawable.draw_black;
			break;
		case RED:
			image = R.drawable.red;
			break;
		case ORANGE:
			image = R.drawable.orange;
			break;
		case YELLOW:
			image = R.drawable.draw_yellow;
			break;
		case GREEN:
			image = R.drawable.draw_green;
			break;
		case BLUE:
			image = R.drawable.draw_blue;
			break;
		case PINK:
			image = R.drawable.draw_pink;
			break;
		case WINE:
			image = R.drawable.wine;
			break;
		case BROWN:
			image = R.drawable.brown;
			break;
		case CYAN:
			image = R.drawable.cyan;
			break;
		case VIOLET:
			image = R.drawable.draw_violet;
			break;
		}

		return image;
	}

	public static int getColorSelectedImage(final int colorID) {
		// Uses the same ids and 0 fallback as getColorImage, with the selected-state drawable for
		// each; ERASER again returns 0.
		int image = 0;

		switch (colorID) {
		case BLACK:
			image = R.drawable.draw_black2;
			break;
		case RED:
			image = R.drawable.red_s;
			break;
		case ORANGE:
			image = R.drawable.orange_s;
			break;
		case YELLOW:
			image = R.drawable.draw_yellow2;
			break;
		case GREEN:
			image = R.drawable.draw_green2;
			break;
		case BLUE:
			image = R.drawable.draw_blue2;
			break;
		case PINK:
			image = R.drawable.draw_pink2;
			break;
		case WINE:
			image = R.drawable.wine_s;
			break;
		case BROWN:
			image = R.drawable.brown_s;
			break;
		case CYAN:
			image = R.drawable.cyan_s;
			break;
		case VIOLET:
			image = R.drawable.draw_violet2;
			break;
		}

		return image;
	}

}
