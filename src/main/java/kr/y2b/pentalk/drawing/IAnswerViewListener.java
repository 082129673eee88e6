/*
 * Callback with a single method that receives an AnswerEvent.
 */
package kr.y2b.pentalk.drawing;

public interface IAnswerViewListener {
	public void onAnswerEventOccurred(AnswerEvent event);
}
