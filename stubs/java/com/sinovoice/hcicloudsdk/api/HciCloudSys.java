/*
 * Stand-in for the TTS SDK's system API (an outside SDK that can't be had here). Its authorization
 * always refuses: no expiry time, no valid authorization, and no capability, since the SDK lists only
 * the voices an authorization grants. Starting and releasing the SDK succeed.
 */
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.CapabilityResult;

public class HciCloudSys {

    /** The error code of every refused call. */
    public static final int ERR_AUTH_REFUSED = 1;

    public static int hciInit(String config, Context context) {
        return 0;
    }

    public static int hciRelease() {
        return 0;
    }

    public static int hciGetAuthExpireTime(AuthExpireTime time) {
        return ERR_AUTH_REFUSED;
    }

    public static int hciCheckAuth() {
        return ERR_AUTH_REFUSED;
    }

    public static int hciGetCapabilityList(String type, CapabilityResult result) {
        return ERR_AUTH_REFUSED;
    }
}
