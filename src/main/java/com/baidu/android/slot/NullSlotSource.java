/*
 * A slot source that has no values: getValues returns null, and startListening and stopListening
 * do nothing.
 */
package com.baidu.android.slot;

import android.content.Context;

import java.util.List;

final class NullSlotSource extends ObservableSlotSource {

    NullSlotSource(final Context context, final String name, final boolean listening) {
        // Passes false whatever listening is given, so adding or removing observers never starts
        // or stops listening.
        super(context, name, false);
    }

    public final List<String> getValues() {
        return null;
    }

    @Override
    public final void startListening() {
    }

    @Override
    public final void stopListening() {
    }

}
