/*
 * Drives the order list screen under Robolectric on a landscape tablet configuration. Each test
 * logs in, takes orders and quotations through the order screens with take, then opens the list
 * from the home screen with openList. The tests check the rows, the footer totals, the filters,
 * the document viewer and the row context menu. The helpers row, listView, filter and rowMenu
 * share the steps of reading rows and picking menu items. setUp fixes the number patterns so the
 * expected document numbers are known in advance.
 */
package com.elvotia.catalogair;

import static com.elvotia.catalogair.OrderTest.price;
import static com.elvotia.catalogair.OrderTest.setting;
import static com.elvotia.catalogair.OrderTest.takeOrder;
import static com.elvotia.catalogair.services.AppDriver.idle;
import static com.elvotia.catalogair.services.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.helpers.DateHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.services.AppDriver;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The list of past orders and quotations, opened from the catalogue's left panel, with
 * documents taken through the order screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class OrderListTest {

    /**
     * The logged-in home screen, replaced by setUp before every test.
     */
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // start deletes the order documents folder before logging in, so no earlier test's invoice
        // files remain.
        home = OrderTest.start();
        // The pattern acts as the last number used: with "ORD-1" the first order taken is ORD-2
        // and the next ORD-3, and with "Q1" the first quotation is Q2.
        setting("pref_orderIdPattern", "ORD-1");
        setting("pref_quotationIdPattern", "Q1");
    }

    /** Takes an order or a quotation a minute after the last one; returns it as stored. */
    Command take(boolean quotation, String company) {
        // Moving the main looper clock on a minute gives the documents of one test distinct,
        // increasing dates, which the newest-first checks rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Read back by id, so the result carries what was stored, such as the assigned order id.
        return CommandDAO.getInstance().getById(takeOrder(home, quotation, company).getCommand().getId());
    }

    /** The left panel's orders button; the list it opens. */
    OrderListActivity openList() {
        home.findViewById(R.id.orders).performClick();
        OrderListActivity list = AppDriver.next(home, OrderListActivity.class);
        // Lets the started list load and lay out its rows before callers read them.
        idle();
        return list;
    }

    static String row(ListView list, int position, int id) {
        // getChildAt counts laid-out children, so position matches the row index only while the
        // list is scrolled to the top.
        return text(list.getChildAt(position), id);
    }

    static ListView listView(OrderListActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Picks a filter in the list's options menu. */
    static void filter(OrderListActivity activity, int id) {
        assertTrue(AppDriver.menu(activity, id));
    }

    @Test
    public void listShowsDocumentsNewestFirstWithFilterAndFooter() throws Exception {
        Command first = take(false, "bricostore");
        Command quotation = take(true, "gardencentre");
        Command last = take(false, "hardware");
        OrderListActivity activity = openList();
        ListView list = listView(activity);
        assertEquals(3, list.getAdapter().getCount());
        Command[] newestFirst = { last, quotation, first };
        for (int i = 0; i < 3; i++) {
            assertEquals(newestFirst[i].getOrderId(), row(list, i, R.id.invoiceNumber));
            assertEquals(newestFirst[i].getCompany(), row(list, i, R.id.company));
            assertEquals(DateHelper.toString(new Date(newestFirst[i].getDate())), row(list, i, R.id.date));
            // Every document holds the same cart, two hammers at 12.50 and one brush at 4.20. That
            // gives 25 + 4.20 = 29.20 before tax, and 30 + 4.431 = 34.431 with tax, shown as
            // 34.43.
            assertEquals(price(29.2), row(list, i, R.id.priceWithoutTax));
            assertEquals(price(34.43), row(list, i, R.id.priceWithTax));
        }
        assertEquals("ORD-3", last.getOrderId());
        assertEquals(activity.getString(R.string.report_quotation_type), row(list, 1, R.id.orderType));
        assertEquals(activity.getString(R.string.report_order_type), row(list, 0, R.id.orderType));
        assertEquals(activity.getColor(R.color.green),
                ((android.graphics.drawable.ColorDrawable) list.getChildAt(0).findViewById(R.id.orderType).getBackground()).getColor());
        // The expected totals are built from the unrounded 34.431 per document.
        assertEquals(price(3 * 29.2), text(activity, R.id.total_without_tax));
        assertEquals(price(3 * 34.431), text(activity, R.id.total_with_tax));

        // The filter changes both the rows and the footer. Keeping orders leaves last and first,
        // so row 1 is ORD-2 and the tax total is 2 × 34.431.
        filter(activity, R.id.filterOrders);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ORD-2", row(list, 1, R.id.invoiceNumber));
        assertEquals(price(2 * 34.431), text(activity, R.id.total_with_tax));
        filter(activity, R.id.filterQuotations);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Q2", row(list, 0, R.id.invoiceNumber));
        filter(activity, R.id.filterAll);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void rowShowsTheDocumentAndItsMenuDeletesOrEmailsIt() throws Exception {
        Command order = take(false, "bricostore");
        Command quotation = take(true, "gardencentre");
        OrderListActivity activity = openList();
        ListView list = listView(activity);

        // A tap shows the document; back returns to the list.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle();
        WebView document = activity.findViewById(R.id.webview);
        String path = OrderHelper.getOrderInvoicePath(activity, order);
        assertEquals("file://" + path, shadowOf(document).getLastLoadedUrl());
        // Back pops the fragment back stack first (Robolectric's onBackPressed only finishes).
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        // Waits out the fade so the viewer fragment's views are gone before the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the fade out
        assertNull(activity.findViewById(R.id.webview));
        assertEquals(2, listView(activity).getAdapter().getCount());

        // The row's menu: e-mail again, then delete (files and rows).
        rowMenu(activity, R.id.send, 0);
        // The started activity is a chooser; the mail itself is its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Quotation Q2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Deleting the order must remove its invoice folder, its command and its lines. The footer
        // then drops to the remaining quotation's 34.43, and the quotation stays stored.
        rowMenu(activity, R.id.delete, 1);
        assertFalse(new File(OrderHelper.getOrderInvoiceFolderPath(order)).exists());
        assertNull(CommandDAO.getInstance().getById(order.getId()));
        assertEquals(0, CommandLineDAO.getInstance().getLinesByCommand(order.getId()).size());
        assertEquals(1, listView(activity).getAdapter().getCount());
        assertEquals(price(34.43), text(activity, R.id.total_with_tax));
        assertNotNull(CommandDAO.getInstance().getById(quotation.getId()));
    }

    /** Long-presses a row of the list and picks an item of the context menu shown then. */
    static void rowMenu(OrderListActivity activity, int id, int position) {
        assertTrue(listView(activity).getChildAt(position).performLongClick());
        // The long click shows the row's context menu as an AlertDialog whose list items are
        // MenuItems.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // When no item carries the id, nothing is clicked and the dialog stays showing, so this
        // assertion fails.
        assertFalse(menu.isShowing());
        idle();
    }
}
