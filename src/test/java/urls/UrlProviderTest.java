/*
 * Checks that UrlProvider.getBaseUrl follows the backend.url system property, trimming its
 * trailing slash, and falls back to BuildConfig.SERVER_URL once the property is cleared; the
 * @After step clears it even when an assertion fails.
 */
package urls;

import static org.junit.Assert.assertEquals;

import com.telkomsigma.mobilecloudbisnis.BuildConfig;

import org.junit.After;
import org.junit.Test;

public class UrlProviderTest {

  @After
  public void dropSetting() {
    System.clearProperty("backend.url");
  }

  @Test
  public void givesTheSettingsAddressAsHostRoot() {
    System.setProperty("backend.url", "http://localhost:41234/");
    assertEquals("http://localhost:41234", UrlProvider.getBaseUrl());

    System.clearProperty("backend.url");
    assertEquals(BuildConfig.SERVER_URL, UrlProvider.getBaseUrl());
  }
}
