package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Hotspot's log reaches the engine stand-in's log file. */
@RunWith(RobolectricTestRunner.class)
public class HotspotLogTest {
    @Test
    public void hotspotLogReachesTheEngineLogFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Hotspot.hotspotSetLogFileName(ctx, "hotspot-log");
        Hotspot.hotspotLog("HotspotLogTest", "a line for the engine");

        File log = new File(ctx.getExternalFilesDir(null), "hotspot-log.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("HotspotLogTest") && text.contains("a line for the engine"));
    }
}
