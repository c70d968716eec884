/*
 * Turns XML into Relation objects using an XML Pull parser. A Relation holds two table names, two
 * table ids, a relation name and a structure relation id. RelationList reads the Relation elements
 * under a Relations element. RelationShip reads a whole document, giving a Relations element to
 * RelationList and a Submissions element to Submission.SubmissionList. Each level has an
 * InputStream entry, which builds a namespace-aware parser that decodes UTF-8, and an
 * XmlPullParser entry that reads events from the parser's current position; an inner parse stops
 * on the end tag it looks for, so the caller's next() steps past it.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Relation extends BaseClass implements IEntity {

	/**
	 * Element names are compared case-sensitively with XmlPullParser.getName(); because the
	 * factory is namespace-aware, that is the local name without any prefix.
	 */
	private static final String RELATION = "Relation";
	private static final String RELATIONS = "Relations";
	private static final String SUBMISSIONS = "Submissions";
	private static final String MASTER_TABLE_NAME = "MasterTableName";
	private static final String MASTER_TABLE_ID = "MasterTableId";
	private static final String DETAIL_TABLE_NAME = "DetailTableName";
	private static final String DETAIL_TABLE_ID = "DetailTableId";
	private static final String RELATION_NAME = "RelationName";
	private static final String STRUCTURE_RELATION_ID = "StructureRelationId";

	private String masterTableName;
	/**
	 * The parse never touches a field whose element is missing or has no text. An id of -1, like a
	 * null name, therefore marks a value the document did not give, unless the document gave -1
	 * itself.
	 */
	private long masterTableId = -1;
	private String detailTableName;
	private long detailTableId = -1;
	private String relationName;
	private long structureRelationId = -1;

	/**
	 * @return the masterTableName
	 */
	public String getMasterTableName() {
		return masterTableName;
	}

	/**
	 * @param masterTableName
	 *            the masterTableName to set
	 */
	public void setMasterTableName(String masterTableName) {
		this.masterTableName = masterTableName;
	}

	/**
	 * @return the masterTableId
	 */
	public long getMasterTableId() {
		return masterTableId;
	}

	/**
	 * @param masterTableId
	 *            the masterTableId to set
	 */
	public void setMasterTableId(long masterTableId) {
		this.masterTableId = masterTableId;
	}

	/**
	 * @return the detailTableName
	 */
	public String getDetailTableName() {
		return detailTableName;
	}

	/**
	 * @param detailTableName
	 *            the detailTableName to set
	 */
	public void setDetailTableName(String detailTableName) {
		this.detailTableName = detailTableName;
	}

	/**
	 * @return the detailTableId
	 */
	public long getDetailTableId() {
		return detailTableId;
	}

	/**
	 * @param detailTableId
	 *            the detailTableId to set
	 */
	public void setDetailTableId(long detailTableId) {
		this.detailTableId = detailTableId;
	}

	/**
	 * @return the relationName
	 */
	public String getRelationName() {
		return relationName;
	}

	/**
	 * @param relationName
	 *            the relationName to set
	 */
	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	/**
	 * @return the structureRelationId
	 */
	public long getStructureRelationId() {
		return structureRelationId;
	}

	/**
	 * @param structureRelationId
	 *            the structureRelationId to set
	 */
	public void setStructureRelationId(long structureRelationId) {
		this.structureRelationId = structureRelationId;
	}

	@Override
	public String toXmlElement() {
		// Non implémenté
		return null;
	}

	/**
	 * Scans the whole stream and lets the parser overload read each Relation element it finds.
	 * With several Relation elements only the last is returned, and with none the result is null.
	 * Text is read as UTF-8 whatever encoding the document declares, since the parser gets a
	 * Reader.
	 */
	public static Relation fromXmlElement(InputStream xmlData)
			throws XmlPullParserException, ParseException, IOException {
		Relation relation = null;
		int eventType;
		// Définition des variables pour le parser de xml
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		// On send le xmlReader dans le pull Parse
		xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
		eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (RELATION.equals(xpp.getName())) {
					// On appelle la fonction pour le remplissage de retour.
					relation = fromXmlElement(xpp);
				}
			}
			eventType = xpp.next();
		}

		return relation;
	}

	/**
	 * Reads one Relation from wherever the parser stands, before or on the Relation start tag, and
	 * stops on the Relation end tag without moving past it. Each known child start tag sets
	 * currentAttribute, and the next non-blank text goes to that field. Ids go through
	 * Long.parseLong, so text like "12a" throws NumberFormatException, and unknown child elements
	 * are ignored. currentAttribute is not cleared at end tags, so non-blank text after a known
	 * child's end tag still lands in that child's field.
	 */
	public static Relation fromXmlElement(XmlPullParser xpp)
			throws XmlPullParserException, IOException, ParseException,
			NumberFormatException {
		Relation relation = new Relation();
		int eventType = xpp.getEventType();
		// Stays null until the first known child tag, so text before it matches no branch below
		// and is dropped.
		String currentAttribute = null;

		while (eventType != XmlPullParser.END_TAG
				|| !RELATION.equals(xpp.getName())) {
			if (eventType == XmlPullParser.START_TAG
					&& MASTER_TABLE_ID.equals(xpp.getName())) {
				currentAttribute = MASTER_TABLE_ID;
			} else if (eventType == XmlPullParser.START_TAG
					&& MASTER_TABLE_NAME.equals(xpp.getName())) {
				currentAttribute = MASTER_TABLE_NAME;
			} else if (eventType == XmlPullParser.START_TAG
					&& DETAIL_TABLE_ID.equals(xpp.getName())) {
				currentAttribute = DETAIL_TABLE_ID;
			} else if (eventType == XmlPullParser.START_TAG
					&& DETAIL_TABLE_NAME.equals(xpp.getName())) {
				currentAttribute = DETAIL_TABLE_NAME;
			} else if (eventType == XmlPullParser.START_TAG
					&& RELATION_NAME.equals(xpp.getName())) {
				currentAttribute = RELATION_NAME;
			} else if (eventType == XmlPullParser.START_TAG
					&& STRUCTURE_RELATION_ID.equals(xpp.getName())) {
				currentAttribute = STRUCTURE_RELATION_ID;
			} else if (eventType == XmlPullParser.TEXT) {
				// Whitespace around a value is removed; spaces inside it, as in "Parent Table",
				// are kept.
				String strValue = xpp.getText().trim();
				// Whitespace-only text, such as indentation between child elements, is skipped.
				// The parser must be advanced before continue, or the loop would see the same
				// event forever.
				if (strValue == null || strValue.equals("")) {
					eventType = xpp.next();
					continue;
				}
				// Every stored value is printed to standard output, for example "Attr:
				// MasterTableId, Val: 284183".
				System.out.println("Attr: " + currentAttribute + ", Val: "
						+ strValue);
				if (strValue != null && !strValue.equals("")) {
					if (MASTER_TABLE_ID.equals(currentAttribute)) {
						// Long.parseLong("284183") gives 284183L; a number outside the long range
						// also throws NumberFormatException.
						relation.setMasterTableId(Long.parseLong(strValue));
					} else if (MASTER_TABLE_NAME.equals(currentAttribute)) {
						relation.setMasterTableName(strValue);
					} else if (DETAIL_TABLE_ID.equals(currentAttribute)) {
						relation.setDetailTableId(Long.parseLong(strValue));
					} else if (DETAIL_TABLE_NAME.equals(currentAttribute)) {
						relation.setDetailTableName(strValue);
					} else if (RELATION_NAME.equals(currentAttribute)) {
						relation.setRelationName(strValue);
					} else if (STRUCTURE_RELATION_ID
							.equals(currentAttribute)) {
						relation.setStructureRelationId(Long.parseLong(strValue));
					}
				}
			} 
			eventType = xpp.next();
		}
		return relation;
	}

	public static class RelationShip {
		private static final String RELATIONSHIP = "Relationships";
		public RelationList relations;
		public Submission.SubmissionList submissions;

		/**
		 * @return the relations
		 */
		public RelationList getRelations() {
			return relations;
		}

		/**
		 * @param relations
		 *            the relations to set
		 */
		public void setRelations(RelationList relations) {
			this.relations = relations;
		}

		/**
		 * @return the submissions
		 */
		public Submission.SubmissionList getSubmissions() {
			return submissions;
		}

		/**
		 * @param submissions
		 *            the submissions to set
		 */
		public void setSubmissions(Submission.SubmissionList submissions) {
			this.submissions = submissions;
		}

		/**
		 * Builds the same parser as Relation.fromXmlElement(InputStream) and delegates when the
		 * parser is not at END_DOCUMENT. A freshly set input reports START_DOCUMENT. Without
		 * delegation, the RelationShip built above is returned with both lists null.
		 */
		public static RelationShip fromXmlElement(InputStream xmlData)
				throws XmlPullParserException, IOException, ParseException {
			RelationShip relationShip = new RelationShip();
			int eventType;
			// Définition des variables pour le parser de xml
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// On send le xmlReader dans le pull Parse
			xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
			eventType = xpp.getEventType();
			if (eventType != XmlPullParser.END_DOCUMENT) {
					relationShip = fromXmlElement(xpp);
			}

			return relationShip;
		}

		/**
		 * Runs the parser to END_DOCUMENT, so it reads everything after its start position, and
		 * never checks the root element's name. Each Relations or Submissions start tag it meets
		 * goes to that list's parser, and a later section of the same kind replaces an earlier
		 * one.
		 */
		public static RelationShip fromXmlElement(XmlPullParser xpp)
				throws XmlPullParserException, IOException, ParseException {
			RelationShip relationShip = new RelationShip();
			// The defaults are empty lists, so a document missing either section still gives a
			// non-null list of size zero.
			RelationList relations = new RelationList();
			Submission.SubmissionList submissions = new Submission.SubmissionList();
			int eventType = xpp.getEventType();
			if (eventType != XmlPullParser.END_DOCUMENT) {
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG
							&& RELATIONS.equals(xpp.getName())) {
						relations = RelationList.fromXmlElement(xpp);
					} else if (eventType == XmlPullParser.START_TAG
							&& SUBMISSIONS.equals(xpp.getName())) {
						submissions = Submission.SubmissionList.fromXmlElement(xpp);
					}
					eventType = xpp.next();
				}
			}

			relationShip.setRelations(relations);
			relationShip.setSubmissions(submissions);
			return relationShip;
		}
	}

	public static class RelationList extends EntityListBase<Relation> {

		public static RelationList fromXmlElement(InputStream xmlData)
				throws XmlPullParserException, IOException, ParseException {
			RelationList list = new RelationList();
			int eventType;
			// Définition des variables pour le parser de xml
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// On send le xmlReader dans le pull Parse
			xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
			eventType = xpp.getEventType();
			if (eventType != XmlPullParser.END_DOCUMENT) {
					list = fromXmlElement(xpp);
			}

			return list;
		}

		/**
		 * Adds each Relation element in the order met until the Relations end tag. Each
		 * Relation.fromXmlElement call leaves the parser on that Relation's end tag, and next()
		 * then moves past it. Works from a parser before or on the Relations start tag;
		 * <Relations></Relations> gives an empty list.
		 */
		public static RelationList fromXmlElement(XmlPullParser xpp)
				throws XmlPullParserException, IOException, ParseException {
			RelationList list = new RelationList();
			int eventType;
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_TAG
					|| !RELATIONS.equals(xpp.getName())) {
				if (eventType == XmlPullParser.START_TAG
						&& RELATION.equals(xpp.getName())) {
					list.add(Relation.fromXmlElement(xpp));
				}
				eventType = xpp.next();
			}

			return list;
		}
	}

}
