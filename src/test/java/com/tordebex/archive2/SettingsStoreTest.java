/*
 * Checks that SettingsStore keeps string, int, boolean and long values across save and a fresh
 * open, and returns the given default for keys never set. user.home points at the JUnit temp
 * folder during the test, so open and save use that folder; finally restores it.
 */
package com.tordebex.archive2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsStoreTest {
    @TempDir
    File home;

    @Test
    void settingsSurviveSaveAndOpen() throws IOException {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            SettingsStore store = SettingsStore.open();
            // Before any save the key is absent, so the default -2 comes back.
            assertEquals(-2, store.getLong("timeexpired", -2));
            store.setString("lookfeel", "javax.swing.plaf.metal.MetalLookAndFeel");
            store.setInt("lookfeel_fontdiff", -2);
            store.setBoolean("license_accepted", true);
            store.setLong("timeexpired", 1234567890123L);
            store.save();

            store = SettingsStore.open();
            assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", store.getString("lookfeel", null));
            assertEquals(-2, store.getInt("lookfeel_fontdiff", 0));
            assertEquals(true, store.getBoolean("license_accepted", false));
            assertEquals(1234567890123L, store.getLong("timeexpired", -2));
            assertEquals(7, store.getInt("history_total", 7));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
