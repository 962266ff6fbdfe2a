/*
 * Unlike the device's contacts provider, this stub ignores projection, selection and sort order,
 * answers every query by the URI's last segment, and refuses inserts, deletes and updates.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts database (authority com.android.contacts), which Robolectric
 * doesn't keep: it answers PhoneLookup queries from the contacts that a caller adds.
 */
public class Contacts extends ContentProvider {
	private static final Map<String, String> names = new HashMap<String, String>();

	/** Registers the provider for this run, with no contacts. */
	public static void install() {
		names.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(Contacts.class).create(info);
	}

	public static void add(String number, String name) {
		names.put(digits(number), name);
	}

	private static String digits(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String number = uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER });
		String name = names.get(digits(number));
		if (name != null) {
			cursor.addRow(new Object[] { name, number });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
