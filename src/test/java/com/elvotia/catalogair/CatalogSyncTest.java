/*
 * Tests the catalogue sync end to end under Robolectric. A first login runs a full sync that
 * stores structures, a relation, a contact and products. A product is then inserted on the server
 * through EntityManager, and launching SplashActivity with the import extra runs an incremental
 * sync. That sync must add only that product and move the stored sync date to it. Other tests
 * cover a sync the server refuses with 401, how CatalogHelper picks the newest date, and how
 * NetworkHelper inflates a deflate-encoded answer. The tests read the per-user database through
 * LoginTest.column and the per-login sync date through AuthDBHelper.
 */
package com.elvotia.catalogair;

import static com.elvotia.catalogair.LoginTest.column;
import static com.elvotia.catalogair.services.AppDriver.text;
import static com.elvotia.catalogair.models.Structure.StructureTypeEnum.CATALOG;
import static com.elvotia.catalogair.models.Structure.StructureTypeEnum.COMMAND;
import static com.elvotia.catalogair.models.Structure.StructureTypeEnum.CONTACT;
import static com.elvotia.catalogair.models.Structure.StructureTypeEnum.LINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.CatalogHelper;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.models.Auth;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.services.AppDriver;
import com.elvotia.pictbase.ws.DateUtils;
import com.elvotia.pictbase.ws.EntityManager;
import com.elvotia.pictbase.ws.Submission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The catalogue sync, on the stand-in's company "beta" (its catalogue changes here, not
 * acme's): full sync at the first login, then an incremental one started the way the catalogue
 * starts it (SplashActivity's action_import), its progress screen and a failure; and the sync
 * date rule they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {

    /**
     * The account every test here syncs; login(LOGIN, PASSWORD) must succeed, so the server
     * started by AppDriver accepts this pair.
     */
    private static final String LOGIN = "rep@beta.example";
    private static final String PASSWORD = "secret5";

    private final CatalogAirApplication app = (CatalogAirApplication) RuntimeEnvironment.getApplication();

    @Test
    public void fullThenIncrementalSyncStoresOnlyWhatChanged() throws Exception {
        assertNotNull(AppDriver.login(LOGIN, PASSWORD));
        // Each row reads as "type ordinal, space, remote id", ordered by remote id, so the list
        // checks both which structures arrived and which id each type got; for example the CATALOG
        // structure reads as its ordinal followed by " 401".
        assertEquals(Arrays.asList(CATALOG.ordinal() + " 401", CONTACT.ordinal() + " 402", COMMAND.ordinal() + " 403", LINE.ordinal() + " 404"),
                column("SELECT type || ' ' || remote_id FROM structure ORDER BY remote_id"));
        // The relation table holds exactly one master-to-child pair, from the command structure to
        // the line structure.
        assertEquals(Arrays.asList("403 404"), column("SELECT master_structure_id || ' ' || child_structure_id FROM relation"));
        assertEquals(Arrays.asList("Hall"), column("SELECT last_name FROM contact"));
        // The count taken before the incremental sync also numbers the new reference: with 5
        // stored products the new one is INK-5, and the count must then reach 6.
        int products = column("SELECT reference FROM product").size();
        // The newest date received (the contact came last) is the next sync's starting point
        assertEquals(column("SELECT last_update FROM contact").get(0), AuthDBHelper.getSyncDate(app, LOGIN));

        // A second client for the same user, pointed at the V2 path of the server AppDriver
        // starts, so the insert below lands where the next sync reads.
        EntityManager server = new EntityManager(LOGIN, PASSWORD);
        server.setHttpServiceRootV2(AppDriver.startServer() + EntityManager.PICTBASE_URL_PATH_PREFIX_V2);
        // The submission goes into structure 401, the catalogue, with its timestamps set to now by
        // product().
        Submission created = server.submissionInsert(product("<ReferenceProduit>INK-" + products
                + "</ReferenceProduit><Designation>Ink</Designation><Prix>2</Prix><Couleur>Black</Couleur>"));

        // Launching the splash with ACTION_IMPORT set to WITHOUT_IMG_IMPORT starts the incremental
        // sync as the catalogue does; setup() runs the activity up to resumed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra(SplashActivity.ACTION_IMPORT, SplashActivity.WITHOUT_IMG_IMPORT)).setup().get();
        // Before the queued services run, only the catalogue step is shown.
        assertEquals(app.getString(R.string.catalogSyncingInProgress), text(splash, R.id.loginStep));
        // Runs the queued background work, which performs the sync.
        AppDriver.runServices();

        assertEquals(app.getString(R.string.productSyncingInProgress), text(splash, R.id.loginStep));
        // One submission of one: only the product inserted above is new since the stored sync
        // date.
        assertEquals("1 / 1", text(splash, R.id.count_submissions));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.syncingProgressLayout).getVisibility());
        // After the sync the splash hands over to the catalogue screen.
        assertNotNull(AppDriver.next(splash, HomeActivity.class));
        assertEquals(products + 1, column("SELECT reference FROM product").size());
        assertEquals(Arrays.asList("Black"), column("SELECT Couleur FROM product WHERE reference = 'INK-" + products + "'"));
        // The contact already stored is not duplicated by the incremental sync.
        assertEquals(1, column("SELECT last_name FROM contact").size());
        // The sync date string is parsed back with DateUtils so it compares as a Date with the new
        // product's updatedAt.
        assertEquals(created.getUpdatedAt(), DateUtils.parseDate(AuthDBHelper.getSyncDate(app, LOGIN)));
    }

    @Test
    public void syncRefusedByServerIsReportedOnLoginScreen() {
        // A known user whose password changed on the server: the local login passes, the sync fails
        AuthDBHelper.insert(app, new Auth(-1, LOGIN, "old"));
        // Inserting the login with "old" lets the local check pass while the server refuses that
        // password.
        SplashActivity splash = AppDriver.launch();
        AppDriver.typeLogin(splash, LOGIN, "old");

        TextView error = splash.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The message carries the HTTP status; the text itself is the assertion's failure message.
        assertTrue(error.getText().toString(), error.getText().toString().contains("401"));
        assertNull(AppDriver.next(splash, HomeActivity.class));
        // A refused sync stores no sync date, so the next attempt is again a full sync.
        assertNull(AuthDBHelper.getSyncDate(app, LOGIN));
        // The sync's wake lock is released on failure too.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void syncDateIsTheNewestServerDate() {
        // 10:00 at +0200 is 08:00 UTC and 09:30 at +0100 is 08:30 UTC, so the London value is the
        // later instant though its clock reads earlier.
        String paris = "2020-05-01 10:00:00 +0200";
        String londonLater = "2020-05-01 09:30:00 +0100";
        // The unreadable "?" does not win, and the newest instant beats the "0" starting value.
        assertEquals(londonLater, CatalogHelper.getLastSyncDate(app, Arrays.asList(doc(paris), doc(londonLater), doc("?")), "0"));
        // The value passed in counts as a candidate: a stored date newer than every document is
        // kept.
        assertEquals(londonLater, CatalogHelper.getLastSyncDate(app, Arrays.asList(doc(paris)), londonLater));
        // With no documents the given default comes back unchanged.
        assertEquals("0", CatalogHelper.getLastSyncDate(app, Arrays.<Product>asList(), "0"));
    }

    @Test
    public void deflatedAnswerIsInflatedFromItsZlibWrapper() throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format, header and checksum included, which is what
        // the "deflate" content encoding names here.
        DeflaterOutputStream out = new DeflaterOutputStream(deflated);
        out.write("<products/>".getBytes("UTF-8"));
        // Closing finishes the compressed stream; without it the final block and checksum would be
        // missing.
        out.close();
        BasicHttpEntity answer = new BasicHttpEntity();
        answer.setContent(new ByteArrayInputStream(deflated.toByteArray()));
        answer.setContentEncoding("deflate");
        assertEquals("<products/>", IOUtils.toString(NetworkHelper.handleStreamEncoding(answer), "UTF-8"));
    }

    /**
     * Only the last update date matters to getLastSyncDate; -1 marks an unsaved product.
     */
    private static Product doc(String lastUpdate) {
        return new Product(-1, null, null, lastUpdate);
    }

    private static Submission product(String fields) throws Exception {
        // Parses a one-element XML submission for the catalogue structure 401 with the given
        // product fields inside.
        Submission submission = Submission.fromXmlElement(new ByteArrayInputStream(
                ("<Submission structureId=\"401\">" + fields + "</Submission>").getBytes("UTF-8")));
        // One instant for all three timestamps, so the sync date later read back equals
        // getUpdatedAt exactly.
        Date now = new Date();
        submission.setCreatedAt(now);
        submission.setSubmissionCreatedAt(now);
        submission.setUpdatedAt(now);
        return submission;
    }
}
