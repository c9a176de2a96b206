/*
 * Stand-in for one capability (a voice) of the TTS SDK (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common;

import java.util.ArrayList;

public class CapabilityItem {

    private String capKey;
    private ArrayList<CapabilityPropertyItem> propertyList = new ArrayList<CapabilityPropertyItem>();

    public String getCapKey() {
        return capKey;
    }

    public ArrayList<CapabilityPropertyItem> getPropertyList() {
        return propertyList;
    }
}
