/*
 * Stand-in for the company's server (no server can be had here): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's and the ws library's calls from the data in
 * Store. Requests carry HTTP Basic credentials of a user of users.txt (order uploads name theirs
 * by `pin`). Tests and the start command call ensureStarted(); `main` runs it on its own.
 */
package com.elvotia.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CompanyServer {

    /** The setting that points the app and the ws library at a server (see EntityManager). */
    public static final String HOST_PROPERTY = "pictbase.host";
    /** Where the files of order uploads are written, a folder per company (see UploadRoutes). */
    public static final File UPLOADS = new File("target/uploads");
    static final String V1 = "/rest/v1.0";
    static final String V2 = "/rest/v2.0";

    public static class Request {
        public String method, path, baseUrl;
        public Matcher match;
        public Headers headers;
        public byte[] body;
        public Store.User user;
        public final Map<String, String> query = new LinkedHashMap<String, String>();

        public String group(int i) {
            return match.group(i);
        }

        public int intQuery(String name, int defaultValue) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response xml(String xml) {
            return new Response(200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        /** An XML document answer: the declaration, then the root element. */
        public static Response document(String root) {
            return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root);
        }

        public static Response ok() {
            return xml("<response status=\"ok\"/>");
        }

        public static Response error(int status, String code, String message) {
            return new Response(status, "application/xml; charset=UTF-8", ("<response status=\"failed\"><error code=\"" + code
                    + "\" msg=\"" + esc(message) + "\"/></response>").getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        String method;
        Pattern path;
        boolean authenticated;
        Handler handler;
    }

    private static CompanyServer shared;

    public final Store store;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<Route>();

    public CompanyServer(int port, File dataFolder) throws IOException {
        store = new Store(dataFolder);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        new SyncRoutes(this).register();
        new EntityRoutes(this).register();
        new UploadRoutes(this).register();
        server.start();
    }

    /**
     * Starts the server once for this JVM on the port of the pictbase.host setting (pom.xml sets
     * it for the tests). Returns the server's base URL.
     */
    public static synchronized String ensureStarted() throws IOException {
        String host = System.getProperty(HOST_PROPERTY);
        if (shared == null) {
            try {
                shared = new CompanyServer(URI.create(host).getPort(), new File("stubs/server/data"));
            } catch (BindException e) {
                // Another class loader of this JVM (a Robolectric sandbox) already serves it.
            }
        }
        return host;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CompanyServer server = new CompanyServer(port, new File("stubs/server/data"));
        System.out.println("Company server stand-in on http://localhost:" + server.server.getAddress().getPort());
    }

    public void route(String method, String path, boolean authenticated, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.path = Pattern.compile(path);
        route.authenticated = authenticated;
        route.handler = handler;
        routes.add(route);
    }

    /** A route whose handler reads or changes the store under its lock. */
    public void lockedRoute(String method, String path, boolean authenticated, Handler handler) {
        route(method, path, authenticated, r -> {
            synchronized (store) {
                return handler.handle(r);
            }
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (Exception e) {
            response = Response.error(500, "101", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        request.headers = exchange.getRequestHeaders();
        request.baseUrl = "http://" + request.headers.getFirst("Host");
        request.body = readAll(exchange.getRequestBody());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    request.query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        for (Route route : routes) {
            Matcher match = route.path.matcher(decode(request.path));
            if (route.method.equals(request.method) && match.matches()) {
                request.match = match;
                if (route.authenticated) {
                    request.user = basicUser(request.headers.getFirst("Authorization"));
                    if (request.user == null) {
                        return Response.error(401, "02", "Invalid login or password");
                    }
                }
                return route.handler.handle(request);
            }
        }
        return Response.error(404, "01", "No such resource: " + request.method + " " + request.path);
    }

    private Store.User basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : store.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** A whole number sent as text; 0 if it is not one. */
    static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String attribute(String name, Object value) {
        return " " + name + "=\"" + esc(value == null ? "" : String.valueOf(value)) + "\"";
    }

    /** An element holding a text. */
    static String element(String name, Object value) {
        return "<" + name + ">" + esc(value == null ? "" : String.valueOf(value)) + "</" + name + ">";
    }

    /** A paged List document: total, startIndex and pageSize, then the items of that page. */
    static <T> Response list(List<T> items, int startIndex, int pageSize, Function<T, String> writer) {
        StringBuilder xml = new StringBuilder("<List");
        xml.append(attribute("total", items.size())).append(attribute("startIndex", startIndex)).append(attribute("pageSize", pageSize)).append('>');
        for (int i = Math.max(startIndex, 0); i < items.size() && i < startIndex + pageSize; i++) {
            xml.append(writer.apply(items.get(i)));
        }
        return Response.document(xml.append("</List>").toString());
    }

    /** The page of items the request's startIndex and pageSize (1000 if not given) ask for. */
    static <T> Response page(Request r, List<T> items, Function<T, String> writer) {
        return list(items, r.intQuery("startIndex", 0), r.intQuery("pageSize", 1000), writer);
    }

    /**
     * A submission as the app's parsers and the ws library read it: its fields are child elements
     * named by system name; image values are made absolute URLs on this server.
     */
    static String submission(Store.Company company, Store.Submission submission, String baseUrl) {
        Store.Structure structure = company.structure(submission.structureId);
        StringBuilder xml = new StringBuilder("<Submission");
        xml.append(attribute("id", submission.id)).append(attribute("uid", submission.uid))
                .append(attribute("structureId", submission.structureId))
                .append(attribute("companyUserId", submission.companyUserId))
                .append(attribute("createdAt", Store.format(submission.createdAt)))
                .append(attribute("submissionCreatedAt", Store.format(submission.submissionCreatedAt)))
                .append(attribute("updatedAt", Store.format(submission.updatedAt))).append('>');
        for (Map.Entry<String, String> field : submission.fields.entrySet()) {
            Store.Field definition = structure == null ? null : structure.field(field.getKey());
            String value = field.getValue();
            if (definition != null && "image".equals(definition.type) && value.length() > 0 && !value.contains("://")) {
                value = baseUrl + "/system/images/" + company.name + "/" + value;
            }
            xml.append('<').append(field.getKey());
            if (definition != null) {
                xml.append(attribute("structureFieldId", definition.id));
            }
            xml.append('>').append(esc(value)).append("</").append(field.getKey()).append('>');
        }
        return xml.append("</Submission>").toString();
    }

    static Response file(File file, String contentType) throws IOException {
        if (!file.isFile()) {
            return Response.error(404, "01", "No such file");
        }
        return new Response(200, contentType, Files.readAllBytes(file.toPath()));
    }

    static boolean after(Date date, String since) {
        return since == null || date.after(Store.parseDate(since));
    }
}
