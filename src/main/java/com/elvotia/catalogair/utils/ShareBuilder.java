/*
 * Renders a list of products as text from an HTML template for sharing. On the first toString call
 * the template is split into a header, a row part between the @@for@@ and @@endfor@@ markers, and
 * a footer. Each product fills a copy of the row part by placeholder replacement, and the rows are
 * written between the header and the footer.
 */
package com.elvotia.catalogair.utils;

import android.content.Context;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.models.Product;

import java.util.List;

public class ShareBuilder {

    public static final String MARK_START_ROW_TEMPLATE = "@@for@@";
    public static final String MARK_END_ROW_TEMPLATE = "@@endfor@@";

    private final Context context;

    /**
     * Raw template; the three parts below stay null until parseTemplate runs.
     */
    private final String template;
    private String rowTemplate;
    private String headerTemplate;
    private String footerTemplate;

    public ShareBuilder(Context context, String htmlData) {
        template = htmlData;
        this.context = context;
    }

    private void parseTemplate()
    {
        // Markers are searched in a lowercased copy so their case does not matter, while the parts
        // are cut from the original text; for "H@@for@@R@@endfor@@F" the parts are "H", "R" and
        // "F". Both markers must be present with @@for@@ first, else substring throws
        // StringIndexOutOfBoundsException.
        String lowercaseTemplate = template.toLowerCase();
        int startRowTemplateIndex = lowercaseTemplate.indexOf(MARK_START_ROW_TEMPLATE);
        int endRowTemplateIndex = lowercaseTemplate.indexOf(MARK_END_ROW_TEMPLATE);

        rowTemplate = template.substring(startRowTemplateIndex + MARK_START_ROW_TEMPLATE.length(), endRowTemplateIndex);
        headerTemplate = template.substring(0, startRowTemplateIndex);
        footerTemplate = template.substring(endRowTemplateIndex + MARK_END_ROW_TEMPLATE.length());
    }

    public String toString(List<Product> products)
    {
        // rowTemplate also serves as the parsed flag, so the split happens once per builder.
        if (rowTemplate == null) {
            parseTemplate();
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(headerTemplate);
        for (Product product : products) {
            // ##desc## receives the reference, not a description, and a null name or reference
            // makes String.replace throw NullPointerException. The price goes through
            // String.valueOf of a double, so 12 becomes "12.0".
            String item = rowTemplate.replace("##Designation##", product.getName()).
                    replace("##desc##", product.getReference()).
                    replace("##price##", String.valueOf(product.getPrice()));
            String imagePath = product.getThumbnail();

            // Without a thumbnail the image tag keeps its 100 by 100 size with an empty src.
            if (imagePath != null) {
                item = item.replace("##image##", "<img width=\"100\" height=\"100\" src=\"" + imagePath + "\"/>");
            }
            else {
                item = item.replace("##image##", "<img width=\"100\" height=\"100\" src=\"\"/>");
            }

            // The string resource is a format that takes a field label and a value; the resource
            // and the DAO instance are fetched again for every product.
            String sharedCartFieldTemplate = context.getString(R.string.share_cart_field_template);
            ProductStructureDAO productStructureDAO = ProductStructureDAO.getInstance();
            StringBuilder fieldsContent = new StringBuilder();
            // Seven fixed fields are written, each as one formatted label and value followed by
            // </BR>. Labels come from ProductStructureDAO for the same tag names the parser reads.
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_CATEGORY),
                                              product.getCategory()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_REFERENCE),
                                              product.getReference()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_NAME),
                                              product.getName()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_PRICE),
                                              product.getPrice()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_TAX),
                                              product.getTax()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_SHORT_DESCRIPTION),
                                              product.getShortDescription()));
            fieldsContent.append("</BR>");
            fieldsContent.append(String.format(sharedCartFieldTemplate,
                                              productStructureDAO.getFieldName(ProductXmlParser.TAG_LONG_DESCRIPTION),
                                              product.getLongDescription()));
            fieldsContent.append("</BR>");

            // Every {{FIELDS}} in the row receives the same field block; a row without it gets no
            // field list.
            item = item.replace("{{FIELDS}}",
                                fieldsContent.toString());

            stringBuilder.append(item);
        }
        // An empty product list yields only the header and the footer.
        stringBuilder.append(footerTemplate);

        return stringBuilder.toString();
    }
}
