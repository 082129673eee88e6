package kr.y2b.pentalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The device's phone book for the tests (App.device registers it): the rows the contacts provider returns. */
public class PhoneBook extends ContentProvider {
	public static final List<String[]> entries = new ArrayList<String[]>();
	/** The rows last handed out, which the app must close. */
	public static Cursor last;

	public static void add(String name, String number) {
		entries.add(new String[] { number, name });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Data.DATA1, ContactsContract.PhoneLookup.DISPLAY_NAME });
		for (String[] e : entries) {
			c.addRow(e);
		}
		return last = c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
