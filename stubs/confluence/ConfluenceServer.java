// Replacement for Confluence (not to be had here): a REST server on 127.0.0.1 answering from a site file.
// Usage: ConfluenceServer <port, 0 for any free one> [site.json]
package confluence;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public class ConfluenceServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, Object>> users;
    private final List<Map<String, Object>> spaces;
    private final List<Map<String, Object>> content;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public ConfluenceServer(File site) throws IOException {
        Map<String, Object> data = MAPPER.readValue(site, Map.class);
        users = (Map<String, Map<String, Object>>) data.get("users");
        spaces = (List<Map<String, Object>>) data.get("spaces");
        content = (List<Map<String, Object>>) data.get("content");
    }

    public static HttpServer start(int port, String site) throws IOException {
        ConfluenceServer confluence = new ConfluenceServer(new File(site));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", confluence::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/confluence/site.json");
        System.out.println("Confluence replacement listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/$", "");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // Without valid credentials every request but a login gets 401; the real server can also
        // answer anonymous requests where anonymous access is allowed.
        String user = currentUser(exchange);
        Object answer = null;
        if (path.endsWith("/dologin.action")) {
            query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            user = validLogin(query.get("os_username"), query.get("os_password")) ? query.get("os_username") : null;
            String session = UUID.randomUUID().toString();
            if (user != null)
                sessions.put(session, user);
            // A good login answers 302 with the username as JSON and no Location header, where the
            // real server redirects.
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            answer = m("username", user);
        } else if (user != null && path.contains("/download/attachments/")) {
            String[] ids = path.replaceFirst(".*/download/attachments/", "").split("/", 2);
            answer = content.stream().filter(c -> ids[0].equals(c.get("parent")) && ids[1].equals(c.get("title")))
                    .map(c -> ((String) c.get("data")).getBytes(StandardCharsets.UTF_8)).findFirst().orElse(null);
        } else if (user != null && path.contains("/rest/api/"))
            answer = answer(path.replaceFirst(".*?/rest/api/", ""), query, user);
        byte[] body = answer instanceof byte[] ? (byte[]) answer : MAPPER.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(user == null ? 401 : path.endsWith("/dologin.action") ? 302 : answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> query, String user) {
        String[] parts = path.split("/");
        String expand = "," + query.getOrDefault("expand", "") + ",";
        switch (parts[0]) {
            case "user":
                if (parts[1].equals("current"))
                    return m("username", user);
                return page(groups((List<String>) users.getOrDefault(query.get("username"), Map.of()).getOrDefault("groups", List.of())), query, path);
            case "group":
                if (parts.length == 1)
                    return page(groups(users.values().stream().flatMap(u -> ((List<String>) u.get("groups")).stream()).distinct().sorted().toList()), query, path);
                return page(users.keySet().stream().filter(u -> ((List<String>) users.get(u).get("groups")).contains(parts[1]))
                        .map(u -> m("username", u)).toList(), query, path);
            case "space":
                if (parts.length == 1)
                    return page(spaces.stream().filter(s -> matches(s, query, "type", "type") && matches(s, query, "status", "status"))
                            .map(s -> space(s, false)).toList(), query, path);
                return space(find(spaces, "key", parts[1]), expand.contains(",permissions,"));
            case "content":
                // Without a type parameter every content type is listed; the real listing gives
                // only pages by default.
                if (parts.length == 1)
                    return page(content.stream().filter(c -> matches(c, query, "space", "spaceKey") && matches(c, query, "type", "type"))
                            .map(c -> content(c, expand)).toList(), query, path);
                Map<String, Object> item = find(content, "id", parts[1]);
                if (item == null || parts.length == 2)
                    return item == null ? null : content(item, expand);
                if (parts[2].equals("child"))
                    return page(children(parts[1], parts[3]).stream().map(c -> content(c, expand)).toList(), query, path);
                return m("restrictions", subjects((Map<String, Object>) item.getOrDefault("read", Map.of())));
            default:
                return null;
        }
    }

    private Map<String, Object> space(Map<String, Object> space, boolean withPermissions) {
        if (space == null)
            return null;
        Map<String, Object> read = (Map<String, Object>) space.getOrDefault("read", Map.of());
        return m("key", space.get("key"), "name", space.get("name"), "type", space.get("type"), "status", space.get("status"),
                "permissions", withPermissions ? List.of(m("operation", m("operation", "read"),
                        "subjects", subjects(read), "anonymousAccess", read.getOrDefault("anonymous", false))) : null);
    }

    private Map<String, Object> content(Map<String, Object> item, String expand) {
        String id = (String) item.get("id");
        Object data = item.get("data");
        Map<String, Object> json = m("id", id, "type", item.get("type"), "status", item.getOrDefault("status", "current"),
                "title", item.get("title"), "space", space(find(spaces, "key", (String) item.get("space")), false),
                "version", m("when", item.getOrDefault("when", "2026-01-01T00:00:00.000Z")),
                "metadata", m("labels", m("results", ((List<String>) item.getOrDefault("labels", List.of())).stream().map(l -> m("name", l)).toList())),
                "_links", m("webui", "/pages/viewpage.action?pageId=" + id,
                        "download", data == null ? null : "/download/attachments/" + item.get("parent") + "/" + item.get("title")),
                "extensions", data == null ? null : m("fileSize", ((String) data).getBytes(StandardCharsets.UTF_8).length));
        // The stored body is returned as it is, where the real body.view is rendered HTML.
        if (expand.contains(",body.view,"))
            json.put("body", m("view", m("value", item.getOrDefault("body", ""))));
        if (expand.contains(",ancestors,")) {
            List<Object> ancestors = new ArrayList<>();
            for (Map<String, Object> a = find(content, "id", (String) item.get("parent")); a != null; a = find(content, "id", (String) a.get("parent")))
                ancestors.add(0, m("id", a.get("id")));
            json.put("ancestors", ancestors);
        }
        if (expand.contains(",children,")) {
            Map<String, Object> expandable = m();
            for (String type : List.of("page", "attachment", "comment"))
                if (!children(id, type).isEmpty())
                    expandable.put(type, "/rest/api/content/" + id + "/child/" + type);
            json.put("children", m("_expandable", expandable));
        }
        return json;
    }

    private static Map<String, Object> subjects(Map<String, Object> read) {
        return m("user", m("results", ((List<String>) read.getOrDefault("users", List.of())).stream().map(u -> m("username", u)).toList()),
                "group", m("results", groups((List<String>) read.getOrDefault("groups", List.of()))));
    }

    private static List<Map<String, Object>> groups(List<String> names) {
        return names.stream().map(name -> m("name", name)).toList();
    }

    private List<Map<String, Object>> children(String id, String type) {
        return content.stream().filter(c -> id.equals(c.get("parent")) && type.equals(c.get("type"))).toList();
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String field, String value) {
        return items.stream().filter(i -> i.get(field).equals(value)).findFirst().orElse(null);
    }

    private static boolean matches(Map<String, Object> item, Map<String, String> query, String field, String param) {
        return !query.containsKey(param) || query.get(param).equals(item.get(field));
    }

    /** A listing, paged by start and limit, with a link to the next page when there is one. */
    private static Map<String, Object> page(List<?> all, Map<String, String> query, String path) {
        int start = Integer.parseInt(query.getOrDefault("start", "0")), end = Math.min(all.size(), start + Integer.parseInt(query.getOrDefault("limit", "25")));
        Map<String, String> next = new LinkedHashMap<>(query);
        next.put("start", String.valueOf(end));
        return m("results", all.subList(Math.min(start, end), end), "_links", m("next", end >= all.size() ? null
                : "/rest/api/" + path + "?" + next.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"))));
    }

    private String currentUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization"), cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (auth != null) {
            String[] login = new String(Base64.getDecoder().decode(auth.replaceFirst("Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
            return validLogin(login[0], login.length < 2 ? null : login[1]) ? login[0] : null;
        }
        return cookie == null ? null : sessions.get(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
    }

    private boolean validLogin(String user, String password) {
        return users.containsKey(user) && users.get(user).get("password").equals(password);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&"))
            params.put(URLDecoder.decode(pair.replaceFirst("=.*", ""), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.replaceFirst("^[^=]*=?", ""), StandardCharsets.UTF_8));
        return params;
    }

    private static Map<String, Object> m(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            if (namesAndValues[i + 1] != null)
                map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }
}
