/*
 * Robolectric tests that open the settings screen from the catalogue's menu and change stored
 * preferences as a user does, by tapping rows of the PreferencesFragment's list and answering its
 * dialogs. They then check the effect in the catalogue list, in an order's confirm step, and in
 * the mail intent that sending the order starts. setUp leaves home, settings and prefs ready for
 * each test, and the helpers click, set and pattern each run the main looper at their end, so that
 * dialogs and preference listeners have acted before any assert. The folder test builds
 * FolderBrowserActivity from the intent that the settings screen started for a result, and hands
 * its result back to the settings screen.
 */
package com.elvotia.catalogair;

import static com.elvotia.catalogair.services.AppDriver.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotia.catalogair.fragments.PreferencesFragment;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.services.AppDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen HomeActivity's menu opens, what each stored setting changes, the
 * order and quotation number patterns, and the terms-of-sale folder chosen with the folder
 * browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by setUp before each test; JUnit makes a new instance for every test, so these fields
     * never carry over between tests.
     */
    HomeActivity home;
    PreferencesActivity settings;
    PreferencesFragment prefs;

    @Before
    public void setUp() throws Exception {
        home = OrderTest.start();
        // menu returns whether the item was present, enabled and handled, so a missing settings
        // entry fails here rather than later.
        assertTrue(AppDriver.menu(home, R.id.settings));
        // next returns null unless the last activity home started was PreferencesActivity.
        settings = AppDriver.next(home, PreferencesActivity.class);
        // Runs the looper so the fragment transaction has committed before the fragment is looked
        // up by its tag.
        idle();
        prefs = (PreferencesFragment) settings.getFragmentManager().findFragmentByTag(PreferencesFragment.TAG);
    }

    /** Taps the preference's row on the settings screen. */
    void click(String key) {
        // The row is found by the identity of its adapter item with this Preference object, and is
        // clicked with a null view.
        Preference p = prefs.findPreference(key);
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        // The loop does not stop at the first match, and a key that has no row clicks nothing,
        // although the looper still runs.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** Sets a switch, a check box or a text entry as the user does on the settings screen. */
    void set(String key, Object value) {
        Preference p = prefs.findPreference(key);
        // A text entry opens its dialog on a tap, takes the new text and stores it when OK is
        // tapped; value must be a String here.
        if (p instanceof EditTextPreference) {
            click(key);
            ((EditTextPreference) p).getEditText().setText((String) value);
            ((AlertDialog) ((EditTextPreference) p).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (((TwoStatePreference) p).isChecked() != (Boolean) value) {
            // Any preference that is not a text entry is cast to TwoStatePreference and value to
            // Boolean. Because a tap toggles the preference, it is tapped only when its state
            // differs from value: a checked box set to false takes one tap, while a checked box
            // set to true takes none.
            click(key);
        }
        idle();
    }

    /** Types a number pattern in the dialog of the given entry and taps OK; the dialog. */
    AlertDialog pattern(String key, String value) {
        click(key);
        // The latest dialog is the one the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog is returned so a caller can see whether it stayed open, which is how a
        // rejected pattern shows.
        return dialog;
    }

    /** The first row of the catalogue's product list, once the catalogue is back from the settings. */
    View firstProduct() {
        // HomeActivity comes back as the system brings it back: paused, stopped, restarted, resumed.
        Instrumentation back = new Instrumentation();
        back.callActivityOnPause(home);
        back.callActivityOnStop(home);
        back.callActivityOnRestart(home);
        back.callActivityOnStart(home);
        back.callActivityOnResume(home);
        // Waits for the background loaders and lets the main looper deliver their results before
        // the list row is read.
        AppDriver.idleLoaders();
        return ContactsTest.list(home).getChildAt(0);
    }

    @Test
    public void orderingPricesAndCurrencyFollowTheSettings() {
        View orders = home.findViewById(R.id.orders);
        assertEquals(View.VISIBLE, orders.getVisibility());
        set("pref_enableCommandValidation", false);
        // SettingsHelper reads the value the switch just stored, not a copy in the view.
        assertFalse(SettingsHelper.isOrderingEnabled());
        assertEquals(View.GONE, orders.getVisibility());
        set("pref_enableCommandValidation", true);
        assertEquals(View.VISIBLE, orders.getVisibility());

        set("pref_defaultCurrency", "$");
        TextView price = firstProduct().findViewById(R.id.price);
        // The message argument prints the actual price text if the currency prefix is missing.
        assertTrue(price.getText().toString(), price.getText().toString().startsWith("$"));
        set("pref_displayPrice", false);
        // Hiding prices leaves the price view INVISIBLE, not GONE, so the row layout keeps its
        // place.
        assertEquals(View.INVISIBLE, firstProduct().findViewById(R.id.price).getVisibility());
    }

    @Test
    public void anOrderFollowsTheDiscountDocumentAndCartSettings() throws Exception {
        set("pref_allowDiscount", false);
        set("pref_orderHeader", "Acme Tools\nSpringfield");
        set("pref_orderFooter", "Thanks for your order");
        set("pref_emailCC", "office@acme.example");
        set("pref_clearCartAfterOrderSentSettingTitle", false);

        OrderActivity order = OrderTest.confirmStep(home);
        // The current cart id is kept so the last assert can prove the cart was not replaced after
        // sending, since clearing after send was switched off.
        long cart = CatalogAirApplication.getInstance().getCurrentCommandId();
        // With discounts disallowed, the discounted-price layout stays INVISIBLE in the confirm
        // step.
        assertEquals(View.INVISIBLE, order.findViewById(R.id.discounted_price_layout).getVisibility());
        ((EditText) order.findViewById(R.id.email)).setText("buyer@shop.example");
        OrderTest.next(order);
        // Runs the preview's background work between the confirm and the send taps.
        AppDriver.runServices();
        OrderTest.next(order);

        // The mail is read from the EXTRA_INTENT of the intent the send step started, not from
        // that intent itself.
        Intent mail = shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "office@acme.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The newline typed in the header becomes a br tag in the mail HTML.
        assertTrue(html.contains("Acme Tools<br>Springfield"));
        assertTrue(html.contains("Thanks for your order"));
        assertTrue(html.contains("display:none"));
        assertEquals(cart, CatalogAirApplication.getInstance().getCurrentCommandId());
    }

    @Test
    public void numberPatternsAreCheckedStoredAndGiveTheNextNumber() {
        // A pattern with no trailing number is refused: a toast shows, the dialog stays open and
        // nothing is stored.
        AlertDialog dialog = pattern("pref_orderIdPattern", "ORD-");
        assertEquals(settings.getString(R.string.invalidOrderIdPattern), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", SettingsHelper.getOrderIdPattern());
        // Once the pattern ends in a number it is accepted and the dialog closes.
        assertFalse(pattern("pref_orderIdPattern", "ORD-41").isShowing());
        assertFalse(pattern("pref_quotationIdPattern", "20261213007-Q").isShowing());
        click("pref_orderIdPattern");
        // Reopening the entry shows the stored pattern in the dialog's text field.
        assertEquals("ORD-41", ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString());

        OrderActivity order = OrderTest.confirmStep(home);
        EditText number = order.findViewById(R.id.orderNumber);
        // The next order number is the pattern's trailing number plus one: 41 becomes 42, and the
        // prefix is kept.
        assertEquals("ORD-42", number.getText().toString());
        ((android.widget.Switch) order.findViewById(R.id.orderSwitch)).setChecked(false);
        // Turning the order switch off swaps to quotation numbering; the digits before the suffix
        // grow by one, keep their leading zeros, and the suffix stays.
        assertEquals("20261213008-Q", number.getText().toString());
    }

    /**
     * The FileData names in adapter order; used both to find a row and to compare whole listings.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AbstractBrowserActivity.FileData) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row of the given name in the folder browser. */
    static void open(Activity browser, String name) {
        ListView list = browser.findViewById(R.id.list);
        // The name must be listed, otherwise indexOf gives -1 for the row.
        int row = names(list).indexOf(name);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
    }

    @Test
    public void termsOfSaleFolderIsChosenWithTheFolderBrowser() throws Exception {
        // The application's external files folder, usable because AppDriver.resetDevice marks
        // shared storage as mounted.
        File root = settings.getExternalFilesDir(null);
        File terms = new File(root, "terms");
        // mkdirs returns true only when it created the folders, so the assert also fails if
        // terms/old is already there.
        assertTrue(new File(terms, "old").mkdirs());
        FileUtils.write(new File(terms, "conditions.pdf"), "pdf");
        // A plain file at the root, so the browser can be checked to leave files out of its
        // listing.
        FileUtils.write(new File(root, "readme.txt"), "text");

        click("pref_tosFolder");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The browser is asked to start in a tos folder under the root.
        assertEquals(new File(root, "tos").getPath(), started.intent.getStringExtra("default_folder"));
        // That folder does not exist yet: the browser starts in the application's folder, folders
        // only, ".." first.
        FolderBrowserActivity browser = Robolectric.buildActivity(FolderBrowserActivity.class, started.intent).setup().get();
        ListView list = browser.findViewById(R.id.list);
        assertEquals("..", names(list).get(0));
        assertTrue(names(list).contains("terms"));
        assertFalse(names(list).contains("readme.txt"));
        // Started with no folder at all, it opens there too.
        Activity bare = Robolectric.buildActivity(FolderBrowserActivity.class).setup().get();
        // The browser's title shows the folder it is in.
        assertEquals(root.getPath(), bare.getTitle().toString());
        assertTrue(bare.findViewById(R.id.okButton).isEnabled());
        open(browser, "terms");
        // Inside terms only .. and the subfolder are listed, because conditions.pdf is a file.
        assertEquals(Arrays.asList("..", "old"), names(list));
        open(browser, "..");
        assertTrue(names(list).contains("terms"));
        open(browser, "terms");
        // Back goes up one level, as .. does.
        browser.onBackPressed();
        assertTrue(names(list).contains("terms"));
        open(browser, "terms");
        browser.findViewById(R.id.okButton).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // OK finishes with the absolute path of the folder that is open, in the folder extra.
        assertEquals(terms.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("folder"));

        // Passes the browser's result back to the settings screen as its activity result.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(terms.getAbsolutePath(), SettingsHelper.getTOSFolder());
        // The summary is the summary string formatted with the chosen path.
        assertEquals(settings.getString(R.string.pref_tosSettingSummary, terms.getAbsolutePath()),
                prefs.findPreference("pref_tosFolder").getSummary());

        // Opened again, it starts in that folder; Back walks up to the root, where it vibrates
        // and stays; cancel returns nothing.
        click("pref_tosFolder");
        started = shadowOf(settings).getNextStartedActivityForResult();
        browser = Robolectric.buildActivity(FolderBrowserActivity.class, started.intent).setup().get();
        list = browser.findViewById(R.id.list);
        // The browser reopens in the stored terms folder.
        assertEquals(Arrays.asList("..", "old"), names(list));
        // Each Back goes up a level until the listing has no .. row, which is the file system
        // root.
        while (names(list).contains("..")) {
            browser.onBackPressed();
        }
        assertEquals("/", browser.getTitle().toString());
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        browser.onBackPressed();
        // At the root, Back only vibrates and does not finish the browser.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.cancelButton).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        // A cancelled browser still sets a result intent, but one with no folder extra.
        assertNull(shadowOf(browser).getResultIntent().getStringExtra("folder"));

        // The confirm step of an order offers the folder's files.
        OrderActivity order = OrderTest.confirmStep(home);
        assertEquals(View.VISIBLE, order.findViewById(R.id.tosLayout).getVisibility());
        Spinner spinner = order.findViewById(R.id.tosSpinner);
        // The spinner offers the folder's single file, conditions.pdf, and not its old subfolder.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("conditions.pdf", spinner.getAdapter().getItem(0));
    }
}
