/*
 * Stand-in for the native speech recognition engine (a JNI library that can't be had here), with the
 * licence server behind GetLicense. The licence server always refuses and no licence verifies, so the
 * decoder calls behind the licence check are never reached: they return a failure code, or nothing.
 */
package com.baidu.speech.easr;

import android.content.Context;

public class easrNativeJni {

    private static final int FAILURE = -1;

    /** The licence server refuses: no licence bytes. */
    public static int GetLicense(Context context, String cuid, String stat, byte[] license) {
        return 0;
    }

    /** No licence verifies; the app id buffer stays untouched. */
    public static int VerifyLicense(Context context, String cuid, byte[] license, int length, byte[] appId) {
        return FAILURE;
    }

    public static void SetLogLevel(int level) {
    }

    public static void Free() {
    }

    public static int LoadRes(String path, String name, String key, String checksum) {
        return FAILURE;
    }

    public static int BuildSlot(String slotData, int length) {
        return FAILURE;
    }

    public static int Initial(String f5, String f6, String f3, String f4, boolean flag) {
        return FAILURE;
    }

    public static int WakeUpInitial(String f5, String f6, String f3, String f4, int flag) {
        return FAILURE;
    }

    public static int WakeUpBuildNet(String slotData, String netFile) {
        return FAILURE;
    }

    public static int ReadLM(String lmName, String name, boolean flag) {
        return FAILURE;
    }

    public static int ReadSlot(String slotName) {
        return FAILURE;
    }

    public static int ReadSlotLink(String linkName) {
        return FAILURE;
    }

    public static int VADDetect(int decoderId, short[] buffer, int length, boolean isLast) {
        return FAILURE;
    }

    public static int GetVadSt(int decoderId) {
        return FAILURE;
    }

    public static int GetVadEd(int decoderId) {
        return FAILURE;
    }

    public static int Decode(int decoderId, short[] buffer, int length, byte[][] results, int maxSize, boolean isLast) {
        return FAILURE;
    }

    public static String GetImmeSentence(int decoderId) {
        return null;
    }

    public static int BuildNet(int id, String netName) {
        return FAILURE;
    }

    public static int BuildNet2(int id, byte[] netData, int length) {
        return FAILURE;
    }

    public static int InitialVAD(int decoderId, float maxSpeechSec, float maxSpeechPauseSec) {
        return FAILURE;
    }

    public static int InitialDecoder(int decoderId, int netId, int beam, double threshold) {
        return FAILURE;
    }

    public static int ResetVAD(int decoderId) {
        return FAILURE;
    }

    public static int ResetDecoder(int decoderId) {
        return FAILURE;
    }

    public static int SetCurrNetTreeID(int decoderId, int treeId, int flag) {
        return FAILURE;
    }
}
