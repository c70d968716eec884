/*
 * Runs one task per intent on the IntentService worker thread, chosen by the TaskEnum stored under
 * TASK_ID_EXTRA_KEY. The task either sends pending commands to the server or builds the invoice
 * PDF of one command. Results go out as broadcasts through BroadcastHelper, and each intent that
 * reaches the try block releases the wakeful receiver's wake lock in finally.
 */
package com.elvotia.catalogair.services;

import android.app.IntentService;
import android.content.Intent;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.helpers.PDFBuilder;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.receiver.CatalogairWakeFullReceiver;
import com.elvotia.catalogair.services.tasks.CommandSendTask;

import java.util.List;

public class BackgroundService extends IntentService {
    private static final String TAG = "BackgroundService";

    public static final String TASK_ID_EXTRA_KEY = "TASK_ID";
    public static final String COMMAND_ID = null;

    public static final int GENERAL_ERROR = 100;

    public enum TaskEnum {
        SEND_COMMAND,
        BUILD_INVOICE_DOCUMENT,
    }

    public BackgroundService() {
        super("BackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaskEnum taskId = (TaskEnum) intent.getSerializableExtra(TASK_ID_EXTRA_KEY);

        if (taskId == null || taskId.name().equals("")) {
            throw new RuntimeException("Intent extra " + TASK_ID_EXTRA_KEY + " is required");
        }

        try {
            switch (taskId) {
                case SEND_COMMAND:
                    // Without a network connection, nothing is sent and nothing is broadcast.
                    if (NetworkHelper.isConnected(this)) {
                        List<Long> commandIds = CommandDAO.getInstance().getCommandToSend();
                        // Commands are sent one at a time, and each result is broadcast with its
                        // id. An exception stops the loop, so the remaining commands are not tried
                        // in this run.
                        for (Long commandId : commandIds) {
                            boolean res = new CommandSendTask(this).perform(commandId);
                            BroadcastHelper.notifyCommandSent(this, commandId, res);
                        }
                    }
                    break;

                case BUILD_INVOICE_DOCUMENT:
                    long commandId = intent.getLongExtra(COMMAND_ID, -1);
                    Command command = CommandDAO.getInstance().getById(commandId);
                    String documentPath = PDFBuilder.buildPDF(this, command);
                    BroadcastHelper.notifyCommandInvoiceBuilt(this, documentPath);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed build is reported too, with no path, so the order screen closes its dialog.
            if (taskId == TaskEnum.BUILD_INVOICE_DOCUMENT) {
                BroadcastHelper.notifyCommandInvoiceBuilt(this, null);
            }
            return;
        } finally {
            // Runs on success, on a caught failure and after the early return, so the wake lock
            // taken by startWakefulService is released.
            CatalogairWakeFullReceiver.completeWakefulIntent(intent);
        }
    }
}
