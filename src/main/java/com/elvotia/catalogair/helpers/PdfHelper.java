/*
 * Adds product entries, titles, labelled text and blank spacing to an iText Document or PdfPTable,
 * using a fixed set of Times Roman fonts. One lazily created instance is shared; its methods keep
 * no state, so callers pass the document, table or phrase on every call. addProduct adds an image
 * cell and a text cell for each product, then a blank row of two cells, so this row pattern
 * assumes a two-column table.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.util.Log;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.models.Product;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class PdfHelper {

    private static final String TAG = "PdfHelper";

    public final static Font CAT_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
    public final static Font RED_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL, BaseColor.RED);
    public final static Font SUB_FONT_BOLD = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);
    public final static Font SUB_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.NORMAL);
    public final static Font SMALL_BOLD = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);

    private static PdfHelper instance;

    private PdfHelper() {

    }

    /**
     * Created on the first call and reused on every later call.
     */
    public static PdfHelper getInstance() {
        if (instance == null)
            instance = new PdfHelper();
        return instance;
    }

    /**
     * Labels come from string resources, and the quantity is turned into text by string
     * concatenation.
     */
    public void addProduct(Context context, Document document, PdfPTable parentTable, Product product, int quantity, String imagePath) {
        Phrase phrase = new Phrase();
        addImage(parentTable, imagePath);
        this.addText(phrase, context.getResources().getString(R.string.product_name), product.getName());
        this.addText(phrase, context.getResources().getString(R.string.reference), product.getReference());
        this.addText(phrase, context.getResources().getString(R.string.quantity), quantity + "");
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(Rectangle.NO_BORDER);
        parentTable.addCell(cell);

        addEmptyTableRow(parentTable, 2, 1);
    }

    /**
     * Adds cols*rows copies of the same borderless blank cell; if either count is 0 or less,
     * nothing is added.
     */
    public void addEmptyTableRow(PdfPTable table, int cols, int rows) {
        PdfPCell cell = new PdfPCell(new Phrase(new Chunk(" ")));
        cell.setBorder(Rectangle.NO_BORDER);
        for (int i = 0; i < cols * rows; i++)
            table.addCell(cell);
    }

    /**
     * A null path, or an image that fails to load, gives a blank cell so the row keeps its column
     * count.
     */
    private void addImage(PdfPTable table, String imagePath) {
        Image img;
        PdfPCell cell;
        try {
            if (imagePath != null) {
                img = Image.getInstance(imagePath);
                // Scaled to exactly 200 by 150 points, whatever the image's own aspect ratio.
                img.scaleAbsolute(200f, 150f);
                img.setAlignment(Image.TEXTWRAP);
                cell = new PdfPCell(img);
            } else {
                cell = new PdfPCell(new Phrase(new Chunk(" ")));
            }
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
        } catch (BadElementException e) {
            Log.e(TAG, "Failed to addImage()", e);
            addEmptyTableRow(table, 1, 1);
        } catch (IOException e) {
            Log.e(TAG, "Failed to addImage()", e);
            addEmptyTableRow(table, 1, 1);
        }
    }

    /**
     * Appends the current date and time to the title, in the default locale's FULL date and MEDIUM
     * time style. A DocumentException from add is logged and swallowed.
     */
    public void addDocumentTitle(Document document, String title) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        String dateTimeFormat = dateFormat.format(new Date());

        Paragraph preface = new Paragraph();
        preface.add(new Paragraph(title + " - " + dateTimeFormat, CAT_FONT));

        try {
            document.add(preface);
        } catch (DocumentException e) {
            Log.e(TAG, "Failed to addDocumentTitle()", e);
        }
    }

    /**
     * Writes a bold label, a space and the normal-weight value as one paragraph, then a line
     * break; a null value prints as the text null.
     */
    public void addText(Phrase phrase, String field, String value) {
        Paragraph preface = new Paragraph();
        preface.add(new Chunk(field, SUB_FONT_BOLD));
        preface.add(new Chunk(" " + value, SUB_FONT));
        phrase.add(preface);
        phrase.add(Chunk.NEWLINE);
    }

    /**
     * Sets fixed title, subject, keywords, author and creator strings, the same for every
     * document.
     */
    public void addMetaData(Document document) {
        document.addTitle("My first PDF");
        document.addSubject("Using iText");
        document.addKeywords("Java, PDF, iText");
        document.addAuthor("Sample Author");
        document.addCreator("Sample Author");
    }


    /**
     * Appends the given number of single-space paragraphs; zero or a negative count appends none.
     */
    public void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Always adds three blank paragraphs to the document; an add failure is logged and not
     * rethrown.
     */
    public void addEmptyLine(Document pdfDocument) {
        Paragraph emptyParagraph = new Paragraph();

        addEmptyLine(emptyParagraph, 3);

        try {
            pdfDocument.add(emptyParagraph);
        } catch (DocumentException e) {
            Log.e(TAG, "Failed to addEmptyLine()", e);
        }
    }
}
