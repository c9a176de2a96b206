package com.baidu.android.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;

import com.baidu.android.asr.audio.RecorderInputStream;
import com.baidu.android.asr.langpack.LanguagePackManager;
import com.baidu.android.speechengine.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Language model packs on the device, and the microphone stream. */
@RunWith(RobolectricTestRunner.class)
public class AsrTest {

    private static File write(File file, int length) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[length]);
        out.close();
        return file;
    }

    @Test
    public void packsInstallOnlyWhenNewerAndPreinstalledOnesStay() throws IOException {
        Context app = TestSupport.app();
        write(new File(new File(app.getDir("asr", Context.MODE_PRIVATE).getParent(), "lib"), "libBD_asr_model_zh_v3.so"), 4);
        TestSupport.resetSingletons();
        LanguagePackManager packs = LanguagePackManager.getInstance(app);
        File packDir = app.getDir("languagepacks", Context.MODE_PRIVATE);
        Uri v2 = Uri.fromFile(write(new File(TestSupport.folder("downloads"), "en_v2"), 10));
        Uri v1 = Uri.fromFile(write(new File(TestSupport.folder("downloads"), "en_v1"), 5));

        packs.install("en", 1, v1);
        packs.install("en", 2, v2);
        packs.install("en", 1, v1);
        packs.install("fr", 1, Uri.parse("content://downloads/1"));

        assertEquals(2, packs.getPack("en").getVersion());
        assertEquals(10, new File(packs.getPack("en").getPath()).length());
        assertFalse(new File(packDir, "en_v1").exists());
        assertTrue(packs.getPack("zh").isPreInstalled());
        assertNull(packs.getPack("fr"));

        assertTrue(packs.uninstall("en", 2));
        assertTrue(packs.uninstall("zh", 3));

        assertNull(packs.getPack("en"));
        assertFalse(new File(packDir, "en_v2").exists());
        assertNotNull(packs.getPack("zh"));
    }

    @Test
    public void theStreamEndsOnceTheRecorderStopsAndFailsAfterClose() throws IOException {
        byte[] pcm = new byte[101];
        pcm[0] = (byte) 200;
        TestSupport.feedMicrophone(pcm);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4000);
        RecorderInputStream in = new RecorderInputStream(recorder);
        byte[] buffer = new byte[64];
        recorder.startRecording();

        assertEquals(200, in.read());
        assertEquals(64, in.read(buffer));
        assertEquals(36, in.read(buffer));
        assertEquals(0, in.read(buffer));
        recorder.stop();
        assertEquals(-1, in.read(buffer));
        assertEquals(-1, in.read());
        in.close();

        try {
            in.read(buffer);
            fail("read after close");
        } catch (IOException expected) {
        }
    }
}
