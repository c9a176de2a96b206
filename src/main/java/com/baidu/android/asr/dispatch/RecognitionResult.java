/*
 * Holds one decoder outcome: candidate texts, matching scores, and isFinal, which decode sets
 * false only for a result built after a negative native count.
 */
package com.baidu.android.asr.dispatch;

import java.util.ArrayList;

public class RecognitionResult {
    /*
     * 返回分数对应的识别结果。
     */
    public ArrayList<String> texts;

    /**
     * 置信度，目前只填入第一条结果的分数。
     */
    public float[] scores;

    public boolean isFinal;

    public RecognitionResult(ArrayList<String> texts, float[] scores, boolean isFinal) {
        this.texts = texts;
        this.scores = scores;
        this.isFinal = isFinal;
    }
}
