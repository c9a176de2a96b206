/*
 * Robolectric tests that drive BDRecognitionService the way a RecognitionService client would,
 * through a callback wired to a recording Events listener. Audio comes from a shadowed microphone
 * fed 8000 bytes of a fixed pattern; speak waits until all of it has been read, then stops
 * listening. Outcomes are checked from the event strings: the server's transcript as results, no
 * match, a network error when no server listens, a server error for a bad path, error 7 from the
 * offline engine, and silence after cancel.
 */
package com.baidu.android.speechengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Recognition through the app's recognition service, as a caller of android.speech.RecognitionService. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {

    private final byte[] pcm = new byte[8000];
    private BDRecognitionService service;
    private TestSupport.Events events = new TestSupport.Events();
    private RecognitionService.Callback callback;
    private StandInServer server;
    private File transcript;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        for (int i = 0; i < pcm.length; i++) {
            // Byte i is i*7 truncated, for example i=37 gives 259, stored as 3. This lets the
            // server's copy show that the bytes arrived in order and unchanged.
            pcm[i] = (byte) (i * 7);
        }
        transcript = new File(TestSupport.folder("asr"), "transcript.txt");
        // The service is built after the singletons are cleared, so it does not reuse an earlier
        // test's engines.
        service = Robolectric.buildService(BDRecognitionService.class).create().get();
        // Every service call reaches events through this callback.
        callback = TestSupport.callback(service, events);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private Intent online() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
    }

    /** Records the whole utterance, then stops listening. */
    private void speak(Intent intent) throws Exception {
        // The latch opens once the microphone has nothing left to give.
        CountDownLatch drained = TestSupport.feedMicrophone(pcm);
        service.onStartListening(intent, callback);
        // Stopping earlier could cut the utterance, and the server's copy would then not match
        // pcm.
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        service.onStopListening(callback);
    }

    @Test
    public void offlineRecognitionEndsInTheLicenceError() throws Exception {
        // No server is started, and the extra selects the offline engine.
        TestSupport.feedMicrophone(pcm);
        service.onStartListening(online().putExtra("baidu.speechengine.extra.ENGINE", "offline"), callback);

        assertEquals("error:7", events.await("error"));
        // The error arrives without the service ever reporting readiness.
        assertFalse(events.snapshot().contains("ready"));
    }

    @Test
    public void onlineRecognitionSendsTheUtteranceAndGivesTheServersCandidates() throws Exception {
        // Each transcript line becomes one candidate, in order.
        Files.write(transcript.toPath(), "turn on the light\nturn off the light\n".getBytes("UTF-8"));
        server = TestSupport.startServer(TestSupport.folder("packs"), transcript);

        speak(online());

        assertEquals("results:[turn on the light, turn off the light]", events.await("results"));
        List<String> heard = events.snapshot();
        assertEquals("ready", heard.get(0));
        // Readiness comes first, then the first level report; end of speech is second to last,
        // just before the results.
        assertEquals("rms", heard.get(1));
        assertEquals("end", heard.get(heard.size() - 2));
        // The server keeps the received audio as utterance_1.pcm, which must equal pcm.
        assertArrayEquals(pcm, Files.readAllBytes(new File(TestSupport.folder("server-data"), "utterance_1.pcm").toPath()));
    }

    @Test
    public void onlineRecognitionReportsNoMatchForAnEmptyList() throws Exception {
        // The transcript file is never written, which the test expects to give an empty candidate
        // list.
        server = TestSupport.startServer(TestSupport.folder("packs"), transcript);

        speak(online());

        assertEquals("error:" + SpeechRecognizer.ERROR_NO_MATCH, events.await("error"));
    }

    @Test
    public void onlineRecognitionReportsANetworkErrorWhenNothingListens() throws Exception {
        // Binding port 0 and then closing it gives a port number that is very likely free when the
        // request is made.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // writeDebugConfig reruns onCreate, so the service reads this URL.
        TestSupport.writeDebugConfig("easr.asr.url=http://127.0.0.1:" + port + "/asr\n");

        speak(online());

        assertEquals("error:" + SpeechRecognizer.ERROR_NETWORK, events.await("error"));
    }

    @Test
    public void onlineRecognitionReportsAServerErrorForAnUnreadableReply() throws Exception {
        server = TestSupport.startServer(TestSupport.folder("packs"), transcript);
        // The same server, but at a path it does not serve, so the reply cannot be read as
        // results.
        TestSupport.writeDebugConfig("easr.asr.url=http://127.0.0.1:" + server.getPort() + "/missing\n");

        speak(online());

        assertEquals("error:" + SpeechRecognizer.ERROR_SERVER, events.await("error"));
    }

    @Test
    public void noCallbackFollowsCancel() throws Exception {
        Files.write(transcript.toPath(), "hello\n".getBytes("UTF-8"));
        server = TestSupport.startServer(TestSupport.folder("packs"), transcript);
        CountDownLatch drained = TestSupport.feedMicrophone(pcm);
        service.onStartListening(online(), callback);
        assertTrue(drained.await(10, TimeUnit.SECONDS));

        // Cancel comes after the whole utterance was read but before any stopListening.
        service.onCancel(callback);
        int heard = events.snapshot().size();
        // Gives any late callback half a second to appear.
        TestSupport.sleep(500);

        assertEquals(heard, events.snapshot().size());
        // Cancel must also keep the utterance from reaching the server.
        assertFalse(new File(TestSupport.folder("server-data"), "utterance_1.pcm").exists());
    }
}
