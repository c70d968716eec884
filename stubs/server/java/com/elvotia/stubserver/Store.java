/*
 * Stand-in for the company's server (no server can be had here): the data it serves. Users,
 * structures, structure relations and submissions (catalogue products, contacts, orders and
 * their lines), relations between submissions and the records of the ws library's entities
 * (clients, sites, tasks, list items) are read from a data folder at start and kept in memory;
 * new and changed submissions and records get ids and dates from here.
 */
package com.elvotia.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Store {

    /** The date format of the submissions' attributes, the one the ws library reads. */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static class User {
        public final String login;
        public final String password;
        public final Company company;
        public final int id;

        User(String login, String password, Company company, int id) {
            this.login = login;
            this.password = password;
            this.company = company;
            this.id = id;
        }
    }

    public static class Field {
        public long id;
        public String name, systemName, label, description, type;
        public boolean mandatory;
        /** The list a listvalue or multiplevalue field takes its items from (0: none). */
        public long listId;
    }

    public static class Structure {
        public long id;
        public String type, name;
        public final List<Field> fields = new ArrayList<Field>();

        public Field field(String systemName) {
            for (Field field : fields) {
                if (field.systemName.equals(systemName)) {
                    return field;
                }
            }
            return null;
        }
    }

    public static class StructureRelation {
        public long id, masterStructureId, childStructureId;
    }

    public static class Submission {
        public long id;
        public String uid;
        public long structureId;
        public int companyUserId;
        public Date createdAt, submissionCreatedAt, updatedAt;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
    }

    /** A master submission and one of its detail submissions, under a structure relation. */
    public static class SubmissionRelation {
        public long structureRelationId, masterId, detailId;
    }

    /**
     * A client, site, task or list item: its element name (kind), id, other attributes and child
     * texts, kept as the ws library wrote them.
     */
    public static class Record {
        public long id;
        public String kind;
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();
        public final Map<String, String> children = new LinkedHashMap<String, String>();
    }

    public static class Company {
        public final String name;
        public final File folder;
        public final List<Structure> structures = new ArrayList<Structure>();
        public final List<StructureRelation> structureRelations = new ArrayList<StructureRelation>();
        public final List<Submission> submissions = new ArrayList<Submission>();
        public final List<SubmissionRelation> submissionRelations = new ArrayList<SubmissionRelation>();
        public final List<Record> records = new ArrayList<Record>();

        Company(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }

        public Structure structure(long id) {
            for (Structure structure : structures) {
                if (structure.id == id) {
                    return structure;
                }
            }
            return null;
        }

        public StructureRelation structureRelation(long id) {
            for (StructureRelation relation : structureRelations) {
                if (relation.id == id) {
                    return relation;
                }
            }
            return null;
        }

        public Submission submission(long id) {
            for (Submission submission : submissions) {
                if (submission.id == id) {
                    return submission;
                }
            }
            return null;
        }

        public Submission submission(String uid) {
            for (Submission submission : submissions) {
                if (submission.uid.equals(uid)) {
                    return submission;
                }
            }
            return null;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Company> companies = new LinkedHashMap<String, Company>();
    private long nextId = 1;
    /** The second now() last gave out. */
    private static long lastNow;

    /**
     * Reads users.txt ("login password company" a line) and, for each company, its folder:
     * structures.xml, submissions.xml (with the relations between them, by uid), records.xml if
     * there is one, and the files it serves.
     */
    public Store(File dataFolder) throws IOException {
        int userId = 1;
        for (String line : Files.readAllLines(new File(dataFolder, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3 || parts[0].startsWith("#")) {
                continue;
            }
            Company company = companies.get(parts[2]);
            if (company == null) {
                company = load(new Company(parts[2], new File(dataFolder, parts[2])));
                companies.put(company.name, company);
            }
            users.put(parts[0], new User(parts[0], parts[1], company, userId++));
        }
    }

    public User authenticate(String login, String password) {
        User user = users.get(login);
        return user != null && user.password.equals(password) ? user : null;
    }

    private Company load(Company company) throws IOException {
        Element structures = parse(new File(company.folder, "structures.xml"));
        for (Element s : children(structures, "Structure")) {
            Structure structure = new Structure();
            structure.id = Long.parseLong(s.getAttribute("id"));
            structure.type = s.getAttribute("type");
            structure.name = s.getAttribute("name");
            for (Element f : children(s, "Field")) {
                Field field = new Field();
                field.id = Long.parseLong(f.getAttribute("id"));
                field.name = f.getAttribute("name");
                field.systemName = f.getAttribute("systemName");
                field.label = f.getAttribute("label");
                field.description = f.getAttribute("description");
                field.type = f.getAttribute("type");
                field.mandatory = Boolean.parseBoolean(f.getAttribute("mandatory"));
                field.listId = f.hasAttribute("listId") ? Long.parseLong(f.getAttribute("listId")) : 0;
                structure.fields.add(field);
                nextId = Math.max(nextId, field.id + 1);
            }
            company.structures.add(structure);
            nextId = Math.max(nextId, structure.id + 1);
        }
        for (Element r : children(structures, "StructureRelation")) {
            StructureRelation relation = new StructureRelation();
            relation.id = Long.parseLong(r.getAttribute("id"));
            relation.masterStructureId = Long.parseLong(r.getAttribute("masterStructureId"));
            relation.childStructureId = Long.parseLong(r.getAttribute("childStructureId"));
            company.structureRelations.add(relation);
        }
        Element submissions = parse(new File(company.folder, "submissions.xml"));
        for (Element s : children(submissions, "Submission")) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Element f : children(s, null)) {
                fields.put(f.getTagName(), f.getTextContent().trim());
            }
            add(company, Long.parseLong(s.getAttribute("structureId")), 0, s.getAttribute("uid"), fields);
        }
        for (Element r : children(submissions, "SubmissionRelation")) {
            SubmissionRelation relation = new SubmissionRelation();
            relation.structureRelationId = Long.parseLong(r.getAttribute("structureRelationId"));
            relation.masterId = company.submission(r.getAttribute("master")).id;
            relation.detailId = company.submission(r.getAttribute("detail")).id;
            company.submissionRelations.add(relation);
        }
        File records = new File(company.folder, "records.xml");
        for (Element r : records.isFile() ? children(parse(records), null) : new ArrayList<Element>()) {
            Record record = record(r);
            nextId = Math.max(nextId, record.id + 1);
            company.records.add(record);
        }
        return company;
    }

    /** Stores a new submission with the next id, a uid (the given one if any) and today's dates. */
    public synchronized Submission add(Company company, long structureId, int companyUserId, String uid, Map<String, String> fields) {
        Submission submission = new Submission();
        submission.id = nextId++;
        submission.uid = uid != null && uid.length() > 0 ? uid : UUID.randomUUID().toString();
        submission.structureId = structureId;
        submission.companyUserId = companyUserId;
        submission.createdAt = submission.submissionCreatedAt = submission.updatedAt = now();
        submission.fields.putAll(fields);
        company.submissions.add(submission);
        return submission;
    }

    public synchronized long nextId() {
        return nextId++;
    }

    /**
     * A date strictly after every date already given, so that "changed since" filters on a date
     * the server gave out never miss nor repeat a change, even within one second.
     */
    static synchronized Date now() {
        long seconds = Math.max(System.currentTimeMillis() / 1000, lastNow + 1);
        lastNow = seconds;
        return new Date(seconds * 1000);
    }

    public static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** Reads a date in the server's format; "0", empty or unreadable means the beginning of time. */
    public static Date parseDate(String value) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value.trim());
        } catch (ParseException | RuntimeException e) {
            return new Date(0);
        }
    }

    static Element parse(File file) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + file, e);
        }
    }

    /** Reads a record from its element: the id attribute (0 if none), other attributes, child texts. */
    static Record record(Element element) {
        Record record = new Record();
        record.kind = element.getTagName();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if ("id".equals(attribute.getNodeName())) {
                record.id = Long.parseLong(attribute.getNodeValue());
            } else {
                record.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        for (Element child : children(element, null)) {
            record.children.put(child.getTagName(), child.getTextContent().trim());
        }
        return record;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
