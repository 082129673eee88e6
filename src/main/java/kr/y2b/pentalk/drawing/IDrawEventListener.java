/*
 * DrawView calls these on each touch down and once each past 2000 and 2300 recorded actions.
 */
package kr.y2b.pentalk.drawing;

public interface IDrawEventListener {
	public void onTouchDownEventOccurred();
	public void onWarningFullEventBuffer();
	public void onFullEventBuffer();
}
