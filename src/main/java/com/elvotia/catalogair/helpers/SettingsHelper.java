/*
 * Reads and writes app settings in the SharedPreferences that the application singleton returns,
 * caching both that application and its preferences in static fields on first use. Each getter
 * pairs a fixed key with a default that applies when the key is absent. The two ID pattern setters
 * store a value only when OrderHelper accepts it, and the next-ID methods feed the stored pattern
 * to OrderHelper without writing the result back. When no terms folder was stored, a path is built
 * instead, and one method opens the preferences screen.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.PreferencesActivity;

import java.io.File;

public class SettingsHelper {

    /**
     * Filled by the first call to getSharedPreferences and kept from then on; every read and every
     * setter goes through it.
     */
    private static SharedPreferences sharedPreferences = null;
    /**
     * Filled lazily by getEditor, once, from the cached preferences.
     */
    private static SharedPreferences.Editor editor = null;
    /**
     * The application singleton, fetched once; displaySettings does not use it, because its
     * parameter of the same name shadows this field.
     */
    private static CatalogAirApplication context = null;

    // ----------------------------------------------------------------------------------------------------------------------------
    // Mise en cache du préférence manager
    // ----------------------------------------------------------------------------------------------------------------------------
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            // If this call throws, the field stays null and the next call tries again.
            sharedPreferences = getContext().getPreferences();
        }
        return sharedPreferences;
    }

    private static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = getSharedPreferences().edit();
        }
        return editor;
    }

    private static CatalogAirApplication getContext() {
        if (context == null) {
            context = CatalogAirApplication.getInstance();
        }
        return context;
    }


    public static String getDefaultCurrency() {
        // Falls back to the euro sign when no currency was saved.
        return getSharedPreferences().getString("pref_defaultCurrency", "€");
    }

    /**
     * Defaults to true, like the two flags below, so the setting is on until the user turns it
     * off.
     */
    public static boolean displayPrice() {
        return getSharedPreferences().getBoolean("pref_displayPrice", true);
    }

    public static boolean isOrderingEnabled() {
        return getSharedPreferences().getBoolean("pref_enableCommandValidation", true);
    }

    public static boolean isDiscountAllowed() {
        return getSharedPreferences().getBoolean("pref_allowDiscount", true);
    }

    public static String getOrderHeader() {
        // These string settings default to an empty string rather than null, so callers get a
        // usable string even when nothing was saved.
        return getSharedPreferences().getString("pref_orderHeader", "");
    }

    public static String getOrderFooter() {
        return getSharedPreferences().getString("pref_orderFooter", "");
    }

    public static String getEmailCC() {
        return getSharedPreferences().getString("pref_emailCC", "");
    }

    /**
     * A null context does nothing; otherwise the preferences screen is started from the caller's
     * context.
     */
    public static void displaySettings(Context context) {

        // Affichage de la fenêtre des settings
        if (context != null) {
            Intent intent = new Intent(context, PreferencesActivity.class);

            context.startActivity(intent);
        }
    }

    public static String getOrderIdPattern() {
        return getSharedPreferences().getString("pref_orderIdPattern", "");
    }

    public static String getQuotationIdPattern() {
        return getSharedPreferences().getString("pref_quotationIdPattern", "");
    }

    public static void setQuotationIdPattern(String newValue) {

        // An invalid pattern is dropped silently and the old value stays; apply() queues the write
        // without blocking.
        if (OrderHelper.isOrderIdPatternValid(newValue)) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            editor.putString("pref_quotationIdPattern", newValue);
            editor.apply();
        }
    }

    public static void setOrderIdPattern(String newValue) {

        // Same rule as setQuotationIdPattern: invalid input is ignored.
        if (OrderHelper.isOrderIdPatternValid(newValue)) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            editor.putString("pref_orderIdPattern", newValue);
            editor.apply();
        }
    }

    /**
     * The incremented pattern is only returned; this method writes nothing to preferences.
     */
    public static String getNextQuotationId() {

        // Assignation du nouvel identifiant
        String newValue = OrderHelper.incrementOrderId(getQuotationIdPattern());

        // Valeur de retour
        return newValue;
    }

    /**
     * Same as getNextQuotationId, using the order pattern.
     */
    public static String getNextOrderId() {

        // Assignation du nouvel identifiant
        String newValue = OrderHelper.incrementOrderId(getOrderIdPattern());

        // Valeur de retour
        return newValue;
    }

    public static boolean isClearCartAfterOrderSent() {
        return getSharedPreferences().getBoolean("pref_clearCartAfterOrderSentSettingTitle", true);
    }

    public static void setTOSFolder(String tosFolderPath) {
        // Stores any path with no check; passing null removes the key, so getTOSFolder goes back
        // to its built default.
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString("pref_tosFolder", tosFolderPath);
        editor.apply();
    }

    public static String getTOSFolder() {
        // A null default marks the unset case, unlike the empty-string defaults above.
        String tosFolder = getSharedPreferences().getString("pref_tosFolder", null);

        if (tosFolder == null) {

            // Builds the app's external files directory plus "tos". getExternalFilesDir returns
            // null when shared storage is unavailable, and then this method returns null. The
            // built path is not saved.
            File rootPath = CatalogAirApplication.getInstance().getExternalFilesDir(null);
            if (rootPath != null) {
                tosFolder = rootPath + File.separator + "tos";
            }
        }
        return tosFolder;
    }

}
