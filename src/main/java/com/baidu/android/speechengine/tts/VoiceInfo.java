/*
 * Holds one voice's SDK properties, whether it is ready, and the files it needs.
 */
package com.baidu.android.speechengine.tts;

import java.util.List;

public class VoiceInfo {

    public String speaker;
    public String capKey;
    public String lang;
    public String gender;
    
    public boolean ready = false;
    public List<String> fileNames;

}
