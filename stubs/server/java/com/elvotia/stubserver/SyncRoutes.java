/*
 * Stand-in for the company's server: what login and catalogue sync call. Authentication, the
 * structures with their fields, the structure relations, paged submission lists (filtered by
 * structure and by change date) and the images and logos the lists name.
 */
package com.elvotia.stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.elvotia.stubserver.CompanyServer.Request;
import com.elvotia.stubserver.CompanyServer.Response;

class SyncRoutes {

    private final CompanyServer server;

    SyncRoutes(CompanyServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", CompanyServer.V1 + "/authenticate", true, r -> Response.ok());
        server.route("GET", CompanyServer.V2 + "/structures/list.xml", true, r ->
                CompanyServer.list(r.user.company.structures, 0, r.user.company.structures.size(), SyncRoutes::structure));
        server.route("GET", CompanyServer.V2 + "/structures/(\\d+)\\.xml", true, this::structureById);
        server.route("GET", CompanyServer.V2 + "/structure_relations/list.xml", true, r ->
                CompanyServer.list(r.user.company.structureRelations, 0, r.user.company.structureRelations.size(), SyncRoutes::relation));
        server.lockedRoute("GET", CompanyServer.V2 + "/submissions/list.xml", true, this::submissions);
        server.route("GET", "/system/images/([^/]+)/([^/]+)", false, r -> {
            Store.Company company = server.store.companies.get(r.group(1));
            return company == null ? Response.error(404, "01", "No such company")
                    : CompanyServer.file(new File(new File(company.folder, "images"), new File(r.group(2)).getName()), "image/png");
        });
        server.route("GET", "/system/icons/(\\d+)/original/logo.png", false, this::logo);
    }

    static String structure(Store.Structure structure) {
        StringBuilder xml = new StringBuilder("<Structure");
        xml.append(CompanyServer.attribute("id", structure.id)).append(CompanyServer.attribute("type", structure.type))
                .append(CompanyServer.attribute("name", structure.name)).append('>');
        for (Store.Field field : structure.fields) {
            xml.append("<Field").append(CompanyServer.attribute("id", field.id)).append(CompanyServer.attribute("name", field.name))
                    .append(CompanyServer.attribute("systemName", field.systemName)).append(CompanyServer.attribute("label", field.label))
                    .append(CompanyServer.attribute("description", field.description)).append(CompanyServer.attribute("type", field.type))
                    .append(CompanyServer.attribute("mandatory", field.mandatory)).append("/>");
        }
        return xml.append("</Structure>").toString();
    }

    static String relation(Store.StructureRelation relation) {
        return "<StructureRelation" + CompanyServer.attribute("id", relation.id)
                + CompanyServer.attribute("masterStructureId", relation.masterStructureId)
                + CompanyServer.attribute("childStructureId", relation.childStructureId) + "/>";
    }

    private Response structureById(Request r) {
        Store.Structure structure = r.user.company.structure(Long.parseLong(r.group(1)));
        return structure == null ? Response.error(404, "01", "No such structure")
                : Response.document(structure(structure));
    }

    /**
     * One page of the company's submissions, oldest change first, optionally of one structure,
     * changed after syncTimeStamp or created after created_After.
     */
    private Response submissions(Request r) {
        long structureId = r.intQuery("structureId", 0);
        List<Store.Submission> selected = new ArrayList<Store.Submission>();
        for (Store.Submission submission : r.user.company.submissions) {
            if ((structureId == 0 || submission.structureId == structureId)
                    && CompanyServer.after(submission.updatedAt, r.query.get("syncTimeStamp"))
                    && CompanyServer.after(submission.createdAt, r.query.get("created_After"))) {
                selected.add(submission);
            }
        }
        selected.sort((a, b) -> a.updatedAt.compareTo(b.updatedAt));
        return CompanyServer.page(r, selected, s -> CompanyServer.submission(r.user.company, s, r.baseUrl));
    }

    private Response logo(Request r) throws Exception {
        long structureId = Long.parseLong(r.group(1));
        for (Store.Company company : server.store.companies.values()) {
            if (company.structure(structureId) != null) {
                return CompanyServer.file(new File(company.folder, "logo.png"), "image/png");
            }
        }
        return Response.error(404, "01", "No such structure");
    }
}
