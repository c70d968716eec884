/*
 * Robolectric tests of the cart after a login through AppDriver. Products go into the cart through
 * a quantity dialog opened from list rows, grid cells and the product detail. The cart tab lists
 * and edits the lines, and the share menu writes a PDF, previews HTML, copies text and sends it.
 * Each check reads the cart back from CommandDAO and ProductDAO and compares it with what the
 * screen shows. Rows are built through the adapters with helpers shared with CatalogBrowseTest,
 * and idleLoaders is called after each action that changes the data on screen.
 */
package com.elvotia.catalogair;

import static com.elvotia.catalogair.CatalogBrowseTest.detail;
import static com.elvotia.catalogair.CatalogBrowseTest.panel;
import static com.elvotia.catalogair.CatalogBrowseTest.row;
import static com.elvotia.catalogair.CatalogBrowseTest.shownList;
import static com.elvotia.catalogair.CatalogBrowseTest.tabs;
import static com.elvotia.catalogair.CatalogBrowseTest.texts;
import static com.elvotia.catalogair.services.AppDriver.idleLoaders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elvotia.catalogair.adapters.CartAdapter;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.fragments.ShareDialogFragment;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.services.AppDriver;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The cart (the current basket) filled from the catalogue through the quantity dialog,
 * the cart tab, and sharing the cart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class CartTest {

    private HomeActivity home;

    @Before
    public void login() throws Exception {
        // Every test starts from a fresh login, and the loaders are idled so the catalogue lists
        // are filled before the test reads them.
        home = AppDriver.login();
        idleLoaders();
    }

    /** In the quantity dialog shown last: the start quantity, then taps the buttons and OK. */
    static String answer(int... buttons) {
        // Idling first lets the dialog opened by the caller's click exist before it is fetched as
        // the latest dialog.
        idleLoaders();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView quantity = dialog.findViewById(R.id.quantityValue);
        // The start value is read before any tap. This lets callers check where the dialog began:
        // 1 for a new line, or the line's current quantity when it is opened from the cart.
        String start = quantity.getText().toString();
        for (int button : buttons) {
            dialog.findViewById(button).performClick();
        }
        // The positive button commits the quantity. Idling afterwards lets the cart and the rows
        // refresh before the caller asserts.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleLoaders();
        return start;
    }

    /** The cart's lines: product name and quantity. */
    private static Map<String, Integer> cart() {
        Map<String, Integer> cart = new LinkedHashMap<String, Integer>();
        // Keys are product names in getCartLines order. Two lines of the same product would
        // collapse into one entry.
        for (CommandLine line : CommandDAO.getInstance().getCartLines()) {
            cart.put(ProductDAO.getInstance().getById(line.getProductId()).getName(), line.getQuantity());
        }
        return cart;
    }

    /**
     * Arguments alternate name then quantity; for example lines("Claw hammer", 2) gives {Claw
     * hammer=2}. An odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
     * ClassCastException.
     */
    private static Map<String, Integer> lines(Object... nameAndQuantity) {
        Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < nameAndQuantity.length; i += 2) {
            lines.put((String) nameAndQuantity[i], (Integer) nameAndQuantity[i + 1]);
        }
        return lines;
    }

    /**
     * The label reads "Cart" when the product has no line and "Cart (n)" when its line has
     * quantity n.
     */
    private static String cartButton(AbsListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.cart_btn)).getText().toString();
    }

    /** Adds the product of a row of the catalogue's product list through its quantity dialog. */
    static void addFromList(HomeActivity home, int position, int... buttons) {
        // Always uses page 0, the products page, so the position counts rows of the catalogue as
        // currently filtered.
        row(shownList(home, 0), position).findViewById(R.id.cart_btn).performClick();
        answer(buttons);
    }

    @Test
    public void addFromListGridAndDetailThroughTheQuantityDialog() {
        row(shownList(home, 0), 0).findViewById(R.id.cart_btn).performClick();
        // From a start of 1, plus, plus, minus gives 2. That becomes the Claw hammer line and the
        // row's button label.
        assertEquals("1", answer(R.id.quantityPlus, R.id.quantityPlus, R.id.quantityMinus));
        assertEquals(lines("Claw hammer", 2), cart());
        assertEquals("Cart (2)", cartButton(shownList(home, 0), 0));

        panel(home).getView().findViewById(R.id.displayMode).performClick();
        idleLoaders();
        AbsListView grid = shownList(home, 0);
        // In the grid, a long click on a cell also opens the quantity dialog, and OK with no taps
        // keeps the start value of 1.
        row(grid, 1).performLongClick();
        answer();
        assertEquals(lines("Claw hammer", 2, "Hand saw", 1), cart());
        // The cell is rebuilt from the adapter, so its quantity badge shows the cart as it is
        // after the dialog closed.
        View cell = row(shownList(home, 0), 1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.quantityText).getVisibility());
        assertEquals("1", ((TextView) cell.findViewById(R.id.quantityText)).getText().toString());

        // The detail's button: reset, minus stops at 0, then plus.
        row(grid, 2).performClick();
        detail(home).findViewById(R.id.cart).performClick();
        idleLoaders();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.quantityReset).performClick();
        dialog.findViewById(R.id.quantityMinus).performClick();
        assertEquals("0", ((TextView) dialog.findViewById(R.id.quantityValue)).getText().toString());
        // answer works on the dialog that is still open, now at 0, so three plus taps give White
        // paint 5 L a quantity of 3.
        answer(R.id.quantityPlus, R.id.quantityPlus, R.id.quantityPlus);
        assertEquals(lines("Claw hammer", 2, "Hand saw", 1, "White paint 5 L", 3), cart());
        // The detail's own button shows the same "Cart (n)" count that list rows show.
        assertEquals("Cart (3)", ((TextView) detail(home).findViewById(R.id.cart)).getText().toString());
    }

    @Test
    public void cartTabFollowsQuantityChangesAndRemovals() {
        // With an empty cart the third tab is plain "Cart".
        assertEquals("Cart", tabs(home).get(2));
        addFromList(home, 0);
        addFromList(home, 3, R.id.quantityPlus);
        // The bracketed count is the number of lines, not units: lines of 1 and 2 give "Cart (2)",
        // not 3.
        assertEquals(Arrays.asList("Products", "Categories", "Cart (2)"), tabs(home));

        ((ViewGroup) panel(home).getView().findViewById(R.id.indicator)).getChildAt(2).performClick();
        idleLoaders();
        // Page 2 is the cart page, and its rows follow the order in which the lines were added.
        AbsListView cartList = shownList(home, 2);
        assertEquals(Arrays.asList("Claw hammer", "Paint brush"), texts(cartList, R.id.product_title));
        // Paint brush is at 2, from the dialog's start of 1 plus one tap.
        assertEquals("Cart (2)", cartButton(cartList, 1));

        // Changing a line from the cart tab: the dialog starts at its quantity.
        row(cartList, 1).findViewById(R.id.cart_btn).performClick();
        // Starting at 2 and adding three gives 5, while Claw hammer keeps its 1.
        assertEquals("2", answer(R.id.quantityPlus, R.id.quantityPlus, R.id.quantityPlus));
        assertEquals(lines("Claw hammer", 1, "Paint brush", 5), cart());
        assertEquals("Cart (5)", cartButton(shownList(home, 2), 1));

        // 0 removes the line.
        row(shownList(home, 2), 0).findViewById(R.id.cart_btn).performClick();
        answer(R.id.quantityReset);
        // Removing the line updates the cart, the cart tab's rows and the tab count. The product's
        // row on page 0 goes back to plain "Cart".
        assertEquals(lines("Paint brush", 5), cart());
        assertEquals(Arrays.asList("Paint brush"), texts(shownList(home, 2), R.id.product_title));
        assertEquals("Cart (1)", tabs(home).get(2));
        assertEquals("Cart", cartButton(shownList(home, 0), 0));

        // The cart list adapter's own dialog replaces the line it shows.
        CartAdapter lines = new CartAdapter(home, home, home.getFragmentManager());
        // The adapter is filled straight from the DAO, so position 0 is the remaining Paint brush
        // line. One plus from 5 gives 6 on the adapter's own item.
        lines.addAll(CommandDAO.getInstance().getCartLines());
        lines.getView(0, null, null).findViewById(R.id.cart_btn).performClick();
        answer(R.id.quantityPlus);
        assertEquals(6, lines.getItem(0).getQuantity());
    }

    private static File ordersFolder() {
        // The share writes here on external storage. The tests read the PDF and copied images from
        // this folder, and in one case put a plain file in its place.
        return new File(Environment.getExternalStorageDirectory(), "catalog-air.orders");
    }

    private ShareDialogFragment share() {
        // The share menu item must be handled. The dialog fragment is then looked up by its tag,
        // which gives null when no dialog was shown.
        assertTrue(AppDriver.menu(home, R.id.share));
        idleLoaders();
        return (ShareDialogFragment) home.getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
    }

    private File pdf() {
        // Exactly one PDF is expected, and this still holds after the cart is shared a second time
        // in the first share test.
        File[] pdfs = ordersFolder().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    private static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        reader.close();
        return text.toString();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which the share dialog fills when it opens.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The intent a share button hands to the system's chooser. */
    private Intent sent(ShareDialogFragment share, int button) {
        ((AlertDialog) share.getDialog()).getButton(button).performClick();
        idleLoaders();
        // Sharing starts a chooser activity. The intent wrapped inside it is the
        // ACTION_SEND_MULTIPLE one that carries the text and the file streams.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send;
    }

    @Test
    public void shareWritesThePdfShowsTheHtmlCopiesTheTextAndSendsIt() throws Exception {
        addFromList(home, 0, R.id.quantityPlus);
        addFromList(home, 3);
        OrderTest.cart(999, 1); // a product that has left the catalogue: not shared
        ShareDialogFragment share = share();

        File pdf = pdf();
        // Reading the file as ISO-8859-1 maps each byte to one char, so the start of the file can
        // be compared with the %PDF marker.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        String pdfText = pdfText(pdf);
        // Each string only has to occur somewhere in the text of all pages. The whole extracted
        // text is used as the failure message.
        for (String expected : new String[] {"My cart - ", "Claw hammer", "HAM-100", "Paint brush", "BRU-400", "Quantity:"}) {
            assertTrue(pdfText, pdfText.contains(expected));
        }
        // The product image is copied next to the PDF, named after the product reference.
        assertTrue(new File(ordersFolder(), "HAM-100.jpg").isFile());

        WebView webView = share.getDialog().findViewById(R.id.shareWebView);
        // The preview HTML is loaded with the app's assets folder as base URL. None of the strings
        // ##, @@ or {{FIELDS}} may be left in it.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html, html.contains("<b>Claw hammer</b> (HAM-100) - 12.5") && html.contains("<b>Paint brush</b> (BRU-400) - 4.2"));
        assertTrue(html, html.contains("<b>Category</b>: Tools") && html.contains("<img width=\"100\" height=\"100\" src=\""));
        assertFalse(html, html.contains("##") || html.contains("@@") || html.contains("{{FIELDS}}"));

        // Each product gives three lines and a dashed separator. Quantities are 2 for Claw hammer
        // (start 1 plus one tap) and 1 for Paint brush.
        String text = "Product: Claw hammer\nReference: HAM-100\nQuantity: 2\n-------------------------\n"
                + "Product: Paint brush\nReference: BRU-400\nQuantity: 1\n-------------------------\n";
        assertEquals(text, clipboard());
        assertEquals(home.getString(R.string.order_copied_in_clipboard), ShadowToast.getTextOfLatestToast());

        // The positive button sends the same text, with the copied images as streams in cart
        // order.
        Intent asText = sent(share, Dialog.BUTTON_POSITIVE);
        assertEquals(text, asText.getStringExtra(Intent.EXTRA_TEXT));
        List<String> images = new ArrayList<String>();
        for (Uri uri : asText.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            images.add(new File(uri.getPath()).getName());
        }
        assertEquals(Arrays.asList("HAM-100.jpg", "BRU-400.jpg"), images);

        // A new share dialog is needed for the second send. Its neutral button sends only the PDF
        // file.
        share = share();
        Intent asPdf = sent(share, Dialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList(Uri.fromFile(pdf())), asPdf.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareSkipsAMissingImageAndSendsNothingBeforeThePreviewNorAfterAFailedWrite() throws Exception {
        addFromList(home, 0);
        // An image that a sync without images did not download.
        assertTrue(new File(ProductDAO.getInstance().getById(1).getThumbnail()).delete());
        // Opening and dismissing the dialog still copies the text even though the thumbnail file
        // is gone.
        share().dismiss();
        assertEquals("Product: Claw hammer\nReference: HAM-100\nQuantity: 1\n-------------------------\n", clipboard());

        // A button tapped while the cart is still being written.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
            }
        });
        assertTrue(AppDriver.menu(home, R.id.share));
        ShareDialogFragment share = (ShareDialogFragment) home.getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
        ((AlertDialog) share.getDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Tapping a send button at that point starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Storage where the orders folder cannot be made.
        AppDriver.startServer();
        // A plain file with the folder's name means the folder cannot be created. share then finds
        // no dialog, and the storage error toast is shown.
        FileUtils.deleteDirectory(ordersFolder());
        assertTrue(ordersFolder().createNewFile());
        assertNull(share());
        assertEquals(home.getString(R.string.sdCardError), ShadowToast.getTextOfLatestToast());
    }
}
