/*
 * Serves a bundled web UI from assets in a WebView and connects it to SchoolFiles through a
 * message port, and runs sign-in, unlocking, import, export and periodic sync. The page sends JSON
 * requests on the port. They run one at a time on a single background thread in dispatch, which
 * answers through reply with the same id and then broadcasts an update. Sign-in shows a dialog
 * holding a second WebView on the school portal and keeps calling SchoolFiles.bind until it
 * succeeds, then opens the returned scope. The loading, unlocking, binding and preparing flags are
 * shared between the main thread and the worker so these flows do not overlap.
 */
package za.co.cyririx.submissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every SchoolFiles call is sent to the worker, so file operations, sync, bind and unlock run
 * serially. UI and port work is posted back to the main looper.
 */
public class MainActivity extends Activity {
    /**
     * port stays null until the index page finishes loading, and until then changed and reply drop
     * their messages. login and school are set only while the sign-in dialog exists; its dismiss
     * listener destroys school and clears both.
     */
    WebView ui; SchoolFiles files; WebMessagePort port; Dialog login; WebView school;
    /**
     * A single thread means a slow sync or upload holds back every later page request until it
     * finishes.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * importParent, exportId and exportVersion hold the target between launching a document picker
     * and onActivityResult. Only one pending import or export is remembered, and a newer request
     * overwrites it.
     */
    boolean syncing=false; boolean stopped=false; volatile boolean loading=false, unlocking=false, destroyed=false; String importParent="", exportId=""; int exportVersion=0; long stopTime=0;
    /**
     * Runs on the main thread every 10 seconds. It skips submitting while a sync is still running
     * or the activity is paused, but always reschedules itself, so only onDestroy's removal of
     * callbacks stops it. Sync failures are swallowed, and changed still fires.
     */
    final Runnable loop = new Runnable(){public void run(){ if(!syncing&&!stopped){syncing=true;worker.submit(()->{try{files.sync();}catch(Exception e){}finally{syncing=false;changed();}});} handler.postDelayed(this,10000);} };
    /**
     * loading starts true when a remembered scope exists, so the page's first state reply shows
     * loading before continuePersonal finishes. Requests that are not https to submissions.local
     * get an empty body. For local paths the MIME type comes from the suffix, e.g. /ui/app.js maps
     * to application/javascript read from asset "ui/app.js", and anything unrecognised is served
     * as text/html. A path containing ".." returns null, and a missing asset gives a 404.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);files=SchoolFiles.get(this);files.screenUnlocked=false;loading=files.remember()&&!files.prefs.getString("lastScope","").isEmpty();ui=new WebView(this);ui.setBackgroundColor(0xfff1f8fa);ui.getSettings().setJavaScriptEnabled(true);ui.getSettings().setAllowFileAccess(false);ui.getSettings().setAllowContentAccess(false);ui.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);ui.getSettings().setSaveFormData(false);ui.setWebViewClient(new WebViewClient(){public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){Uri u=r.getUrl();if(!"https".equals(u.getScheme())||!"submissions.local".equals(u.getHost()))return new WebResourceResponse("text/plain","UTF-8", new ByteArrayInputStream(new byte[0]));String p=u.getPath();if(p==null||p.contains(".."))return null;try{String m=p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":p.endsWith(".png")?"image/png":"text/html";return new WebResourceResponse(m,"UTF-8",getAssets().open(p.substring(1)));}catch(IOException e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",null,new ByteArrayInputStream(new byte[0]));}}
        // Returning true cancels every navigation of the UI view. Only the index page gets a
        // channel: port 0 is kept here and port 1 is handed to the page with the "manzo-bind"
        // message. Each incoming message is parsed and queued. Unparseable data is dropped without
        // any reply.
        public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;} public void onPageFinished(WebView v,String u){if(!u.equals("https://submissions.local/ui/index.html"))return;WebMessagePort[] ports=ui.createWebMessageChannel();port=ports[0];port.setWebMessageCallback(new WebMessagePort.WebMessageCallback(){public void onMessage(WebMessagePort p,WebMessage m){try{JSONObject r=new JSONObject(m.getData());worker.submit(()->dispatch(r));}catch(Exception e){}}});ui.postWebMessage(new WebMessage("manzo-bind",new WebMessagePort[]{ports[1]}),Uri.parse("https://submissions.local"));} });
        // The sync loop first fires after 5 seconds. Remembered sessions start unlocking straight
        // away.
        ui.setWebChromeClient(new WebChromeClient(){public boolean onJsConfirm(WebView v,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("Continue",(d,w)->r.confirm()).setNegativeButton("Cancel",(d,w)->r.cancel()).show();return true;}});setContentView(ui);ui.loadUrl("https://submissions.local/ui/index.html"); if(files.remember()&&!files.prefs.getString("lastScope","").isEmpty()) continuePersonal(); handler.postDelayed(loop,5000); schedule(); }
    /**
     * Asks for a periodic SyncJob every 15 minutes (15*60000 = 900000 ms). Scheduling with the
     * same job id replaces the earlier job rather than adding another.
     */
    void schedule(){((android.app.job.JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new android.app.job.JobInfo.Builder(41,new ComponentName(this,SyncJob.class)).setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60000).build());}
    /**
     * changed sends an id-less {"update":true} that tells the page to re-query. reply sends e.g.
     * {"id":7,"result":...} or {"id":7,"error":"..."}, and a null result becomes JSON null. Both
     * are posted to the main thread.
     */
    void changed(){handler.post(()->{if(port!=null)try{port.postMessage(new WebMessage("{\"update\":true}"));}catch(Exception e){}});} void reply(int id,Object r,String err){handler.post(()->{try{JSONObject o=new JSONObject().put("id",id);if(err!=null)o.put("error",err);else o.put("result",r==null?JSONObject.NULL:r);if(port!=null)port.postMessage(new WebMessage(o.toString()));}catch(Exception e){}});}
    /**
     * Runs on the worker. A missing id becomes 0, and missing args become an empty object, so
     * optString calls yield "".
     */
    void dispatch(JSONObject q){int id=q.optInt("id");try{String a=q.getString("action");JSONObject g=q.optJSONObject("args");if(g==null)g=new JSONObject();
        // Stays null for actions that return nothing, which the page receives as result null.
        Object result=null;
        // signin, continue, import and export only post UI work and reply null at once, and their
        // outcome arrives later through changed. import and export call files.node first, so an
        // unknown id fails before a picker opens. An unknown action throws. Any exception becomes
        // an error reply, with a fixed message when it has none, and changed runs only on success.
        if(a.equals("state")) result=files.view().put("loading",loading);
        else if(a.equals("signin")) {JSONObject s=g;handler.post(()->signIn(s));}
        else if(a.equals("settings")) files.setSettings(g);
        else if(a.equals("continue")) handler.post(this::continuePersonal);
        else if(a.equals("unlock")) files.unlock(g.optString("alias"),g.optString("password"));
        else if(a.equals("lock")) {files.lock(); handler.post(()->CookieManager.getInstance().removeAllCookies(null));}
        else if(a.equals("pause")) files.paused=!files.paused;else if(a.equals("sync"))files.sync();else if(a.equals("import")){files.node(g.getString("id"));importParent=g.getString("id");handler.post(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),100));}
        else if(a.equals("open")||a.equals("export")){JSONObject n=files.node(g.getString("id"));exportId=n.getString("id");exportVersion=g.optInt("versionId");String title=n.getString("name");handler.post(()->startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,title),101));}
        else if(a.equals("recoveries")) result=SchoolFiles.obj("items",files.editRecoveries());
        else if(a.equals("recover")) result=SchoolFiles.obj("id",files.recoverEdit(g.getString("id")));
        else if(a.equals("history")) result=files.api("history",SchoolFiles.obj("id",files.node(g.getString("id")).getString("id")),"GET");
        else if(a.equals("copy")){JSONObject n=files.node(g.getString("id"));files.saveFile(g.getString("parentId"),g.optString("name",n.getString("name")),files.content(n.getString("id"),0),"");}
        else if(java.util.Arrays.asList("mkdir","rename","move","trash","restore").contains(a)) result=files.metadata(a,g.getString("id"),g);
        else throw new Exception("Unknown file action");reply(id,result,null);changed();}catch(Exception e){reply(id,null,e.getMessage()==null?"Unable to complete this file action":e.getMessage());}}
    /**
     * Ignored while loading, preparing or while a dialog is already showing. Files are locked and
     * cookies cleared first, and the dialog is built in the cookie callback so the portal starts
     * without an old session. role "management" picks that portal; anything else picks teacher.
     * The portal view stays hidden unless the page has the mm_teacher_login_btn element.
     * Main-frame navigations are cancelled and trigger a bind attempt, and subframes may only load
     * the portal origin. Main-frame requests the gate rejects get a placeholder page. A bind
     * attempt also repeats every 3 seconds while the dialog shows.
     */
    void signIn(JSONObject args){if(loading||preparing)return; if(login!=null&&login.isShowing())return; files.lock(); CookieManager.getInstance().removeAllCookies(ok-> {String url="https://school.example/login/?portal="+(args.optString("role").equals("management")?"management":"teacher"); LoginNavigation gate=new LoginNavigation(url);login=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar);FrameLayout hostLayout=new FrameLayout(this);TextView message=new TextView(this);message.setText("Connecting to school sign-in…");message.setGravity(Gravity.CENTER);school=new WebView(this);school.setVisibility(View.INVISIBLE);hostLayout.addView(school,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));hostLayout.addView(message,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));school.getSettings().setJavaScriptEnabled(true);school.getSettings().setDomStorageEnabled(true);school.getSettings().setAllowFileAccess(false);school.getSettings().setAllowContentAccess(false);school.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);CookieManager.getInstance().setAcceptThirdPartyCookies(school,false);school.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(r.isForMainFrame())attemptBind(args);else return !"https://school.example".equals(r.getUrl().getScheme()+"://"+r.getUrl().getHost());return true;}public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){if(r.isForMainFrame()&&!gate.allowInitial(r.getUrl().toString())){handler.post(()->attemptBind(args));return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream("<html><body>Loading files and folders…</body></html>".getBytes(StandardCharsets.UTF_8)));}return null;}public void onPageStarted(WebView v,String u,Bitmap i){v.setVisibility(View.INVISIBLE);message.setVisibility(View.VISIBLE);}public void onPageFinished(WebView v,String u){v.evaluateJavascript("!!document.getElementById('mm_teacher_login_btn')",result->{if(school!=v||!"true".equals(result))attemptBind(args);else{message.setVisibility(View.GONE);v.setVisibility(View.VISIBLE);}});attemptBind(args);} });login.setContentView(hostLayout);login.setOnDismissListener(d->{if(school!=null)school.destroy();school=null;login=null;});login.show();school.loadUrl(url);handler.postDelayed(new Runnable(){public void run(){if(!destroyed&&login!=null&&login.isShowing()){attemptBind(args);handler.postDelayed(this,3000);}}},3000); }); }
    /**
     * binding collapses overlapping calls from page loads, navigations and the timer into one
     * worker task. On success while the dialog still exists, it sets loading, dismisses the dialog
     * and opens the scope with the given alias and password. 401 and 403 leave the status
     * unchanged, so retries continue quietly, and the finally block always clears all three flags.
     */
    volatile boolean binding=false,preparing=false; void attemptBind(JSONObject args){ if(binding||destroyed) return; binding=true; worker.submit(()->{try{JSONObject scope=files.bind(args.optString("role","teacher"));if(login!=null&&!destroyed){preparing=true;loading=true;files.status="Loading files and folders…";handler.post(()->{if(login!=null)login.dismiss();});changed();files.open(scope,args.optString("alias"),args.optString("password"));}}catch(SchoolFiles.ServerError e){if(e.code!=401&&e.code!=403){files.status=e.getMessage();changed();}}catch(Exception e){files.status=e.getMessage();changed();}finally{binding=false;preparing=false;loading=false;changed();}}); }
    /**
     * Needs a remembered session, and unlocking blocks a second concurrent run. Unless
     * securityMode is "device", it unlocks directly. On API 30+ the prompt accepts strong
     * biometrics or the screen lock, on 29 the device credential, and on 28 it needs a Cancel
     * button that resets the flags. Below 28 the keyguard confirmation returns as request 102, and
     * a null intent means no screen lock is set.
     */
    void continuePersonal(){ if(!files.remember()||unlocking)return; unlocking=true; loading=true; changed(); Runnable r=()->worker.submit(()->{try{files.unlock("","");}catch(Exception e){files.status=e.getMessage();}finally{unlocking=false;loading=false;changed();}}); if(!files.prefs.getString("securityMode","remember").equals("device")){r.run();return;} if(Build.VERSION.SDK_INT>=28){BiometricPrompt.Builder b=new BiometricPrompt.Builder(this).setTitle("Unlock Manzo Submissions").setSubtitle("Use your fingerprint or device screen lock"); if(Build.VERSION.SDK_INT>=30)b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG|BiometricManager.Authenticators.DEVICE_CREDENTIAL); else if(Build.VERSION.SDK_INT>=29)b.setDeviceCredentialAllowed(true); else b.setNegativeButton("Cancel",getMainExecutor(),(x,y)->{unlocking=false;loading=false;changed();}); b.build().authenticate(new CancellationSignal(),getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult x){r.run();}public void onAuthenticationError(int code,CharSequence e){files.status=e.toString();unlocking=false;loading=false;changed();}});}else{Intent i=((android.app.KeyguardManager)getSystemService(KEYGUARD_SERVICE)).createConfirmDeviceCredentialIntent("Unlock Manzo Submissions","Confirm your device screen lock");if(i!=null)startActivityForResult(i,102);else{unlocking=false;loading=false;showError("Set a device screen lock first.");changed();}} }
    /**
     * Posts to the main thread, so worker code can call it.
     */
    void showError(String m){handler.post(()->new AlertDialog.Builder(this).setMessage(m).setPositiveButton("OK",null).show());}
    /**
     * For request 102, OK unlocks on the worker and anything else just resets the flags. For 100
     * and 101, cancellation or missing data returns silently. Multi-select imports arrive as
     * ClipData, and a failure stops the remaining files while earlier ones stay saved. Export
     * writes the chosen version with "wt", truncating an existing file. Errors show as a dialog,
     * not a page reply.
     */
    @Override protected void onActivityResult(int req,int res,Intent d){super.onActivityResult(req,res,d);if(req==102){if(res==Activity.RESULT_OK)worker.submit(()->{try{files.unlock("","");}catch(Exception e){files.status=e.getMessage();}finally{unlocking=false;loading=false;changed();}});else{unlocking=false;loading=false;changed();}return;}if(res!=Activity.RESULT_OK||d==null)return;worker.submit(()->{try{if(req==100){if(d.getClipData()!=null)for(int i=0;i<d.getClipData().getItemCount();i++)importUri(d.getClipData().getItemAt(i).getUri());else if(d.getData()!=null)importUri(d.getData());}else if(req==101&&d.getData()!=null){byte[] data=files.content(exportId,exportVersion);try(OutputStream o=getContentResolver().openOutputStream(d.getData(),"wt")){if(o==null)throw new IOException("Export destination unavailable");o.write(data);}}changed();}catch(Exception e){showError(e.getMessage());}});}
    /**
     * The name falls back to "Document" when the provider returns no row. A reported size above
     * 100 MiB (104857600 bytes) is rejected before reading, and the same limit is checked while
     * copying in 64 KiB chunks, since the reported size may be absent. The whole file is buffered
     * in memory and then saved under importParent.
     */
    void importUri(Uri u)throws Exception{String name="Document";long size=0;try(Cursor c=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){if(c!=null&&c.moveToFirst()){name=c.getString(0);size=c.getLong(1);if(size>100*1024*1024)throw new IOException("File exceeds school upload limit");}}try(InputStream in=getContentResolver().openInputStream(u)){if(in==null)throw new IOException("Cannot read selected file");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>100*1024*1024)throw new IOException("File exceeds school upload limit");}files.saveFile(importParent,name,out.toByteArray(),"");}}
    // Locks the files and clears cookies once the app has been in the background for a minute.
    private void lockAfterLongPause(){if(stopped&&System.currentTimeMillis()-stopTime>=60000)worker.submit(()->{files.lock();CookieManager.getInstance().removeAllCookies(null);changed();});}
    /**
     * While stopped is true the sync loop does not submit, and stopTime records when the
     * background period began. Resuming broadcasts an update so the page refreshes.
     */
    @Override protected void onPause(){super.onPause();stopped=true;stopTime=System.currentTimeMillis();}@Override protected void onResume(){super.onResume();lockAfterLongPause();stopped=false;changed();}
    /**
     * Back closes the sign-in dialog if one exists, otherwise it clicks the page's 'up' element.
     * onDestroy sets destroyed first so pending bind checks stop, removes every handler callback
     * including the sync loop and sign-in retry, shuts down the worker while letting already
     * queued tasks finish, and dismisses a sign-in dialog that is still showing.
     */
    @Override public void onBackPressed(){if(login!=null)login.dismiss();else ui.evaluateJavascript("document.getElementById('up').click()",null);}@Override protected void onDestroy(){destroyed=true;handler.removeCallbacksAndMessages(null);worker.shutdown();if(port!=null)port.close();if(login!=null)login.dismiss();if(ui!=null)ui.destroy();super.onDestroy();}}
