/*
 * Turns an order or quotation into an HTML file on external storage, and provides helpers for the
 * folders, attached files and images that file uses. buildPDF checks that storage is writable,
 * picks the template type from the command, loads the command's lines and creates the output
 * folder. It then reads the raw template through getTemplate and hands it to fillTemplate, which
 * swaps each ##marker## for escaped command data, computed totals, base64 images and a generated
 * table of rows. The result is written to order.html. Images are inlined as base64 by
 * convertImageToBase64, so the written HTML needs no separate image files.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Price;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.utils.StreamHelper;
import com.elvotia.catalogair.utils.StringUtils;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocListener;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.ChainedProperties;
import com.itextpdf.text.html.simpleparser.ImageProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class PDFBuilder {

    /**
     * Computed once when the class loads, so every folder path built below is rooted at the
     * external storage directory as it was at that moment.
     */
    private static final String ROOT_STORAGE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String LOGO_PREFIX = "logo";
    private static final String PRODUCT_PREFIX = "product";

    private static final String ORDER_FOLDER = "catalogair/orders";
    private static final String CURRENT_ORDER_FOLDER = "cart_order";
    private static final String TEMP_SUB_FOLDER = "temp";

    public static final String ORDER_FILE = "order";
    public static final String ORDER_EXTENSION = ".html";

    /**
     * Placeholders that fillTemplate swaps with String.replace, which replaces every occurrence;
     * the literal text must match the raw templates exactly, since a marker with no match is left
     * in the output untouched.
     */
    private static final String TEMPLATE_MARKUP_TYPE = "##type##";
    private static final String TEMPLATE_MARKUP_ORDER_REFERENCE = "##reference##";
    private static final String TEMPLATE_MARKUP_DATE = "##date##";
    private static final String TEMPLATE_MARKUP_COMPANY = "##company##";
    private static final String TEMPLATE_MARKUP_NAME = "##name##";
    private static final String TEMPLATE_MARKUP_ADDRESS = "##address##";
    private static final String TEMPLATE_MARKUP_COMMENT = "##comment##";
    private static final String TEMPLATE_MARKUP_RAW_TOTAL_WITHOUT_TAX = "##subTotal##";
    private static final String TEMPLATE_MARKUP_TOTAL_WITH_NO_TAX = "##totalWithoutTax##";
    private static final String TEMPLATE_MARKUP_TOTAL_TAX = "##totalTax##";
    private static final String TEMPLATE_MARKUP_TOTAL_WITH_TAX = "##totalWithTax##";
    private static final String TEMPLATE_MARKUP_CURRENCY = "##currency##";
    private static final String TEMPLATE_MARKUP_LINES = "##lines##";
    private static final String TEMPLATE_MARKUP_SIGNATURE = "##sign##";
    private static final String TEMPLATE_MARKUP_COMPANY_LOGO = "##logo##";
    private static final String TEMPLATE_MARKUP_HEADER = "##conpanyInfo##";
    private static final String TEMPLATE_MARKUP_FOOTER = "##footer##";
    private static final String TEMPLATE_MARKUP_GLOBAL_DISCOUNT = "##globalDiscount##";
    /**
     * Replaced by an empty string or by HIDE_ELEMENT, depending on whether discounts are allowed.
     */
    private static final String TEMPLATE_DISCOUNT_DISPLAY = "##displayDiscount##";

    private static final String TEMPLATE_DELIVERY_DATE = "##deliveryDate##";
    /**
     * Replaced by HIDE_ELEMENT for quotations and for orders whose delivery date is 0 or less;
     * otherwise left as it is.
     */
    private static final String TEMPLATE_DELIVERY_DATE_DISPLAY = "##displayDeliveryDate##";

    private static final String LOGO_PNG = "logo.png";
    /**
     * Returned by convertImageToBase64 when a path is given but no bitmap can be decoded from it,
     * so the template still receives a non-empty image payload.
     */
    private static final String BLANK_IMAGE_BASE64 = "R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==";

    private static final String HIDE_ELEMENT = "display:none";

    /**
     * Filled once by the static block below, keyed by the names the two nested iText providers are
     * filed under.
     */
    private static final HashMap<String, Object> providers = new HashMap<String, Object>();

    static {
        providers.put("font_factory", new MyFontFactory());
        providers.put("img_provider", new MyImageFactory());
    }



    /**
     * Returns the absolute path of every entry in the folder, including subfolders, in whatever
     * order listFiles gives. A null argument is first passed through StringUtils.safe. A missing
     * folder, or a path that names a plain file, makes listFiles return null and yields an empty
     * list.
     */
    public static List<String> getOrderAttachedFiles(String orderSubFolder){

        orderSubFolder = StringUtils.safe(orderSubFolder);

        File orderInvoiceFolder = new File(orderSubFolder);
        File[] files = orderInvoiceFolder.listFiles();

        List<String> attachedFiles = new ArrayList<String>();

        // listFiles() returns null when the folder does not exist
        if (files != null) {
            for (File file : files) {
                String absPath = file.getAbsolutePath();
                attachedFiles.add(absPath);
            }
        }

        return attachedFiles;
    }


    /**
     * For example, with external storage at /storage/emulated/0 this gives
     * /storage/emulated/0/catalogair/orders.
     */
    public static String getRootOrderFolder(){
        return ROOT_STORAGE_FOLDER + File.separator + ORDER_FOLDER;
    }

    public static String getCurrentOrderInvoiceFolder(){
        return getRootOrderFolder() + File.separator + CURRENT_ORDER_FOLDER;
    }

    /**
     * Builds <folder>/order.html, the same name buildPDF writes to, so passing
     * getCurrentOrderInvoiceFolder() here gives the path of the most recently built order or
     * quotation file.
     */
    public static String getCurrentOrderInvoice(String orderSubFolder){

        orderSubFolder = StringUtils.safe(orderSubFolder);
        return orderSubFolder + File.separator + ORDER_FILE + ORDER_EXTENSION;
    }



    /**
     * Selects the raw template resource, the localised report title and which markers fillTemplate
     * fills.
     */
    public enum PDFTypeEnum {
        CART,
        ORDER,
        QUOTATION
    }


    /**
     * Reads the raw HTML resource for the type into a String, or returns null when context is
     * null. The stream is closed in finally whatever happens while reading.
     */
    private static String getTemplate(Context context, PDFTypeEnum type) {

        String html = null;

        if(context != null) {

            Resources resources = context.getResources();
            InputStream is = null;

            int template = -1;

            switch (type) {
                case CART:
                    template = R.raw.cart;
                    break;
                case ORDER:
                    template = R.raw.orderform;
                    break;
                case QUOTATION:
                    template = R.raw.quotation;
                    break;
            }

            // Guards against a type the switch does not handle, which leaves template at -1 and
            // html null.
            if(template != -1){
                try
                {
                    is = resources.openRawResource(template);

                    html = StreamHelper.getContent(is);

                }finally{
                    IOUtils.closeQuietly(is);
                }
            }
        }

        return html;
    }


    /**
     * Only the MEDIA_MOUNTED state passes, so a mount reporting MEDIA_MOUNTED_READ_ONLY or any
     * unmounted state makes buildPDF return null.
     */
    private static boolean isStorageAvailable(){
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }


    /**
     * Returns the absolute path of the written order.html, or null when context or command is null
     * or storage is not writable. The type is QUOTATION when the command says so and ORDER
     * otherwise, and both write into the cart_order folder. Failures while creating or writing the
     * file propagate as IOException.
     */
    public static String buildPDF(Context context, Command command) throws IOException, DocumentException {

        long start = System.currentTimeMillis();

        String absolutePath = null;

        if(context != null && command != null && isStorageAvailable()) {

            PDFTypeEnum type;

            if(command.isQuotation())
                type = PDFTypeEnum.QUOTATION;
            else type = PDFTypeEnum.ORDER;

            // Loaded before any file work; when this list is empty, fillTemplate returns the
            // template with its markers still in place.
            List<CommandLine> lines = CommandLineDAO.getInstance().getLinesByCommand(command.getId());

            String orderFolder = getRootOrderFolder();
            File rootFolder = new File(orderFolder);
            // mkdirs reports failure only through its ignored return value; a folder that cannot
            // be made surfaces later, when the file is created or opened.
            rootFolder.mkdirs();

            String pdfFolder;
            if(type == PDFTypeEnum.CART)
            {
                pdfFolder = orderFolder + File.separator + TEMP_SUB_FOLDER;
                File ordertempFolder = new File(pdfFolder);
                ordertempFolder.mkdirs();
            }
            else
            {
                pdfFolder = orderFolder + File.separator + CURRENT_ORDER_FOLDER;

                File ordertempFolder = new File(pdfFolder);
                ordertempFolder.mkdirs();
            }

            // Each stage's duration goes to the error log under the PDF tag; start is reset after
            // each stage so every figure covers one stage only.
            Log.e("PDF", " 1 - " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            // The same file name is used on every build, so each call overwrites the previous file
            // in that folder.
            File fileReport = new File(pdfFolder + File.separator + ORDER_FILE + ORDER_EXTENSION);

            if(!fileReport.exists())
                fileReport.createNewFile();


            Log.e("PDF", " 2 - " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            String html = getTemplate(context, type);

            Log.e("PDF", " 3 - " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            // fillTemplate returns its input unchanged whenever one of its guards fails, including
            // when the template is null or empty.
            html = fillTemplate(context, type, html, command, lines, pdfFolder);

            Log.e("PDF", " 4 - " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(fileReport);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(html.getBytes());

                fos.flush();
            }finally{

                // Closed quietly, so an error on close is swallowed, while errors from write or
                // flush still propagate.
                IOUtils.closeQuietly(fos);
            }

            Log.e("PDF", " 5 - " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            absolutePath = fileReport.getAbsolutePath();

        }


        return absolutePath;
    }



    /**
     * Returns html with its markers replaced, or unchanged when context or command is null, html
     * or folder is empty, or lines is null or empty. For ORDER and QUOTATION it fills header
     * fields, totals, the logo, the header and footer settings and discount visibility, then
     * builds one table row per line and inserts the rows last. The folder argument is only checked
     * for emptiness.
     */
    private static String fillTemplate(Context context, PDFTypeEnum type, String html, Command command, List<CommandLine> lines, String folder) {

        if(context != null && !TextUtils.isEmpty(html) && command != null && lines != null && !lines.isEmpty() && !TextUtils.isEmpty(folder)) {
            switch (type) {
                case CART:
                    context.getString(R.string.report_cart_type);
                    break;
                case ORDER:
                case QUOTATION:

                    html = html.replace(TEMPLATE_MARKUP_TYPE, getReportType(context, type));
                    // encodeText keeps null as null, and String.replace throws
                    // NullPointerException on a null replacement, so the order id, company and
                    // name must be non-null here.
                    html = html.replace(TEMPLATE_MARKUP_ORDER_REFERENCE, encodeText(command.getOrderId()));
                    html = html.replace(TEMPLATE_MARKUP_DATE, DateHelper.toString(new Date(command.getDate())));
                    html = html.replace(TEMPLATE_MARKUP_COMPANY, encodeText(command.getCompany()));

                    html = html.replace(TEMPLATE_MARKUP_NAME, encodeText(command.getName()));
                    // Escaping runs before newlines become <br>, so the tags added here survive; a
                    // null address or comment is first passed through StringUtils.safe.
                    html = html.replace(TEMPLATE_MARKUP_ADDRESS, encodeText(StringUtils.safe(command.getAddress())).replaceAll("\n", "<br>"));
                    html = html.replace(TEMPLATE_MARKUP_COMMENT, encodeText(StringUtils.safe(command.getComment())).replaceAll("\n", "<br>"));

                    String currency = CurrencyHelper.getCurrency();
                    html = html.replace(TEMPLATE_MARKUP_CURRENCY, currency);

                    Price prices = CommandLineDAO.getInstance().getPriceByCommand(command.getId());

                    double discount = command.getDiscount();

                    // The command-wide discount is applied to the summed totals with quantity 1.
                    double priceWithoutTax = PriceHelper.getTotalPrice(prices.getTotalWithoutTax(), 1, discount);
                    double priceWithTax = PriceHelper.getTotalPrice(prices.getTotalWithTax(), 1, discount);

                    // The subtotal shows the raw sum before the global discount, while the totals
                    // below show discounted values.
                    html = html.replace(TEMPLATE_MARKUP_RAW_TOTAL_WITHOUT_TAX, PriceHelper.displayDoubleTwoDecimals(prices.getTotalWithoutTax(), PriceHelper.UnitEnum.CURRENCY));
                    html = html.replace(TEMPLATE_MARKUP_GLOBAL_DISCOUNT, PriceHelper.displayDoubleTwoDecimals(command.getDiscount(), PriceHelper.UnitEnum.PERCENTAGE));

                    html = html.replace(TEMPLATE_MARKUP_TOTAL_WITH_NO_TAX, PriceHelper.displayDoubleTwoDecimals(priceWithoutTax, PriceHelper.UnitEnum.CURRENCY));
                    html = html.replace(TEMPLATE_MARKUP_TOTAL_WITH_TAX, PriceHelper.displayDoubleTwoDecimals(priceWithTax, PriceHelper.UnitEnum.CURRENCY));
                    // The tax total is the difference of the two discounted totals; for example,
                    // 108.00 with tax and 90.00 without give 18.00.
                    html = html.replace(TEMPLATE_MARKUP_TOTAL_TAX, PriceHelper.displayDoubleTwoDecimals(priceWithTax - priceWithoutTax, PriceHelper.UnitEnum.CURRENCY));

                    String logo = PDFBuilder.getCompanyLogoPath(context);
                    // The context is non-null here, so the logo path is never empty; a missing or
                    // undecodable logo file therefore yields BLANK_IMAGE_BASE64 rather than an
                    // empty string.
                    html = html.replace(TEMPLATE_MARKUP_COMPANY_LOGO, PDFBuilder.convertImageToBase64(logo));


                    String header = SettingsHelper.getOrderHeader();
                    String footer = SettingsHelper.getOrderFooter();

                    // Header and footer text is not escaped, so any markup in the settings is
                    // kept; only newlines are turned into <br>.
                    html = html.replace(TEMPLATE_MARKUP_HEADER, header.replaceAll("\n", "<br>"));
                    html = html.replace(TEMPLATE_MARKUP_FOOTER, footer.replaceAll("\n", "<br>"));

                    // The per-line discount cell below checks the same setting, so the header and
                    // the row cells agree on whether the column is present.
                    html = html.replace(TEMPLATE_DISCOUNT_DISPLAY, SettingsHelper.isDiscountAllowed() ? "" : HIDE_ELEMENT );


                    StringBuilder sb = new StringBuilder();

                    for (CommandLine line : lines) {

                        sb.append("<tr class=\"lines\">");

                        // One DAO lookup per line; the product's price, tax, thumbnail, reference
                        // and name are read without a null check.
                        Product product = ProductDAO.getInstance().getById(line.getProductId());

                        // A negative newPrice means no override, so the catalogue price is used.
                        // For example, newPrice -1 with a product price of 12.50 uses 12.50, while
                        // a newPrice of 0 keeps a price of 0.
                        double linePrice = PriceHelper.getTotalPrice(line.getNewPrice()<0?product.getPrice():line.getNewPrice(), line.getQuantity(), line.getDiscount());
                        double linePriceWithTax = PriceHelper.getPriceWithTax(linePrice, product.getTax());

                        sb.append("<td>");
                        // Rows without a thumbnail keep an empty first cell, so the columns stay
                        // aligned.
                        if(!TextUtils.isEmpty(product.getThumbnail())){

                            String thumbnail64 = PDFBuilder.convertImageToBase64(product.getThumbnail());
                            sb.append("<img width=\"36\" src=\"data:image/png;base64,");
                            sb.append(thumbnail64);
                            sb.append("\" />");
                        }

                        sb.append("</td>");
                        sb.append("<td>").append(encodeText(product.getReference())).append("</td>");
                        sb.append("<td>").append(encodeText(product.getName())).append("</td>");
                        sb.append("<td>").append(line.getQuantity()).append("</td>");
                        sb.append("<td>").append(PriceHelper.displayDoubleTwoDecimals(line.getNewPrice()<0?product.getPrice():line.getNewPrice(), PriceHelper.UnitEnum.CURRENCY)).append("</td>");
                        if(SettingsHelper.isDiscountAllowed())
                            sb.append("<td>").append(PriceHelper.displayDoubleTwoDecimals(line.getDiscount(), PriceHelper.UnitEnum.PERCENTAGE)).append("</td>");
                        sb.append("<td>").append(PriceHelper.displayDoubleTwoDecimals(linePrice, PriceHelper.UnitEnum.CURRENCY)).append("</td>");
                        sb.append("<td>").append(PriceHelper.displayDoubleTwoDecimals(product.getTax(), PriceHelper.UnitEnum.PERCENTAGE)).append("</td>");
                        sb.append("<td>").append(PriceHelper.displayDoubleTwoDecimals(linePriceWithTax, PriceHelper.UnitEnum.CURRENCY)).append("</td>");

                        sb.append("</tr>");

                    }

                    // Only orders get the signature and the delivery date. Quotations always hide
                    // the delivery-date element, and an order with a delivery date of 0 or less
                    // hides it too instead of showing the epoch.
                    if (type == PDFTypeEnum.ORDER) {

                        String signatureImagePath = command.getSignatureFileName();
                        // A null or empty signature file name gives an empty string, so the
                        // signature image payload is empty.
                        String signatureB64 = convertImageToBase64(signatureImagePath);

                        html = html.replace(TEMPLATE_MARKUP_SIGNATURE, signatureB64);

                        if(command.getDeliveryDate() > 0) {
                            html = html.replace(TEMPLATE_DELIVERY_DATE, DateHelper.toString(new Date(command.getDeliveryDate())));
                        } else {
                            html = html.replace(TEMPLATE_DELIVERY_DATE_DISPLAY, HIDE_ELEMENT);
                        }
                    }
                    else
                    {
                        html = html.replace(TEMPLATE_DELIVERY_DATE_DISPLAY, HIDE_ELEMENT);
                    }


                    // Inserted after all other markers, so marker-like text inside product names
                    // or references is not touched by the earlier replace calls; htmlEncode leaves
                    // # unchanged.
                    html = html.replace(TEMPLATE_MARKUP_LINES, sb.toString());

                    break;
            }
        }

        return html;
    }

    /**
     * Null passes through as null instead of becoming an empty string.
     */
    private static String encodeText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Returns the localised title for the type; it stays empty only for a type the switch does not
     * handle.
     */
    private static String getReportType(Context context, PDFTypeEnum type) {

        String reportType = "";

        switch (type) {
            case CART:
                reportType = context.getString(R.string.report_cart_type);
                break;
            case ORDER:
                reportType = context.getString(R.string.report_order_type);
                break;
            case QUOTATION:
                reportType = context.getString(R.string.report_quotation_type);
                break;
        }
        return reportType;
    }



    /**
     * Copies origin into destination, naming the copy prefix_name when a prefix is given; for
     * example, /a/pic.jpg with prefix logo becomes <destination>/logo_pic.jpg. Returns the new
     * path, or null when either path is empty or the copy throws, in which case the exception is
     * reported to Crashlytics.
     */
    public static String copyFile(String origin, String destination, String prefix){
        String outFile = null;

        if(!TextUtils.isEmpty(origin) && !TextUtils.isEmpty(destination)) {

            File originFile = new File(origin);
            String fileName = originFile.getName();

            if(!TextUtils.isEmpty(prefix))
                fileName = prefix + "_" + fileName;

            outFile = destination + File.separator + fileName;

            try {
                FileUtils.copyFile(new File(origin), new File(outFile));
            } catch (IOException e) {
                Crashlytics.logException(e);
                outFile = null;
            }
        }

        return outFile;
    }


    /**
     * Ignores the requested font name, encoding and embedding, and returns Times Roman with the
     * requested size, style and colour; isRegistered answers false for every name.
     */
    public static class MyFontFactory implements FontProvider {

        @Override
        public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
            return new Font(Font.FontFamily.TIMES_ROMAN, size, style, color);
        }

        @Override
        public boolean isRegistered(String name) { return false; }

    }

    /**
     * Keeps only the text after the last slash of src and loads it from the relative folder
     * resources/posters, so img/a/b.png becomes resources/posters/b.png, and a src with no slash
     * is used whole. Load failures are printed and give null.
     */
    public static class MyImageFactory implements ImageProvider {

        @Override
        public Image getImage(String src, Map<String, String> attrs, ChainedProperties cprops, DocListener doc) {

            try {
                String foldername = "resources/posters";
                String filename = src.substring( src.lastIndexOf("/")+1 );
                String path = String.format("%s/%s", foldername, filename);
                return Image.getInstance(path);
            } catch (DocumentException e) {e.printStackTrace(); } catch (IOException e) {e.printStackTrace(); }
            return null;
        }

    }


    /**
     * Builds <images folder>/<last login>_logo.png, or returns an empty string when context is
     * null, which convertImageToBase64 in turn maps to an empty string.
     */
    public static String getCompanyLogoPath(Context context){

        String path = "";

        if(context != null)
        {
            String storageFolder = ElvotiaServerHelper.getInstance().getPathImages();

            String lastlogin = AuthDBHelper.getLastLogin(context);
            path = storageFolder + File.separator + lastlogin + "_" + LOGO_PNG;
        }


        return path;
    }


    /**
     * Returns an empty string for a null or empty path and BLANK_IMAGE_BASE64 when decoding fails.
     * Otherwise it re-encodes the bitmap as JPEG at quality 100 whatever the source format, so any
     * transparency is lost. Base64.DEFAULT wraps the output with line breaks.
     */
    public static  String convertImageToBase64(String path)
    {
        String out = "";

        if(!TextUtils.isEmpty(path)) {

            Bitmap bitmap = BitmapFactory.decodeFile(path);

            if(bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();

                out = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            }
            else
            {
                out = BLANK_IMAGE_BASE64;
            }
        }

        return out;
    }



    /**
     * Pairs each report field with a template field name; fromValue scans all values with a
     * case-sensitive equals and returns null for an unknown or null name.
     */
    public enum ReportFieldEnum {

        TYPE("type"),
        REFERENCE_ID("fid"),
        DATE("date"),
        COMPANY("company"),
        NAME("name"),
        ADDRESS("addresse"),
        LINES("lines"),
        COMPANY_HEADER("companyinfo"),
        RAW_TOTAL_WITHOUT_TAX("subTotal"),
        GLOBAL_DISCOUNT("remiseGlobal"),
        TOTAL_WITH_NO_TAX("totalHT"),
        TOTAL_TAX("tvaTotal"),
        TOTAL_WITH_TAX("totalTTC"),
        COMMENT("comment"),
        FOOTER("footer");

        public final String name;

        private ReportFieldEnum(String templateName) {
            name = templateName;
        }


        public static ReportFieldEnum fromValue(String fieldName) {

            for (ReportFieldEnum value : values()) {
                if (value.name.equals(fieldName))
                    return value;
            }
            return null;
        }
    }


}
