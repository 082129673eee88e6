/*
 * Passes a contacts reply to DatabaseManager.addContacts on its own thread, so that work runs off
 * the caller's thread.
 */
package kr.y2b.pentalk.thread;

import kr.y2b.pentalk.database.DatabaseManager;

public class ContactThread extends Thread {
	private final DatabaseManager mDb;
	private String mContact = "";

	public ContactThread(DatabaseManager db, String response) {
		mDb = db;
		mContact = response;
	}

	public void run() {
		mDb.addContacts(mContact);
	}
}
