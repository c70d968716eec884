package com.elvotia.catalogair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.DocumentStatusEnum;
import com.elvotia.catalogair.models.Price;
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
 * The per-user database as a login opens it, and the DAO rules the login and the catalogue sync
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private CatalogAirApplication app;

    @Before
    public void openUserDatabase() {
        app = (CatalogAirApplication) RuntimeEnvironment.getApplication();
        app.initializeDb("sales@shop.example");
    }

    @Test
    public void firstLoginHasNoCatalogueAndGetsOneBasket() {
        List<String> tables = LoginTest.column("SELECT name FROM sqlite_master WHERE type = 'table'");
        assertTrue(tables.containsAll(Arrays.asList("command", "commandLine", "contact",
                "product_structure", "structure", "structure_field", "relation")));
        assertFalse(tables.contains("product"));
        assertFalse(ProductDAO.getInstance().hasContent());

        assertEquals(-1, CommandDAO.getInstance().getCurrentCommandId());
        app.initializeCartCommandId();
        long basket = app.getCurrentCommandId();
        assertTrue(basket > 0);
        assertEquals(DocumentStatusEnum.NA, CommandDAO.getInstance().getById(basket).getGlobalStatus());
        app.initializeCartCommandId();
        assertEquals(basket, app.getCurrentCommandId());
    }

    @Test
    public void basketTotalsUseCatalogueOrOwnPrice() {
        ProductDAO.getInstance().createProductTable(Arrays.asList(field("Photo", FieldType.IMAGE)));
        Product wine = product(20, 20);
        Product cheese = product(10, 0);
        ProductDAO.getInstance().insert(Arrays.asList(wine, cheese));
        assertTrue(ProductDAO.getInstance().hasContent());
        app.initializeCartCommandId();

        CommandLine wineLine = line(wine, 3, 10);
        CommandLine cheeseLine = line(cheese, 2, 0);
        cheeseLine.setNewPrice(5);
        CommandLineDAO.getInstance().update(wineLine);
        CommandLineDAO.getInstance().update(cheeseLine);
        // (20 - 10%) * 3 = 54, +20% tax = 64.8, rebate 6; own price 5 * 2 = 10
        assertPrice(64, 74.8, 6, CommandDAO.getInstance().getCartPrice());
        assertEquals(-1, CommandLineDAO.getInstance().getLineByCommandAndProduct(app.getCurrentCommandId(), wine.getId()).getNewPrice(), 0);

        wineLine.setQuantity(1);
        assertTrue(CommandLineDAO.getInstance().update(wineLine));
        assertPrice(28, 31.6, 2, CommandDAO.getInstance().getCartPrice());
        assertEquals(3, CommandDAO.getInstance().getCurrentCartItemsNumber());
    }

    @Test
    public void structureSyncKeepsSystemNamesAndAddsNewColumns() {
        StructureField date = field("Date", FieldType.DATE);
        date.setName("Order date");
        date.setDescription("When it was ordered");
        List<StructureField> fields = new ArrayList<StructureField>(Arrays.asList(field("Prix", FieldType.NUMBER), date));
        StructureDAO.getInstance().insert(Collections.singletonList(new Structure(7, StructureTypeEnum.CATALOG, fields)));
        ProductStructureDAO.getInstance().updateProductStructureTable(fields, true);
        ProductDAO.getInstance().createProductTable(fields);

        StructureField read = StructureDAO.getInstance().getStructureByType(StructureTypeEnum.CATALOG).getFields().get(1);
        assertEquals("Date", read.getSystemName());
        assertEquals("Order date", read.getName());
        assertEquals("When it was ordered", read.getDescription());

        // Incremental sync: the server structure gained two fields
        fields.add(field("Color", FieldType.STRING));
        fields.add(field("Weight", FieldType.NUMBER));
        StructureDAO.getInstance().truncate();
        StructureDAO.getInstance().insert(Collections.singletonList(new Structure(7, StructureTypeEnum.CATALOG, fields)));
        List<StructureField> added = ProductStructureDAO.getInstance().updateProductStructureTable(fields, false);
        assertEquals(2, added.size());
        ProductDAO.getInstance().updateProductTableScheme(added);

        Product product = product(1, 0);
        product.addExtraFields("Color", "red");
        product.addExtraFields("Weight", "2.5");
        ProductDAO.getInstance().insert(Collections.singletonList(product));
        Product stored = ProductDAO.getInstance().getById(product.getId());
        assertEquals("red", stored.getExtraFields().get("Color"));
        assertEquals("2.5", stored.getExtraFields().get("Weight"));
    }

    private static StructureField field(String systemName, FieldType type) {
        StructureField field = new StructureField();
        field.setSystemName(systemName);
        field.setName(systemName);
        field.setFieldType(type);
        return field;
    }

    private static Product product(double price, double tax) {
        Product product = new Product(-1, null, null, "0");
        product.setPrice(price);
        product.setTax(tax);
        return product;
    }

    private CommandLine line(Product product, int quantity, double discount) {
        CommandLine line = new CommandLine();
        line.setCommandId(app.getCurrentCommandId());
        line.setProductId(product.getId());
        line.setQuantity(quantity);
        line.setDiscount(discount);
        return line;
    }

    private static void assertPrice(double withoutTax, double withTax, double rebate, Price price) {
        assertEquals(withoutTax, price.getTotalWithoutTax(), 1e-9);
        assertEquals(withTax, price.getTotalWithTax(), 1e-9);
        assertEquals(rebate, price.getTotalRebate(), 1e-9);
    }
}
