package kr.y2b.pentalk.communication;

/**
 * Callback target for communication with server.
 */
public interface ICommunicationCallback {
	public void onResponseCommunication(String uri, boolean success, String message);
}
