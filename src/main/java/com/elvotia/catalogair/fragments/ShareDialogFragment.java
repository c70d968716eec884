/*
 * Builds a shareable copy of the cart and offers to send it by email, either as text or as a PDF.
 * When the dialog is created, a background task reads the cart lines, writes a PDF into an orders
 * folder on external storage, copies product thumbnails there and builds a plain-text summary.
 * Back on the UI thread, the task shows an HTML preview in the web view and puts the text on the
 * clipboard. The two share buttons then read the text, the image copies and the PDF path that the
 * task left in the fields.
 */
package com.elvotia.catalogair.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.PdfHelper;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.utils.ShareBuilder;
import com.elvotia.catalogair.utils.StreamHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	
	public static final String TAG = ShareDialogFragment.class.getSimpleName();

    /**
     * Holds the plain-text order, and is set to null on any PDF write failure; onPostExecute takes
     * null as the error signal.
     */
    private StringBuilder clipBoardBuilder;
    private WebView webView;
    private ProgressBar progressBar;
    private List<Product> products;
    /**
     * Path of the PDF written by the latest run; only the PDF share mode reads it.
     */
    private String pdfFilePath;


    /**
     * Paths of the thumbnail copies in the orders folder, attached only by the text share mode.
     */
    private List<String> orderImages;
    private String template;
    /**
     * Assigned only after a successful preview, so sendEmail uses it as proof that the background
     * fields are filled.
     */
    private ShareBuilder shareBuilder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.share_fragment, null);
        webView = dialogView.findViewById(R.id.shareWebView);
        progressBar = dialogView.findViewById(R.id.progress);
        // When the raw cart template is empty, no task runs: the progress bar stays, and both
        // share buttons do nothing because shareBuilder stays null.
        template = StreamHelper.getContent(getResources().openRawResource(R.raw.cart));
        if(!TextUtils.isEmpty(template)) {
            new CreateClipBoardTask(getActivity()).execute();
        }

        // Both share buttons go to onClick; the close button has no listener, so it only dismisses
        // the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_dialog_title)
                .setView(dialogView)
                .setPositiveButton("As TEXT", this)
                .setNegativeButton(R.string.share_dialog_close, null)
                .setNeutralButton("As PDF", this)
                .create();
    }

    /**
     * Does all file and database work off the UI thread, then updates the views and the clipboard
     * in onPostExecute.
     */
    private class CreateClipBoardTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;

        private CreateClipBoardTask(final Context context) {
            mContext = context;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Each run starts with new lists, so a second run never adds to the previous order.
            clipBoardBuilder = new StringBuilder();
            products = new ArrayList<Product>();
            orderImages = new ArrayList<String>();
            List<CommandLine> commandLines = CommandDAO.getInstance().getCartLines();

            // Empties the orders folder first, so the previous PDF and image copies are gone and
            // only this run's files are attached.
            clearSdFolder();

            Document pdfDocument;
            FileOutputStream pdfStream = null;
            try {
                pdfDocument = new Document();
                // The millisecond timestamp gives each run a new file name.
                pdfFilePath = Environment.getExternalStorageDirectory().getPath() + "/catalog-air.orders/" + System.currentTimeMillis() + ".pdf";
                final File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/catalog-air.orders/");
                // mkdir creates only the last folder level, directly under the external storage
                // root.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File pdfFile = new File(pdfFilePath);

                if(!pdfFile.exists()) {
                    pdfFile.createNewFile();
                }


                pdfStream = new FileOutputStream(pdfFile);
                // The writer must be bound to the document before open(), or nothing reaches the
                // stream.
                PdfWriter.getInstance(pdfDocument, pdfStream);
                pdfDocument.open();

                final PdfHelper pdfHelper = PdfHelper.getInstance();
                pdfHelper.addDocumentTitle(pdfDocument,mContext.getResources().getString(R.string.pdf_title));

                // A single two-column table is filled across the loop and added to the document
                // once, after the last line.
                final PdfPTable pdfPTable = new PdfPTable(2);

                pdfHelper.addEmptyTableRow(pdfPTable, 2, 1);

                final ProductDAO productDAO = ProductDAO.getInstance();
                for (int i = 0; i < commandLines.size(); i++) {
                    // Stops early once the fragment is detached; the PDF is then left unfinished
                    // (its file is closed below), and onPostExecute shows nothing.
                    if(ShareDialogFragment.this.getActivity() == null) {
                        return null;
                    }
                    CommandLine item = commandLines.get(i);
                    // A line whose product is no longer in the catalogue has nothing to share.
                    Product product = productDAO.getById(item.getProductId());
                    if (product == null) {
                        continue;
                    }

                    // The PDF gets the original thumbnail path, or null when there is none, while
                    // the copy goes to orderImages.
                    String path = copyProductImageToSd(product);
                    products.add(product);

                    pdfHelper.addProduct(mContext,pdfDocument, pdfPTable, product, item.getQuantity(), path);

                    // i counts every cart line, including skipped ones.
                    this.appendToClipBoard(clipBoardBuilder, product, item.getQuantity(), i + 1);
                }

                // On an exception before this point, the document is never closed, but the finally
                // block still closes the stream.
                pdfDocument.add(pdfPTable);
                pdfDocument.close();
            } catch (final DocumentException e) {
                Log.e(TAG, "Failed to generate the PDF", e);
                clipBoardBuilder = null;
            } catch (final FileNotFoundException e) {
                Log.e(TAG, "Failed to generate the PDF", e);
                clipBoardBuilder = null;
            } catch (final IOException e) {
                Log.e(TAG, "Failed to generate the PDF", e);
                clipBoardBuilder = null;
            } finally {
                // closeQuietly accepts the null stream left when the failure happens before the
                // stream is opened.
                IOUtils.closeQuietly(pdfStream);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if(ShareDialogFragment.this.getActivity() != null) {
                // A failed write leaves nothing to show or send.
                if (clipBoardBuilder == null) {
                    Toast.makeText(mContext, R.string.sdCardError, Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                    return;
                }
                //To prevent page to be displayed un full screen
                webView.setVisibility(View.VISIBLE);
                webView.getSettings().setUseWideViewPort(false);
                progressBar.setVisibility(View.GONE);
                // The template is filled with the products collected by this run.
                shareBuilder = new ShareBuilder(mContext, template);
                // The asset base URL lets relative references in the HTML load from the app's
                // assets.
                webView.loadDataWithBaseURL("file:///android_asset/", shareBuilder.toString(products), "text/html", "utf-8", null);

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Catalog-Air Order", clipBoardBuilder.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, R.string.order_copied_in_clipboard, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Adds one block per product. For example, name Chair, reference C-12 and quantity 3 give
         * the name label plus " Chair", the reference label plus " C-12", the quantity label
         * directly followed by 3, then a dashed separator line.
         */
        private void appendToClipBoard(final StringBuilder clipBoardBuilder, final Product product, final int quantity, final int index) {
            clipBoardBuilder.append(mContext.getResources().getString(R.string.product_name) + " " + product.getName() + "\n");
            clipBoardBuilder.append(mContext.getResources().getString(R.string.reference) + " " + product.getReference() + "\n");
            clipBoardBuilder.append(mContext.getResources().getString(R.string.quantity) + quantity);
            clipBoardBuilder.append("\n-------------------------\n");
        }
    }

    /**
     * Returns the path of the first thumbnail, or null when there is no product, no thumbnail or
     * no file for it (a sync without images). The copy is named after the product reference, so
     * products sharing a reference overwrite each other's image.
     */
    private String copyProductImageToSd(final Product product) throws IOException {
        if (product != null) {
            final List<String> documentList = product.getThumbnails();
            // The thumbnail is skipped when the first entry is not an existing regular file, for
            // example a path that was never downloaded.
            if (!documentList.isEmpty() && new File(documentList.get(0)).isFile()) {
                final String thumbnailPath = documentList.get(0);
                copyImage(product.getReference(), thumbnailPath);
                return thumbnailPath;
            }
        }
        return null;
    }

    private void copyImage(String reference, String path) throws IOException {
        if(!TextUtils.isEmpty(path)) {
            // When storage is not mounted, nothing is copied and orderImages is unchanged, yet the
            // caller still returns the thumbnail path for the PDF.
            if (storageAvailable()) {
                File sdFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/catalog-air.orders");
                File imageFile = new File(sdFolder, reference + ".jpg");
                copyFile(new File(path), imageFile);
                orderImages.add(imageFile.getPath());
            }
        }
    }

    /**
     * Copies the file with FileUtils, replacing any existing content of the destination.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // The destination is created first if needed, then overwritten by the copy.
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
        FileUtils.copyFile(sourceFile, destFile);

        Log.d(TAG, "File is copied successful!");
    }

    /**
     * Delete the files directly inside a directory; the directory itself is kept.
     *
     * @param directory
     *            Directory to empty.
     */
    public static void deleteDirectory(File directory) throws IOException {
        if (directory.isDirectory()) {
            String[] files = directory.list();

            // File.delete fails on a non-empty subdirectory, so nested content survives; results
            // are ignored.
            for (String fileName : files) {
                File file = new File(directory, fileName);
                file.delete();
            }
        }
    }

    public boolean storageAvailable() {
        String state = Environment.getExternalStorageState();
        // True only for a writable mount; a read-only card counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void clearSdFolder() {
        File sdFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/catalog-air.orders");
        try {
            deleteDirectory(sdFolder);
        } catch (IOException e) {
            Log.e(TAG, "Failed to clear SD folder", e);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Positive means text mode and neutral means PDF mode; the close button never reaches this
        // method.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                sendEmail(false);
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                sendEmail(true);
                break;
        }
    }

    /**
     * Text mode sends the order text plus the copied images; PDF mode sends only the PDF file.
     * Nothing is sent before the background task has shown the preview.
     */
    private void sendEmail(boolean asPdf) {
        if (shareBuilder == null) {
            return;
        }
        // Both modes use SEND_MULTIPLE with a list of stream URIs, so text mode can attach any
        // number of images, including none.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");

        ArrayList<Uri> uris = new ArrayList<Uri>();
        if(!asPdf) {
            // The same text that went to the clipboard becomes the message body.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, clipBoardBuilder.toString());
            for (String file : orderImages) {
                uris.add(Uri.fromFile(new File(file)));
            }
        } else {
            uris.add(Uri.fromFile(new File(pdfFilePath)));
        }
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        // The chooser lets the user pick any app that handles the intent, not only email apps.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
