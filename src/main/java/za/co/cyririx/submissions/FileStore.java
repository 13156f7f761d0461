/*
 * Keeps one account's data encrypted on disk: a JSON state object held as a single encrypted row
 * in SQLite, plus per-id blobs in separate files. The constructor opens or creates the database,
 * decrypts the stored state or builds an empty one, checks its scope and saves it back. Every
 * encryption uses the shared key with the scope as associated data; file blobs append ":" and the
 * id. close must come last, since it closes the database and zeroes the key array.
 */
package za.co.cyririx.submissions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileStore {
  final File dir;
  final byte[] key;
  final String scope;
  final SQLiteDatabase db;
  /**
   * Decrypted JSON holding scope, nodes and queue; changes reach disk only when save runs.
   */
  JSONObject state;

  FileStore(File dir, byte[] key, String scope) throws Exception {
    this.dir = dir;
    this.key = key;
    this.scope = scope;
    dir.mkdirs();
    db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "files.sqlite"), null);
    // FULL sync makes each committed save durable across a crash.
    db.execSQL("PRAGMA synchronous=FULL");
    db.execSQL("CREATE TABLE IF NOT EXISTS state(id INTEGER PRIMARY KEY,value BLOB NOT NULL)");
    try (Cursor cursor = db.rawQuery("SELECT value FROM state WHERE id=1", null)) {
      // The stored row is decrypted with the scope as associated data, so a wrong key or scope
      // throws here and the database is closed.
      state =
          cursor.moveToFirst()
              ? new JSONObject(
                  new String(
                      Crypto.decrypt(cursor.getBlob(0), key, scope), StandardCharsets.UTF_8))
              : new JSONObject()
                  .put("scope", scope)
                  .put("nodes", new JSONArray())
                  .put("queue", new JSONArray());
    } catch (Exception e) {
      db.close();
      throw e;
    }
    // The scope is checked again inside the JSON; a mismatch raises SecurityException.
    if (!scope.equals(state.getString("scope"))) {
      db.close();
      throw new SecurityException("Wrong account");
    }
    // Saving at once gives a new store its row and re-seals an existing one under a fresh nonce.
    try {
      save();
    } catch (Exception e) {
      db.close();
      throw e;
    }
  }

  synchronized void save() throws Exception {
    ContentValues row = new ContentValues();
    row.put("id", 1);
    row.put("value", Crypto.encrypt(state.toString().getBytes(StandardCharsets.UTF_8), key, scope));
    // Row id 1 is always replaced, so only one state row exists.
    if (db.insertWithOnConflict("state", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0)
      throw new IOException("Protected changes could not be saved");
  }

  File object(String id) {
    // Only letters, digits, "_" and "-" pass, so an id such as "../x" cannot reach outside dir.
    if (!id.matches("[A-Za-z0-9_-]{1,120}"))
      throw new SecurityException("Invalid file reference");
    return new File(dir, id + ".vault");
  }

  synchronized void put(String id, byte[] data) throws Exception {
    AtomicFile file = new AtomicFile(object(id));
    FileOutputStream out = file.startWrite();
    try {
      // Putting the id in the associated data makes a blob fail to decrypt if read under another
      // id.
      out.write(Crypto.encrypt(data, key, scope + ":" + id));
      file.finishWrite(out);
    } catch (Exception e) {
      // The partial write is discarded and the previous file stays in place.
      file.failWrite(out);
      throw e;
    }
  }

  synchronized byte[] get(String id) throws Exception {
    try (InputStream in = new FileInputStream(object(id))) {
      return Crypto.decrypt(readFully(in, 104857700), key, scope + ":" + id);
    }
  }

  static byte[] readFully(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1 << 16];
    int read;
    while ((read = in.read(buffer)) != -1) {
      // The check comes before writing: with a limit of 10, 8 bytes held and 4 read, it throws.
      if (out.size() + read > limit)
        throw new IOException("File exceeds the school transfer limit");
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  synchronized void close() {
    db.close();
    Arrays.fill(key, (byte) 0);
  }
}
