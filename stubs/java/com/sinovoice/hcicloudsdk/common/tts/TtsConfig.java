/*
 * Stand-in for the TTS SDK's session and synthesis settings (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class TtsConfig extends InitParam {
}
