/*
 * Stand-in for the ad SDK's AdView, written so the app compiles without the SDK. It is not the
 * SDK and shows no ads: it only draws a light grey band marked "AD" where the ad would be.
 */
package com.cauly.android.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	/** Height of the band in dp when the layout leaves it to wrap_content. */
	private static final int BAND_HEIGHT_DP = 48;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		super(context);
		init();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		mTextPaint.setColor(Color.rgb(0x55, 0x55, 0x55));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setFakeBoldText(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (BAND_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The baseline is placed so the text's vertical middle sits at the band's middle.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText("AD", getWidth() / 2f, y, mTextPaint);
	}
}
