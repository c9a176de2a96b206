/*
 * Stand-in for the TTS SDK's synthesis result (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common.tts;

public class TtsSynthResult {

    private byte[] voiceData;
    private boolean hasMoreData;

    public byte[] getVoiceData() {
        return voiceData;
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }
}
