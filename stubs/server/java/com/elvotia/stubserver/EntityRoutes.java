/*
 * Stand-in for the company's server: what the ws library's EntityManager calls beyond sync.
 * Clients, sites and tasks (stored as records, read and written in the XML of ws.Client, ws.Site
 * and ws.Task; only clients are got by id), company users, submissions by id with insert, update
 * and delete, the relations of a submission, and the v3 JSON of structures and list items.
 */
package com.elvotia.stubserver;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.elvotia.stubserver.CompanyServer.Handler;
import com.elvotia.stubserver.CompanyServer.Request;
import com.elvotia.stubserver.CompanyServer.Response;

class EntityRoutes {

    static final String V3 = "/api/v3";

    private final CompanyServer server;

    EntityRoutes(CompanyServer server) {
        this.server = server;
    }

    void register() {
        records("clients", "Client");
        records("sites", "Site");
        records("tasks", "Task");
        route("GET", CompanyServer.V2 + "/clients/(\\d+)\\.xml", r -> recordAnswer(find(r, "Client")));
        String submission = CompanyServer.V2 + "/submissions/(\\d+)\\.xml";
        route("GET", submission, r -> submissionAnswer(r, submission(r)));
        route("POST", CompanyServer.V2 + "/submissions/?", r -> write(r, null));
        route("PUT", submission, r -> write(r, submission(r)));
        route("DELETE", submission, this::deleteSubmission);
        route("GET", CompanyServer.V2 + "/relations/(\\d+)\\.xml", this::relationships);
        route("GET", CompanyServer.V2 + "/company_users/list.xml", this::companyUsers);
        route("GET", V3 + "/structures.json", this::structuresJson);
        route("GET", V3 + "/lists/(\\d+)\\.json", this::listJson);
    }

    /** Every route here needs a user and reads or changes the store under its lock. */
    private void route(String method, String path, Handler handler) {
        server.lockedRoute(method, path, true, handler);
    }

    /** Paged and filtered list, insert, update and delete of one kind of record. */
    private void records(String path, String kind) {
        String one = CompanyServer.V2 + "/" + path + "/(\\d+)\\.xml";
        route("GET", CompanyServer.V2 + "/" + path + "/list.xml", r -> CompanyServer.page(r, selected(r, kind), EntityRoutes::record));
        route("POST", CompanyServer.V2 + "/" + path + "/?", r -> {
            Store.Record record = read(r, kind);
            if (record != null) {
                record.id = server.store.nextId();
                r.user.company.records.add(record);
            }
            return recordAnswer(record);
        });
        route("PUT", one, r -> {
            Store.Record record = find(r, kind), changes = read(r, kind);
            if (record == null || changes == null) {
                return recordAnswer(null);
            }
            record.attributes.clear();
            record.attributes.putAll(changes.attributes);
            record.children.clear();
            record.children.putAll(changes.children);
            return recordAnswer(record);
        });
        route("DELETE", one, r -> r.user.company.records.remove(find(r, kind)) ? Response.ok()
                : Response.error(404, "01", "No such " + kind));
    }

    /**
     * The company's records of a kind, oldest first, that start after startDate_after (tasks)
     * and hold every other query value but paging as an attribute (clientId, companyUserId).
     */
    private static List<Store.Record> selected(Request r, String kind) {
        List<Store.Record> selected = new ArrayList<Store.Record>();
        for (Store.Record record : r.user.company.records) {
            boolean keep = record.kind.equals(kind);
            for (Map.Entry<String, String> filter : r.query.entrySet()) {
                if (filter.getKey().equals("startDate_after")) {
                    keep &= CompanyServer.after(Store.parseDate(record.children.get("StartDate")), filter.getValue());
                } else if (!filter.getKey().equals("startIndex") && !filter.getKey().equals("pageSize")) {
                    keep &= filter.getValue().equals(record.attributes.get(filter.getKey()));
                }
            }
            if (keep) {
                selected.add(record);
            }
        }
        return selected;
    }

    private static Store.Record find(Request r, String kind) {
        long id = Long.parseLong(r.group(1));
        for (Store.Record record : r.user.company.records) {
            if (record.kind.equals(kind) && record.id == id) {
                return record;
            }
        }
        return null;
    }

