/*
 * Holds the contacts string given at construction and, when the thread runs, passes it unchanged
 * to DatabaseManager.addContacts; nothing is returned to the caller.
 */
package kr.y2b.pentalk.thread;

import kr.y2b.pentalk.database.DatabaseManager;

/**
 * Stores the /contacts/add response off the main thread.
 */
public class ContactThread extends Thread {
    private final DatabaseManager dbMgr;
    private String mContact = "";

    public ContactThread(DatabaseManager dbMgr, String contact) {
        this.dbMgr = dbMgr;
        mContact = contact;
    }

    public void run() {
        dbMgr.addContacts(mContact);
    }
}
