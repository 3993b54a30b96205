/*
 * Writes one value of each supported type, commits, then reads them through a second store
 * instance. It checks that every value comes back with its type, that a key read as the wrong type
 * gives the default, and that an absent key also gives the default.
 */
package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest
{
    @Test
    public void committedValuesComeBackTypedAndOthersGiveTheDefault()
    {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Clearing first keeps values from other runs out of the read-back.
        store.clear();
        // The ampersand, angle bracket and quote check that these characters survive storage and
        // loading.
        store.putString("License", "K&<\"1");
        store.putInt("Zoom", 7);
        store.putLong("Time", 1L << 40);
        store.putFloat("Scale", 1.5f);
        store.putBoolean("FirstStart", true);
        assertTrue(store.commit());

        // A new instance, so the values must come from what commit saved, not from the first
        // store's memory.
        PreferenceStore loaded = new PreferenceStore(RuntimeEnvironment.getApplication());
        assertEquals("K&<\"1", loaded.getString("License", ""));
        assertEquals(7, loaded.getInt("Zoom", 0));
        assertEquals(1L << 40, loaded.getLong("Time", 0));
        assertEquals(1.5f, loaded.getFloat("Scale", 0), 0);
        assertTrue(loaded.getBoolean("FirstStart", false));
        // License holds a string, so reading it as an int gives the default 3 instead of failing.
        assertEquals(3, loaded.getInt("License", 3));
        assertEquals("none", loaded.getString("Missing", "none"));
    }
}
