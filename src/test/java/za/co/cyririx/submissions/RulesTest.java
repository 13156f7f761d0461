/*
 * Checks the pieces the app's jobs depend on, one at a time. Sealed data opens only with the same
 * key and associated text, and fails once a byte is changed. A FileStore refuses a moved object, a
 * path outside its folder, and reopening under another key or scope id. readFully enforces its
 * limit. The login gate lets through just the first initial request, and only when it targets the
 * login URL.
 */
package za.co.cyririx.submissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: sealing, the store, the portal gate. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * The two keys differ only in their first byte.
   */
  final byte[] key = new byte[32], other = new byte[32];

  {
    other[0] = 1;
  }

  @Test
  public void sealedDataOpensOnlyWithItsKeyBytesAndAssociatedData() throws Exception {
    byte[] sealed = Crypto.encrypt("mark".getBytes(), key, "a");
    assertArrayEquals("mark".getBytes(), Crypto.decrypt(sealed, key, "a"));
    assertThrows(Exception.class, () -> Crypto.decrypt(sealed, other, "a"));
    assertThrows(Exception.class, () -> Crypto.decrypt(sealed, key, "b"));
    sealed[sealed.length - 1] ^= 1;
    assertThrows(Exception.class, () -> Crypto.decrypt(sealed, key, "a"));
  }

  @Test
  public void storeRefusesAnotherKeyScopeIdOrPath() throws Exception {
    File dir = Files.createTempDirectory("store").toFile();
    FileStore store = new FileStore(dir, key.clone(), "s");
    store.put("a", "one".getBytes());
    // Object b holds a's sealed bytes, so reading it fails. Each object only opens under its own
    // name.
    Files.copy(store.object("a").toPath(), store.object("b").toPath());
    assertThrows(Exception.class, () -> store.get("b"));
    assertThrows(SecurityException.class, () -> store.object("../x"));
    store.close();
    assertThrows(Exception.class, () -> new FileStore(dir, other.clone(), "s"));
    assertThrows(Exception.class, () -> new FileStore(dir, key.clone(), "t"));
    assertArrayEquals("one".getBytes(), new FileStore(dir, key.clone(), "s").get("a"));
    // Eleven bytes against a limit of ten throws, rather than cutting the data short.
    assertThrows(Exception.class, () -> FileStore.readFully(new ByteArrayInputStream(new byte[11]), 10));
  }

  @Test
  public void portalGateAllowsOnlyTheFirstInitialRequest() {
    LoginNavigation gate = new LoginNavigation("https://school.example/login/");
    assertFalse(gate.allowInitial("https://school.example/other"));
    assertTrue(gate.allowInitial("https://school.example/login/"));
    // The same URL a second time is refused: only the first initial request passes.
    assertFalse(gate.allowInitial("https://school.example/login/"));
  }
}
