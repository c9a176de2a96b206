package com.baidu.android.slot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of the installed apps that have a launcher activity. Package broadcasts are received
 * at most once at a time, as UriSlotSource registers its observer.
 */
final class AppNameSlotSource extends ObservableSlotSource {

    private volatile boolean registered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyChanged();
        }
    };

    AppNameSlotSource(final Context context, final String name, final boolean listening) {
        super(context, name, listening);
    }

    public final List<String> getValues() {
        PackageManager pm = this.context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> result = new ArrayList<String>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            result.add(info.loadLabel(pm).toString());
        }
        return result;
    }

    public final synchronized void startListening() {
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            this.context.registerReceiver(receiver, filter);
            this.registered = true;
        }
    }

    public final synchronized void stopListening() {
        if (this.registered) {
            this.context.unregisterReceiver(receiver);
            this.registered = false;
        }
    }
}
