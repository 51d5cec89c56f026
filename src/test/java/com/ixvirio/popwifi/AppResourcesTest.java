/*
 * Checks that the manifest's application class is PopwifiApplication, that every layout in
 * R.layout inflates, and that every XML in R.xml loads as a non-empty preference screen. The
 * resources are listed through reflection over R's public int fields, so resources added later are
 * covered without changing the test.
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The manifest, resources and assets as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    /**
     * An empty preference activity used only as a host for loading each XML resource; it is public
     * and static so Robolectric can create it.
     */
    public static class Screen extends PreferenceActivity {
    }

    @Test
    public void popwifiApplicationIsTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PopwifiApplication);
    }

    @Test
    public void everyLayoutAndPreferenceScreenInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Field layout : R.layout.class.getFields()) {
            // Inflates with a null root, so each layout must stand on its own, and it must give a
            // view.
            assertNotNull(layout.getName(), LayoutInflater.from(app).inflate(layout.getInt(null), null));
        }
        for (Field xml : R.xml.class.getFields()) {
            // A new activity for each XML keeps earlier screens from counting toward the
            // preference count.
            PreferenceActivity activity = Robolectric.buildActivity(Screen.class).create().get();
            activity.addPreferencesFromResource(xml.getInt(null));
            assertTrue(xml.getName(), activity.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }
}
