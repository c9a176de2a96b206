/*
 * Content observer that passes each change of its UriSlotSource's uri to notifyChanged, then logs
 * the uri and selfChange flag.
 */
package com.baidu.android.slot;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

final class UriObserver extends ContentObserver {
	private UriSlotSource slotSource;
	UriObserver(final UriSlotSource slotSource, final Handler handler) {
    	// A null handler makes onChange run on a binder thread, so notifyChanged and its observers
    	// run off the main thread.
    	super(null);
		this.slotSource = slotSource;
    }
    
    @Override
    public final void onChange(final boolean selfChange) {
    	super.onChange(selfChange);
    	slotSource.notifyChanged();
    	if(Log.isLoggable("URISlotSource", Log.DEBUG)){
    		Log.d("URISlotSource", String.format("Uri:%1$s onchange selfChange is %2$s", slotSource.uri.toString(), selfChange));
    	}
    }
}
