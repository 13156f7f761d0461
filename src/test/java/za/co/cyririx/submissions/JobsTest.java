package za.co.cyririx.submissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through MainActivity's message port, the way PageSession drives the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  final PageSession s = new PageSession();

  @After
  public void stop() {
    s.stop();
  }

  /**
   * org.json parses the argument text leniently, which is why the single-quoted, unquoted-key
   * forms below work.
   */
  JSONObject ask(String action, String args) throws Exception {
    return s.request(action, new JSONObject(args));
  }

  JSONObject state() throws Exception {
    return ask("state", "{}").getJSONObject("result");
  }

  void play(String... lines) throws Exception {
    for (String line : lines) s.step(new JSONObject(line));
  }

  /**
   * The signin request opens the portal dialog. The portal line then logs in with the account's
   * password, which sets the session cookie that the file requests carry.
   */
  void signIn() throws Exception {
    s.start("ann:secret:teacher");
    ask("signin", "{role:'teacher',alias:'ann',password:'pw'}");
    play("{portal:{user:'ann',password:'secret'}}");
  }

  int pending() throws Exception {
    return state().getJSONArray("pending").length();
  }

  /**
   * The first node with that name in the current state, or null when none has it.
   */
  JSONObject node(String name) throws Exception {
    JSONArray nodes = state().getJSONArray("nodes");
    for (int i = 0; i < nodes.length(); i++)
      if (nodes.getJSONObject(i).getString("name").equals(name)) return nodes.getJSONObject(i);
    return null;
  }

  @Test
  public void servesThePageAndAnswersState() throws Exception {
    s.start();
    assertTrue(state().getBoolean("locked"));
    // Only the app's own host is served. A path climbing out of /ui gives null, and an unknown
    // asset gives 404.
    assertEquals(0, s.serve("https://other.example/ui/index.html").getData().available());
    assertNull(s.serve("https://submissions.local/ui/../x"));
    assertEquals(404, s.serve("https://submissions.local/ui/none.js").getStatusCode());
    assertEquals("Unknown file action", ask("delete", "{}").getString("error"));
    play("{back:true}");
    // Back is passed to the page as a script that clicks its "up" control.
    assertEquals("document.getElementById('up').click()", shadowOf(s.activity.ui).getLastEvaluatedJavascript());
  }

  @Test
  public void signInOpensTheAccountWithTheSchoolsFiles() throws Exception {
    signIn();
    // The server's first list holds its root folder, named "Files".
    assertEquals("Files", node("Files").getString("name"));
    assertEquals("File not found", ask("export", "{id:'none'}").getString("error"));
  }

  @Test
  public void folderChangesShowAtOnceAndReachTheServerOnSync() throws Exception {
    signIn();
    ask("mkdir", "{id:'root',name:'A'}");
    ask("mkdir", "{id:'root',name:'B'}");
    ask("rename", "{id:'@A',name:'C'}");
    ask("move", "{id:'@C',parentId:'@B'}");
    ask("trash", "{id:'@B'}");
    assertEquals(node("B").getString("id"), node("C").getString("parentId"));
    assertTrue(node("B").getBoolean("trashed"));
    ask("restore", "{id:'@B'}");
    ask("pause", "{}");
    ask("sync", "{}");
    // Two mkdirs, a rename, a move, a trash and a restore make six entries. A paused sync returns
    // before sending any of them.
    assertEquals(6, pending());
    // The second pause turns pausing off again, as the empty queue after the next sync shows.
    ask("pause", "{}");
    ask("sync", "{}");
    assertEquals(0, pending());
    assertEquals(node("B").getString("id"), node("C").getString("parentId"));
    assertTrue(!node("B").getBoolean("trashed"));
  }

  @Test
  public void importsExportsCopiesAndKeepsHistory() throws Exception {
    signIn();
    File a = File.createTempFile("mark", ".txt"), out = File.createTempFile("out", ".txt");
    Files.writeString(a.toPath(), "one");
    ask("import", "{id:'root'}");
    play("{pick:['" + a + "']}");
    ask("copy", "{id:'@" + a.getName() + "',parentId:'root',name:'copy'}");
    ask("sync", "{}");
    // "one" is three bytes, and the copy keeps that size after the server's list replaces the
    // local one.
    assertEquals(3, node("copy").getInt("size"));
    assertEquals(1, ask("history", "{id:'@copy'}").getJSONObject("result").getJSONArray("items").length());
    ask("export", "{id:'@copy',versionId:1}");
    play("{save:'" + out + "'}");
    assertArrayEquals("one".getBytes(), Files.readAllBytes(out.toPath()));
  }

  @Test
  public void locksUnlocksAndContinues() throws Exception {
    signIn();
    ask("lock", "{}");
    assertEquals("Wrong alias or password", ask("unlock", "{alias:'ann',password:'no'}").getString("error"));
    assertTrue(state().getBoolean("locked"));
    ask("unlock", "{alias:'ann',password:'pw'}");
    // Ten seconds in the background keeps the files open, while 61 seconds locks them. "continue"
    // then opens them again with the saved key.
    play("{background:10}");
    assertTrue(!state().getBoolean("locked"));
    play("{background:61}");
    assertTrue(state().getBoolean("locked"));
    ask("continue", "{}");
    assertTrue(!state().getBoolean("locked"));
    ask("settings", "{securityMode:'device'}");
    // In device mode, continue asks for a biometric check. A cancelled check leaves the files
    // locked, and only a successful one opens them.
    play("{action:'lock'}", "{action:'continue'}", "{biometric:false}");
    assertTrue(state().getBoolean("locked"));
    play("{action:'continue'}", "{biometric:true}");
    assertTrue(!state().getBoolean("locked"));
    ask("settings", "{securityMode:'password'}");
    // Password mode deletes the saved key, so "remembered" turns false.
    assertTrue(!state().getBoolean("remembered"));
  }

  @Test
  public void syncJobPushesTheQueue() throws Exception {
    signIn();
    ask("mkdir", "{id:'root',name:'A'}");
    play("{job:true}");
    assertEquals(0, pending());
  }

  @Test
  public void refusedUploadBecomesARecovery() throws Exception {
    signIn();
    File a = File.createTempFile("mark", ".txt");
    // mkdir takes "gone" as the parent folder, which the server does not know. The sync drops the
    // folder with "Unknown folder", and the upload into it becomes a recovery with the same error.
    ask("mkdir", "{id:'gone',name:'A'}");
    play("{action:'import',args:{id:'@A'}}", "{pick:['" + a + "']}", "{action:'sync'}");
    assertEquals("Unknown folder", state().getString("status"));
    JSONArray failed = ask("recoveries", "{}").getJSONObject("result").getJSONArray("items");
    assertEquals("Unknown folder", failed.getJSONObject(0).getString("error"));
    // The folder is gone from the server's list by now, so the recovered copy lands in "root".
    ask("recover", "{id:'" + failed.getJSONObject(0).getString("id") + "'}");
    ask("sync", "{}");
    assertEquals("root", node(a.getName()).getString("parentId"));
    assertEquals(0, state().getJSONArray("recoveries").length());
  }

  @Test
  public void expiredPortalSessionKeepsTheQueue() throws Exception {
    signIn();
    // Without the session cookie the server answers 401. sync throws that error and the mkdir
    // entry stays queued.
    CookieManager.getInstance().removeAllCookies(null);
    ask("mkdir", "{id:'root',name:'A'}");
    assertEquals("Sign in on the school portal first", ask("sync", "{}").getString("error"));
    assertEquals(1, pending());
  }

}
