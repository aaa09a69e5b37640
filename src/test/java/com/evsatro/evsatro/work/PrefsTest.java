/*
 * Runs under Robolectric with BaseApplication as the app and checks two things about Prefs: a
 * token set through it reads back after a fresh Prefs.init on the same application, and it reads
 * as null after Prefs.clear(true).
 */
package com.evsatro.evsatro.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PrefsTest {

  @Test
  public void keepsTheSessionTokenForTheNextStartUntilCleared() {
    Prefs.setToken("session-1");
    // the next start opens the same preferences again
    Prefs.init(RuntimeEnvironment.getApplication());
    assertEquals("session-1", Prefs.getToken());

    Prefs.clear(true);
    assertNull(Prefs.getToken());
  }
}
