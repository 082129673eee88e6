/*
 * Two no-argument callbacks, named for each drawn event and for the end of playback.
 */
package kr.y2b.pentalk.drawing;

public interface IDrawPlayEventListener {
	public void onDrawEventOccurred();
	public void onDrawPlayFinished();
}
