package kr.y2b.pentalk.atom;

/**
 * One notice post: title, body, date string and timestamp. The open state is kept here so it
 * survives row recycling in the notice list. A notice starts closed.
 */
public class Notice {
	private final int postKey;
	private final String title, body, date;
	private final int timestamp;
	private boolean open = false;

	public Notice(int postKey, String title, String body, String date, int timestamp) {
		this.postKey = postKey;
		this.title = title;
		this.body = body;
		this.date = date;
		this.timestamp = timestamp;
	}

	public String getSubject() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getDate() {
		return date;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
