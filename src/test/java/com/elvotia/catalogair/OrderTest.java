package com.elvotia.catalogair;

import static com.elvotia.catalogair.services.AppDriver.idle;
import static com.elvotia.catalogair.services.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.PDFBuilder;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.services.AppDriver;
import com.elvotia.catalogair.services.BackgroundService;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Taking an order from the catalogue the app opens after a login, through checkout and
 * the three steps of OrderActivity (cart, confirm, preview) to the e-mail and the background
 * sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class OrderTest {

    /**
     * The catalogue screen after login, fresh for each test.
     */
    HomeActivity home;
    CatalogAirApplication app;

    @Before
    public void setUp() throws Exception {
        home = start();
        app = CatalogAirApplication.getInstance();
    }

    /** Logs in from the launcher; order documents start empty (one folder for the whole JVM). */
    static HomeActivity start() throws Exception {
        // Documents live in one folder for the whole JVM, so earlier tests' files would otherwise
        // stay; deleteQuietly ignores a missing folder.
        FileUtils.deleteQuietly(new File(PDFBuilder.getRootOrderFolder()));
        return AppDriver.login();
    }

    static void setting(String key, Object value) {
        // Booleans are stored as booleans; any other value must be a String or the cast throws.
        if (value instanceof Boolean) {
            // commit writes at once, so the next read of the setting sees it.
            CatalogAirApplication.getInstance().getPreferences().edit().putBoolean(key, (Boolean) value).commit();
        } else {
            CatalogAirApplication.getInstance().getPreferences().edit().putString(key, (String) value).commit();
        }
    }

    /** Puts a product in the basket as CartDialogFragment does. */
    static void cart(long productId, int quantity) {
        CommandLine line = new CommandLine();
        // The line joins the current basket, the command checkout opens.
        line.setCommandId(CatalogAirApplication.getInstance().getCurrentCommandId());
        line.setProductId(productId);
        line.setQuantity(quantity);
        CommandLineDAO.getInstance().insert(Collections.singletonList(line));
    }

    /** The checkout of the catalogue's options menu; the order screen it opens, or null. */
    static OrderActivity checkout(HomeActivity home) {
        assertTrue(AppDriver.menu(home, R.id.checkout));
        // Null when the checkout started no OrderActivity, as with an empty basket.
        return AppDriver.next(home, OrderActivity.class);
    }

    static void next(OrderActivity order) {
        order.findViewById(R.id.nextButton).performClick();
        // Runs the work the step change posted before the test reads the new step.
        idle();
    }

    /** The order's confirm step, as checkout opens it with two products in the cart. */
    static OrderActivity confirmStep(HomeActivity home) {
        cart(1, 2); // Claw hammer 12.50, tax 20 %
        cart(4, 1); // Paint brush 4.20, tax 5.5 %
        OrderActivity order = checkout(home);
        next(order);
        return order;
    }

    static String price(double value) {
        // Formatted as the screens show prices, so expectations compare as strings.
        return PriceHelper.displayDoubleTwoDecimals(value, PriceHelper.UnitEnum.CURRENCY);
    }

    static String file(String path) throws Exception {
        return FileUtils.readFileToString(new File(path), "UTF-8");
    }

    /**
     * Takes an order or a quotation through the three steps for the given customer, up to the
     * e-mail chooser; returns the order screen.
     */
    static OrderActivity takeOrder(HomeActivity home, boolean quotation, String company) {
        // Earlier orders' upload requests stay unrun: OrderUploadTest runs the upload.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        OrderActivity order = confirmStep(home);
        ((Switch) order.findViewById(R.id.orderSwitch)).setChecked(!quotation);
        ((EditText) order.findViewById(R.id.company)).setText(company);
        ((EditText) order.findViewById(R.id.email)).setText("buyer@" + company + ".example");
        // Confirm to preview: stores the form and queues the document build.
        next(order);
        // Builds the document, which enables the send button.
        AppDriver.runServices();
        // Send: opens the e-mail chooser.
        next(order);
        return order;
    }

    @Test
    public void checkoutNeedsAProductAndOpensThreeSteps() {
        // An empty basket opens nothing and says why.
        assertNull(checkout(home));
        assertEquals(app.getString(R.string.emptyBasket), ShadowToast.getTextOfLatestToast());

        // Two products through the list's cart buttons and the quantity dialog.
        ListView list = home.findViewById(R.id.listView);
        CartTest.addFromList(home, 0, R.id.quantityPlus);
        CartTest.addFromList(home, 1, R.id.quantityPlus);
        assertEquals("Cart (2)", ((TextView) list.getChildAt(1).findViewById(R.id.cart_btn)).getText().toString());

        OrderActivity order = checkout(home);
        assertNotNull(order);
        ListView lines = order.findViewById(R.id.listView);
        assertEquals(2, lines.getAdapter().getCount());
        Button previous = order.findViewById(R.id.previousButton);
        // There is no step before the cart.
        assertFalse(previous.isEnabled());
        next(order);
        // Steps count from 0: cart, confirm, preview.
        assertEquals(1, currentStep(order));
        assertTrue(previous.isEnabled());
        next(order);
        assertEquals(2, currentStep(order));
        // On the last step the next button sends.
        assertEquals(app.getString(R.string.order_send), text(order, R.id.nextButton));
        previous.performClick();
        idle();
        assertEquals(1, currentStep(order));
        assertEquals(app.getString(R.string.order_next), text(order, R.id.nextButton));
    }

    @Test
    public void cartStepEditsLinesAndGlobalDiscount() {
        cart(1, 2); // Claw hammer 12.50, tax 20 %
        cart(4, 1); // Paint brush 4.20, tax 5.5 %
        OrderActivity order = checkout(home);
        ListView lines = order.findViewById(R.id.listView);
        View row = lines.getChildAt(0);
        // A comma typed on a '.' device is the decimal separator, not grouping.
        ((EditText) row.findViewById(R.id.editable_price)).setText("10,0");
        ((EditText) row.findViewById(R.id.discount)).setText("10");
        // The click also stores the edited price and discount along with the quantity, now 3.
        row.findViewById(R.id.quantityPlus).performClick();
        CommandLine line = CommandLineDAO.getInstance().getLinesByCommand(app.getCurrentCommandId()).get(0);
        assertEquals(10, line.getNewPrice(), 0);
        assertEquals(10, line.getDiscount(), 0);
        assertEquals(3, line.getQuantity());
        // 3 × 10.00 less 10 % = 27.00.
        assertTrue(((TextView) row.findViewById(R.id.total_price)).getText().toString().contains(price(27)));

        // Bound again, as scrolling does, a row stores no price of its own.
        lines.getAdapter().getView(1, lines.getChildAt(1), lines);
        // A negative price marks a line that keeps the product's own price.
        assertTrue(CommandLineDAO.getInstance().getLinesByCommand(app.getCurrentCommandId()).get(1).getNewPrice() < 0);

        // The line goes only after the confirmation.
        lines.getChildAt(1).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.commandLineDeletionMessage), shadowOf(confirm).getMessage().toString());
        // Cancelling keeps the line.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, lines.getAdapter().getCount());
        lines.getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lines.getAdapter().getCount());
        // The deleted line leaves the stored basket too.
        assertEquals(1, CommandDAO.getInstance().getCartLines().size());
        assertEquals(price(27), text(order, R.id.total_without_tax));
        // 27.00 × 1.2 tax = 32.40.
        assertEquals(price(32.4), text(order, R.id.total_with_tax));

        EditText discount = order.findViewById(R.id.total_discount);
        discount.setText("50");
        assertEquals(50, order.getCommand().getDiscount(), 0);
        // A 50 % discount halves 32.40 to 16.20.
        assertEquals(price(16.2), text(order, R.id.total_with_tax));
        // The rebate adds the line discount, 30.00 − 27.00 = 3.00, to half of 27.00, 13.50.
        assertEquals(price(3 + 13.5), text(order, R.id.total_rebate));
        discount.setText("150");
        // Above 100 % the field is reset to 100.0, leaving nothing to pay.
        assertEquals("100.0", discount.getText().toString());
        assertEquals(price(0), text(order, R.id.total_with_tax));

        // In a comma-decimal locale the fixed-up value is read back, no endless recursion.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            discount.setText("-5");
            // Below 0 it is reset to 0.0, so the full 32,40 € is due.
            assertEquals("0.0", discount.getText().toString());
            assertEquals("32,40 €", text(order, R.id.total_with_tax));
        } finally {
            // Restored so later tests run in the default locale.
            Locale.setDefault(locale);
        }

        // A line whose product has left the catalogue is listed and can be deleted.
        cart(999, 1);
        lines = checkout(home).findViewById(R.id.listView);
        lines.getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the claw hammer line is left.
        assertEquals(1, CommandDAO.getInstance().getCartLines().size());
    }

    @Test
    public void confirmStepFillsTheDocument() throws Exception {
        // A pattern holds the last number used; the next adds one to its trailing number and keeps
        // its width: ORD-41 → ORD-42, …009 → …010.
        setting("pref_orderIdPattern", "ORD-41");
        setting("pref_quotationIdPattern", "Q20261213009");
        File tos = new File(SettingsHelper.getTOSFolder(), "terms.pdf");
        // A file in the terms folder, which initialiseTosFiles picks up.
        FileUtils.writeStringToFile(tos, "terms", "UTF-8");
        app.initialiseTosFiles();
        OrderActivity order = confirmStep(home);

        // The switch: order (default) or quotation, each with its next number.
        Switch orderSwitch = order.findViewById(R.id.orderSwitch);
        assertTrue(orderSwitch.isChecked());
        assertEquals("ORD-42", text(order, R.id.orderNumber));
        orderSwitch.setChecked(false);
        assertEquals("Q20261213010", text(order, R.id.orderNumber));
        assertEquals(app.getString(R.string.quotationNumber), text(order, R.id.orderNumberTitle));
        // A quotation takes no terms, delivery date or signature.
        for (int id : new int[] { R.id.tosLayout, R.id.deliveryDateLayout, R.id.signatureLayout }) {
            assertEquals(View.GONE, order.findViewById(id).getVisibility());
        }
        orderSwitch.setChecked(true);
        assertEquals("ORD-42", text(order, R.id.orderNumber));
        assertEquals(app.getString(R.string.orderNumber), text(order, R.id.orderNumberTitle));

        // The customer (ContactsTest picks one from the app's contacts). A cancelled pick
        // among the phone's contacts keeps the form.
        ((EditText) order.findViewById(R.id.company)).setText("Bricostore");
        ((EditText) order.findViewById(R.id.email)).setText("alice@bricostore.example");
        assertTrue(AppDriver.menu(order, R.id.androidContact));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A cancelled pick returns no data.
        shadowOf(order).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("alice@bricostore.example", text(order, R.id.email));

        // Terms of sale: the folder's files, opened and accepted once the screen is laid out (the
        // spinner's first selection, reported then, unticks the box).
        idle();
        Spinner tosSpinner = order.findViewById(R.id.tosSpinner);
        assertEquals("terms.pdf", tosSpinner.getSelectedItem());
        order.findViewById(R.id.openTOS).performClick();
        assertEquals(Uri.fromFile(tos), shadowOf(order).getNextStartedActivity().getData());
        ((CheckBox) order.findViewById(R.id.acceptTOS)).setChecked(true);

        // Delivery date: three days ahead, changed on the picker.
        DatePicker date = order.findViewById(R.id.deliveryDate);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        // Only the day of the month is compared.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        // Calendar months count from 0, hence the constant.
        date.updateDate(2031, Calendar.MARCH, 15);

        // Signature drawn with a finger, cleared, drawn again.
        ViewGroup signature = order.findViewById(R.id.signatureContainer);
        View canvas = sign(signature);
        order.findViewById(R.id.clearSignature).performClick();
        // Clearing replaces the canvas with a new, blank one.
        assertNotSame(canvas, signature.getChildAt(0));
        assertEquals(1, signature.getChildCount());
        sign(signature);

        // Confirm to preview: the form is stored in the command.
        next(order);
        Command command = CommandDAO.getInstance().getById(app.getCurrentCommandId());
        assertFalse(command.isQuotation());
        assertEquals("ORD-42", command.getOrderId());
        assertEquals("Bricostore", command.getCompany());
        assertEquals(tos.getPath(), command.getTosFilePath());
        day.setTimeInMillis(command.getDeliveryDate());
        assertEquals(2031, day.get(Calendar.YEAR));
        assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
        // The drawn signature was saved to a non-empty file.
        assertTrue(new File(command.getSignatureFileName()).length() > 0);
    }

    @Test
    public void previewStepBuildsTheDocumentInTheBackground() throws Exception {
        // The next order number is A8, looked for in the document.
        setting("pref_orderIdPattern", "A7");
        OrderActivity order = confirmStep(home);
        ((EditText) order.findViewById(R.id.company)).setText("Bricostore");
        sign(order.findViewById(R.id.signatureContainer));
        next(order);
        Button send = order.findViewById(R.id.nextButton);
        // Send waits for the document.
        assertFalse(send.isEnabled());
        ProgressDialog progress = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Peeked, not taken, so runServices below still runs the build.
        assertEquals(BackgroundService.TaskEnum.BUILD_INVOICE_DOCUMENT, shadowOf(app).peekNextStartedService()
                .getSerializableExtra(BackgroundService.TASK_ID_EXTRA_KEY));

        AppDriver.runServices();
        assertTrue(send.isEnabled());
        assertFalse(progress.isShowing());
        String path = PDFBuilder.getCurrentOrderInvoice(PDFBuilder.getCurrentOrderInvoiceFolder());
        assertEquals("file:///" + path, shadowOf((WebView) order.findViewById(R.id.webview)).getLastLoadedUrl());
        String html = file(path);
        // Total with tax: 12.50 × 2 × 1.2 + 4.20 × 1.055 = 34.431, shown 34.43.
        for (String shown : new String[] { "Bricostore", "A8", "Claw hammer", "Paint brush", price(12.5 * 2 * 1.2 + 4.2 * 1.055) }) {
            assertTrue(shown, html.contains(shown));
        }
        // Logo, two thumbnails and the signature inlined, each decoded from its file.
        assertEquals(4, html.split("base64,[A-Za-z0-9+/]{20}").length - 1);
        assertFalse(html.contains("R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw=="));
        // No marker left, but for the delivery date's style, which a set date leaves in place.
        assertFalse(html.replace("style=\"##displayDeliveryDate##\"", "").contains("##"));

        // A build that fails (a product gone from the catalogue) still closes the dialog.
        order.findViewById(R.id.previousButton).performClick();
        // Product 4 is the paint brush in the cart.
        app.getDb().delete(com.elvotia.catalogair.dao.ProductDAO.TABLE_NAME, "_id = ?", new String[] { "4" });
        next(order);
        progress = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        AppDriver.runServices();
        assertFalse(progress.isShowing());
        // With no document, send stays off.
        assertFalse(send.isEnabled());
    }

    @Test
    public void sendEmailsTheDocumentAndHandsTheOrderToTheSender() throws Exception {
        setting("pref_orderIdPattern", "ORD-41");
        setting("pref_quotationIdPattern", "Q9");
        setting("pref_emailCC", "boss@acme.example");
        // Taken before sending, which moves the app to a new basket.
        long basket = app.getCurrentCommandId();
        OrderActivity order = takeOrder(home, false, "bricostore");
        // The former basket now holds the sent order.
        Command command = CommandDAO.getInstance().getById(basket);
        String invoice = OrderHelper.getOrderInvoicePath(order, command);
        Intent chooser = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertArrayEquals(new String[] { "buyer@bricostore.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "boss@acme.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // ORD-41 was the last number used, so this order is ORD-42.
        assertEquals("Order ORD-42", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the document's HTML; the same file is also attached.
        assertEquals(file(invoice), mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals(Collections.singletonList(Uri.fromFile(new File(invoice))),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The order is marked and handed to the background sender (OrderUploadTest runs the upload).
        assertEquals(DocumentStatusEnum.TO_SEND, command.getGlobalStatus());
        // getNextStartedService also removes the request from the queue.
        assertEquals(BackgroundService.TaskEnum.SEND_COMMAND, shadowOf(app).getNextStartedService()
                .getSerializableExtra(BackgroundService.TASK_ID_EXTRA_KEY));
        // The next number moves on once the order is sent.
        assertEquals("ORD-43", SettingsHelper.getNextOrderId());
        assertNotEquals(basket, app.getCurrentCommandId());
        // The new basket starts empty.
        assertTrue(CommandDAO.getInstance().isEmpty(app.getCurrentCommandId()));
        assertTrue(order.isFinishing());

        // A document that cannot be read for the mail is said, and the order stays unsent.
        order = confirmStep(home);
        ((EditText) order.findViewById(R.id.company)).setText("bricostore");
        next(order);
        AppDriver.runServices();
        // The built document is removed before send reads it.
        assertTrue(new File(PDFBuilder.getCurrentOrderInvoice(PDFBuilder.getCurrentOrderInvoiceFolder())).delete());
        next(order);
        assertEquals(app.getString(R.string.sdCardError), ShadowToast.getTextOfLatestToast());
        // The screen stays open so the order can be sent again.
        assertFalse(order.isFinishing());

        // A quotation is only e-mailed; with "clear the cart" off the basket stays.
        setting("pref_clearCartAfterOrderSentSettingTitle", false);
        basket = app.getCurrentCommandId();
        order = takeOrder(home, true, "gardencentre");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(order).getNextStartedActivity().getAction());
        command = CommandDAO.getInstance().getById(basket);
        assertTrue(command.isQuotation());
        // The quotation is not marked for the sender.
        assertEquals(DocumentStatusEnum.NA, command.getGlobalStatus());
        // Nothing was queued for this quotation.
        assertNull(shadowOf(app).getNextStartedService());
        // Q9 was the last number used; this quotation took Q10.
        assertEquals("Q11", SettingsHelper.getNextQuotationId());
        // With the setting off, the basket is kept after sending.
        assertEquals(basket, app.getCurrentCommandId());
    }

    /** Draws a stroke on the signature canvas; returns the canvas. */
    static View sign(ViewGroup container) {
        idle(); // laid out, as the screen is before a finger reaches it
        View canvas = container.getChildAt(0);
        // A press, a move and a release: one stroke from (10, 10) to (60, 40).
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        return canvas;
    }

    static int currentStep(OrderActivity order) {
        // The order fragment's page index, counted from 0.
        return ((com.elvotia.catalogair.fragments.OrderFragment) order.getSupportFragmentManager()
                .findFragmentById(R.id.orderFragment)).getCurrentItem();
    }
}
