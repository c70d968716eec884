/*
 * Tests the login screen from the launcher, using the server that AppDriver runs. A remote login
 * stores the user, creates a per-user database and runs a full sync with images. A refused or
 * offline login shows its reason on the splash. A stored user logs in locally, syncing only once
 * and later opening offline, and a demo tile logs in with its own account. Syncs are counted from
 * the start broadcasts, and database contents are read with column, which CatalogSyncTest also
 * uses.
 */
package com.elvotia.catalogair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.models.Auth;
import com.elvotia.catalogair.models.Catalog;
import com.elvotia.catalogair.services.AppDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the login screen, remote and local login, the demo catalogues; each from
 * the launcher against the company server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final CatalogAirApplication app = (CatalogAirApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startShowsLoginScreenWithStoredLoginsAndDemoTiles() {
        // A stored login makes the splash prefill it and offer it in the autocomplete list.
        AuthDBHelper.insert(app, new Auth(-1, "buyer@acme.example", "secret2"));
        SplashActivity splash = AppDriver.launch();

        AutoCompleteTextView login = splash.findViewById(R.id.edit_login);
        assertEquals("buyer@acme.example", login.getText().toString());
        assertEquals("buyer@acme.example", login.getAdapter().getItem(0));
        assertTrue(splash.findViewById(R.id.edit_pass).hasFocus());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginButton).getVisibility());
        GridView demos = splash.findViewById(R.id.demoGridView);
        // The grid holds 12 demo catalogues, the first being Wine with its own thumbnail.
        assertEquals(12, demos.getAdapter().getCount());
        assertEquals("Wine", ((TextView) demos.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.demo_catalog_wine, ((Catalog) demos.getAdapter().getItem(0)).getThumbnailId());
    }

    @Test
    public void remoteLoginStoresUserAndSyncsCatalogueWithImages() {
        HomeActivity home = AppDriver.login();

        assertNotNull(home);
        assertNotNull(AuthDBHelper.findByLogin(app, AppDriver.LOGIN));
        // The per-user database file name is the escaped login followed by "_catalog_air.db".
        assertTrue(app.getDatabasePath(FileUtils.escapeFileName(AppDriver.LOGIN) + "_catalog_air.db").exists());
        List<String> photos = column("SELECT Photo FROM product");
        assertEquals(6, photos.size());
        for (String photo : photos) {
            // Each photo path names a non-empty downloaded file, so images came with the sync.
            assertTrue(photo, new File(photo).length() > 0);
        }
    }

    @Test
    public void remoteLoginRefusedOrOfflineShowsWhy() {
        SplashActivity splash = AppDriver.launch();
        AppDriver.typeLogin(splash, AppDriver.LOGIN, "wrong");
        assertEquals(app.getString(R.string.invalidUserPassword), errorShown(splash));
        // A refused remote login stores no user.
        assertNull(AuthDBHelper.findByLogin(app, AppDriver.LOGIN));

        // With no active network the remote login cannot even be tried.
        goOffline();
        AppDriver.typeLogin(splash, AppDriver.LOGIN, AppDriver.PASSWORD);
        assertEquals(app.getString(R.string.noInternetConnection), errorShown(splash));
        assertNull(AppDriver.next(splash, HomeActivity.class));
    }

    @Test
    public void localLoginSyncsOnceThenOpensOffline() {
        // Known locally but never synced, so this login still triggers one full sync.
        AuthDBHelper.insert(app, new Auth(-1, "buyer@acme.example", "secret2"));
        // Known but never synced: a full sync runs before the catalogue opens
        assertNotNull(AppDriver.login("buyer@acme.example", "secret2"));
        assertEquals(6, column("SELECT name FROM product").size());
        assertEquals(1, syncsRun());

        goOffline();
        SplashActivity splash = AppDriver.launch();
        AppDriver.typeLogin(splash, "buyer@acme.example", "wrong");
        // Offline, the password is checked against the stored one.
        assertEquals(app.getString(R.string.invalidUserPassword), errorShown(splash));
        AppDriver.typeLogin(splash, "buyer@acme.example", "secret2");
        assertNotNull(AppDriver.next(splash, HomeActivity.class));
        // Still one sync: the offline login opened the catalogue without syncing.
        assertEquals(1, syncsRun());
    }

    /** How many catalogue syncs ran: each announces its start. */
    private int syncsRun() {
        // Counts every start broadcast sent since the test began, because Robolectric records all
        // broadcasts the app sends.
        int syncs = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastHelper.CATALOG_SYNCHRO_START.equals(sent.getAction())) {
                syncs++;
            }
        }
        return syncs;
    }

    @Test
    public void demoTileLogsInWithItsAccountAndSyncsItsCatalogue() {
        SplashActivity splash = AppDriver.launch();
        GridView demos = splash.findViewById(R.id.demoGridView);
        // A tap on the first tile logs in with that demo's account.
        demos.getChildAt(0).performClick();
        // Runs the queued background work, which performs the demo catalogue's sync.
        AppDriver.runServices();

        assertNotNull(AppDriver.next(splash, HomeActivity.class));
        assertEquals("vino@sample-vendor.example", AuthDBHelper.getLastAuth(app).getLogin());
        // The first demo catalogue holds three products.
        assertEquals(3, column("SELECT name FROM product").size());
    }

    private void goOffline() {
        // A null active network is what the app reads as no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String errorShown(Activity splash) {
        TextView error = splash.findViewById(R.id.errorMessage);
        // null when the error view is hidden, so a missing error fails the assertEquals instead of
        // matching stale text.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The first column of a query on the user database. */
    static List<String> column(String sql) {
        List<String> values = new ArrayList<String>();
        // Queries the database of the login currently open in the application.
        android.database.Cursor c = CatalogAirApplication.getInstance().getDb().rawQuery(sql, null);
        while (c.moveToNext()) {
            // Only column 0 is read; SQL NULL becomes null in the list.
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }
}
