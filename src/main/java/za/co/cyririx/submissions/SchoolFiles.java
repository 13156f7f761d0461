/*
 * One person's school account on this phone: the session with the school's portal, the vault of
 * the account last opened (a FileStore under a key derived from alias and password) and the queue
 * of changes that sync pushes to the school's file server before it takes the server's list.
 * Every use of the store is synchronized, since the worker, SyncJob and the main thread call in.
 */
package za.co.cyririx.submissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SchoolFiles {
  private static SchoolFiles instance;

  final Context context;
  final SharedPreferences prefs;
  volatile String status = "";
  volatile boolean paused;
  boolean screenUnlocked;
  /** Null while the files are locked. */
  private FileStore store;

  static class ServerError extends Exception {
    final int code;

    ServerError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private SchoolFiles(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("school", Context.MODE_PRIVATE);
  }

  /** A new application (each Robolectric test has one) gets a new instance. */
  static synchronized SchoolFiles get(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) instance = new SchoolFiles(app);
    return instance;
  }

  static JSONObject obj(String key, Object value) throws Exception {
    return new JSONObject().put(key, value);
  }

  boolean remember() {
    return !"password".equals(prefs.getString("securityMode", "remember"));
  }

  JSONObject bind(String role) throws Exception {
    return (JSONObject) api("session", obj("role", role), "GET");
  }

  /**
   * Calls openStore before writing anything, so a wrong alias or password throws before lastScope
   * or the saved key change. The derived key is stored as Base64 in prefs only when remember() is
   * true, and sync runs last, so a failed sync still leaves the files open.
   */
  void open(JSONObject scope, String alias, String password) throws Exception {
    String id = scope.getString("id");
    byte[] key = Crypto.derive(password, alias + id);
    openStore(id, key);
    SharedPreferences.Editor edit = prefs.edit().putString("lastScope", id);
    if (remember()) edit.putString("key", Base64.encodeToString(key, Base64.NO_WRAP));
    edit.apply();
    sync();
  }

  /**
   * Needs an earlier open to have set lastScope. An empty alias and an empty password use the
   * saved key when one exists. In every other case, including empty fields with no saved key, the
   * key is derived again from password and alias plus scope id. Unlike open, this neither saves
   * the key nor syncs.
   */
  void unlock(String alias, String password) throws Exception {
    String id = prefs.getString("lastScope", "");
    if (id.isEmpty()) throw new Exception("Sign in first");
    String saved = prefs.getString("key", "");
    openStore(
        id,
        alias.isEmpty() && password.isEmpty() && !saved.isEmpty()
            ? Base64.decode(saved, Base64.NO_WRAP)
            : Crypto.derive(password, alias + id));
  }

  /**
   * lock runs first, so a failed open leaves the files locked with store null rather than still
   * holding the previous store. The directory name is the hash of the scope id, so each scope gets
   * its own folder.
   */
  private synchronized void openStore(String id, byte[] key) throws Exception {
    lock();
    File dir = new File(context.getNoBackupFilesDir(), Crypto.hash(id.getBytes(StandardCharsets.UTF_8)));
    try {
      // The store zeroes its key when it closes, so it gets a copy of its own.
      store = new FileStore(dir, key.clone(), id);
    } catch (Exception e) {
      // Any failure of the FileStore constructor is reported as a wrong alias or password. That
      // includes a key or scope id that does not match the folder.
      throw new Exception("Wrong alias or password");
    }
    // Set only after the store opened, so view never reports unlocked with a null store.
    screenUnlocked = true;
  }

  synchronized void lock() {
    // A sync that is between requests sees store differ from the store it took and returns without
    // touching the queue.
    if (store != null) store.close();
    store = null;
    screenUnlocked = false;
  }

  synchronized JSONObject view() throws Exception {
    // The files count as locked when no store is open or the screen flag is off. In either case
    // the reply holds only settings and status.
    boolean locked = store == null || !screenUnlocked;
    JSONObject view =
        new JSONObject()
            .put("locked", locked)
            .put("status", status)
            .put("paused", paused)
            .put("securityMode", prefs.getString("securityMode", "remember"))
            .put("remembered", remember() && !prefs.getString("key", "").isEmpty());
    if (locked) return view;
    // list creates any missing array in the live state. The new arrays are not written to disk
    // until the next save.
    return view.put("nodes", list("nodes")).put("pending", list("queue")).put("recoveries", list("recoveries"));
  }

  void setSettings(JSONObject settings) {
    // A missing mode counts as "remember". Only "password" drops the saved key. Other modes keep
    // any key already saved but write none.
    String mode = settings.optString("securityMode", "remember");
    SharedPreferences.Editor edit = prefs.edit().putString("securityMode", mode);
    if (mode.equals("password")) edit.remove("key");
    edit.apply();
  }

  private FileStore store() throws Exception {
    if (store == null) throw new Exception("Files are locked");
    return store;
  }

  /** The state's array of that name, made empty when the state has none yet. */
  private JSONArray list(String name) throws Exception {
    JSONObject state = store().state;
    if (!state.has(name)) state.put(name, new JSONArray());
    return state.getJSONArray(name);
  }

  /**
   * Linear scan of the local node list. It returns the first node with this id, or null when none
   * matches.
   */
  private JSONObject find(String id) throws Exception {
    JSONArray nodes = list("nodes");
    for (int i = 0; i < nodes.length(); i++)
      if (nodes.getJSONObject(i).getString("id").equals(id)) return nodes.getJSONObject(i);
    return null;
  }

  synchronized JSONObject node(String id) throws Exception {
    JSONObject node = find(id);
    if (node == null) throw new Exception("File not found");
    return node;
  }

  private static JSONObject newNode(String id, String parentId, String name, boolean folder)
      throws Exception {
    // An empty id draws a random UUID, while a non-empty id is kept as given. Size and version
    // start at 0.
    return new JSONObject()
        .put("id", id.isEmpty() ? UUID.randomUUID().toString() : id)
        .put("parentId", parentId)
        .put("name", name)
        .put("folder", folder)
        .put("trashed", false)
        .put("size", 0)
        .put("version", 0);
  }

  synchronized String saveFile(String parentId, String name, byte[] data, String id)
      throws Exception {
    // An empty id or an id not in the list makes a new node. An unknown non-empty id keeps that
    // id.
    JSONObject node = id.isEmpty() ? null : find(id);
    if (node == null) list("nodes").put(node = newNode(id, parentId, name, false));
    id = node.getString("id");
    store().put(id, data);
    node.put("parentId", parentId).put("name", name).put("size", data.length);
    // The queue entry holds only id, parent and name. sync reads the bytes from the store when it
    // sends them, so two saves of one file before a sync both upload the latest bytes.
    list("queue")
        .put(new JSONObject().put("action", "upload").put("id", id).put("parentId", parentId).put("name", name));
    store.save();
    return id;
  }

  synchronized byte[] content(String id, int version) throws Exception {
    // Version 0 means the latest. It is served from the local copy when one exists, otherwise
    // fetched and then cached. Any other version is always fetched and never cached, so the local
    // copy holds only the latest content.
    if (version == 0 && store().object(id).exists()) return store.get(id);
    byte[] data = request("GET", "content" + query(obj("id", id).put("version", version)), null);
    if (version == 0) store().put(id, data);
    return data;
  }

  synchronized Object metadata(String action, String id, JSONObject args) throws Exception {
    JSONObject node;
    // For mkdir the id argument is the parent folder, and the new folder gets a random id. Every
    // other action needs an existing node and throws "File not found" otherwise.
    if (action.equals("mkdir")) list("nodes").put(node = newNode("", id, args.getString("name"), true));
    else node = node(id);
    if (action.equals("rename")) node.put("name", args.getString("name"));
    if (action.equals("move")) node.put("parentId", args.getString("parentId"));
    if (action.equals("trash") || action.equals("restore")) node.put("trashed", action.equals("trash"));
    // The queue gets a copy of the node made through its JSON text, so later local changes to the
    // node do not alter what this entry sends.
    list("queue").put(new JSONObject(node.toString()).put("action", action));
    store.save();
    return node;
  }

  synchronized JSONArray editRecoveries() throws Exception {
    return list("recoveries");
  }

  synchronized String recoverEdit(String id) throws Exception {
    JSONArray recoveries = list("recoveries");
    for (int i = 0; i < recoveries.length(); i++) {
      JSONObject failed = recoveries.getJSONObject(i);
      if (!failed.getString("id").equals(id)) continue;
      String parentId = failed.getString("parentId");
      // The recovered bytes become a new file with a fresh id, so the refused upload is not
      // retried under its old id. If the parent folder is no longer listed, the copy goes to
      // "root", as in the refused-upload test, where the folder created under "gone" disappears
      // with the server's list.
      String copy =
          saveFile(find(parentId) == null ? "root" : parentId, failed.getString("name"), store.get(id), "");
      // Removed only after saveFile has succeeded, so a failed copy keeps the recovery.
      recoveries.remove(i);
      store.save();
      return copy;
    }
    throw new Exception("File not found");
  }

  Object api(String path, JSONObject args, String method) throws Exception {
    boolean get = method.equals("GET");
    // GET sends the arguments in the query string. Any other method sends them as a JSON body.
    byte[] body = get ? null : args.toString().getBytes(StandardCharsets.UTF_8);
    // nextValue returns whatever the reply holds (an object, an array or a plain value), so
    // callers cast to the shape they expect.
    return new JSONTokener(
            new String(request(method, get ? path + query(args) : path, body), StandardCharsets.UTF_8))
        .nextValue();
  }

  /** "?key=value&..." with each value URL-encoded. */
  private static String query(JSONObject args) throws Exception {
    // Empty args give an empty string. With {id:"a b"} the result is "?id=a+b", because URLEncoder
    // turns a space into "+". Nested values are sent as their JSON text.
    StringBuilder query = new StringBuilder();
    for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
      String key = keys.next();
      query.append(query.length() == 0 ? "?" : "&").append(key).append('=');
      query.append(URLEncoder.encode(args.optString(key), "UTF-8"));
    }
    return query.toString();
  }

  /** Sends one request to the school's server with the portal's cookies; 400 and up throw. */
  private byte[] request(String method, String path, byte[] body) throws Exception {
    String server = prefs.getString("server", "https://school.example");
    HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/" + path).openConnection();
    connection.setRequestMethod(method);
    // The cookie is the one the portal login stored for the server's URL. Without it, nothing is
    // sent and the server decides.
    String cookie = CookieManager.getInstance().getCookie(server);
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    int code = connection.getResponseCode();
    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    // A missing error stream reads as an empty body. readFully throws when the answer is longer
    // than the limit given here.
    byte[] data = in == null ? new byte[0] : FileStore.readFully(in, 104857700);
    if (code < 400) return data;
    String error = "The school's server answered " + code;
    try {
      // A JSON body with an "error" field replaces the generic message. Any other body keeps "The
      // school's server answered" plus the code.
      error = new JSONObject(new String(data, StandardCharsets.UTF_8)).getString("error");
    } catch (Exception e) {
      // The answer had no error text; the status stands for it.
    }
    throw new ServerError(code, error);
  }

  /**
   * Pushes the queue in order, then takes the server's list. The store is held only between
   * requests, so a lock while a request runs ends the sync at the next step. A refused folder
   * change is dropped and its error stays in status.
   */
  void sync() throws Exception {
    String folderError = null;
    while (true) {
      FileStore current;
      JSONObject entry;
      byte[] data = null;
      synchronized (this) {
        // Locked or paused ends the sync quietly, without taking the server's list.
        if (store == null || paused) return;
        current = store;
        JSONArray queue = list("queue");
        if (queue.length() == 0) break;
        entry = queue.getJSONObject(0);
        // The bytes are read while holding the lock, so a lock during the request cannot close the
        // store under this read.
        if (entry.getString("action").equals("upload")) data = store.get(entry.getString("id"));
      }
      String error = null;
      try {
        // A folder change posts the whole queued entry as JSON to the endpoint named by its
        // action.
        if (data == null) api(entry.getString("action"), entry, "POST");
        else {
          JSONObject target = obj("id", entry.get("id")).put("parentId", entry.get("parentId"));
          request("POST", "upload" + query(target.put("name", entry.get("name"))), data);
        }
      } catch (ServerError e) {
        // 401 and 403 mean the portal session is missing or lacks the role. The throw leaves the
        // entry at the head of the queue for a later sync. IO failures also propagate and keep the
        // entry. Any other refusal drops it below.
        if (e.code == 401 || e.code == 403) throw e;
        error = e.getMessage();
      }
      synchronized (this) {
        // The store was locked or replaced during the request, so the queue stays as it was and
        // nothing is saved.
        if (store != current) return;
        list("queue").remove(0);
        if (error != null && data != null) list("recoveries").put(entry.put("error", error));
        else if (error != null) status = folderError = error;
        store.save();
      }
    }
    // Runs only once the queue is empty. The server's items replace the local nodes wholesale, so
    // a local node the server does not list disappears.
    JSONArray items = ((JSONObject) api("list", new JSONObject(), "GET")).getJSONArray("items");
    synchronized (this) {
      if (store == null) return;
      store.state.put("nodes", items);
      store.save();
      status = folderError != null ? folderError : "Files and folders are up to date";
    }
  }
}
