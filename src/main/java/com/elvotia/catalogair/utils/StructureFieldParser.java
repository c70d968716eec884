/*
 * Reads the structure XML with a pull parser, hands each child of the root to read, and keeps only
 * the structures that read returns. read takes the id and the type from the attributes and turns
 * each Field child into a StructureField. For an unknown type it still consumes the fields before
 * returning null, so the parser is left on the element's end tag in every case. Any parse failure
 * ends the whole call, and no partial list is returned.
 */
package com.elvotia.catalogair.utils;

import android.util.Xml;

import com.elvotia.catalogair.data.FieldType;
import com.elvotia.catalogair.models.Structure;
import com.elvotia.catalogair.models.StructureField;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a "List" document of "Structure" elements (id, type CATALOG, CONTACT, COMMAND or LINE)
 * and their "Field" elements into Structure objects. A structure of another type is skipped.
 */
public class StructureFieldParser {

    private static final String ROOT_TAG = "List";
    private static final String ELEMENT_TAG = "Structure";
    private static final String FIELD_TAG = "Field";

    public List<Structure> parse(InputStream in) throws XmlPullParserException, IOException {
        List<Structure> entries = new ArrayList<Structure>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace to reach the first start tag, and require
            // throws XmlPullParserException unless that tag is List.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
            // At </List> nextTag returns END_TAG, which ends the loop; an empty List gives an
            // empty list.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                Structure structure = read(parser);
                if (structure != null) {
                    entries.add(structure);
                }
            }
        } finally {
            in.close();
        }

        return entries;
    }

    // Pre-conditions
    // - Parser is at the structure start tag; it ends at its end tag
    private Structure read(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, ELEMENT_TAG);
        // Long.parseLong throws NumberFormatException when id is missing or not a number, and that
        // ends the whole parse.
        long remoteId = Long.parseLong(parser.getAttributeValue(null, "id"));
        Structure.StructureTypeEnum type = null;
        for (Structure.StructureTypeEnum value : Structure.StructureTypeEnum.values()) {
            // Enum names are matched exactly, so a missing type or a lower-case one such as
            // "catalog" leaves type null.
            if (value.name().equals(parser.getAttributeValue(null, "type"))) {
                type = value;
            }
        }

        List<StructureField> fields = new ArrayList<StructureField>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            parser.require(XmlPullParser.START_TAG, null, FIELD_TAG);
            StructureField field = new StructureField();
            field.setId(-1);
            field.setRemoteId(Long.parseLong(parser.getAttributeValue(null, "id")));
            field.setName(parser.getAttributeValue(null, "name"));
            field.setSystemName(parser.getAttributeValue(null, "systemName"));
            field.setLabel(parser.getAttributeValue(null, "label"));
            field.setDescription(parser.getAttributeValue(null, "description"));
            field.setFieldType(FieldType.getEnum(parser.getAttributeValue(null, "type")));
            field.setMandatory(Boolean.parseBoolean(parser.getAttributeValue(null, "mandatory")));
            fields.add(field);
            // Moves to the Field's end tag, so a Field must have no child elements; the loop's
            // nextTag then lands on the next Field or on the Structure end tag.
            parser.nextTag();
        }

        return type == null ? null : new Structure(remoteId, type, fields);
    }
}
