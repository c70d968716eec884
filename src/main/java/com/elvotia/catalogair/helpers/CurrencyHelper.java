package com.elvotia.catalogair.helpers;

/**
 * Currency of the prices.
 */
public class CurrencyHelper {

    /**
     * @return the currency chosen in the settings
     */
    public static String getCurrency() {
        return SettingsHelper.getDefaultCurrency();
    }
}
