/*
 * Synchronizes local tables with the server for one set of credentials, one intent at a time.
 * onHandleIntent fetches the structure list through StructureHelper and stores it. For each
 * structure type it then refreshes the product, contact, command or line table, and afterwards
 * stores the structure relations. Errors from StructureHelper reach the exception field through
 * the OnErrorListener and decide whether the final broadcast opens the catalog or reports an
 * error.
 */
package com.elvotia.catalogair.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.dao.RelationDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.CatalogHelper;
import com.elvotia.catalogair.helpers.ElvotiaServerHelper;
import com.elvotia.catalogair.helpers.StructureHelper;
import com.elvotia.catalogair.models.Contact;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.models.Relation;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.models.StructureField;
import com.elvotia.catalogair.receiver.CatalogairWakeFullReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;

public class ImportService extends IntentService {
    private static final String TAG = "NewImportService";

    public static final String PROGRESS_BROADCAST = "com.elvotia.catalogair.PROGRESS_BROADCAST";
    public static final String TOTAL_BROADCAST = "com.elvotia.catalogair.TOTAL_BROADCAST";
    public static final String ERROR_MESSAGE = "ErrorMessage";

    public static final String SERVICE_ACTION = "action";

    public static final String TOTAL_PRODUCTS = "total_products";
    public static final String COUNT_PRODUCTS = "count_products";
    public static final String COUNT_PHOTOS = "count_photos";

    public static final String WITH_IMAGES = "withImages";
    public static final String USE_INCREMENT_SYNC = "use_increment_sync";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";

    /**
     * Rows requested per call; a page that returns exactly this many rows triggers another
     * request.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Set only through the OnErrorListener given to StructureHelper, and read at the end of
     * onHandleIntent to choose the final broadcast.
     */
    private Exception exception;

    public static final String LOGO_URL = ElvotiaServerHelper.BASE_URL +
            "/system/icons/%d/original/logo.png";

    public ImportService() {
        super("NewImportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean withImages = intent.getBooleanExtra(WITH_IMAGES, false);
        boolean useIncrementSync = intent.getBooleanExtra(USE_INCREMENT_SYNC, false);
        String login = intent.getStringExtra(LOGIN);
        String password = intent.getStringExtra(PASSWORD);

        // Nothing is synchronized without credentials
        if(TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            // Releases the wake lock here because this return skips the release at the end.
            CatalogairWakeFullReceiver.completeWakefulIntent(intent);
            return;
        }

        UsernamePasswordCredentials authCredentials = new UsernamePasswordCredentials(login, password);

        BroadcastHelper.notifyCatalogSynchroStart(this);

        StructureHelper.getInstance().setUsernamePasswordCredentials(authCredentials);
        // StructureHelper is a shared instance, so the credentials and listener set here apply to
        // its structure and relation requests in this run.
        StructureHelper.getInstance().setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(Exception exception) {
                setError(exception);
            }
        });

        boolean isCatalogOk = false;
        List<Structure> structureList = StructureHelper.getInstance().getStructureList();

        // When structures cannot be fetched, local tables are left untouched and the error is
        // broadcast.
        if (structureList != null) {
            // Truncating before inserting leaves the table holding only the structures fetched in
            // this sync.
            StructureDAO.getInstance().truncate();
            StructureDAO.getInstance().insert(structureList);

            // The stored sync date is kept per user name. When none is stored, "0" is passed to
            // the requests as the starting date.
            String lastSyncDate = AuthDBHelper.getSyncDate(getBaseContext(), authCredentials.getUserName());
            if (lastSyncDate == null) {
                lastSyncDate = "0";
            }

            // Structures are handled in list order, and each one receives the same lastSyncDate
            // read before the loop.
            for (Structure structure : structureList) {

                switch (structure.getType()) {
                    case CATALOG: {
                        String newSyncDate = updateCatalog(structure, useIncrementSync, lastSyncDate, withImages);
                        // Only the catalog and contact passes update the stored sync date; the
                        // command and line passes return nothing.
                        CatalogHelper.updateLastSyncDate(this, authCredentials.getUserName(), lastSyncDate, newSyncDate);
                        break;
                    }
                    case CONTACT: {
                        String newSyncDate = updateContactTable(structure, useIncrementSync, lastSyncDate);
                        CatalogHelper.updateLastSyncDate(this, authCredentials.getUserName(), lastSyncDate, newSyncDate);
                        break;
                    }
                    case COMMAND: {
                        // Command and line tables are only recreated on a full sync; no rows are
                        // downloaded for them here.
                        updateCommandTable(structure, useIncrementSync);
                        break;
                    }
                    case LINE: {
                        updateLineTable(structure, useIncrementSync);
                        break;
                    }
                }
            }
            isCatalogOk = true;
        }

        // Relations are fetched even when the structure list did not arrive, and the stored
        // relations are replaced only when the fetch returns a list.
        List<Relation> relations = StructureHelper.getInstance().getStructureRelationList();
        if (relations != null) {
            RelationDAO.getInstance().truncate();
            RelationDAO.getInstance().insert(relations);
        }

