/*
 * Stand-in for the TTS SDK's session handle (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common;

public class Session {
}
