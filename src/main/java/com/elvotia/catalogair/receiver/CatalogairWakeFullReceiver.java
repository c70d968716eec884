/*
 * Turns three custom broadcast actions into background service starts. Catalog synchronization
 * goes to ImportService; command sending and invoice building go to BackgroundService with a task
 * id. Each start goes through startWakefulService, which keeps the device awake until the service
 * calls completeWakefulIntent with the same intent.
 */
package com.elvotia.catalogair.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.elvotia.catalogair.services.BackgroundService;
import com.elvotia.catalogair.services.ImportService;

public class CatalogairWakeFullReceiver extends WakefulBroadcastReceiver {
    public static final String CATALOG_SYNCHRO = "catalog_synchro";
    public static final String SEND_COMMAND = "send_command";
    public static final String BUILD_INVOICE_DOCUMENT = "build_invoice_document";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null input, an empty action or an action other than the three constants starts
        // nothing.
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals(CATALOG_SYNCHRO)) {
            Intent serviceIntent = new Intent(context, ImportService.class);
            // Copies only the four sync extras. Missing flags become false, and a missing login or
            // password stays null, which ImportService treats as a reason to skip the sync.
            serviceIntent.putExtra(ImportService.WITH_IMAGES, intent.getBooleanExtra(ImportService.WITH_IMAGES, false));
            serviceIntent.putExtra(ImportService.USE_INCREMENT_SYNC, intent.getBooleanExtra(ImportService.USE_INCREMENT_SYNC, false));
            serviceIntent.putExtra(ImportService.LOGIN, intent.getStringExtra(ImportService.LOGIN));
            serviceIntent.putExtra(ImportService.PASSWORD, intent.getStringExtra(ImportService.PASSWORD));
            startWakefulService(context, serviceIntent);

        } else if (action.equals(SEND_COMMAND)) {
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.putExtra(BackgroundService.TASK_ID_EXTRA_KEY, BackgroundService.TaskEnum.SEND_COMMAND);
            startWakefulService(context, serviceIntent);

        } else if (action.equals(BUILD_INVOICE_DOCUMENT)) {
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.putExtra(BackgroundService.TASK_ID_EXTRA_KEY, BackgroundService.TaskEnum.BUILD_INVOICE_DOCUMENT);
            // A missing command id becomes -1 before it is passed on.
            serviceIntent.putExtra(BackgroundService.COMMAND_ID, intent.getLongExtra(BackgroundService.COMMAND_ID, -1));
            startWakefulService(context, serviceIntent);
        }
    }

}
