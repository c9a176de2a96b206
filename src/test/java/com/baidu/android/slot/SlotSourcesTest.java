/*
 * Robolectric tests of SlotSources and ResourceManager. SlotSources builds word lists from the
 * contacts provider, from the launcher activities and from a fixed index list, and ResourceManager
 * queues the lists that change. Contacts come from TestSupport.ContactsProvider, whose change
 * calls notify observers of the contacts data URI. The tests count what the observable source and
 * the resource manager make of those notices.
 */
package com.baidu.android.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.baidu.android.asr.dispatch.ResourceManager;
import com.baidu.android.speechengine.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The grammar word lists and the queue of changed lists. */
@RunWith(RobolectricTestRunner.class)
public class SlotSourcesTest {

    @Test
    public void contactsAreReadFromTheProvider() {
        // Registers the test provider under the contacts authority, so the source's query sees
        // these two rows in this order.
        TestSupport.ContactsProvider.install("Alice", "Bob");

        assertEquals(Arrays.asList("Alice", "Bob"), SlotSources.createContactSource(TestSupport.app(), false).getValues());
        // The index source takes no context or provider, and the test fixes its size at nine
        // values.
        assertEquals(9, SlotSources.createIndexSource().getValues().size());
    }

    @Test
    public void appNamesAreTheLaunchableAppsLabels() {
        ResolveInfo maps = new ResolveInfo();
        maps.nonLocalizedLabel = "Maps";
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "org.example.maps";
        maps.activityInfo.name = "org.example.maps.Main";
        // The package manager shadow answers launcher queries with this one entry, and its
        // non-localized label is the name the app-name source must report.
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps);

        assertTrue(SlotSources.createAppNameSource(TestSupport.app(), false).getValues().contains("Maps"));
    }

    @Test
    public void observersHearOnlyChangedValues() {
        TestSupport.ContactsProvider contacts = TestSupport.ContactsProvider.install("Alice");
        // Passing true yields a source that follows later provider changes, which the observer
        // count below relies on.
        ObservableSlotSource source = SlotSources.createContactSource(TestSupport.app(), true);
        // A one-element array, because the anonymous observer can only write through an
        // effectively final local.
        final int[] notices = new int[1];
        source.getObservable().addObserver(new Observer() {
            public void update(Observable observable, Object data) {
                notices[0]++;
            }
        });

        contacts.change("Alice", "Bob");
        // The same names again: the expected count of two means this repeat raises no notice,
        // since the values did not change.
        contacts.change("Alice", "Bob");
        contacts.change("Carol");

        assertEquals(2, notices[0]);
    }

    @Test
    public void aChangedSlotIsQueuedOnce() {
        TestSupport.ContactsProvider contacts = TestSupport.ContactsProvider.install("Alice");
        SlotSource source = SlotSources.createContactSource(TestSupport.app(), true);
        ResourceManager resources = new ResourceManager();
        resources.setItems(Collections.singletonList(source));
        // Setting the items queues the new source. takePending hands it over, and as the last
        // assert shows it leaves nothing behind.
        assertEquals(1, resources.takePending().size());

        contacts.change("Bob");
        // Two changes before the next take: the source is queued once, and it carries the latest
        // names.
        contacts.change("Carol");

        List<SlotSource> pending = resources.takePending();
        assertEquals(1, pending.size());
        assertEquals(Arrays.asList("Carol"), pending.get(0).getValues());
        assertEquals(0, resources.takePending().size());
    }
}
