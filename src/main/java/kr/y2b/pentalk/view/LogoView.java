/*
 * A layout that shows the new-activity count from the database in its number child and opens
 * StreamActivity when tapped. While attached to a window it listens to the shared ActivityStream
 * and refreshes on each change. Clicks are turned off when there are no new activities and the
 * stream is empty.
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.StreamActivity;
import kr.y2b.pentalk.c2dm.ActivityStream;
import kr.y2b.pentalk.database.DatabaseManager;

public class LogoView extends RelativeLayout implements ActivityStream.ActivityStreamListener {

	OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {

			final Intent intent = new Intent(getContext(), StreamActivity.class);
			getContext().startActivity(intent);

		}

	};

	public LogoView(final Context context, final AttributeSet attr) {
	    super(context, attr);
	
		setOnClickListener(mOnClickListener);

		// When the layout is inflated from XML, its children are added after the constructor runs,
		// so the number view may not exist yet and onChange skips; the call on attach does the
		// update again.
		onChange();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ActivityStream.getInstance().addListener(this);
	
		onChange();				
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		ActivityStream.getInstance().removeListener(this);
	}

	@Override
	public void onChange() {
		final TextView number = (TextView) findViewById(R.id.number);
        final int size = DatabaseManager.getInstance().getNewActivityCount();
		if (number != null) {
			number.setText(String.valueOf(size));
			if (size == 0) {		
				number.setVisibility(View.GONE);
				if (ActivityStream.getInstance().getActivities().size() == 0) {
					setOnClickListener(null);
				} else {
					setOnClickListener(mOnClickListener);
				}
			} else {
				number.setVisibility(View.VISIBLE);
				setOnClickListener(mOnClickListener);
			}
		} 
	}
}