    /** The request's XML document, read as the client encodes it (UTF-8 text). */
    private static Element body(Request r) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader(new String(r.body, StandardCharsets.UTF_8)))).getDocumentElement();
    }

    /** The record the request sends, without id; null if it is not of this kind. */
    private static Store.Record read(Request r, String kind) throws Exception {
        Store.Record record = Store.record(body(r));
        return record.kind.equals(kind) ? record : null;
    }

    private static Response recordAnswer(Store.Record record) {
        return record == null ? Response.error(404, "01", "No such record") : Response.document(record(record));
    }

    static String record(Store.Record record) {
        StringBuilder xml = new StringBuilder("<").append(record.kind).append(CompanyServer.attribute("id", record.id));
        for (Map.Entry<String, String> attribute : record.attributes.entrySet()) {
            xml.append(CompanyServer.attribute(attribute.getKey(), attribute.getValue()));
        }
        xml.append('>');
        for (Map.Entry<String, String> child : record.children.entrySet()) {
            xml.append(CompanyServer.element(child.getKey(), child.getValue()));
        }
        return xml.append("</").append(record.kind).append('>').toString();
    }

    private static Store.Submission submission(Request r) {
        return r.user.company.submission(Long.parseLong(r.group(1)));
    }

    private static Response submissionAnswer(Request r, Store.Submission submission) {
        return submission == null ? Response.error(404, "04", "No such submission") : Response.document(
                CompanyServer.submission(r.user.company, submission, r.baseUrl));
    }

    /**
     * Inserts (existing == null) or updates a submission from the XML ws.Submission writes: its
     * structureId and companyUserId (the caller's id when 0) and one element per field. An update
     * keeps the structure and replaces the fields.
     */
    private Response write(Request r, Store.Submission existing) throws Exception {
        Element element = body(r);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Element field : Store.children(element, null)) {
            fields.put(field.getTagName(), field.getTextContent().trim());
        }
        int companyUserId = (int) CompanyServer.number(element.getAttribute("companyUserId"));
        companyUserId = companyUserId > 0 ? companyUserId : r.user.id;
        if (existing == null) {
            long structureId = CompanyServer.number(element.getAttribute("structureId"));
            if (r.user.company.structure(structureId) == null) {
                return Response.error(400, "04", "No such structure: " + structureId);
            }
            return submissionAnswer(r, server.store.add(r.user.company, structureId, companyUserId, null, fields));
        }
        existing.companyUserId = companyUserId;
        existing.fields.clear();
        existing.fields.putAll(fields);
        existing.updatedAt = Store.now();
        return submissionAnswer(r, existing);
    }

    private Response deleteSubmission(Request r) {
        Store.Submission submission = submission(r);
        if (submission == null) {
            return Response.error(404, "04", "No such submission");
        }
        r.user.company.submissions.remove(submission);
        r.user.company.submissionRelations.removeIf(s -> s.masterId == submission.id || s.detailId == submission.id);
        return Response.ok();
    }

    /**
     * The relations of a submission to its details, with it and those details:
     * <Relationships><Relations>…</Relations><Submissions>…</Submissions>.
     */
    private Response relationships(Request r) {
        Store.Company company = r.user.company;
        Store.Submission master = submission(r);
        if (master == null) {
            return Response.error(404, "04", "No such submission");
        }
        List<Store.Submission> joined = new ArrayList<Store.Submission>(List.of(master));
        StringBuilder relations = new StringBuilder();
        for (Store.SubmissionRelation relation : company.submissionRelations) {
            Store.Submission detail = company.submission(relation.detailId);
            if (relation.masterId == master.id && detail != null) {
                joined.add(detail);
                String detailName = company.structure(detail.structureId).name;
                relations.append("<Relation>").append(CompanyServer.element("MasterTableName", company.structure(master.structureId).name))
                        .append(CompanyServer.element("MasterTableId", master.id))
                        .append(CompanyServer.element("DetailTableName", detailName))
                        .append(CompanyServer.element("DetailTableId", detail.id))
                        .append(CompanyServer.element("RelationName", detailName))
                        .append(CompanyServer.element("StructureRelationId", relation.structureRelationId)).append("</Relation>");
            }
        }
        StringBuilder xml = new StringBuilder("<Relationships><Relations>")
                .append(relations).append("</Relations><Submissions>");
        for (Store.Submission submission : joined) {
            xml.append(CompanyServer.submission(company, submission, r.baseUrl));
        }
        return Response.document(xml.append("</Submissions></Relationships>").toString());
    }

    /** The users of the caller's company (users.txt): their ids, and their logins as e-mails. */
    private Response companyUsers(Request r) {
        List<Store.User> users = new ArrayList<Store.User>();
        for (Store.User user : server.store.users.values()) {
            if (user.company == r.user.company) {
                users.add(user);
            }
        }
        return CompanyServer.page(r, users,
                u -> "<CompanyUser" + CompanyServer.attribute("id", u.id) + ">" + CompanyServer.element("Email", u.login) + "</CompanyUser>");
    }

    /** [{"fields": [{"systemName", "listId"}]}]: the company's structures and their fields, in order. */
    private Response structuresJson(Request r) {
        StringBuilder json = new StringBuilder("[");
        for (Store.Structure structure : r.user.company.structures) {
            json.append(json.length() > 1 ? "," : "").append("{\"fields\":[");
            for (Store.Field field : structure.fields) {
                json.append(field == structure.fields.get(0) ? "" : ",").append("{\"systemName\":").append(json(field.systemName))
                        .append(",\"listId\":").append(field.listId).append('}');
            }
            json.append("]}");
        }
        return jsonAnswer(json.append(']'));
    }

    /** {"items": [{"name"}]}: the company's list items of that list. */
    private Response listJson(Request r) {
        StringBuilder items = new StringBuilder();
        for (Store.Record item : r.user.company.records) {
            if (item.kind.equals("ListItem") && r.group(1).equals(item.attributes.get("listId"))) {
                items.append(items.length() > 0 ? "," : "").append("{\"name\":").append(json(item.children.get("Name"))).append('}');
            }
        }
        return items.length() == 0 ? Response.error(404, "01", "No such list")
                : jsonAnswer(new StringBuilder("{\"items\":[").append(items).append("]}"));
    }

    private static Response jsonAnswer(CharSequence json) {
        return new Response(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String json(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : (value == null ? "" : value).toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }
}
