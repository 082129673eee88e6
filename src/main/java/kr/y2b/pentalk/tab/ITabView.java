/*
 * Contract for tab views: show or hide on selection, and receive the host activity.
 */
package kr.y2b.pentalk.tab;

import android.app.Activity;

public interface ITabView {
	
	public void selectTab(boolean isSelected);
	public void setActivity(Activity act);
}
