/*
 * Stand-in for the TTS SDK's parameter list (an outside SDK that can't be had here): keeps the pairs
 * in the order added and joins them as key=value, separated by commas.
 */
package com.sinovoice.hcicloudsdk.common;

import java.util.ArrayList;
import java.util.List;

public class InitParam {

    private final List<String> params = new ArrayList<String>();

    public void addParam(String key, String value) {
        params.add(key + "=" + value);
    }

    public String getStringConfig() {
        StringBuilder config = new StringBuilder();
        for (String param : params) {
            if (config.length() > 0) {
                config.append(',');
            }
            config.append(param);
        }
        return config.toString();
    }
}
