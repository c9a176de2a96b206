/*
 * Stand-in for the TTS SDK's authorization expiry (an outside SDK that can't be had here), in
 * seconds since the epoch.
 */
package com.sinovoice.hcicloudsdk.common;

public class AuthExpireTime {

    private long expireTime;

    public long getExpireTime() {
        return expireTime;
    }
}
