/*
 * Helpers shared by the app's Robolectric tests. They reset static singletons, and start a
 * StandInServer that the app finds through easr_debug.properties on external storage followed by a
 * fresh onCreate. They also wait for the application's executor and the main looper, feed a
 * shadowed microphone from a byte array, and build a RecognitionService.Callback whose listener
 * records events. ContactsProvider serves display names from a list and tells contacts observers
 * when the list changes. writeDebugConfig both resets the singletons and reruns onCreate, so
 * objects built before it keep the old settings.
 */
package com.baidu.android.speechengine;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;

import com.baidu.android.speechengine.tts.VoiceDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** What the tests share: the host's state, the stand-in server, the microphone and a recognition caller. */
public final class TestSupport {

    /** Clears the process-wide singletons that outlive the application of an earlier test. */
    public static void resetSingletons() {
        // Each field is set by name through reflection, so renaming one of these static fields
        // makes this fail at run time.
        ReflectionHelpers.setStaticField(com.baidu.android.asr.langpack.LanguagePackManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VoiceDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BDRecognitionService.class, "onlineRef", null);
        ReflectionHelpers.setStaticField(BDRecognitionService.class, "offlineRef", null);
    }

    public static SEApplication app() {
        return (SEApplication) RuntimeEnvironment.getApplication();
    }

    /** A temporary folder of this test's own. */
    public static File folder(String name) {
        // Sits under the app's cache directory; mkdirs leaves an existing folder alone, so
        // repeated calls with one name share it.
        File dir = new File(app().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Starts a stand-in server, writes easr_debug.properties that point the app at it, and starts
     * the application again so that its objects read them.
     */
    public static StandInServer startServer(File packs, File transcript) throws IOException {
        // Port 0 lets the server pick a free port, which getPort reads back; server-data is where
        // the tests find what the server received.
        StandInServer server = new StandInServer(0, packs, folder("server-data"), transcript);
        String base = "http://127.0.0.1:" + server.getPort();
        // One base address for the three endpoints: the pack list, recognition and the contacts
        // upload.
        writeDebugConfig("easr.packs.url=" + base + "/packs\neasr.asr.url=" + base + "/asr\neasr.upload.url=" + base + "/upload\n");
        return server;
    }

    public static void writeDebugConfig(String text) throws IOException {
        // Marks external storage as mounted before the file is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "easr_debug.properties"));
        out.write(text.getBytes("UTF-8"));
        out.close();
        // The singletons are cleared first, so onCreate builds new ones that read the file instead
        // of keeping the previous addresses.
        resetSingletons();
        app().onCreate();
        // Work that onCreate started finishes before the caller goes on.
        drain();
    }

    /** Runs what the application's executor and the main looper have queued. */
    public static void drain() {
        try {
            // An empty task submitted last; waiting for it means earlier tasks are done when the
            // executor runs tasks one at a time in order.
            app().getExecutor().submit(new Runnable() {
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout or a failure becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
        // Then runs the main looper's messages, which may include results posted by those tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds the microphone these bytes; then it reads nothing until stopped. */
    public static CountDownLatch feedMicrophone(final byte[] pcm) {
        // Opens on the first read that finds nothing left.
        final CountDownLatch drained = new CountDownLatch(1);
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies at most size bytes from where the last read stopped. For 8000 bytes read
                // 3200 at a time, the reads give 3200, 3200, 1600, then 0.
                int n = Math.min(size, pcm.length - position);
                System.arraycopy(pcm, position, data, offset, n);
                position += n;
                if (n == 0) {
                    drained.countDown();
                    // Once the bytes run out, each read pauses 5 ms and returns 0, so a reading
                    // loop does not spin while it waits to be stopped.
                    sleep(5);
                }
                return n;
            }
        };
        // Every AudioRecord gets this same source, so they share one position.
        ShadowAudioRecord.setSourceProvider(record -> source);
        return drained;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The service's callback to a caller that records what it hears. */
    public static RecognitionService.Callback callback(RecognitionService service, Events events) {
        // Builds the Callback through reflection from the service, the listener and a null
        // attribution source.
        return ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
                ClassParameter.from(RecognitionService.class, service),
                ClassParameter.from(IRecognitionListener.class, events),
                ClassParameter.from(android.content.AttributionSource.class, null));
    }

    /** A recognition caller: each call becomes an event such as "ready", "rms", "error:7" or "results:[a, b]". */
    public static class Events extends IRecognitionListener.Stub {
        /**
         * Every event in arrival order, held under its own lock in add and snapshot.
         */
        public final List<String> all = new ArrayList<String>();
        /**
         * A second copy of the events, which await consumes without touching all.
         */
        private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        private void add(String event) {
            synchronized (all) {
                all.add(event);
            }
            // Added to all first, so an event that await returns is already in all and in any
            // later snapshot.
            queue.add(event);
        }

        /** Waits for the next event that starts with prefix. */
        public String await(String prefix) throws InterruptedException {
            while (true) {
                // Events before the match are taken off the queue and are lost to later awaits,
                // though all keeps them.
                String event = queue.poll(10, TimeUnit.SECONDS);
                // Ten seconds without an event fails the test, with a message naming the prefix
                // and everything heard.
                assertNotNull("no " + prefix + " in " + all, event);
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        }

        public List<String> snapshot() {
            synchronized (all) {
                // A copy, so callers can read it while events keep arriving.
                return new ArrayList<String>(all);
            }
        }

        public void onReadyForSpeech(Bundle params) { add("ready"); }
        public void onBeginningOfSpeech() { add("begin"); }
        public void onRmsChanged(float rms) { add("rms"); }
        public void onBufferReceived(byte[] buffer) { add("buffer"); }
        public void onEndOfSpeech() { add("end"); }
        public void onError(int error) { add("error:" + error); }
        /**
         * Reads the list under the platform's results key; its toString gives the bracketed form,
         * such as [a, b].
         */
        public void onResults(Bundle results) { add("results:" + results.getStringArrayList("results_recognition")); }
        public void onPartialResults(Bundle results) { add("partial:" + results.getStringArrayList("results_recognition")); }
        public void onSegmentResults(Bundle results) { add("segment"); }
        public void onEndOfSegmentedSession() { add("segment-end"); }
        public void onLanguageDetection(Bundle results) { add("language"); }
        public void onEvent(int type, Bundle params) { add("event:" + type); }
    }

    /** The contacts provider: one display name a row. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Rows in insertion order, duplicates included; set and change replace the whole list.
         */
        public final List<String> names = new ArrayList<String>();

        public static ContactsProvider install(String... names) {
            // Registers the provider under the contacts authority, so queries to contacts URIs
            // reach it.
            ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
            provider.set(names);
            return provider;
        }

        public void set(String... names) {
            // Cleared first, so the list holds just the given names.
            this.names.clear();
            for (String name : names) {
                this.names.add(name);
            }
        }

        /** Changes the names and tells the observers of the contacts. */
        public void change(String... names) {
            set(names);
            // Observers registered for the contacts data URI are told that the content changed.
            getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI, projection, selection or sort order gets the same one-column cursor of
            // display names.
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.DISPLAY_NAME });
            for (String name : names) {
                cursor.addRow(new Object[] { name });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes return null or 0 and leave the names unchanged.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
