/*
 * Checks TvApplication's start-up. It must store one UUID in the tv_bootstrap preferences, copy it
 * with the app version and id into Host, and reuse the stored UUID when onCreate runs again.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.zalrotor.library_network.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvApplicationTest {

    @Test
    public void startKeepsOneUuidAcrossLaunchesAndSetsHost() {
        // Robolectric created TvApplication from the manifest and ran its onCreate.
        TvApplication app = (TvApplication) RuntimeEnvironment.getApplication();
        String uuid = app.getSharedPreferences("tv_bootstrap", Context.MODE_PRIVATE).getString("uuid", null);
        assertFalse(uuid == null || uuid.trim().isEmpty());
        assertEquals(uuid, Host.UUID);
        assertEquals("5.0.1", Host.APP_VERSION);
        assertEquals(Host.TV_APP_ID, Host.CURRENT_APP_ID);

        // The next launch reads the kept id instead of making a new one.
        Host.UUID = null;
        app.onCreate();
        assertEquals(uuid, Host.UUID);
        // Exactly one stored entry shows that the second start added nothing beside the uuid.
        assertTrue(app.getSharedPreferences("tv_bootstrap", Context.MODE_PRIVATE).getAll().size() == 1);
    }
}
