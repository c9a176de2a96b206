/*
 * Stand-in for the TTS SDK's capability list (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common;

import java.util.ArrayList;

public class CapabilityResult {

    private ArrayList<CapabilityItem> capabilityList;

    public ArrayList<CapabilityItem> getCapabilityList() {
        return capabilityList;
    }
}
