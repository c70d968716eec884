package com.elvotia.catalogair;

import static com.elvotia.catalogair.services.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.catalogair.services.AppDriver;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The contacts synced at login (acme: Alice Martin / Bricostore, Bob Durand / Garden
 * Centre, Carol Petit / Paint Shop), browsed from the left panel's contacts button and picked from
 * the order's confirm step.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    HomeActivity home;

    @Before
    public void setUp() {
        home = AppDriver.login();
    }

    /** The contacts screen as the left panel's button opens it. */
    ContactListActivity contacts() {
        // Opened from the left panel, as a user would open it.
        home.findViewById(R.id.contacts).performClick();
        return AppDriver.next(home, ContactListActivity.class);
    }

    static void search(Activity a, String pattern) {
        ((EditText) a.findViewById(R.id.searchPattern)).setText(pattern);
        // Idles so the search has taken effect before the list is read.
        AppDriver.idle();
    }

    /** The screen's list, laid out on an 800 x 1200 screen so that its rows exist. */
    static ListView list(Activity a) {
        // Measured and laid out again on each call, since the rows change after every search.
        ListView list = a.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list;
    }

    static void assertDetail(Activity a, String company, String name, String address, String email, String phone) {
        assertEquals(company, text(a.findViewById(R.id.contactDetailFragment), R.id.company));
        assertEquals(name, text(a.findViewById(R.id.contactDetailFragment), R.id.name));
        assertEquals(address, text(a.findViewById(R.id.contactDetailFragment), R.id.address));
        assertEquals(email, text(a.findViewById(R.id.contactDetailFragment), R.id.email));
        assertEquals(phone, text(a.findViewById(R.id.contactDetailFragment), R.id.phone));
    }

    @Test
    public void browseOnePaneOpensTheDetailScreenWhoseUpReturnsToTheList() {
        ContactListActivity contacts = contacts();
        ListView list = list(contacts);
        // Rows are sorted by last name (Durand, Martin, Petit) and show "Last, First".
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Durand, Bob", text(list.getChildAt(0), R.id.name));
        assertEquals("Paint Shop", text(list.getChildAt(2), R.id.company));
        // On a normal screen the list holds no detail pane.
        assertNull(contacts.findViewById(R.id.contactDetailFragment));

        // A lowercase part of "Martin" matches, so the search ignores case.
        search(contacts, "mart");
        list = list(contacts);
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        ContactDetailActivity detail = AppDriver.next(contacts, ContactDetailActivity.class);
        assertDetail(detail, "Bricostore", "Alice Martin", "1 Main Street, Springfield",
                "alice@bricostore.example", "0102030405");

        // The action bar offers Up (its home button, described "Navigate up" only then); a tap
        // navigates up to the manifest's parent, the list.
        ArrayList<View> up = new ArrayList<View>();
        // Matched by content description, not by visible text.
        detail.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, up.size());
        assertTrue(up.get(0).isEnabled());
        // performClick returns true only when a listener handled the tap.
        assertTrue(up.get(0).performClick());
        assertEquals(ContactListActivity.class.getName(), detail.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "large")
    public void browseOnALargeScreenShowsTheDetailBeside() {
        ContactListActivity contacts = contacts();
        // The first contact of the list is shown at once, then the one tapped, then the first
        // of a narrowed list, then none.
        assertDetail(contacts, "Garden Centre", "Bob Durand", "2 Park Road, Shelbyville",
                "bob@gardencentre.example", "0203040506");
        list(contacts).getChildAt(2).performClick();
        // In two panes a tap starts no activity; the detail changes in place.
        assertNull(shadowOf(contacts).getNextStartedActivity());
        assertDetail(contacts, "Paint Shop", "Carol Petit", "3 High Street, Ogdenville",
                "carol@paintshop.example", "0304050607");
        // A company name matches too, not only a person's name.
        search(contacts, "bricostore");
        assertEquals("Bricostore", text(contacts.findViewById(R.id.contactDetailFragment), R.id.company));
        // A search that matches nobody leaves the detail pane empty.
        search(contacts, "zzz");
        assertDetail(contacts, "", "", "", "", "");
    }

    @Test
    public void pickFromTheOrderFillsTheCustomer() {
        OrderActivity order = OrderTest.confirmStep(home);
        assertTrue(AppDriver.menu(order, R.id.catalogAirContact));
        ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra(ContactListActivity.SELECT_MODE, false));
        // Robolectric does not start the requested activity, so the picker is built from the
        // recorded intent.
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, started.intent).setup().get();
        search(picker, "zzz");
        assertEquals(0, list(picker).getAdapter().getCount());
        search(picker, "Petit");
        list(picker).getChildAt(0).performClick();
        // Picking a contact finishes the picker with RESULT_OK.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The result is handed back by hand, as Robolectric does not deliver it.
        shadowOf(order).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Paint Shop", text(order, R.id.company));
        assertEquals("Carol Petit", text(order, R.id.name));
        assertEquals("carol@paintshop.example", text(order, R.id.email));
        assertEquals("3 High Street, Ogdenville", text(order, R.id.address));
    }
}
