package com.baidu.android.recognition;

import java.util.List;

public class RecognitionResult
{
    public String transcript;
    public float confidence;
    /**
     * -1 means no score was parsed. Final results with a negative score are dropped.
     */
    public int score = -1;
    public List<String> words = null;
}
