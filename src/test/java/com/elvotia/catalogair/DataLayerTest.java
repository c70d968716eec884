/*
 * Exercises the DAO singletons directly on a per-user database that initializeDb opens before each
 * test. The checks cover structure storage and product table changes through a full and then an
 * incremental structure sync. They also cover a command line that falls back to its product's
 * price, and what a dropped field does to the product list and the stored labels. The calls depend
 * on order: ProductStructureDAO.updateProductStructureTable runs first and returns the fields it
 * newly added. ProductDAO then creates its table, or updateProductTableScheme adds exactly those
 * returned columns before values for them are inserted.
 */
package com.elvotia.catalogair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.helpers.StructureHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.models.Structure.StructureTypeEnum;
import com.elvotia.catalogair.models.StructureField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The per-user database as a login opens it, and the DAO rules the catalogue sync rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private CatalogAirApplication app;

    @Before
    public void openUserDatabase() {
        app = (CatalogAirApplication) RuntimeEnvironment.getApplication();
        // Opens the database for this login as the app's current one, which every DAO call below
        // uses.
        app.initializeDb("sales@shop.example");
    }

    @Test
    public void structureSyncKeepsSystemNamesAndAddsNewColumns() {
        // The system name stays "Date" while the shown name and description differ, so the
        // read-back checks that sync keeps them apart.
        StructureField date = field("Date", FieldType.DATE);
        date.setName("Order date");
        date.setDescription("When it was ordered");
        List<StructureField> fields = new ArrayList<StructureField>(Arrays.asList(field("Prix", FieldType.NUMBER), date));
        StructureDAO.getInstance().insert(Collections.singletonList(new Structure(7, StructureTypeEnum.CATALOG, fields)));
        // true marks a full sync, which records every field; false, further down, marks an
        // incremental one.
        ProductStructureDAO.getInstance().updateProductStructureTable(fields, true);
        ProductDAO.getInstance().createProductTable(fields);

        // Index 1 is the date field, since fields read back in the order they were inserted.
        StructureField read = StructureDAO.getInstance().getStructureByType(StructureTypeEnum.CATALOG).getFields().get(1);
        assertEquals("Date", read.getSystemName());
        assertEquals("Order date", read.getName());
        assertEquals("When it was ordered", read.getDescription());

        // Incremental sync: the server structure gained two fields
        fields.add(field("Color", FieldType.STRING));
        fields.add(field("Weight", FieldType.NUMBER));
        // The structure table is emptied before the updated structure is stored, so only the new
        // version remains under remote id 7.
        StructureDAO.getInstance().truncate();
        StructureDAO.getInstance().insert(Collections.singletonList(new Structure(7, StructureTypeEnum.CATALOG, fields)));
        // On an incremental sync only the fields not yet known come back: Color and Weight, not
        // Prix or Date.
        List<StructureField> added = ProductStructureDAO.getInstance().updateProductStructureTable(fields, false);
        assertEquals(2, added.size());
        // Adds one product column per returned field; without it the extra fields inserted below
        // would have no column to go to.
        ProductDAO.getInstance().updateProductTableScheme(added);

        Product product = product(1, 0);
        product.addExtraFields("Color", "red");
        product.addExtraFields("Weight", "2.5");
        // Extra field values are stored and read back as strings, so "2.5" returns as text.
        ProductDAO.getInstance().insert(Collections.singletonList(product));
        Product stored = ProductDAO.getInstance().getById(product.getId());
        assertEquals("red", stored.getExtraFields().get("Color"));
        assertEquals("2.5", stored.getExtraFields().get("Weight"));
    }

    @Test
    public void lineSavedWithoutItsOwnPriceTakesTheProductPrice() {
        // The product table needs to exist before a product can be inserted; one extra column is
        // enough here.
        ProductDAO.getInstance().createProductTable(Collections.singletonList(field("Color", FieldType.STRING)));
        Product product = product(10, 0);
        ProductDAO.getInstance().insert(Collections.singletonList(product));
        // An unsaved command and line are inserted by update, which says they were saved
        Command command = new Command(-1, null, null, null);
        // The command has id -1, so update inserts it and returns true; the id it gets is used by
        // the line next.
        assertTrue(CommandDAO.getInstance().update(command));
        // No price of its own is stored as NULL, as in the lines of a database older than the column
        CommandLine line = new CommandLine();
        line.setCommandId(command.getId());
        line.setProductId(product.getId());
        line.setQuantity(2);
        // NaN means the line has no price of its own; it is stored as NULL and reads back as a
        // negative price.
        line.setNewPrice(Double.NaN);
        assertTrue(CommandLineDAO.getInstance().update(line));

        assertTrue(CommandLineDAO.getInstance().getLine(line.getId()).getNewPrice() < 0);
        // The total falls back to the product price: 2 × 10 with no tax is 20.
        assertEquals(20, CommandLineDAO.getInstance().getPriceByCommand(command.getId()).getTotalWithoutTax(), 0.001);
    }

    @Test
    public void structureChangesReachTheProductListAndTheLabels() {
        // -1 is returned while no catalogue structure is stored.
        assertEquals(-1, StructureDAO.getInstance().getRemoteStructureIdByType(StructureTypeEnum.CATALOG));
        StructureField price = field("Prix", FieldType.NUMBER);
        price.setLabel("Price");
        StructureField photo = field("Photo", FieldType.IMAGE);
        photo.setLabel("Picture");
        List<StructureField> fields = Arrays.asList(price, photo, field("Color", FieldType.STRING));
        for (int i = 0; i < fields.size(); i++) {
            // Ids 1 to 3 give each field a distinct id before the structure table records them.
            fields.get(i).setId(i + 1);
        }
        ProductStructureDAO.getInstance().updateProductStructureTable(fields.subList(0, 2), true);
        ProductDAO.getInstance().createProductTable(fields.subList(0, 2));
        // A first product query while the image column exists; the cursor is closed at once.
        ProductDAO.getInstance().getDisplayableProducts(null).close();

        // A full sync to a structure of mandatory fields alone drops the image column; the image
        // fields StructureHelper keeps are dropped too, so ProductDAO's own list is what is checked
        ProductStructureDAO.getInstance().updateProductStructureTable(fields.subList(0, 1), true);
        ProductDAO.getInstance().createProductTable(fields.subList(0, 1));
        // Drops the cached StructureHelper so the next lookup rebuilds it from the current
        // structure.
        StructureHelper.removeInstance();
        // No products were inserted, so the count is 0 whatever columns remain.
        assertEquals(0, ProductDAO.getInstance().getDisplayableProducts(null).getCount());
        // Photo is no longer in the stored structure, so no label is found for it.
        assertNull(ProductStructureDAO.getInstance().getFieldName("Photo"));

        // The next login's incremental sync adds a field: the stored labels still read
        ProductStructureDAO.reset();
        ProductStructureDAO.getInstance().updateProductStructureTable(fields.subList(2, 3), false);
        // Adding Color incrementally leaves the Prix label set at the full sync.
        assertEquals("Price", ProductStructureDAO.getInstance().getFieldName("Prix"));
    }

    /**
     * Shown name equals system name unless a test sets it.
     */
    private static StructureField field(String systemName, FieldType type) {
        StructureField field = new StructureField();
        field.setSystemName(systemName);
        field.setName(systemName);
        field.setFieldType(type);
        return field;
    }

    private static Product product(double price, double tax) {
        // An unsaved product with "0" as its last update date.
        Product product = new Product(-1, null, null, "0");
        product.setPrice(price);
        product.setTax(tax);
        return product;
    }
}
