/*
 * Wraps the native offline recognition engine: it verifies a license, loads language and optional
 * wake-up resources, then runs decoding sessions on a decoder slot shared by all instances.
 * Callers construct it, call init, then pair startDecoding with stopDecoding around calls to
 * getVadState and decode, all of which pass curDecoderId to the engine. The static refCount counts
 * constructed instances, and destroy frees the native engine when it reaches zero. A
 * ResourceManager, if set, supplies a pending language resource and slot data that startDecoding
 * loads only while decoder slots 0 and 1 are free.
 */
package com.baidu.android.asr.dispatch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.util.SpeechUtils;
import com.baidu.android.asr.cache.CacheClearThread;
import com.baidu.android.asr.langpack.LanguagePack;
import com.baidu.android.asr.langpack.LanguagePackManager;
import com.baidu.android.asr.log.LogUtils;
import com.baidu.android.slot.SlotSource;
import com.baidu.speech.easr.easrNativeJni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 这个类是后台进行语音识别的类。
 */
public final class LocalSpeechRecognitionCore {
    private static final String TAG = "SpeechRecognitionCore";

    /**
     * -1 means no slot is held. startDecoding sets it to the acquired slot and stopDecoding resets
     * it.
     */
    private int curDecoderId = -1; // 当前可用的 Decoder id
    private ResourceManager resources;
    /**
     * Set by init from the language pack and used as the prefix of every engine resource path in
     * init and startDecoding.
     */
    private String resourceDir;

    /**
     * One flag per decoder id 0 to 4: 1 when occupied, 0 when free. It is shared by all instances
     * and changed only under the class lock.
     */
    private static int[] decoderSlots = new int[5];
    /**
     * 用来记录的是目前 {@code SpeechRecognitionCore} 被引用的个数
     */
    private static int refCount = 0;
    /**
     * Class-wide, so native initialization from several instances runs one at a time.
     */
    private static Object initLock = new Object(); // 锁，用来阻塞以下函数 init()

    private String libraryDir;
    private Context mContext;
    private LanguagePackManager packManager;

