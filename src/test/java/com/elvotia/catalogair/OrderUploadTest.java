/*
 * Robolectric tests that take orders through the app's checkout, run the services the app starts
 * with AppDriver, and then read what reached the company server through an EntityManager logged in
 * as the same user. An order's submission is found by the command's uuid among the order
 * structure's submissions, and its lines are found through the server's relationship of that
 * submission, keyed by each line's uid. One test edits a unit price and checks every uploaded line
 * and the send broadcast. Another switches the shadow network off and on and changes the local
 * structure id, to check that an order is held, then refused, then sent with its lines uploaded
 * once. The last sends two orders in a row.
 */
package com.elvotia.catalogair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.services.AppDriver;
import com.elvotia.pictbase.ws.EntityManager;
import com.elvotia.pictbase.ws.Relation;
import com.elvotia.pictbase.ws.Submission;
import com.elvotia.stubserver.CompanyServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Sending orders to the company's server in the background, checked against what the
 * server stand-in stored: acme's orders (structure 103), their lines (104) and relations (105).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class OrderUploadTest {

    /**
     * Uses the same login the app logs in with, so the lists it reads are the ones the app's
     * uploads go into.
     */
    private final EntityManager server = new EntityManager(AppDriver.LOGIN, AppDriver.PASSWORD);

    @Test
    public void sentOrderUploadsItsLinesThenTheOrderThenTheirRelations() throws Exception {
        HomeActivity home = AppDriver.login();
        // Rows 0 and 1 of the catalogue give a two-line order, and the loop below expects exactly
        // one of these lines to have an edited price.
        CartTest.addFromList(home, 0);
        CartTest.addFromList(home, 1);
        OrderActivity order = OrderTest.checkout(home);
        // Cart step (one unit price edited), confirm step, preview (the invoice is built in the
        // background), then send.
        ListView cart = order.findViewById(R.id.listView);
        ((EditText) cart.getChildAt(0).findViewById(R.id.editable_price)).setText("7.5");
        OrderTest.next(order);
        ((EditText) order.findViewById(R.id.company)).setText("Upload Ltd");
        OrderTest.next(order);
        // Runs the background work the preview started, so it is done before the command is read
        // and the send step taps next.
        AppDriver.runServices();
        Command command = order.getCommand();
        OrderTest.next(order);
        // The send starts a service, and running it here makes the upload finish before any assert
        // reads the server.
        AppDriver.runServices();

        // The status is read back from the database rather than from the in-memory command, so it
        // shows what the service stored.
        assertEquals(DocumentStatusEnum.SENT, CommandDAO.getInstance().getById(command.getId()).getGlobalStatus());
        // Only the latest COMMAND_SENT intent is taken, so an earlier broadcast in the same run
        // cannot satisfy these checks.
        Intent sent = lastBroadcast(BroadcastHelper.COMMAND_SENT);
        assertEquals(command.getId(), sent.getLongExtra("commandId", -1));
        assertTrue(sent.getBooleanExtra("success", false));

        Submission stored = stored(command);
        assertEquals("Upload Ltd", stored.getField("COMPANY").getRawValue());
        // The stand-in writes an uploaded file to its company's folder, named as the item's value.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(command.getSignatureFileName())),
                FileUtils.readFileToByteArray(new File(new File(CompanyServer.UPLOADS, "acme"), stored.getField("SIGN").getRawValue())));
        // Every local line is removed from this map as it is matched, so the isEmpty check after
        // the loop proves the server relates no extra lines to the order.
        Map<String, Submission> lines = lines(stored);
        int edited = 0;
        for (CommandLine line : CommandLineDAO.getInstance().getLinesByCommand(command.getId())) {
            Product product = ProductDAO.getInstance().getById(line.getProductId());
            Submission uploaded = lines.remove(line.getUuid());
            assertEquals(product.getReference(), uploaded.getField("REF").getRawValue());
            // A new price of zero or more marks an edited line; a negative one means the catalogue
            // price applies.
            edited += line.getNewPrice() >= 0 ? 1 : 0;
            // The expected text comes from String.valueOf of a double, so an edited line must read
            // 7.5 and an untouched one the product price as Java prints it, for example 12.0
            // rather than 12.
            assertEquals(String.valueOf(line.getNewPrice() >= 0 ? 7.5 : product.getPrice()), uploaded.getField("AMOUNTHT").getRawValue());
            // Each line got a lower server id than the order, meaning the lines were inserted
            // before it.
            assertTrue(uploaded.getId() < stored.getId());
        }
        assertTrue(lines.isEmpty());
        assertEquals(1, edited);
    }

    @Test
    public void bootAndNetworkReceiversSendPendingOrdersOnlineAndRetryARefusedOne() throws Exception {
        HomeActivity home = AppDriver.login();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The network info that is active at the start is kept, so the device can be put back
        // online with it later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline: the order is taken and the device boots, nothing goes up.
        network.setActiveNetworkInfo(null);
        // Tells the app's receivers that the network changed while it is offline.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Command command = OrderTest.takeOrder(home, false, "retry").getCommand();
        // Boot is one of the triggers for sending pending orders, and offline it must upload
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.runServices();
        assertEquals(DocumentStatusEnum.TO_SEND, CommandDAO.getInstance().getById(command.getId()).getGlobalStatus());
        List<CommandLine> commandLines = CommandLineDAO.getInstance().getLinesByCommand(command.getId());
        // Not even the first line reached the line structure while offline.
        assertEquals(0, Collections.frequency(uids(104), commandLines.get(0).getUuid()));

        // Back online, but the app holds an order structure the server lacks: it refuses the order.
        setOrderStructure("103", 999);
        network.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.runServices();
        assertEquals(DocumentStatusEnum.TO_SEND, CommandDAO.getInstance().getById(command.getId()).getGlobalStatus());
        // The default of true makes a missing success extra fail this check as well.
        assertFalse(lastBroadcast(BroadcastHelper.COMMAND_SENT).getBooleanExtra("success", true));
        // No order submission with this command's uuid exists on the server after the refusal.
        assertNull(stored(command));

        // With the server's structure again, the next trigger sends the order; the lines went once.
        setOrderStructure("999", 103);
        // This time the boot receiver triggers the send, so both triggers are covered.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.runServices();
        assertEquals(DocumentStatusEnum.SENT, CommandDAO.getInstance().getById(command.getId()).getGlobalStatus());
        assertEquals(2, lines(stored(command)).size());
        for (CommandLine line : commandLines) {
            // A count of exactly one catches both a line that never went up and a line uploaded
            // again by the second attempt after the refused one.
            assertEquals(1, Collections.frequency(uids(104), line.getUuid()));
        }
    }

    @Test
    public void twoOrdersInARowBothUploadTheirRelations() throws Exception {
        HomeActivity home = AppDriver.login();
        // A second order in the same session must also get its relations, not only the first order
        // after login.
        for (int i = 0; i < 2; i++) {
            Command command = OrderTest.takeOrder(home, false, "retry").getCommand();
            AppDriver.runServices();
            assertEquals(2, lines(stored(command)).size());
        }
    }

    /**
     * Updates the structure table directly through the app's database, setting newRemoteId on
     * every row whose remote id column equals remoteId (passed as a bound string argument); if no
     * row matches, the table is left unchanged.
     */
    private static void setOrderStructure(String remoteId, long newRemoteId) {
        ContentValues values = new ContentValues();
        values.put(StructureDAO.COLUMN_STRUCTURE_REMOTE_ID, newRemoteId);
        CatalogAirApplication.getInstance().getDb().update(StructureDAO.TABLE_NAME, values,
                StructureDAO.COLUMN_STRUCTURE_REMOTE_ID + " = ?", new String[] {remoteId});
    }

    private static Intent lastBroadcast(String action) {
        Intent last = null;
        // Walks the broadcasts in the order they were sent and keeps the last one that matches, or
        // null when none was sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /** The uids of the server's submissions of a structure. */
    private List<String> uids(int structureId) throws Exception {
        List<String> uids = new ArrayList<String>();
        // Reads one page of at most 1000 submissions from offset 0 with no date filter, so the
        // check holds only while the structure has no more than 1000 submissions.
        for (Submission submission : server.submissionGetList(0, 1000, structureId, null)) {
            uids.add(submission.getUID());
        }
        return uids;
    }

    /** The server's order submission of this command, or null. */
    private Submission stored(Command command) throws Exception {
        // Linear scan of the order structure's submissions, matching the command's uuid against
        // each submission's UID.
        for (Submission submission : server.submissionGetList(0, 1000, 103, null)) {
            if (command.getUuid().equals(submission.getUID())) {
                return submission;
            }
        }
        return null;
    }

    /** The line submissions the server relates to an order, by uid. */
    private Map<String, Submission> lines(Submission order) throws Exception {
        Relation.RelationShip relationShip = server.relationGetRelationShipBySubmissionId(order.getId());
        Map<String, Submission> lines = new HashMap<String, Submission>();
        for (Relation relation : relationShip.getRelations()) {
            // Every relation of an uploaded order must belong to relation structure 105.
            assertEquals(105, relation.getStructureRelationId());
            for (Submission submission : relationShip.getSubmissions()) {
                // Each relation's detail id is looked up among the relationship's submissions, and
                // a later line with the same uid would replace an earlier one in the map.
                if (submission.getId() == relation.getDetailTableId()) {
                    lines.put(submission.getUID(), submission);
                }
            }
        }
        return lines;
    }
}
