/*
 * Synthesizes text through the HciCloud SDK and streams the audio to a SynthCallback. The first
 * successful synthesize call sets up the SDK system layer: it copies the auth asset, reads the
 * account config from assets, calls hciInit and checks the licence expiry. Every call then
 * initialises the TTS module for the voice at resourcePath, opens a session, runs synthesis and
 * tears both down again. Audio reaches the listener through synthCallback, which also turns the
 * cancelled flag set by cancel() into a stop notice. Speed and pitch are kept as 0..9 levels and
 * sent with every synthesis request.
 */
package com.baidu.android.speechengine.tts;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.api.tts.HciCloudTts;
import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.InitParam;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig;
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam;
import com.sinovoice.hcicloudsdk.common.tts.TtsSynthResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HciCloudTextSynthesizer {

    private static final String TAG = "";

    /**
     * Written by cancel() and read inside the synthesis callback, hence volatile; synthesize
     * resets it before each run.
     */
    private volatile boolean cancelled;
    private Context context;
    /**
     * Engine levels in the range 0..9; volume stays at 5 because nothing in this class assigns it.
     */
    private int volume = 5;
    private int speed = 5;
    private int pitch = 5;
    private SynthCallback listener;
    /**
     * Set once initEngine succeeds; while it is true, later synthesize calls skip SDK system
     * setup.
     */
    private boolean initialized = false;
    /**
     * Full path whose directory part becomes the TTS dataPath and whose last segment becomes the
     * cap key; see getDirectory and getFileName.
     */
    private String resourcePath;

    public HciCloudTextSynthesizer(Context context) {
        // Keeps the application context so the synthesizer does not hold on to an Activity.
        this.context = context.getApplicationContext();
        resourcePath = getLibDir() + File.separator + "";

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HciCloudTextSynthesizer: " + resourcePath);
        }
    }

    /**
     * Maps r onto the engine's 0..9 scale as r*5/100, truncated toward zero and then clamped. For
     * example, r=100 gives 5 and r=50 gives 2 (2.5 truncated). r=250 gives 12, which is clamped to
     * 9, and r=-10 gives -0.5, which truncates to 0.
     */
    public void setSpeed(float r) {
        int i = (int) ((r * 5) / 100);

        if (i < 0) {
            speed = 0;
        } else if (i > 9) {
            speed = 9;
        } else {
            speed = i;
        }
    }

    /**
     * Same mapping as setSpeed: r=180 gives 9, and r=30 gives 1 (1.5 truncated).
     */
    public void setPitch(float r) {
        int i = (int) ((r * 5) / 100);
        if (i < 0) {
            pitch = 0;
        } else if (i > 9) {
            pitch = 9;
        } else {
            pitch = i;
        }
    }

    /**
     * Replaces the voice path used by later synthesize calls; the locale is not consulted and the
     * result is always true.
     */
    public boolean setResourcePath(Locale locale, String path) {
        resourcePath = path;
        return true;
    }


    /**
     * Only one listener is held, so a new one replaces the old.
     */
    public void setCallback(SynthCallback cb) {
        listener = cb;
    }

    /**
     * Runs one synthesis for text. Each failure before synthesis (SDK not initialised, or
     * hciTtsInit or session start returning non-zero) reports onStop and returns. On the synthesis
     * path the end is reported from synthCallback instead. The TTS module is initialised and
     * released inside every call.
     */
    public void synthesize(String text) {
        initEngine();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "isTTSAvailable: " + initialized);
        }

        if (!initialized) {
            if (listener != null) {
                listener.onStop();
            }
            return;
        }

        // dataPath and initCapKeys both come from resourcePath. For example,
        // /x/lib/tts.local.zhangnan.n6 gives the directory /x/lib/ (trailing separator kept) and
        // the key tts.local.zhangnan.n6.
        TtsInitParam initparam = new TtsInitParam();

        initparam.addParam("dataPath", getDirectory(resourcePath));
        initparam.addParam("initCapKeys", getFileName(resourcePath));

        initparam.addParam("fileFlag", "android_so");

        int error = HciCloudTts.hciTtsInit(initparam.getStringConfig());
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HciCloudTts hciTtsInit return value:" + error + ", config "
                  + initparam.getStringConfig());
        }
        if (error != 0) {
            if (listener != null) {
                listener.onStop();
            }
            return;
        }

        Session session = new Session();

        TtsConfig config = new TtsConfig();
        config.addParam("capKey", getFileName(resourcePath));

        String sConfig = config.getStringConfig();
        error = HciCloudTts.hciTtsSessionStart(sConfig, session);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HciCloudTts hciTtsSessionStart return value:" + error + ", sConfig "
                  + sConfig);
        }
        if (error != 0) {
            if (listener != null) {
                listener.onStop();
            }
            // The TTS module was initialised above, so it is released before returning on a
            // session failure.
            HciCloudTts.hciTtsRelease();
            return;
        }

        // Cleared before synthesis so that a cancel() from an earlier run does not cut this one
        // short.
        cancelled = false;
        if (listener != null) {
            // The format is announced before any audio chunk: 16000 Hz, 2 bytes per sample and one
            // channel, in SynthCallback's parameter order.
            listener.onAudioFormat(16000, 2, 1);
        }

        // A fresh config carries the per-request options: encode none plus the stored volume,
        // speed and pitch levels.
        config = new TtsConfig();
        config.addParam("encode", "none");
        config.addParam("volume", Integer.toString(volume));
        config.addParam("speed", Integer.toString(speed));
        config.addParam("pitch", Integer.toString(pitch));

        String synthConfig = config.getStringConfig();
        error = HciCloudTts.hciTtsSynth(session, text, synthConfig, synthCallback);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HciCloudTts hciTtsSynth return value:" + error + ", synthConfig "
                  + synthConfig);
        }

        // Once hciTtsSynth returns, the session is stopped and the TTS module released, so the
        // next call starts again from hciTtsInit.
        HciCloudTts.hciTtsSessionStop(session);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "HciCloudTts hciTtsSessionStop return value:" + error);
        }

        HciCloudTts.hciTtsRelease();
    }

    /**
     * Only sets the flag. It takes effect the next time synthCallback runs, which then returns
     * false to the SDK and reports onStop instead of onFinish on the last chunk.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Drops the listener; the callback and the failure paths check for null and skip notification.
     */
    public void clearCallback() {
        listener = null;
    }

    /**
     * 输出语音播放接口
     */
    private ITtsSynthCallback synthCallback = new ITtsSynthCallback() {
        // Called by the SDK for each chunk of synthesized audio, and each chunk is passed to
        // onAudioData as it arrives. When the SDK reports no more data, the listener gets onStop
        // if cancel() was called and onFinish otherwise. The returned value becomes false once
        // cancelled.
        @Override
        public boolean onSynthFinish(int sessionId, TtsSynthResult ttsSynthResult) {
            if (ttsSynthResult.getVoiceData() != null && listener != null) {
                listener.onAudioData(ttsSynthResult.getVoiceData(),
                        ttsSynthResult.getVoiceData().length);
            }

            if (ttsSynthResult.isHasMoreData() == false) {
                if (cancelled) {
                    if (listener != null) {
                        listener.onStop();
                    }
                } else if (listener != null) {
                    listener.onFinish();
                }
            }
            return !cancelled;
        }
    };

    /**
     * Synchronized so that concurrent synthesize calls do not both run SDK setup. Any previous
     * system instance is released before initSdk. On failure initialized stays false, so the next
     * synthesize tries again.
     */
    private synchronized void initEngine() {
        if (!initialized) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "initPlayerImp");
            }

            HciCloudSys.hciRelease();
            if (initSdk()) {
                initialized = true;
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "TTS init success");
                }
            } else {
                Log.e(TAG, "TTS init failed");
                initialized = false;
            }
        }
    }

    /**
     * Order matters: the auth file must be in the files directory before hciInit, which receives
     * that directory as authPath, and the expiry check needs the system initialised. Returns true
     * only if hciInit and hciGetAuthExpireTime both return 0.
     */
    private boolean initSdk() {

        copyAuthFile();

        Map<String, String> configMap = loadAccountConfig();
        boolean result = initHciSys(configMap);
        if (!result) {
            return false;
        }

        int checkRet = checkAuthExpiry();
        if (0 != checkRet) {
            return false;
        }
        return true;
    }

    /**
     * Reads key=value lines from the TTSAccount.txt asset, skipping lines that start with # and
     * empty lines. A line must split into exactly two parts: appNo=12 is kept, while a=b=c (three
     * parts) is ignored. key= is also ignored, because split drops the trailing empty part and
     * leaves one part. A repeated key keeps its last value.
     */
    private Map<String, String> loadAccountConfig() {
        Map<String, String> configMap = new HashMap<String, String>();
    
        // 读取assets里文本文件
        BufferedReader configReader = null;
        InputStream is = null;
        try {
            // 获取输入流对象，文件名为TTSAccount.txt
            is = context.getResources().getAssets().open("TTSAccount.txt");
        } catch (IOException e) {
    
            e.printStackTrace();
        }
        
        InputStreamReader isr = new InputStreamReader(is);
        configReader = new BufferedReader(isr);
        
        try {
            // 循环取TTSAccount.txt文本文件的内容，TTSAccount.txt的内为键值对组成
            String lineStr = configReader.readLine();
            
            while (lineStr != null) {
                if (!lineStr.startsWith("#") && !lineStr.equalsIgnoreCase("")) {
                    String[] lineArray = lineStr.split("=");
                    if (2 == lineArray.length) {
                        configMap.put(lineArray[0], lineArray[1]);
                    }
                }
    
                lineStr = configReader.readLine();
            }
    
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                configReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return configMap;
    }
    
    /**
     * 初始化HciCloudSys
     * 
     * @return 初始化是否成功
     */
    private boolean initHciSys(Map<String, String> configMap) {

        // configMap.get yields null for any key absent from TTSAccount.txt.
        InitParam initParam = new InitParam();

        initParam.addParam("authPath", context.getFilesDir()
                           .getAbsolutePath());
        initParam.addParam("autoCloudAuth", "");
        initParam.addParam("cloudUrl", configMap.get("cloudUrl"));
        initParam.addParam("platformId", configMap.get("platformId"));
        initParam.addParam("appNo", configMap.get("appNo"));
        initParam.addParam("developerId", configMap.get("developerId"));
        initParam.addParam("developerKey", configMap.get("developerKey"));

        // 获取SdCard状态
        String sdcardState = Environment.getExternalStorageState();
        // 判断SdCard是否存在并且是可用的
        if (Log.isLoggable(TAG, Log.DEBUG) && Environment.MEDIA_MOUNTED.equals(sdcardState)) {

            // Log files are configured only when debug logging is enabled for TAG and external
            // storage is mounted. The parent folder is created first because mkdir creates only
            // the last path segment.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/HciCloudTtsPlayerExample/Log";

            File fileDir = new File(sdPath);
            if (!fileDir.getParentFile().exists()) {
                fileDir.getParentFile().mkdir();
            }

            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            initParam.addParam("logFilePath", sdPath);
            initParam.addParam("logFileCount", "5");
            initParam.addParam("logFileSize", "1024");
            initParam.addParam("logLevel", "5");

        }

        // 将初始化所需要的参数写成一个字符串
        String strConfig = initParam.getStringConfig();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "config: " + strConfig);
        }

        // 初始化引擎
        int ret = HciCloudSys.hciInit(strConfig, context.getApplicationContext());
        // Any non-zero return from hciInit is treated as failure.
        if (ret != 0) {
            Log.e(TAG, "hciInit failed " + ret);
            return false;
        }

        return true;
    }

    /**
     * Copies the HCI_BASIC_AUTH asset into the app files directory only when no file is there yet,
     * so an existing auth file is never overwritten. Errors are logged rather than rethrown, and
     * initSdk continues either way.
     */
    private void copyAuthFile() {
        String strAuthDirPath = context.getFilesDir().getAbsolutePath();
        String strAuthFilePath = strAuthDirPath + "/HCI_BASIC_AUTH";

        // 如果本地授权文件不存在，则拷贝一个授权文件HCI_BASIC_AUTH
        if (!fileExists(strAuthFilePath)) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "validateAuthFile authFilePath " + strAuthFilePath);
            }

            try {
                File file = new File(strAuthFilePath);
                InputStream in = context.getResources().getAssets().open("HCI_BASIC_AUTH");
                FileOutputStream fout = new FileOutputStream(file);
                int length = -1;
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream, which ends the loop; each chunk is
                // written with its actual length.
                while ((length = in.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }
                in.close();
                fout.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 检测当前授权是否过期
     * 
     * @return 获取到期时间的错误code
     */
    private int checkAuthExpiry() {
        // Returns the status of hciGetAuthExpireTime. hciCheckAuth runs when that status is
        // non-zero, or when delta is below 2592000. Its result is only logged and never changes
        // the return value.
        Date dtCurTime = new Date();
        long expireTime = 0;
        long curTime = 0;
        int nRet = 0;
        long delta = 0;
        
        // 获取授权到期时间
        curTime = dtCurTime.getTime() / 1000;
        AuthExpireTime time = new AuthExpireTime();
        nRet = HciCloudSys.hciGetAuthExpireTime(time);
        expireTime = time.getExpireTime();

        // curTime is epoch milliseconds divided by 1000, so delta is the expiry value minus the
        // current time in seconds.
        delta = expireTime - curTime;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "get tts expire time, nRet: " + nRet + ", dtCurTime:" + dtCurTime
                       + ", expireTime: " + expireTime + ", delta: " + delta);
        }

        if (nRet != 0) {

            // 检查授权是否有效
            int authRet = HciCloudSys.hciCheckAuth();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "hciCheckAuth, authRet: " + authRet);
            }

        } else {
            // 到期时间不足30天时检查授权是否有效
            if (delta < 2592000) {
                // 检查授权是否有效
                int authRet = HciCloudSys.hciCheckAuth();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "hciCheckAuth, authRet2: " + authRet);
                }
            }

        }

        return nRet;
    }

    /**
     * True only if the path exists; any exception is mapped to false.
     */
    private boolean fileExists(String filename) {
        boolean result;

        try {
            File f = new File(filename);
            if (f.exists()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns the text after the last separator, so /a/b/key gives key. With no separator,
     * lastIndexOf is -1 and the whole string is returned.
     */
    private String getFileName(String fullPath) {
        return fullPath.substring(fullPath.lastIndexOf(File.separatorChar) + 1, fullPath.length());
    }

    /**
     * Returns the text up to and including the last separator, so /a/b/key gives /a/b/. With no
     * separator the result is an empty string.
     */
    private String getDirectory(String fullPath) {
        return fullPath.substring(0, fullPath.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The lib folder sits next to the directory that getDir returns, inside that directory's
     * parent.
     */
    private String getLibDir() {
        String libDir = context.getDir("", 0).getParent() + File.separator + "lib";
        return libDir;
    }
}
