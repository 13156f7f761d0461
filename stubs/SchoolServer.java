/*
 * Stand-in for the school's portal and file server, which can't be had here: one in-memory server
 * on com.sun.net.httpserver with the portal's login form and session cookie, accounts given as
 * user:password:role[+role], and each account's tree of folders and files with every version kept.
 * It answers only what the app asks: see ../shared/DESIGN.md.
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request passes through handle, which runs route while holding the server's lock, so the
 * maps are only touched by one request at a time; a Refusal sets its own status, any other
 * exception gives 400, and both send the message as JSON with an error key. A login POST that
 * matches an account stores a random token for the user and answers the empty result, which handle
 * turns into a 302 with no body. An /api/ call finds its user from the session cookie, creates
 * that user's tree with a root folder on first use, and stores each upload as the next version,
 * numbered from 1. Content version 0 means the latest.
 */
public final class SchoolServer {
  static final int LIMIT = 100 * 1024 * 1024;

  final HttpServer http;
  /** user: {password, roles joined by "+"}. */
  final Map<String, String[]> accounts = new HashMap<>();
  final Map<String, String> sessions = new HashMap<>();
  final Map<String, Map<String, JSONObject>> trees = new HashMap<>();
  /** "user/id": the file's versions, oldest first. */
  final Map<String, List<byte[]>> versions = new HashMap<>();

  static final class Refusal extends RuntimeException {
    final int code;

    Refusal(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** Port 0 takes a free one. */
  public static SchoolServer start(int port, String... accounts) throws IOException {
    return new SchoolServer(port, accounts);
  }

  private SchoolServer(int port, String... accounts) throws IOException {
    for (String account : accounts) {
      String[] parts = account.split(":", 3);
      this.accounts.put(parts[0], new String[] {parts[1], parts[2]});
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange x) throws IOException {
    int code = 200;
    byte[] answer;
    try {
      synchronized (this) {
        Object result = route(x);
        if ("".equals(result)) code = 302;
        answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      code = e instanceof Refusal ? ((Refusal) e).code : 400;
      answer = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
    }
    x.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
    x.getResponseBody().write(answer);
    x.close();
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> values = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      String[] kv = pair.split("=", 2);
      values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return values;
  }

  private static JSONObject node(String id, String parentId, String name, boolean folder)
      throws Exception {
    return new JSONObject().put("id", id).put("parentId", parentId).put("name", name).put("folder", folder)
        .put("trashed", false).put("size", 0).put("version", 0);
  }

  private static JSONObject known(Map<String, JSONObject> tree, String id, boolean folder)
      throws Exception {
    JSONObject node = tree.get(id);
    if (node == null || (folder && !node.getBoolean("folder")))
      throw new Refusal(404, folder ? "Unknown folder" : "Unknown file");
    return node;
  }

  /** Returns a byte[] or JSON to send, or "" for the redirect after a login. */
  private Object route(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath();
    Map<String, String> q = form(x.getRequestURI().getRawQuery());
    byte[] body = x.getRequestBody().readNBytes(LIMIT + 1);
    boolean post = x.getRequestMethod().equals("POST");
    if (path.equals("/login/") && !post) {
      x.getResponseHeaders().add("Content-Type", "text/html");
      return ("<html><body><form method=\"post\" action=\"/login/\"><input type=\"hidden\" name=\"portal\" value=\""
              + q.getOrDefault("portal", "teacher").replaceAll("[^a-z]", "")
              + "\"><input name=\"user\"><input name=\"password\" type=\"password\">"
              + "<button id=\"mm_teacher_login_btn\">Sign in</button></form></body></html>")
          .getBytes(StandardCharsets.UTF_8);
    }
    if (path.equals("/login/")) {
      Map<String, String> login = form(new String(body, StandardCharsets.UTF_8));
      String[] account = accounts.get(login.getOrDefault("user", ""));
      if (account == null || !account[0].equals(login.get("password")))
        throw new Refusal(401, "Wrong user or password");
      String token = UUID.randomUUID().toString();
      sessions.put(token, login.get("user"));
      x.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
      x.getResponseHeaders().add("Location", "/");
      return "";
    }
    if (!path.startsWith("/api/")) throw new Refusal(404, "Not found");
    String user = null;
    for (String cookie : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String pair : cookie.split(";\\s*"))
        if (pair.startsWith("session=")) user = sessions.getOrDefault(pair.substring(8), user);
    if (user == null) throw new Refusal(401, "Sign in on the school portal first");
    Map<String, JSONObject> tree = trees.computeIfAbsent(user, u -> new LinkedHashMap<>());
    if (tree.isEmpty()) tree.put("root", node("root", "", "Files", true));
    JSONObject entry = post && !path.equals("/api/upload") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
    JSONArray items = new JSONArray();
    switch (path.substring(5)) {
      case "session":
        String role = q.getOrDefault("role", "");
        if (!Arrays.asList(accounts.get(user)[1].split("\\+")).contains(role))
          throw new Refusal(403, "This account has no " + role + " role");
        return new JSONObject().put("id", user).put("name", user).put("role", role);
      case "list":
        tree.values().forEach(items::put);
        return new JSONObject().put("items", items);
      case "upload":
        if (body.length > LIMIT) throw new Refusal(413, "File exceeds school upload limit");
        known(tree, q.get("parentId"), true);
        if (!tree.containsKey(q.get("id"))) tree.put(q.get("id"), node(q.get("id"), "", "", false));
        JSONObject file = tree.get(q.get("id"));
        List<byte[]> kept = versions.computeIfAbsent(user + "/" + q.get("id"), k -> new ArrayList<>());
        kept.add(body);
        return file.put("parentId", q.get("parentId")).put("name", q.get("name")).put("size", body.length).put("version", kept.size());
      case "content":
        known(tree, q.get("id"), false);
        List<byte[]> all = versions.getOrDefault(user + "/" + q.get("id"), List.of());
        int version = Integer.parseInt(q.getOrDefault("version", "0"));
        if (version < 0 || version > all.size() || all.isEmpty()) throw new Refusal(404, "Unknown version");
        return all.get(version == 0 ? all.size() - 1 : version - 1);
      case "history":
        known(tree, q.get("id"), false);
        List<byte[]> history = versions.getOrDefault(user + "/" + q.get("id"), List.of());
        for (int i = 0; i < history.size(); i++)
          items.put(new JSONObject().put("versionId", i + 1).put("size", history.get(i).length));
        return new JSONObject().put("items", items);
      case "mkdir":
        known(tree, entry.getString("parentId"), true);
        JSONObject folder = node(entry.getString("id"), entry.getString("parentId"), entry.getString("name"), true);
        tree.putIfAbsent(folder.getString("id"), folder);
        return tree.get(folder.getString("id"));
      case "rename":
        return known(tree, entry.getString("id"), false).put("name", entry.getString("name"));
      case "move":
        known(tree, entry.getString("parentId"), true);
        return known(tree, entry.getString("id"), false).put("parentId", entry.getString("parentId"));
      case "trash":
      case "restore":
        return known(tree, entry.getString("id"), false).put("trashed", path.endsWith("trash"));
      default:
        throw new Refusal(404, "Not found");
    }
  }
}