        // There are three outcomes. Stored structures with no error open the catalog. Any recorded
        // error broadcasts its message. A null structure list with no recorded error broadcasts
        // nothing.
        if (isCatalogOk || exception != null) {
            // exception is set by StructureHelper when structures or relations fail.
            if (exception == null) {
                BroadcastHelper.openCatalog(this);
            } else {
                BroadcastHelper.notifyCatalogSynchroError(this, exception.getMessage());
            }
        }
        // Releases the wake lock taken by CatalogairWakeFullReceiver once the final broadcast is
        // sent.
        CatalogairWakeFullReceiver.completeWakefulIntent(intent);
    }

    /**
     * @return the value of newSyncDate
     */
    private String updateContactTable(Structure structure, boolean useIncrementSync, String lastSyncDate) {
        // Starts at the incoming date, so a run with no successful page returns that date
        // unchanged.
        String newSyncDate = lastSyncDate;

        // A full sync drops and recreates the contact table before downloading; an incremental
        // sync inserts on top of the existing rows.
        if (!useIncrementSync) {
            ContactDAO.getInstance().dropTable();
            ContactDAO.getInstance().createTable();
        }

        List<Contact> contacts = new ArrayList<>();
        int page = 0;

        do {
            try {
                contacts = ElvotiaServerHelper.getInstance().getContactList(
                        structure.getRemoteId(),
                        page,
                        PAGE_SIZE,
                        lastSyncDate,
                        useIncrementSync
                );
                if (contacts != null) {
                    Log.d(TAG, "Number of Contacts: " + contacts.size());
                    ContactDAO.getInstance().insert(contacts);
                    // Each successful page replaces newSyncDate, so the value from the last
                    // successful page is returned.
                    newSyncDate = CatalogHelper.getLastSyncDate(getBaseContext(), contacts, lastSyncDate);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "", e);
                // A page that fails ends the loop; the last full page must not repeat it.
                contacts = null;
            }

            // The page value grows by PAGE_SIZE: 0, 1000, 2000. With 2500 contacts the requests
            // return 1000, 1000 and 500 rows, and the short page ends the loop. With exactly 2000,
            // a third request is needed to see a page that is not full.
            page += PAGE_SIZE;
        } while (contacts != null && contacts.size() == PAGE_SIZE);

        return newSyncDate;
    }

    private void updateCommandTable(Structure structure, boolean useIncrementSync) {
        if (!useIncrementSync) {
            CommandDAO.getInstance().dropTable();
            CommandDAO.getInstance().createTable();
        }
    }

    private void updateLineTable(Structure structure, boolean useIncrementSync) {
        if (!useIncrementSync) {
            CommandLineDAO.getInstance().dropTable();
            CommandLineDAO.getInstance().createTable();
        }
    }

    /**
     * @return the new value of newSyncDate
     */
    private String updateCatalog(Structure structure, boolean useIncrementSync, String lastSyncDate, boolean withImages) {
        String newSyncDate = lastSyncDate;

        if (useIncrementSync) {
            // Incremental mode keeps the stored field list (flag false) and alters the product
            // table only for the fields that ProductStructureDAO reports as different.
            List<StructureField> differentList = ProductStructureDAO.getInstance().updateProductStructureTable(structure.getFields(), false);
            Log.d(TAG, "different list size: " + differentList.size());
            if (!differentList.isEmpty()) {
                ProductDAO.getInstance().updateProductTableScheme(differentList);
            }
        } else {
            // Full mode resets the stored field list (flag true) and creates the product table
            // from the fetched fields.
            ProductStructureDAO.getInstance().updateProductStructureTable(structure.getFields(), true);
            ProductDAO.getInstance().createProductTable(structure.getFields());
        }

        List<Product> products = null;

        int page = 0;
        // Field names are read after the structure table update, so the product requests ask for
        // the current set of extra fields.
        List<String> validProductFields = new ArrayList<>();
        validProductFields.addAll(ProductStructureDAO.getInstance().getProductExtraFieldNames());
        ProductDAO productDAO = ProductDAO.getInstance();

        do {
            try {
                // The logo is downloaded again for every page inside the try block, so a failed
                // logo download ends the product loop before that page's products are fetched.
                String logoUrl = String.format(LOGO_URL, structure.getRemoteId());
                String logoStoragePath = ElvotiaServerHelper.getInstance().getImagePath(logoUrl);
                ElvotiaServerHelper.getInstance().downloadFile(logoUrl, logoStoragePath);

                // Load products list with N elements
                products = ElvotiaServerHelper.getInstance().getProductList(
                        structure.getRemoteId(),
                        page,
                        PAGE_SIZE,
                        withImages,
                        lastSyncDate,
                        useIncrementSync,
                        validProductFields
                );

                if (products != null) {

                    Log.d(TAG, "products size package: " + products.size());
                    // Products are inserted page by page, so rows from pages before a failure stay
                    // stored.
                    productDAO.insert(products);

                    newSyncDate = CatalogHelper.getLastSyncDate(getBaseContext(), products, lastSyncDate);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "", e);
                // A page that fails ends the loop; the last full page must not repeat it.
                products = null;
            }

            // Uses the same paging as contacts: the page value grows by PAGE_SIZE, and a short,
            // null or failed page ends the loop.
            page += PAGE_SIZE;
        } while (products != null && products.size() == PAGE_SIZE);

        return newSyncDate;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Called from the StructureHelper listener; a later error overwrites an earlier one.
     */
    private void setError(Exception exception) {
        this.exception = exception;
    }

    public Exception getError() {
        return exception;
    }

    public interface OnErrorListener {
        void onError(Exception exception);
    }
}
