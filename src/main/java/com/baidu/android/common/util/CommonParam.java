package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class CommonParam {

    /**
     * The client id: made once per install and kept in the app's private preferences.
     */
    public static synchronized String getCUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("common_param", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("cuid", cuid).commit();
        }
        return cuid;
    }
}
