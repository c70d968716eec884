/*
 * Robolectric tests of the catalogue screen reached after login. They cover the products tab
 * switching between list, large grid and small grid, search, the categories tab and its filter,
 * and the product detail with its fields, photos and data sheet link. They also cover the resync
 * menu items and logout. The static helpers find views the way the app builds them: fragments by
 * id or by the ViewPager switcher tag, and rows straight from list adapters so the rows carry
 * their click listeners. CartTest reuses these helpers.
 */
package com.elvotia.catalogair;

import static com.elvotia.catalogair.services.AppDriver.idleLoaders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elvotia.catalogair.fragments.LeftPanelFragment;
import com.elvotia.catalogair.services.AppDriver;
import com.elvotia.catalogair.services.ImportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The catalogue HomeActivity opens after a login (acme: 6 products, Tools / Paint /
 * Garden), driven through its tabs, buttons and options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class CatalogBrowseTest {

    private HomeActivity home;

    @Before
    public void login() throws Exception {
        // A fresh login for every test, with the loaders idled so the product list is filled
        // before any assertion.
        home = AppDriver.login();
        idleLoaders();
    }

    static LeftPanelFragment panel(HomeActivity home) {
        // The left panel is looked up in the support fragment manager, while detail uses the
        // framework one.
        return (LeftPanelFragment) home.getSupportFragmentManager().findFragmentById(R.id.leftPanel);
    }

    /** Page 0 (products), 1 (categories) or 2 (cart) of the left panel. */
    static View page(HomeActivity home, int position) {
        // The tag has the android:switcher:<pager id>:<position> form used for ViewPager pages. A
        // position with no fragment fails here with a NullPointerException.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    /** The shown list or grid of a products page. */
    static AbsListView shownList(HomeActivity home, int position) {
        View list = page(home, position).findViewById(R.id.listView);
        // Each products page holds both a list and a grid. When the list is not visible, the grid
        // is returned.
        return list.getVisibility() == View.VISIBLE ? (AbsListView) list : (AbsListView) page(home, position).findViewById(R.id.gridView);
    }

    /** A row of a list or grid as its adapter makes it, with the adapter's listeners. */
    static View row(AbsListView list, int position) {
        // With no convertView the adapter builds a new row on each call. Its texts and listeners
        // therefore reflect the current data even if the list was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> texts(AbsListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // getCount comes from the adapter, so every item is read, not only the rows on screen.
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<String> tabs(HomeActivity home) {
        ViewGroup indicator = panel(home).getView().findViewById(R.id.indicator);
        List<String> tabs = new ArrayList<String>();
        // Labels are read from the indicator's children in order, for example Products,
        // Categories, Cart.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            tabs.add(((TextView) indicator.getChildAt(i)).getText().toString());
        }
        return tabs;
    }

    static View detail(HomeActivity home) {
        // The product detail fragment lives in the framework fragment manager, unlike the left
        // panel.
        return home.getFragmentManager().findFragmentById(R.id.productDetail).getView();
    }

    /** "label=value" of each field row of a detail container. */
    static List<String> fields(View detail, int containerId) {
        ViewGroup rows = detail.findViewById(containerId);
        List<String> fields = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            View button = row.findViewById(R.id.urlButton);
            // A row whose url button is visible reports the button's text instead of the value, so
            // a link field reads like Data sheet=PDF.
            TextView value = button.getVisibility() == View.VISIBLE ? (TextView) button : (TextView) row.findViewById(R.id.value);
            fields.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + value.getText());
        }
        return fields;
    }

    private void click(int id) {
        panel(home).getView().findViewById(id).performClick();
        idleLoaders();
    }

    @Test
    public void productsTabCyclesListLargeAndSmallGridAndTapShowsDetail() {
        AbsListView list = shownList(home, 0);
        // The list is shown first. Each displayMode tap then goes list, large grid, small grid,
        // back to list.
        assertEquals(R.id.listView, list.getId());
        assertEquals(Arrays.asList("Claw hammer", "Hand saw", "White paint 5 L", "Paint brush", "Garden hose 20 m", "Leaf rake"),
                texts(list, R.id.product_title));

        click(R.id.displayMode);
        GridView grid = (GridView) shownList(home, 0);
        assertEquals(R.id.gridView, grid.getId());
        // The same GridView object is kept across the large-to-small switch; only its requested
        // column width changes.
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.grid_large_column_width), grid.getRequestedColumnWidth());
        assertEquals(6, grid.getCount());
        click(R.id.displayMode);
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.grid_small_column_width), grid.getRequestedColumnWidth());
        assertEquals("Leaf rake", texts(grid, R.id.product_title).get(5));
        row(grid, 1).performClick();
        idleLoaders();
        // Tapping a grid cell loads that product into the detail pane.
        assertEquals("Hand saw", ((TextView) detail(home).findViewById(R.id.title)).getText().toString());
        click(R.id.displayMode);
        list = shownList(home, 0);
        assertEquals(R.id.listView, list.getId());
        // The selection survives the switch.
        assertEquals(home.getResources().getColor(R.color.list_item_mark_title_color),
                ((TextView) row(list, 1).findViewById(R.id.product_title)).getCurrentTextColor());

        // Tapping another row replaces the product shown in the same detail view.
        row(list, 2).performClick();
        assertEquals("White paint 5 L", ((TextView) detail(home).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void searchNarrowsTheProductsAndNoMatchGivesAnEmptyList() {
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.search).getActionView();
        // The query matches names regardless of case, so "paint" finds White paint 5 L and Paint
        // brush. An empty query brings all six back.
        search.setQuery("paint", true);
        idleLoaders();
        assertEquals(Arrays.asList("White paint 5 L", "Paint brush"), texts(shownList(home, 0), R.id.product_title));
        search.setQuery("no such thing", true);
        idleLoaders();
        assertEquals(0, shownList(home, 0).getCount());
        search.setQuery("", true);
        idleLoaders();
        assertEquals(6, shownList(home, 0).getCount());
    }

    @Test
    public void categoriesTabCountsFiltersAndClears() {
        ((ViewGroup) panel(home).getView().findViewById(R.id.indicator)).getChildAt(1).performClick();
        idleLoaders();
        // The categories page's first child is its list. Categories come sorted by name, two
        // products each.
        AbsListView categories = (AbsListView) ((ViewGroup) page(home, 1)).getChildAt(0);
        assertEquals(Arrays.asList("Garden", "Paint", "Tools"), texts(categories, R.id.categoryName));
        assertEquals(Arrays.asList("2", "2", "2"), texts(categories, R.id.quantity));

        // Position 2 is Tools. Picking it jumps back to the products tab, filters to its two
        // products and shows a bar with the category name.
        row(categories, 2).performClick();
        idleLoaders();
        assertEquals(0, ((ViewPager) panel(home).getView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("Claw hammer", "Hand saw"), texts(shownList(home, 0), R.id.product_title));
        assertEquals(View.VISIBLE, panel(home).getView().findViewById(R.id.categoryFilterLayout).getVisibility());
        assertEquals("Tools", ((TextView) panel(home).getView().findViewById(R.id.categoryName)).getText().toString());

        // Clearing the filter restores all six products and hides the bar again.
        click(R.id.clearCategoryFilter);
        assertEquals(6, shownList(home, 0).getCount());
        assertEquals(View.GONE, panel(home).getView().findViewById(R.id.categoryFilterLayout).getVisibility());
    }

    @Test
    public void productDetailShowsFieldsPhotosGalleryAndOpensTheDataSheet() {
        row(shownList(home, 0), 0).performClick();
        idleLoaders();
        View detail = detail(home);
        assertEquals("Claw hammer", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // Main fields come in a fixed order. The price is shown with two decimals and the euro
        // sign, and the tax as read.
        assertEquals(Arrays.asList("Reference=HAM-100", "Category=Tools", "Price=12.50 €", "Tax=20.0"), fields(detail, R.id.main_fields));
        List<String> extra = fields(detail, R.id.extra_fields);
        // containsAll leaves the order of extra fields and any other extra rows unchecked.
        assertTrue(extra.toString(), extra.containsAll(Arrays.asList("Colour=Red", "Data sheet=PDF")));
        assertEquals("A 500 g steel claw hammer with a rubber grip.", ((TextView) detail.findViewById(R.id.description)).getText().toString());

        ViewPager photos = detail.findViewById(R.id.photo_pager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.indicator).getVisibility());
        // Tapping the first photo opens a gallery dialog with the same two photos and its own
        // dots. Its close button dismisses it.
        photos.getChildAt(0).performClick();
        Dialog gallery = ShadowDialog.getLatestDialog();
        assertTrue(gallery.isShowing());
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.indicator).getVisibility());
        gallery.findViewById(R.id.close_gallery).performClick();
        assertFalse(gallery.isShowing());

        ViewGroup rows = detail.findViewById(R.id.extra_fields);
        // Every visible url button is clicked. The first started activity is then the ACTION_VIEW
        // on the data sheet address.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.urlButton).getVisibility() == View.VISIBLE) {
                rows.getChildAt(i).findViewById(R.id.urlButton).performClick();
            }
        }
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.acme.example/sheets/ham-100.pdf", browser.getDataString());

        // One photo hides the dots; an empty data sheet adds no row.
        row(shownList(home, 0), 1).performClick();
        idleLoaders();
        // The same detail view now shows Hand saw with one photo. INVISIBLE keeps the dots' space,
        // unlike GONE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.indicator).getVisibility());
        assertFalse(fields(detail, R.id.extra_fields).toString().contains("Data sheet"));
    }

    @Test
    public void resyncsGoThroughTheSplashAndBackToTheCatalogue() {
        // Each row gives the menu item, whether the sync intent asks for images, and whether it
        // asks for an incremental sync. Full sync means images without increment, with images
        // means both, and without images means increment only.
        int[][] resyncs = {{R.id.resync_full, 1, 0}, {R.id.resync_with_images, 1, 1}, {R.id.resync_without_images, 0, 1}};
        for (int[] resync : resyncs) {
            assertTrue(AppDriver.menu(home, resync[0]));
            // Each resync finishes the home screen and goes through the splash, which starts the
            // import service with the login and password.
            assertTrue(home.isFinishing());
            SplashActivity splash = AppDriver.next(home, SplashActivity.class);
            AppDriver.idle();
            Intent sync = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            assertEquals(resync[1] == 1, sync.getBooleanExtra(ImportService.WITH_IMAGES, false));
            assertEquals(resync[2] == 1, sync.getBooleanExtra(ImportService.USE_INCREMENT_SYNC, false));
            assertEquals(AppDriver.LOGIN, sync.getStringExtra(ImportService.LOGIN));
            assertEquals(AppDriver.PASSWORD, sync.getStringExtra(ImportService.PASSWORD));
            // Running the service ends the sync, and the splash moves on to a new HomeActivity
            // that serves as home for the next round.
            AppDriver.runServices();
            home = AppDriver.next(splash, HomeActivity.class);
            idleLoaders();
            assertEquals(6, shownList(home, 0).getCount());
        }
    }

    @Test
    public void logoutReturnsToTheLoginScreen() {
        click(R.id.logout);
        assertTrue(home.isFinishing());
        SplashActivity splash = AppDriver.next(home, SplashActivity.class);
        // The splash reached after logout shows the login button.
        assertNotNull(splash.findViewById(R.id.loginButton));

        // Another account in the same run: a demo tile's catalogue is listed on screen.
        ((GridView) splash.findViewById(R.id.demoGridView)).getChildAt(0).performClick();
        AppDriver.runServices();
        HomeActivity demo = AppDriver.next(splash, HomeActivity.class);
        idleLoaders();
        assertEquals(Arrays.asList("Bordeaux 2015", "Chablis 2018", "Burgundy 2016"), texts(shownList(demo, 0), R.id.product_title));
    }
}
