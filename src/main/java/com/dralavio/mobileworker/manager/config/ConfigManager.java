/*
 * Declares typed reads and writes of named settings by key, plus removal of a key, on top of
 * Manager.
 */
package com.dralavio.mobileworker.manager.config;

import com.dralavio.mobileworker.manager.Manager;

public interface ConfigManager extends Manager {

    String getString(String key);
    int getInt(String key);
    boolean getBoolean(String key);

    void setString(String key, String value);
    void setInt(String key, int value);
    void setBoolean(String key, boolean value);

    void remove(String key);
}
