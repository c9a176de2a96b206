/*
 * Stand-in for the TTS SDK's synthesis callback (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common.tts;

public interface ITtsSynthCallback {
    boolean onSynthFinish(int sessionId, TtsSynthResult result);
}
