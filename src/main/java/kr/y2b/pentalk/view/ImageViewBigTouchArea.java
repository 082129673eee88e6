/*
 * An ImageView whose hit rectangle extends 30 px past its bounds on every side, so bounds
 * (100,100)-(140,140) report (70,70)-(170,170).
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewBigTouchArea extends ImageView {
	
	public ImageViewBigTouchArea(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
    @Override
    public void getHitRect(Rect outRect) {
    	outRect.set(getLeft()-30, getTop()-30, getRight()+30, getBottom()+30);
    }

}
