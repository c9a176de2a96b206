/*
 * Robolectric tests of the app's start, its Setting activity and the contacts upload switched by a
 * preference. Each test first clears the singletons and installs a two-name contacts provider.
 * Tests that need a server start one through TestSupport, which also reruns the application's
 * onCreate, and tearDown stops it. The upload is checked by reading the file the server writes for
 * this device's CUID.
 */
package com.baidu.android.speechengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.baidu.android.common.util.CommonParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/** App start, the settings screen and the contacts upload it switches. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private StandInServer server;
    private TestSupport.ContactsProvider contacts;

    @Before
    public void setUp() {
        // Without this, manager instances from an earlier test would carry over into this
        // application.
        TestSupport.resetSingletons();
        contacts = TestSupport.ContactsProvider.install("Alice", "Bob");
    }

    @After
    public void tearDown() {
        // Not every test starts a server, so the field can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    private String uploaded() throws IOException {
        // The server names each upload after the device's CUID. A missing file gives null, so an
        // absent upload fails the comparison instead of throwing.
        File file = new File(TestSupport.folder("server-data"), "contacts_" + CommonParam.getCUID(TestSupport.app()) + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    @Test
    public void choosingALanguageShowsItsName() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ListPreference language = (ListPreference) setting.findPreference(setting.getString(R.string.sp_language));
        // cmn-Hans-CN is the value the preference holds before any choice.
        assertEquals("cmn-Hans-CN", language.getValue());

        language.setValue("en-US");

        assertEquals("English (US)", language.getSummary());
    }

    @Test
    public void startSyncsThePackListAndUploadsContactsWhenSwitchedOn() throws IOException {
        File packs = TestSupport.folder("packs");
        // The content is not checked; the assert reads only the locale, en-US, that the pack list
        // gives for this file name.
        Files.write(new File(packs, "en-US_v2").toPath(), new byte[3]);
        // The switch is turned on before the server starts, because startServer reruns onCreate,
        // and that start is when this test expects the sync and the upload.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean(TestSupport.app().getString(R.string.sp_upload), true).commit();

        server = TestSupport.startServer(packs, null);

        assertEquals("en-US", TestSupport.app().getLanguagePackManager().getPacks().get(0).getLocale());
        // Names are joined with newlines in provider order.
        assertEquals("Alice\nBob", uploaded());
    }

    @Test
    public void theUploadSwitchStartsAndStopsTheUpload() throws IOException {
        server = TestSupport.startServer(TestSupport.folder("packs"), null);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        CheckBoxPreference upload = (CheckBoxPreference) setting.findPreference(setting.getString(R.string.sp_upload));
        assertFalse(upload.isChecked());

        upload.setChecked(true);
        // The preference change hands its work to the executor, and drain waits for that work
        // before the file is read.
        TestSupport.drain();
        assertEquals("Alice\nBob", uploaded());

        contacts.change("Alice", "Carol");
        // There is no drain here: the upload of the changed names must already be written when
        // change returns.
        assertEquals("Alice\nCarol", uploaded());

        upload.setChecked(false);
        TestSupport.drain();
        // After the switch is off, a further change must leave the last upload as it was.
        contacts.change("Dave");
        assertEquals("Alice\nCarol", uploaded());
    }
}