    /**
     * Raises the shared reference count first, so each constructed instance must be balanced by
     * one destroy call. Native logging goes to level 5 when DEBUG logging is enabled for TAG.
     */
    public LocalSpeechRecognitionCore(Context context) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            easrNativeJni.SetLogLevel(5);
        }
        incrementRefCount();
        LogUtils.debug(TAG, "LocalSpeechRecognitionCore refCount: " + refCount);

        // The library directory is the prefix of the wake-up resource paths in init.
        libraryDir = SpeechUtils.getLibraryDir(context);
        // The application context is kept, not the caller's, and init passes it to checkLicense.
        mContext = context.getApplicationContext();
        packManager = LanguagePackManager.getInstance(context);

    }

    /**
     * 检查 license 状态。
     *
     * @param context 应用程序上下文
     * @return 0，成功；1，license 不正确；2，获取 license 失败。
     */
    public static int checkLicense(Context context) {

        /*
         * get license
         */
        byte[] license = SpeechUtils.getLicenseData(context);
        // Sources are tried in order: stored license data, then the bundled asset, then a fetch
        // through the engine. Each later source is tried only when the earlier one gave zero
        // bytes.
        int licLen = license.length;
        LogUtils.debug(TAG, "init getLicenseData len " + licLen);
        if (licLen == 0) {
            license = SpeechUtils.getLicenseDataFromAsset(context);
            licLen = license.length;
            LogUtils.debug(TAG, "init getLicenseDataFromAsset len " + licLen);
        }

        /*
         * verify license
         */
        String cuid = SpeechUtils.getCuid(context);
        int authRet = -1;
        if (licLen == 0) {
            // The fetched license is written into a 2048-byte buffer, with licLen giving how many
            // bytes are valid. It is saved so later calls find it stored, and a failed fetch
            // returns 2.
            license = new byte[2048];
            String stat = SpeechUtils.getStat(context, null);
            licLen = easrNativeJni.GetLicense(context, cuid, stat, license);
            LogUtils.debug(TAG, "easrNativeJni.GetLicense len " + licLen + ", cuid: " + cuid + ", stat: " + stat);
            if (licLen <= 0) {
                return 2;
            }

            SpeechUtils.saveLicenseData(context, license, licLen);
        }

        // VerifyLicense fills a 32-byte buffer. The text before the marker "end" is taken as the
        // app id and starts a cache-clearing thread; without the marker, no thread starts.
        byte[] appIdCode = new byte[32];
        authRet = easrNativeJni.VerifyLicense(context, cuid, license, licLen, appIdCode);
        String appIdCodeString = new String(appIdCode);
        int end = appIdCodeString.indexOf("end");
        if (end != -1) {
            String appId = appIdCodeString.substring(0, end);
            new CacheClearThread(context, appId).start();
        }
        LogUtils.debug(TAG, "easrNativeJni.VerifyLicense authRet " + authRet + ", appIdStr: " + appIdCodeString);
        // Any non-negative authRet returns 0. On -6 a new license is fetched and saved, but the
        // result stays 0 without a second verify. On -5 a fetch is followed by a second verify,
        // returning 1 if that still fails and 2 if the fetch fails. Every other negative value
        // returns 1.
        if (authRet >= 0) {
            // 授权成功，返回 0
        } else if (authRet == -6) {
            license = new byte[2048];
            String stat = SpeechUtils.getStat(context, null).toString();
            licLen = easrNativeJni.GetLicense(context, cuid, stat, license);
            LogUtils.debug(TAG, "easrNativeJni.GetLicense2 len " + licLen + ", cuid: " + cuid + ", stat: " + stat);
            if (licLen > 0) {
                SpeechUtils.saveLicenseData(context, license, licLen);
            }
        } else if (authRet == -5) {
            license = new byte[2048];
            String stat = SpeechUtils.getStat(context, null).toString();
            licLen = easrNativeJni.GetLicense(context, cuid, stat, license);
            LogUtils.debug(TAG, "easrNativeJni.GetLicense3 len " + licLen + ", cuid: " + cuid + ", stat: " + stat);
            if (licLen > 0) {

                SpeechUtils.saveLicenseData(context, license, licLen);
                authRet = easrNativeJni.VerifyLicense(context, cuid, license, licLen, appIdCode);

                LogUtils.debug(TAG, "easrNativeJni.VerifyLicense2 authRet " + authRet);
                if (authRet < 0) {
                    return 1;
                }
            } else {
                return 2;
            }
        } else {
            return 1;
        }

        return 0;
    }

    /**
     * 把所有短语组合起来，生成语法用的 String。
     *
     * @param phrases 一系列短语。
     * @return 能初始化语法（符合引擎要求）的字符串。
     */
    private static String joinPhrases(List<String> phrases) {
        String str = "";
        if (phrases != null && phrases.size() > 0) {
            for (int i = 0; i < phrases.size(); i++) {
                String phrase = phrases.get(i);
                // Phrases of four or more characters are emitted three times: first half, second
                // half (which gets the extra character when the length is odd), then whole. For
                // ["hello", "hi"], "hello" gives "he llo hello " and "hi" gives "hi ", and
                // trimming the final space returns "he llo hello hi". A null or empty list returns
                // "".
                if (phrase.length() >= 4) {
                    str += phrase.substring(0, phrase.length() / 2);
                    str += " ";
                    str += phrase.substring(phrase.length() / 2, phrase.length());
                    str += " ";
                    str += phrase;
                    str += " ";
                } else {
                    str += phrase;
                    str += " ";
                }
            }
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1); // clear the last ' '
            }
        }
        return str;
    }

    /**
     * Splits at the first space only, so "0.87 open the door" gives ["0.87", "open the door"]. A
     * null, empty or space-free string gives an empty list, which callers treat as having no score
     * and text.
     */
    private static List<String> splitPair(String pair) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(pair)) {
            int index = pair.indexOf(' ');
            if (index != -1) {
                list.add(pair.substring(0, index));
                list.add(pair.substring(index + 1, pair.length()));
            }
        }
        return list;
    }

    /**
     * 释放语音识别解码器。
     */
    private static synchronized void releaseDecoder(int id) {
        LogUtils.debug(TAG, "releaseDecoderId: " + id);
        // Ids outside 0 to 4, such as the -1 left when no slot was acquired, are ignored.
        if (id >= 5 || id < 0) {
            return;
        }
        decoderSlots[id] = 0;
    }

    /**
     * Static, so any call lowers the shared count. The native engine is freed only by the call
     * that brings the count to exactly 0.
     */
    public static void destroy() {
        int count = decrementRefCount();
        LogUtils.debug(TAG, "destroy refCount: " + count);
        if (count == 0) {
            easrNativeJni.Free();
        }
    }

    /**
     * Consumes the manager's pending config. takeConfig hands out a copy at most once per update,
     * so a later call without a new config loads nothing and returns false. Returns true only when
     * LoadRes returns 0.
     */
    private boolean loadLanguageResource() {
        synchronized (this) {
            if (resources != null) {
                ResourceManager.ResourceInfo info = resources.takeConfig();
                if (info != null) {
                    int ret = easrNativeJni.LoadRes(info.path, "$ngram_LM_LOOP_CORE", info.key, info.checksum);
                    LogUtils.debug(TAG, "easrNativeJni.LoadRes ret: " + ret);
                    if (ret == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 重建所有slot
     *
     * @return slot的总条数
     */
    private int buildSlots() {
        // Serializes every pending slot into one text and builds it with a single native call.
        // takePending empties the manager's queue whether or not BuildSlot succeeds, and with no
        // manager the method returns 0.
        int count = 0;
        synchronized (this) {
            if (resources == null) {
                return count;
            }
            List<SlotSource> pending = resources.takePending();

            String slotData = "";
            if (pending != null) {
                for (int i = 0; i < pending.size(); i++) {
                    SlotSource slotSource = pending.get(i);
                    if (slotSource == null) {
                        continue;
                    }

                    String name = slotSource.getName();
                    List<String> values = slotSource.getValues();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    if (values != null && values.size() > 0) {
                        // Each slot becomes "$name=\n", one line per non-empty value, then ";\n".
                        // For name "contact" with values ["Tom", ""], the block is
                        // "$contact=\nTom\n;\n".
                        slotData += "$" + name + "=\n";
                        for (int j = 0; j < values.size(); j++) {
                            String value = values.get(j);
                            slotData = !TextUtils.isEmpty(value) ? (slotData + value + "\n") : slotData;
                        }
                        slotData += ";\n";
                    } else {
                        // A slot with no values still gets a block, holding a single fixed sample
                        // phrase.
                        slotData += ("$" + name + "=\n");
                        slotData += ("示例离线语音识别" + "\n");
                        slotData += ";\n";
                    }
                }
            }

            LogUtils.debug(TAG, "setSlotData slotData: " + slotData);
            // With nothing pending the text stays empty, so BuildSlot is skipped and 0 is
            // returned.
            if (!TextUtils.isEmpty(slotData)) {
                count = easrNativeJni.BuildSlot(slotData, slotData.length());
                LogUtils.debug(TAG, "easrNativeJni.BuildSlot count: " + count);
            }
        }
        return count;
    }

    private static synchronized int incrementRefCount() {
        return ++refCount;
    }

    private static synchronized int decrementRefCount() {
        return --refCount;
    }

    /**
     * 标记 Decoder 的空闲状态，只把 0 的作为空闲。
     *
     * @return 前两个 Decoder 中有被占用的时为 true
     */
    private static synchronized boolean isDecoderBusy() {
        // Only slots 0 and 1 count here, and acquireDecoderSlot marks only slot 0.
        return decoderSlots[1] == 1 || decoderSlots[0] == 1;
    }

    /**
     * 占用第 0 个 Decoder。
     *
     * @return Decoder 已被占用时为 -1，否则为 0。
     */
    private static synchronized int acquireDecoderSlot() {
        // Always hands out id 0, so while one session holds it, startDecoding on any instance gets
        // -1 until stopDecoding releases it.
        int id = 0;
        if (decoderSlots[0] == 0) {
            decoderSlots[0] = 1;
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Returns the checkLicense result, and nothing is loaded unless it is 0. Engine loading runs
     * under initLock, so concurrent inits from several instances run one after another.
     */
    public final int init(List<String> phrases, boolean enableWakeUp, String language) {
        int authRet = checkLicense(mContext);
        LogUtils.debug(TAG, "init auth " + authRet);

        if (authRet == 0) {
            synchronized (initLock) {
                // An empty or null language defaults to "cmn-Hans-CN". If the pack manager has no
                // pack for it, resourceDir keeps its previous value.
                if (TextUtils.isEmpty(language)) {
                    language = "cmn-Hans-CN";
                }
                LanguagePack pack = packManager.getPack(language);
                if (pack != null) {
                    resourceDir = pack.getPath();
                }
                /** 预加载各种资源文件 */
                int ret = easrNativeJni.Initial(resourceDir + ":f_5", resourceDir + ":f_6", resourceDir + ":f_3", resourceDir
+ ":f_4", false);
                LogUtils.debug(TAG, "easrNativeJni.Initia ret: " + ret);

                // Wake-up resources come from libraryDir rather than the language pack. The
                // wake-up net is built from the joinPhrases output only when WakeUpInitial returns
                // 0, and its result is only logged.
                if (enableWakeUp) {
                    int result = easrNativeJni.WakeUpInitial(libraryDir + "libw_s_1.so:f_5",
                            libraryDir + "libw_s_1.so:f_6",
                            libraryDir + "libw_s_1.so:f_3", libraryDir + "libw_s_1.so:f_4", 0);
                    LogUtils.debug(TAG, "easrNativeJni.WakeUpInitial result: " + result);

                    if (result == 0) {
                        String netfile = libraryDir + "libw_s_1.so:f_1";
                        String slotData = joinPhrases(phrases);
                        LogUtils.debug(TAG, "setWakeUpSlotData slotData: " + slotData);

                        int nResult = easrNativeJni.WakeUpBuildNet(slotData, netfile);
                        LogUtils.debug(TAG, "easrNativeJni.WakeUpBuildNet result: " + nResult);
                    }
                }
                // The language model, slot and slot-link files are read only after Initial returns
                // 0. A failure there is not reflected in the returned value.
                if (ret == 0) {
                    String lmName = resourceDir + ":f_a";
                    String slotName = resourceDir + ":f_b";
                    String tpName = resourceDir + ":f_c";
                    easrNativeJni.ReadLM(lmName, "$zi_LM_LOOP", false);
                    easrNativeJni.ReadSlot(slotName);
                    easrNativeJni.ReadSlotLink(tpName);
                }
            }
        }
        return authRet;
    }

    /**
     * 获得VAD状态。
     *
     * @param buffer  音频数据。
     * @param len     数据长度。
     * @param isLast  是否是结束音频数据。
     * @return 音频的 VAD 状态。
     */
    public final int getVadState(short[] buffer, int len, boolean isLast) {
        // Maps the engine's VAD report to a state: a VADDetect result of -4 gives 3. Otherwise, a
        // positive GetVadSt with a positive GetVadEd gives 2, a positive start alone gives 1, and
        // no start leaves 4.
        int vadResult = easrNativeJni.VADDetect(curDecoderId, buffer, len, isLast);
        int vadState = 4;
        if (vadResult == -4) {
            vadState = 3;
        } else {
            int vadStart = easrNativeJni.GetVadSt(curDecoderId);
            if (vadStart > 0) {
                int vadEd = easrNativeJni.GetVadEd(curDecoderId);
                if (vadEd > 0) {
                    vadState = 2;
                } else {
                    vadState = 1;
                }
            }
        }

        return vadState;
    }

    /**
     * 解码音频数据。
     *
     * @param buffer  音频数据。
     * @param len     数据长度。
     * @param last    是否是结束音频数据。
     * @param maxsize 结果缓冲区的最大条数。
     * @return {@code RecognitionResult} 识别结果。
     */
    public final RecognitionResult decode(short[] buffer, int len, boolean last, int maxsize) {
        RecognitionResult result = null;
        // The native decoder writes up to maxsize rows of at most 1000 bytes each, each row ending
        // at its first NUL byte.
        byte[][] data = new byte[maxsize][1000];
        int count = easrNativeJni.Decode(curDecoderId, buffer, len, data, maxsize, last);
        // A negative count yields a non-final result built from GetImmeSentence, with one text and
        // one score. It stays null when that sentence is empty or has no space.
        if (count < 0) {
            String immeStr = easrNativeJni.GetImmeSentence(curDecoderId);
            LogUtils.debug(TAG, "immeStr: " + immeStr);
            if (!TextUtils.isEmpty(immeStr)) {
                ArrayList<String> sentences = new ArrayList<String>();

                List<String> list = splitPair(immeStr);
                if (list != null && list.size() >= 2) {
                    float[] conf = new float[1];
                    String score = list.get(0);
                    try {
                        conf[0] = Float.parseFloat(score);
                    } catch (NumberFormatException e) {
                        LogUtils.error(TAG, "e " + e);
                    }

                    sentences.add(list.get(1));
                    result = new RecognitionResult(sentences, conf, false);
                }
            }
        } else if (count > 0) {
            // A positive count yields a final result with one text per row. Only row 0 has a score
            // prefix split off: "0.92 open the door" gives the text "open the door" and scores[0]
            // 0.92. Later rows are kept whole and keep a score of 0.
            ArrayList<String> sentences = new ArrayList<String>();
            float[] conf = new float[count];
            for (int i = 0; i < count; i++) {
                String sen = null;
                // Each row holds its text up to the first NUL byte.
                int end = 0;
                while (end < data[i].length && data[i][end] != 0) {
                    end++;
                }
                try {
                    sen = new String(data[i], 0, end, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                LogUtils.debug(TAG, "sen: " + sen);
                if (i == 0) {
                    List<String> list = splitPair(sen);
                    if (list != null && list.size() >= 2) {
                        String score = list.get(0);
                        try {
                            conf[i] = Float.parseFloat(score);
                        } catch (NumberFormatException e) {
                            LogUtils.error(TAG, "e " + e);
                        }
                        sen = list.get(1);
                    }
                }
                sentences.add(sen);
            }

            result = new RecognitionResult(sentences, conf, true);
        } else {

            // A zero count yields a final result from GetImmeSentence. When that has no score and
            // text, texts is empty and scores holds a single 0.
            ArrayList<String> sentences = new ArrayList<String>();
            float[] conf = new float[1];

            String immeStr = easrNativeJni.GetImmeSentence(curDecoderId);
            LogUtils.debug(TAG, "immeStr0: " + immeStr);
            List<String> list = splitPair(immeStr);
            if (list != null && list.size() >= 2) {
                String score = list.get(0);
                try {
                    conf[0] = Float.parseFloat(score);
                } catch (NumberFormatException e) {
                    LogUtils.error(TAG, "e " + e);
                }
                sentences.add(list.get(1));
            }

            result = new RecognitionResult(sentences, conf, true);

        }
        return result;
    }

    /**
     * Frees the slot so the next startDecoding on any instance can acquire it. Calls to decode or
     * getVadState made afterwards pass -1 to the engine.
     */
    public final void stopDecoding() {
        LogUtils.debug(TAG, "222222222222222 stopDecoding mCurDecorerId: " + curDecoderId);
        releaseDecoder(curDecoderId);
        curDecoderId = -1;
    }

    public final void setResourceManager(ResourceManager res) {
        resources = res;
    }

    /**
     * Returns false and keeps curDecoderId unchanged when slot 0 is already held. Pending language
     * resources and slots are loaded before acquiring, and only when slots 0 and 1 are both free.
     */
    public final boolean startDecoding(int[] scenarios, float maxSpeechSec, float maxSpeechPauseSec, byte[] netData) {
        LogUtils.debug(TAG, "00000000000 startDecoding setScenarios: " + scenarios + ", mCurDecorerId: " + curDecoderId);
        if (!isDecoderBusy()) {
            loadLanguageResource();
            buildSlots();
        }
        int newDecoderId = acquireDecoderSlot();
        LogUtils.debug(TAG, "now get mCurDecorerId: " + curDecoderId + ", newDecoderId " + newDecoderId);
        if (newDecoderId >= 0) {
            curDecoderId = newDecoderId;
            int result = 0;
            int length;
            if (netData == null) {
                length = 0;
            } else {
                length = netData.length;
            }
            // Net bytes from the caller take priority; with null or empty netData, the net is read
            // from the language pack. The build result is only logged and does not affect the
            // return value.
            if (length > 0) {
                result = easrNativeJni.BuildNet2(-1, netData, length);
                LogUtils.debug(TAG, "BuildNet ret: " + result);
            } else {
                String netName = resourceDir + ":f_1";
                result = easrNativeJni.BuildNet(-1, netName);
                LogUtils.debug(TAG, "BuildNet ret: " + result);

            }
            // The VAD limits are applied only when both are positive; otherwise InitialVAD is not
            // called for this session.
            if (maxSpeechSec > 0 && maxSpeechPauseSec > 0) {
                easrNativeJni.InitialVAD(curDecoderId, maxSpeechSec, maxSpeechPauseSec);
                LogUtils.debug(TAG, "InitialVAD maxSpeechSec: " + maxSpeechSec + ", maxSpeechPauseSec: "
                        + maxSpeechPauseSec);
            }
            easrNativeJni.InitialDecoder(curDecoderId, curDecoderId, 2000, 15000.0);
            easrNativeJni.ResetVAD(curDecoderId);
            easrNativeJni.ResetDecoder(curDecoderId);

            // The first scenario is set with flag 0 and each later one with flag 1. An empty array
            // sets none.
            for (int i = 0; i < scenarios.length; i++) {
                easrNativeJni.SetCurrNetTreeID(curDecoderId, scenarios[i], i == 0 ? 0 : 1);
            }
        }

        return newDecoderId >= 0;
    }
}
