/*
 * Stand-in for the TTS SDK's synthesis API (an outside SDK that can't be had here). Without an
 * authorization nothing is synthesized: starting the engine, a session or a synthesis returns an
 * error code; stopping and releasing succeed.
 */
package com.sinovoice.hcicloudsdk.api.tts;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.tts.ITtsSynthCallback;

public class HciCloudTts {

    public static int hciTtsInit(String config) {
        return HciCloudSys.ERR_AUTH_REFUSED;
    }

    public static int hciTtsSessionStart(String config, Session session) {
        return HciCloudSys.ERR_AUTH_REFUSED;
    }

    public static int hciTtsSynth(Session session, String text, String config, ITtsSynthCallback callback) {
        return HciCloudSys.ERR_AUTH_REFUSED;
    }

    public static int hciTtsSessionStop(Session session) {
        return 0;
    }

    public static int hciTtsRelease() {
        return 0;
    }
}
