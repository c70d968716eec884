/*
 * Keeps app preferences in the default SharedPreferences behind a lazily created singleton.
 * getInstance builds the singleton from the application object; it returns null while that object
 * does not exist and tries again on a later call. Each getter falls back to a default when its key
 * is missing, and each setter writes one key and commits it synchronously.
 */
package com.elvotia.catalogair.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.data.DisplayModeEnum;

public class Settings {

    public static final String EMPTY_STRING = "";
    public static final String PBEXP_NAME = "pbexp_name";
    public static final String PBEXP_SIZE = "pbexp_size";
    public static final String PBEXP_LAST_MODIFIED = "pbexp_last_modified";
    public static final String START_IMPORT = "start_import";
    public static final String PRODUCT_DISPLAY_MODE = "product_display_mode";
    public static final String DEVICE_ID = "device_Id";

    /**
     * Guards the one-time creation in getInstance.
     */
    private static final Object lock = new Object();
    public static Settings instance = null;

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Settings getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            // Lock only when needed
            synchronized (lock) {
                // Double check
                if (instance == null) {
                    // Do not use if application is not initialized
                    if (CatalogAirApplication.getInstance() != null) {
                        instance = new Settings(CatalogAirApplication.getInstance());
                    }
                }
            }
        }

        return instance;
    }

    public Long getPbexpSize()
    {
        // Returns 0 when no size has been stored.
        return preferences.getLong(PBEXP_SIZE, 0);
    }

    public void setPbexpSize(Long pbexpSize)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Unboxing a null Long here throws NullPointerException.
        editor.putLong(PBEXP_SIZE, pbexpSize);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }

    public Long getPbexpLastModified()
    {
        return preferences.getLong(PBEXP_LAST_MODIFIED, 0);
    }

    public void setPbexpLastModified(Long pbexpLastModified)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PBEXP_LAST_MODIFIED, pbexpLastModified);
        editor.commit();
    }

    public String getStartImport()
    {
        return preferences.getString(START_IMPORT, EMPTY_STRING);
    }

    public void setStartImport(String startImport)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(START_IMPORT, startImport);
        editor.commit();
    }

    public DisplayModeEnum getProductDisplayMode()
    {
        // The mode is stored as its ordinal, with LIST's ordinal as the default. The stored number
        // indexes values(), so reordering or removing enum constants changes or breaks the mode
        // read back.
        return DisplayModeEnum.values()[preferences.getInt(PRODUCT_DISPLAY_MODE, DisplayModeEnum.LIST.ordinal())];
    }

    public void setProductDisplayMode(DisplayModeEnum productDisplayMode)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PRODUCT_DISPLAY_MODE, productDisplayMode.ordinal());
        editor.commit();
    }

    public String getDeviceId()
    {
        // An empty string means no device id has been stored.
        return preferences.getString(DEVICE_ID, EMPTY_STRING);
    }

    public void setDeviceId(String deviceId)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.commit();
    }
}
