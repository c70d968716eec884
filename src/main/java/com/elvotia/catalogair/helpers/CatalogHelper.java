package com.elvotia.catalogair.helpers;

import android.content.Context;

import com.elvotia.catalogair.models.AbstractDocument;
import com.elvotia.pictbase.ws.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Sync dates of the catalogue. A sync date is the server's update date (DateUtils format,
 * yyyy-MM-dd HH:mm:ss Z) of the newest document received; "0" before the first sync.
 */
public class CatalogHelper {

    /**
     * @return the newest update date of the documents, or current when none is newer
     */
    public static String getLastSyncDate(Context context, List<? extends AbstractDocument> documents, String current) {
        String lastSyncDate = current;
        for (AbstractDocument document : documents) {
            String date = document.getLastUpdateDate();
            if (isNewer(date, lastSyncDate)) {
                lastSyncDate = date;
            }
        }
        return lastSyncDate;
    }

    /**
     * Stores the new sync date of the login when it changed.
     */
    public static void updateLastSyncDate(Context context, String login, String oldSyncDate, String newSyncDate) {
        if (newSyncDate != null && !newSyncDate.equals(oldSyncDate)) {
            AuthDBHelper.updateSyncDate(context, login, newSyncDate);
        }
    }

    private static boolean isNewer(String date, String than) {
        return toDate(date).after(toDate(than));
    }

    /**
     * "0", null or an unreadable date counts as the oldest.
     */
    private static Date toDate(String date) {
        Date res = new Date(Long.MIN_VALUE);
        try {
            if (date != null) {
                res = DateUtils.parseDate(date);
            }
        } catch (ParseException e) {
            // Not a date: the oldest
        }
        return res;
    }
}
