// Talks to MainActivity over the "manzo-bind" port: each request {"id","action","args"} gets one
// reply with that id; {"update":true} asks the page to fetch the state again.
var port = null, nextId = 1, waiting = {}, view = {}, folder = "root";
var $ = function (id) { return document.getElementById(id); };

function send(action, args, then) {
  if (!port) return;
  var id = nextId++;
  waiting[id] = then;
  port.postMessage(JSON.stringify({ id: id, action: action, args: args || {} }));
}

function button(text, action) {
  var b = document.createElement("button");
  b.textContent = text;
  b.onclick = action;
  return b;
}

function nodes() { return view.nodes || []; }
function find(id) { return nodes().filter(function (n) { return n.id === id; })[0]; }

function render() {
  $("locked").style.display = view.locked ? "" : "none";
  $("files").style.display = view.locked ? "none" : "";
  $("loading").style.display = view.loading ? "" : "none";
  $("continue").style.display = view.remembered ? "" : "none";
  $("mode").value = view.securityMode || "remember";
  $("status").textContent = view.status || "";
  if (view.locked) return;
  if (!find(folder)) folder = "root";
  $("pause").textContent = view.paused ? "Resume" : "Pause";
  $("folder").textContent = (find(folder) || { name: "Files" }).name;
  $("pending").textContent = (view.pending || []).length + " changes waiting to sync";
  var target = $("target"), chosen = target.value;
  target.innerHTML = "";
  nodes().forEach(function (n) {
    if (!n.folder || n.trashed) return;
    var o = document.createElement("option");
    o.value = n.id;
    o.textContent = n.name;
    target.appendChild(o);
  });
  if (chosen) target.value = chosen;
  var list = $("list");
  list.innerHTML = "";
  nodes().forEach(function (n) {
    if (n.parentId !== folder) return;
    var li = document.createElement("li");
    li.textContent = n.name + (n.trashed ? " (trashed) " : " ");
    if (n.trashed) li.className = "trashed";
    if (n.folder) li.appendChild(button("Open", function () { folder = n.id; render(); }));
    else {
      li.appendChild(button("Export", function () { send("export", { id: n.id }); }));
      li.appendChild(button("Copy", function () { send("copy", { id: n.id, parentId: target.value, name: $("name").value || n.name }); }));
      li.appendChild(button("History", function () { history(n); }));
    }
    li.appendChild(button("Rename", function () { if ($("name").value) send("rename", { id: n.id, name: $("name").value }); }));
    li.appendChild(button("Move", function () { send("move", { id: n.id, parentId: target.value }); }));
    if (n.trashed) li.appendChild(button("Restore", function () { send("restore", { id: n.id }); }));
    else li.appendChild(button("Trash", function () { if (confirm("Trash " + n.name + "?")) send("trash", { id: n.id }); }));
    list.appendChild(li);
  });
  var recoveries = $("recoveries");
  recoveries.innerHTML = "";
  (view.recoveries || []).forEach(function (r) {
    var li = document.createElement("li");
    li.textContent = r.name + ": " + r.error + " ";
    li.appendChild(button("Recover", function () { send("recover", { id: r.id }); }));
    recoveries.appendChild(li);
  });
}

function history(n) {
  send("history", { id: n.id }, function (result) {
    var box = $("history");
    box.innerHTML = "";
    box.appendChild(document.createTextNode("Versions of " + n.name + ": "));
    result.items.forEach(function (v) {
      box.appendChild(button("Export " + v.versionId + " (" + v.size + " bytes)", function () {
        send("export", { id: n.id, versionId: v.versionId });
      }));
    });
  });
}

function state() { send("state", {}, function (result) { view = result; render(); }); }

window.addEventListener("message", function (e) {
  if (e.data !== "manzo-bind" || !e.ports.length) return;
  port = e.ports[0];
  port.onmessage = function (m) {
    var d = JSON.parse(m.data);
    if (d.update) return state();
    var then = waiting[d.id];
    delete waiting[d.id];
    if (d.error) $("status").textContent = d.error;
    else if (then) then(d.result);
  };
  state();
});

$("signin").onclick = function () { send("signin", { role: $("role").value, alias: $("alias").value, password: $("password").value }); };
$("unlock").onclick = function () { send("unlock", { alias: $("alias").value, password: $("password").value }); };
$("continue").onclick = function () { send("continue"); };
$("mode").onchange = function () { send("settings", { securityMode: $("mode").value }); };
$("up").onclick = function () { var f = find(folder); if (f && f.parentId) { folder = f.parentId; render(); } };
$("sync").onclick = function () { send("sync"); };
$("pause").onclick = function () { send("pause"); };
$("lock").onclick = function () { send("lock"); };
$("mkdir").onclick = function () { if ($("name").value) send("mkdir", { id: folder, name: $("name").value }); };
$("import").onclick = function () { send("import", { id: folder }); };
render();
