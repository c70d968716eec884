/*
 * Stand-in for the company's server: the app's order uploads (utils.MultipartPost). Multipart
 * form posts of a submission with its items and photo files (written to CompanyServer.UPLOADS),
 * and of a relation between two submissions named by uid. No credentials come with them: the
 * `pin` parameter (the login) names the user. Answers <response status="ok"/>, or a failed
 * response with error 04 for an unknown user, structure, field or submission.
 */
package com.elvotia.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elvotia.stubserver.CompanyServer.Request;
import com.elvotia.stubserver.CompanyServer.Response;

class UploadRoutes {

    private static final String ITEM = "submission[submission_items_attributes][";
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /** One part of a multipart form: its text, or for a file part its file name and bytes. */
    private static class Part {
        String text, fileName;
        byte[] bytes;
    }

    private final CompanyServer server;

    UploadRoutes(CompanyServer server) {
        this.server = server;
    }

    void register() {
        route(CompanyServer.V1 + "/submissions", this::submission);
        route(CompanyServer.V1 + "/submission_relations", this::relation);
    }

    /** A multipart form post, from the user its `pin` names. */
    private interface FormHandler {
        Response handle(Store.User user, Map<String, Part> form) throws IOException;
    }

    private void route(String path, FormHandler handler) {
        server.lockedRoute("POST", path, false, r -> {
            Map<String, Part> form = parts(r);
            Store.User user = server.store.users.get(text(form, "pin"));
            return user == null ? failed("No such user: " + text(form, "pin")) : handler.handle(user, form);
        });
    }

    private static Response failed(String message) {
        return Response.error(200, "04", message);
    }

    /**
     * Stores a submission of submission[structure_id] for the user: items 1, 2, … by system name;
     * a photo file is written to the company's folder of CompanyServer.UPLOADS as "uid-filename",
     * the name its item's value then holds.
     */
    private Response submission(Store.User user, Map<String, Part> form) throws IOException {
        Store.Structure structure = user.company.structure(CompanyServer.number(text(form, "submission[structure_id]")));
        if (structure == null) {
            return failed("No such structure: " + text(form, "submission[structure_id]"));
        }
        String uid = text(form, "submission[uid]");
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 1; form.containsKey(ITEM + i + "][name]"); i++) {
            String name = text(form, ITEM + i + "][name]");
            if (structure.field(name) == null) {
                return failed("No such field: " + name);
            }
            Part photo = form.get(ITEM + i + "][photo]");
            String value = text(form, ITEM + i + "][value]");
            if (photo != null && photo.fileName != null) {
                value = uid + "-" + photo.fileName;
                File folder = new File(CompanyServer.UPLOADS, user.company.name);
                folder.mkdirs();
                Files.write(new File(folder, value).toPath(), photo.bytes);
            }
            fields.put(name, value);
        }
        server.store.add(user.company, structure.id, user.id, uid, fields);
        return Response.ok();
    }

    /** Stores a relation of submission_relation[structure_relation_id] between two stored submissions. */
    private Response relation(Store.User user, Map<String, Part> form) {
        long id = CompanyServer.number(text(form, "submission_relation[structure_relation_id]"));
        Store.StructureRelation structureRelation = user.company.structureRelation(id);
        if (structureRelation == null) {
            return failed("No such structure relation: " + id);
        }
        Store.Submission master = user.company.submission(text(form, "submission_relation[master_submission_uid]"));
        Store.Submission detail = user.company.submission(text(form, "submission_relation[detail_submission_uid]"));
        if (master == null || detail == null || master.structureId != structureRelation.masterStructureId
                || detail.structureId != structureRelation.childStructureId) {
            return failed("No such submissions under structure relation " + id);
        }
        Store.SubmissionRelation relation = new Store.SubmissionRelation();
        relation.structureRelationId = id;
        relation.masterId = master.id;
        relation.detailId = detail.id;
        user.company.submissionRelations.add(relation);
        return Response.ok();
    }

    private static String text(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null || part.text == null ? "" : part.text;
    }

    /**
     * The parts of a multipart/form-data body by name. Each part follows a "--boundary" line
     * (boundary from the Content-Type), has headers up to an empty line, and its bytes end at the
     * CRLF before the next boundary; "--boundary--" closes the body.
     */
    private static Map<String, Part> parts(Request r) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.headers.getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new IllegalArgumentException("Not a multipart/form-data request");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first boundary line may open the body, without a CRLF before it.
        int at = indexOf(r.body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        while (at >= delimiter.length - 2 && at + 2 <= r.body.length && !(r.body[at] == '-' && r.body[at + 1] == '-')) {
            int start = indexOf(r.body, HEADERS_END, at) + HEADERS_END.length;
            int end = indexOf(r.body, delimiter, start);
            if (start < HEADERS_END.length || end < 0) {
                throw new IllegalArgumentException("Malformed multipart body");
            }
            String headers = new String(r.body, at, start - at, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
            Part part = new Part();
            part.bytes = Arrays.copyOfRange(r.body, start, end);
            if (fileName.find()) {
                part.fileName = fileName.group(1);
            } else {
                part.text = new String(part.bytes, StandardCharsets.UTF_8);
            }
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            at = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
