/*
 * Robolectric tests of the DownloadOffline screen: listing language packs served from a folder,
 * installing, updating and uninstalling them, and coping with restarts, finished downloads and an
 * unreachable server. The download manager is Robolectric's shadow, which records requests. So
 * fetch copies each requested URL to its destination itself, and complete then delivers
 * ACTION_DOWNLOAD_COMPLETE to the receivers the app declares. Row status is read from the first
 * row's down view, after drain has run the queued work. The PlatformDialogs shadow lets showDialog
 * reach the activity's onCreateDialog, which choose needs in order to find the confirmation
 * dialog.
 */
package com.baidu.android.speechengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

/** The language pack screen against the stand-in pack server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadOfflineTest.PlatformDialogs.class)
public class DownloadOfflineTest {

    /** Robolectric's showDialog(id, args) skips onCreateDialog(id, args): this one keeps Android's. */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        /**
         * The real Activity behind this shadow, which the reflector call below targets.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs the framework's own showDialog rather than the shadow's, so that Android's
            // managed-dialog path, including onCreateDialog(id, args), runs.
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /**
     * Five distinct bytes, so the installed copy can be compared byte for byte with what the
     * server sent.
     */
    private final byte[] pack = { 1, 2, 3, 4, 5 };
    private File packs;
    private StandInServer server;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        packs = TestSupport.folder("packs");
        // The file name carries locale en-US and version 2; the update test renames it to version
        // 3.
        Files.write(new File(packs, "en-US_v2").toPath(), pack);
        // startServer also reruns the application's onCreate, so the app reads the server's
        // addresses.
        server = TestSupport.startServer(packs, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        // Each call builds a new activity, which the restart tests use as a fresh screen; list
        // then refers to the latest one.
        DownloadOffline screen = Robolectric.buildActivity(DownloadOffline.class).setup().get();
        list = (ListView) screen.findViewById(R.id.offline_list);
        // Lets the pack list load on the executor and reach the list before tests read it.
        TestSupport.drain();
    }

    private String status() {
        // Builds row 0's view afresh from the adapter, so its text follows the adapter's current
        // state.
        TextView down = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.down);
        return down.getText().toString();
    }

    /** Taps the first row and the dialog's main button. */
    private void choose() {
        // Tapping row 0 opens the confirmation dialog, which is then the latest dialog shown.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action's work finish before the caller checks the status.
        TestSupport.drain();
    }

    private static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager downloads = (DownloadManager) TestSupport.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Shadow.extract turns the framework request into its shadow, which exposes the URI, the
        // destination and the status.
        return Shadow.extract(shadowOf(downloads).getRequest(id));
    }

    /** Fetches download {@code id} from the server, as the download manager does. */
    private File fetch(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest shadowRequest = request(id);
        // The destination is a file URI, and its path is where the app expects the pack.
        File target = new File(shadowRequest.getDestination().getPath());
        InputStream in = new URL(shadowRequest.getUri().toString()).openStream();
        // Files.copy without options fails if the target already exists.
        Files.copy(in, target.toPath());
        in.close();
        // This status is what the app sees when it queries this download id.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return target;
    }

    /** Fetches download {@code id} and tells the app's receivers that it completed. */
    private File complete(long id) throws Exception {
        File target = fetch(id);
        // setPackage limits the receiver query to this app.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(TestSupport.app().getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The host registers no receiver of the manifest: the test delivers to those it declares, as Android does.
        for (ResolveInfo receiver : TestSupport.app().getPackageManager().queryBroadcastReceivers(done, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(TestSupport.app(), done);
        }
        // Runs any work the receivers queued before the caller inspects the files.
        TestSupport.drain();
        return target;
    }

    @Test
    public void aPackIsDownloadedInstalledAndUninstalled() throws Exception {
        open();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Not installed", status());

        choose();
        assertEquals("Installing", status());
        // The shadow numbers requests from 0, so the first enqueue in this test has id 0.
        File target = complete(0);
        // Downloads land in a subfolder named language inside the app's external downloads folder.
        assertEquals(new File(new File(TestSupport.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "language"),
                "en-US_v2"), target);

        // The installed copy sits in the private languagepacks folder, under its downloaded name.
        File installed = new File(TestSupport.app().getDir("languagepacks", Context.MODE_PRIVATE), "en-US_v2");
        assertArrayEquals(pack, Files.readAllBytes(installed.toPath()));
        assertEquals("Installed", status());

        // On an installed pack, the same tap and confirm uninstalls it.
        choose();
        assertFalse(installed.exists());
        assertEquals("Not installed", status());
    }

    @Test
    public void anUpdateReplacesTheInstalledVersion() throws Exception {
        // Installs version 2 directly through the manager, before any screen exists.
        File pack = Files.write(new File(TestSupport.folder("downloads"), "en-US_v2").toPath(), this.pack).toFile();
        com.baidu.android.asr.langpack.LanguagePackManager.getInstance(TestSupport.app())
                .install("en-US", 2, android.net.Uri.fromFile(pack));
        // Renaming the served file makes the server offer version 3, which the screen must report
        // as an update.
        Files.move(new File(packs, "en-US_v2").toPath(), new File(packs, "en-US_v3").toPath());

        open();
        assertEquals("Update available", status());
        choose();
        complete(0);

        // After the update, the folder holds the new version and nothing else.
        assertArrayEquals(new String[] { "en-US_v3" },
                TestSupport.app().getDir("languagepacks", Context.MODE_PRIVATE).list());
        assertEquals("Installed", status());
    }

    @Test
    public void aQueuedDownloadSurvivesARestartOfTheScreen() throws Exception {
        // Another app's download first, so that the pack's job is not number 0.
        DownloadManager downloads = (DownloadManager) TestSupport.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // This enqueue takes id 0, so the pack's download becomes id 1.
        downloads.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/other")));
        open();
        choose();
        // With the pack's job marked pending, the reopened screen sees it as still queued rather
        // than finished.
        request(1).setStatus(DownloadManager.STATUS_PENDING);

        // A second screen has to pick up the existing job, and complete then finishes job 1.
        open();
        complete(1);

        assertEquals("Installed", status());
    }

    @Test
    public void aDownloadThatFinishedWhileTheAppWasAwayIsInstalled() throws Exception {
        open();
        choose();
        // The file is fetched and marked successful, but no completion broadcast is sent.
        fetch(0);

        // Only the reopened screen can find the finished job.
        open();

        assertEquals("Installed", status());
    }

    @Test
    public void aClosedScreenNoLongerWatchesThePacks() {
        // Runs the whole activity lifecycle; after the drain the manager must have no observers
        // left.
        Robolectric.buildActivity(DownloadOffline.class).setup().destroy();
        TestSupport.drain();

        assertEquals(0, TestSupport.app().getLanguagePackManager().countObservers());
    }

    @Test
    public void theSavedListServesWhenTheServerIsUnreachable() {
        // The server is stopped before the screen opens, so the single row below cannot come from
        // a live request.
        server.stop();

        open();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Not installed", status());
    }
}
