/*
 * Checks that AppVersion orders names number by number: 6.9 precedes 6.10, missing parts act as
 * zeros (1.0 equals 1 and precedes 1.0.1), and 2.0-beta follows 1.9.
 */
package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionTest {

  @Test
  public void ordersVersionNamesPartByPartAsNumbers() {
    assertTrue(new AppVersion("6.9").compareTo(new AppVersion("6.10")) < 0);
    assertTrue(new AppVersion("1.0").compareTo(new AppVersion("1.0.1")) < 0);
    assertEquals(0, new AppVersion("1.0").compareTo(new AppVersion("1")));
    assertTrue(new AppVersion("2.0-beta").compareTo(new AppVersion("1.9")) > 0);
  }
}
