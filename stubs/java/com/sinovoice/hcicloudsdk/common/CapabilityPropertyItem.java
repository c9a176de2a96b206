/*
 * Stand-in for one property of a TTS SDK capability (an outside SDK that can't be had here).
 */
package com.sinovoice.hcicloudsdk.common;

public class CapabilityPropertyItem {

    private String propertyName;
    private String propertyValue;

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
