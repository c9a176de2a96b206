/*
 * Slot source that reads one column from a content URI, with optional selection, arguments and
 * sort order, and returns each row's string as a value. Listening registers a UriObserver on the
 * URI so content changes reach notifyChanged; the registered flag keeps register and unregister
 * calls in pairs.
 */
package com.baidu.android.slot;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class UriSlotSource extends ObservableSlotSource {

    private String[] selectionArgs;
    private String[] columns;
    private String selection;
    private String sortOrder;
    /**
     * Package-visible so UriObserver can put it in its log line.
     */
    Uri uri;
    private volatile boolean registered = false;
    private ContentObserver observer = new UriObserver(this, null);

    public UriSlotSource(final Context context, final String name, final Uri uri,
	    final String column, final String newSelection, final String[] newSelectionArgs,
	    final String newSortOrder, final boolean listening, final String permission) {
	super(context, name, listening);
	this.uri = uri;
	this.columns = new String[] { column };
	this.selection = newSelection;
	this.selectionArgs = newSelectionArgs;
	this.sortOrder = newSortOrder;
	// A null or empty permission skips the check; otherwise the app must hold that permission, or
	// the constructor throws SecurityException.
	if (!TextUtils.isEmpty(permission)
		&& this.context.getPackageManager().checkPermission(permission,
			this.context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
	    throw new SecurityException("requires " + permission);
	}
    }

    /**
     * Never returns null: a null cursor, a missing column or a SecurityException from the query
     * all give an empty list.
     */
    public final List<String> getValues() {
	List<String> result = new ArrayList<String>();
	try {
	    ContentResolver cr = this.context.getContentResolver();
	    Cursor cs = cr.query(uri, columns, selection, selectionArgs, this.sortOrder);
	    if (cs != null) {
		try {
		    int index = cs.getColumnIndex(this.columns[0]);
		    if (index >= 0) {
			while (cs.moveToNext()) {
			    final String name = cs.getString(index);
			    result.add(name);
			}
		    }
		} finally {
		    // Closes the cursor even when reading a row throws.
		    cs.close();
		}
	    } else {
		if (Log.isLoggable("URISlotSource", Log.DEBUG)) {
		    Log.d("URISlotSource", "getData cursor is null");
		}
	    }
	} catch (SecurityException e) {
	    if (Log.isLoggable("URISlotSource", Log.WARN)) {
		Log.w("URISlotSource", "getData from " + uri + " was denied");
	    }
	}
	if (Log.isLoggable("URISlotSource", Log.DEBUG)) {
	    Log.d("URISlotSource", "getData size is " + result.size());
	}
	return result;
    }

    public final synchronized void startListening() {
	if (Log.isLoggable("URISlotSource", Log.DEBUG)) {
	    Log.d("URISlotSource", "start Listening type is " + getName());
	}
	if (!registered) {
	    // Only the exact URI, not its descendants, triggers the observer, since
	    // notifyForDescendants is false.
	    this.context.getContentResolver().registerContentObserver(uri, false, observer);
	    this.registered = true;
	}
    }

    public final synchronized void stopListening() {
	if (Log.isLoggable("URISlotSource", Log.DEBUG)) {
	    Log.d("URISlotSource", "stop Listening type is " + getName());
	}
	if (this.registered) {
	    this.context.getContentResolver().unregisterContentObserver(observer);
	    this.registered = false;
	}
    }
}
