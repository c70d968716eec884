/*
 * Third order step: shows the order's generated invoice in a WebView and sends the order. Entering
 * the page through updateDisplay saves the command, disables the activity's send button, shows a
 * blocking progress dialog and broadcasts a build_invoice_document request carrying the command
 * id. notifyCommandInvoiceBuilt later loads the built file, re-enables the button and closes the
 * dialog. sendCommand moves the built invoice into the order's own folder, records the order or
 * quotation id, mails it, queues orders for the server, can clear the cart, then leaves the
 * screen.
 */
package com.elvotia.catalogair.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.OrderActivity;
import com.elvotia.catalogair.PagerFragment;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.EmailHelper;
import com.elvotia.catalogair.helpers.ExceptionHelper;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.PDFBuilder;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.receiver.CatalogairWakeFullReceiver;
import com.elvotia.catalogair.services.BackgroundService;

import java.io.File;
import java.io.IOException;

public class OrderPreviewFragment extends Fragment implements PagerFragment {
    private static final String TAG = "OrderPreviewFragment";
    private WebView webView = null;

    /**
     * Taken from OrderActivity in onActivityCreated; sendCommand does nothing while it is null.
     */
    private Command command = null;
    /**
     * Non-null while a dialog is showing, which is what onSaveInstanceState records.
     */
    private ProgressDialog progressDialog;

    public static OrderPreviewFragment newInstance() {
        return new OrderPreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_cart_preview_fragment, container, false);
        webView = view.findViewById(R.id.webview);
        // The minimal initial scale, combined with overview mode and a wide viewport, lets the
        // invoice page zoom out to fit the view width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        command = ((OrderActivity) getActivity()).getCommand();

        // Restore Progress dialog
        if (savedInstanceState != null) {
            // Shows the dialog again if it was showing when the state was saved, keeping the
            // screen blocked until notifyCommandInvoiceBuilt dismisses it.
            boolean showProgressDialog = savedInstanceState.getBoolean("showProgressDialog", false);
            if(showProgressDialog) {
                showUploadProgressDialog();
            }
        }

        KeyboardHelper.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showProgressDialog", progressDialog != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        KeyboardHelper.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog before the fragment goes away.
        freeResources();
        super.onDestroy();
    }

    private void freeResources() {
        dismissUploadProgressDialog();
    }

    private void showUploadProgressDialog() {
        // Closing an existing dialog first keeps at most one on screen. The new dialog cannot be
        // cancelled by the user, so it stays until code dismisses it.
        if(progressDialog != null) {
            dismissUploadProgressDialog();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.invoiceBuildingInProgress));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissUploadProgressDialog()
    {
        if (progressDialog != null) {
            // Exceptions from dismiss are ignored, and the field is cleared only when dismiss
            // returns normally.
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception e) {
            }
        }
    }

    public void sendCommand() {
        if (command != null) {
            // The invoice built for the current order is moved into a folder for this command,
            // then its order.html is renamed to the invoice path given by OrderHelper.
            String tempFolderPath = OrderHelper.getOrderInvoiceFolderPath(command);
            FileUtils.rename(PDFBuilder.getCurrentOrderInvoiceFolder(), tempFolderPath);

            String invoicePath = OrderHelper.getOrderInvoicePath(getActivity(), command);
            FileUtils.rename(tempFolderPath + File.separator + "order.html", invoicePath);

            try {
                // Quotations and orders keep separate id patterns, each set from this command's
                // order id.
                if (command.isQuotation()) {
                    SettingsHelper.setQuotationIdPattern(command.getOrderId());
                } else {
                    SettingsHelper.setOrderIdPattern(command.getOrderId());
                }

                EmailHelper.sendHTMLMail(getActivity(), command);

                // Only orders, not quotations, are marked TO_SEND, saved and pushed to the server.
                if (!command.isQuotation()) {
                    command.setGlobalStatus(DocumentStatusEnum.TO_SEND);
                    CommandDAO.getInstance().update(command);

                    OrderHelper.sendOrderToServer(getActivity());
                }

                if (SettingsHelper.isClearCartAfterOrderSent()) {
                    CatalogAirApplication.getInstance().resetCartCommandId();

                    // Tells listeners that product quantities changed once the cart id has been
                    // reset.
                    BroadcastHelper.notifyProductQuantityUpdate(getActivity(), -1L, -1);
                }

                // Leaves the order screen once the order has been mailed.
                getActivity().onBackPressed();
            } catch (IOException ex) {
                Crashlytics.logException(ex);
                Log.e(TAG, ExceptionHelper.getMessage(ex));
                // The document could not be read for the mail: the order stays here, unsent.
                Toast.makeText(getActivity(), R.string.sdCardError, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void saveModifications() {}

    private void displayInvoice(String path) {
        webView.loadUrl(TextUtils.isEmpty(path) ? "about:blank" : "file:///" + path);
    }

    @Override
    public void updateDisplay() {
        Log.e("PDF", "start");
        long start = System.currentTimeMillis();

        // The send button stays disabled and the dialog stays up until notifyCommandInvoiceBuilt
        // reports the finished file.
        enableSendButton(false);
        showUploadProgressDialog();
        // Saved first, because the request carries only the command id.
        CommandDAO.getInstance().update(command);

        Intent intent = new Intent(getActivity(), CatalogairWakeFullReceiver.class);
        intent.setAction("build_invoice_document");
        intent.putExtra(BackgroundService.COMMAND_ID, command.getId());
        getActivity().sendBroadcast(intent);

        // Measures only the time to dispatch the request; the build itself finishes later.
        Log.e("PDF", " 0 - " + (System.currentTimeMillis()-start) + "ms");
    }

    public void notifyCommandInvoiceBuilt(String path) {
        displayInvoice(path);
        enableSendButton(true);
        dismissUploadProgressDialog();
    }

    private void enableSendButton(boolean enabled) {
        // Only an OrderActivity host has the right-hand button; with any other host this does
        // nothing.
        if(getActivity() instanceof OrderActivity) {
            ((OrderActivity) getActivity()).enableRightButton(enabled);
        }
    }

    public void notifyCommandSent(boolean sentOK) {}
}
