/*
 * The start: Robolectric plays the phone and a session file plays the person. It runs the school
 * stand-in, points the app at it, starts MainActivity, takes the page's end of the message channel
 * and plays the file one JSON line a step, printing every message that the app posts to the page.
 * Run only by name: mvn -q test -Dtest=PageSession -Daccounts=... -Dsession=... (see README).
 * The tests drive the app through the same methods.
 */
package za.co.cyririx.submissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowJobService;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class PageSession {
  SchoolServer school;
  ActivityController<MainActivity> app;
  MainActivity activity;
  WebMessagePort page;
  /** Every message that the app posted to the page, in order. */
  final List<JSONObject> messages = new ArrayList<>();
  JSONArray nodes = new JSONArray();
  int nextId = 1;

  /** The phone's document provider: the files that the person picks or saves to. */
  public static class Picker extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      File file = new File(uri.getPath());
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void play() throws Exception {
    start(System.getProperty("accounts", "").split(","));
    for (String line : Files.readAllLines(Path.of(System.getProperty("session"))))
      if (!line.isBlank()) step(new JSONObject(line));
  }

  /** Starts the school stand-in with these accounts and the app pointed at it. */
  void start(String... accounts) throws Exception {
    school = SchoolServer.start(0, accounts);
    SchoolFiles.get(RuntimeEnvironment.getApplication()).prefs.edit().putString("server", school.url()).commit();
    Robolectric.setupContentProvider(Picker.class, "picker");
    app = Robolectric.buildActivity(MainActivity.class).setup();
    activity = app.get();
    // The WebView loads the page from the app's assets and finishes it.
    String url = shadowOf(activity.ui).getLastLoadedUrl();
    if (serve(url).getData().readAllBytes().length == 0) throw new AssertionError("No page at " + url);
    shadowOf(activity.ui).getWebViewClient().onPageFinished(activity.ui, url);
    page = shadowOf(activity.ui).getCreatedPorts().get(0)[1];
    page.setWebMessageCallback(
        new WebMessagePort.WebMessageCallback() {
          @Override public void onMessage(WebMessagePort port, WebMessage message) {
            System.out.println("app> " + message.getData());
            try {
              JSONObject o = new JSONObject(message.getData());
              messages.add(o);
              JSONObject result = o.optJSONObject("result");
              if (result != null && result.has("nodes")) nodes = result.getJSONArray("nodes");
            } catch (Exception e) {
              throw new AssertionError(e);
            }
          }
        });
    settle();
  }

  @After
  public void stop() {
    if (app != null) app.pause().stop().destroy();
    if (school != null) school.stop();
  }

  /** What the UI WebView gets when it asks for this URL. */
  WebResourceResponse serve(String url) {
    WebResourceRequest request =
        (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    return shadowOf(activity.ui).getWebViewClient().shouldInterceptRequest(activity.ui, request);
  }

  /** Sends a page request and returns the app's reply to it. */
  JSONObject request(String action, JSONObject args) throws Exception {
    // "@name" stands for the id of the node that the page shows under that name.
    boolean shown = false;
    for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!(args.get(key) instanceof String) || !args.getString(key).startsWith("@")) continue;
      if (!shown) shown = request("state", new JSONObject()) != null;
      args.put(key, idOf(args.getString(key).substring(1)));
    }
    int id = nextId++;
    JSONObject line = new JSONObject().put("id", id).put("action", action).put("args", args);
    System.out.println("page> " + line);
    page.postMessage(new WebMessage(line.toString()));
    settle();
    for (JSONObject message : messages) if (message.optInt("id") == id) return message;
    throw new AssertionError("No reply to " + line);
  }

  String idOf(String name) throws Exception {
    for (int i = 0; i < nodes.length(); i++)
      if (nodes.getJSONObject(i).getString("name").equals(name)) return nodes.getJSONObject(i).getString("id");
    return name;
  }

  /** Plays one session line, then lets the app work until it is quiet. */
  void step(JSONObject line) throws Exception {
    if (line.has("action")) {
      JSONObject args = line.optJSONObject("args");
      request(line.getString("action"), args == null ? new JSONObject() : args);
      return;
    }
    System.out.println("person> " + line);
    if (line.has("portal")) portal(line.getJSONObject("portal").getString("user"), line.getJSONObject("portal").getString("password"));
    if (line.has("pick")) {
      Intent data = new Intent();
      JSONArray files = line.getJSONArray("pick");
      for (int i = 0; i < files.length(); i++) {
        Uri uri = Uri.parse("content://picker" + new File(files.getString(i)).getAbsolutePath());
        if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri));
        else data.getClipData().addItem(new ClipData.Item(uri));
      }
      answerPicker(Intent.ACTION_OPEN_DOCUMENT, data);
    }
    if (line.has("save")) {
      File file = new File(line.getString("save")).getAbsoluteFile();
      file.createNewFile();
      answerPicker(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.parse("content://picker" + file)));
    }
    if (line.has("back")) {
      activity.onBackPressed();
      System.out.println("page runs> " + shadowOf(activity.ui).getLastEvaluatedJavascript());
    }
    if (line.has("biometric")) {
      if (line.getBoolean("biometric")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    }
    if (line.has("wait")) shadowOf(Looper.getMainLooper()).idleFor(line.getLong("wait"), TimeUnit.SECONDS);
    if (line.has("background")) {
      app.pause().stop();
      shadowOf(Looper.getMainLooper()).idleFor(line.getLong("background"), TimeUnit.SECONDS);
      app.start().resume();
    }
    if (line.has("job")) {
      SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
      job.onStartJob(null);
      ShadowJobService shadow = shadowOf(job);
      for (long end = System.nanoTime() + 60_000_000_000L; !shadow.getIsJobFinished() && System.nanoTime() < end; ) Thread.sleep(20);
    }
    settle();
  }

  /** The person signs in on the portal that the sign-in dialog shows, which then redirects. */
  void portal(String user, String password) throws Exception {
    if (activity.login == null) throw new AssertionError("No sign-in dialog");
    HttpURLConnection post = (HttpURLConnection) new URL(school.url() + "/login/").openConnection();
    post.setInstanceFollowRedirects(false);
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      out.write(("user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    }
    System.out.println("portal> " + post.getResponseCode());
    String cookie = post.getHeaderField("Set-Cookie");
    if (cookie != null) CookieManager.getInstance().setCookie(school.url(), cookie);
    shadowOf(activity.school).getWebViewClient().onPageFinished(activity.school, school.url() + "/");
  }

  void answerPicker(String action, Intent data) {
    Intent asked = shadowOf(activity).getNextStartedActivity();
    if (asked == null || !action.equals(asked.getAction())) throw new AssertionError("No " + action + " picker open");
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
  }

  /** Runs the main looper's due work and the worker's queue until both are quiet. */
  void settle() throws Exception {
    do {
      shadowOf(Looper.getMainLooper()).idle();
      activity.worker.submit(() -> {}).get();
    } while (!shadowOf(Looper.getMainLooper()).isIdle());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog> " + shadowOf(dialog).getMessage());
      dialog.dismiss();
    }
  }
}
