/*
 * Grants the initial destination to the first matching request only; everything after gets false.
 */
package za.co.cyririx.submissions;

import java.util.concurrent.atomic.AtomicBoolean;

/** Allows the initial destination only once. */
final class LoginNavigation {
  private final AtomicBoolean first = new AtomicBoolean(true);
  private final String initial;

  LoginNavigation(String initialUrl) {
    initial = initialUrl;
  }

  boolean allowInitial(String url) {
    // Atomic compareAndSet lets only one concurrent caller win.
    return initial.equals(url) && first.compareAndSet(true, false);
  }
}
