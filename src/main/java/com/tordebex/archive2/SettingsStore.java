/*
 * Keeps user settings in a java.util.Properties object that open() fills from .tordebex.properties
 * in the user's home directory, when that file exists. The getters read only that in-memory object
 * and fall back to the caller's default. The setters change only memory. save() replaces the file
 * with the current contents, so calls run in the order open, then get or set, then save.
 */
package com.tordebex.archive2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept between runs, in a properties file in the user's home directory. Changes are
 * written by save().
 */
public class SettingsStore {
    private final File file;
    private final Properties properties = new Properties();

    private SettingsStore(File file) {
        this.file = file;
    }

    /**
     * Loads the stored settings; a missing file gives an empty store.
     */
    public static SettingsStore open() throws IOException {
        SettingsStore store = new SettingsStore(new File(System.getProperty("user.home"), ".tordebex.properties"));
        if (store.file.exists()) {
            InputStream in = new FileInputStream(store.file);
            try {
                store.properties.load(in);
            } finally {
                in.close();
            }
        }
        return store;
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * A value that is not a number reads as the default.
     */
    public int getInt(String key, int defaultValue) {
        try {
            // A missing key gives null, and parseInt(null) throws NumberFormatException, so the
            // default is returned; an out-of-range value such as "3000000000" also reads as the
            // default.
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            // As in getInt, a missing key or a value outside the long range gives the default.
            return Long.parseLong(properties.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        // Only a missing key gives the default; any text other than "true" in any case, such as
        // "yes", reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setString(String key, String value) {
        // Properties rejects a null value with NullPointerException.
        properties.setProperty(key, value);
    }

    public void setInt(String key, int value) {
        properties.setProperty(key, Integer.toString(value));
    }

    public void setLong(String key, long value) {
        properties.setProperty(key, Long.toString(value));
    }

    public void setBoolean(String key, boolean value) {
        properties.setProperty(key, Boolean.toString(value));
    }

    public void save() throws IOException {
        // FileOutputStream truncates the file, and every key in memory is written, including those
        // loaded by open().
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, "TordeBex settings");
        } finally {
            out.close();
        }
    }
}
