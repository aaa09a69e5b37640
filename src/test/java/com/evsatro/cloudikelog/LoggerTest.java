package com.evsatro.cloudikelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.telkomsigma.mobilecloudbisnis.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

  @Test
  public void writesTheSessionLogAndReadsItBack() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("Cloud", context.getString(R.string.app_name));
    Logger.init(context, null);

    assertTrue(Logger.main().i("Upload", "photo 1 of 3 sent") > 0);
    File[] files = Logger.getSessionLogFiles();

    assertNotNull(files);
    assertEquals(1, files.length);
    String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    assertTrue(text, text.contains("I: Upload\t:\tphoto 1 of 3 sent"));
    assertTrue(text, text.contains("Package : " + context.getPackageName()));
  }

  @Test
  public void debugLinesOnlyInDebugModeAndFiltersApply() {
    Context context = RuntimeEnvironment.getApplication();
    StringBuilder system = new StringBuilder();
    Logger.init(context, (priority, tag, message) -> system.append(tag).append('=').append(message).append('\n') != null);

    assertEquals(0, Logger.main().d("Scan", "hidden"));
    Logger.setDebugMode(true);
    assertTrue(Logger.main().d("Scan", "shown") > 0);
    LogUnit.addFilter("secret-token");
    Logger.main().w("Auth", "token secret-token refused");

    assertEquals("Scan=shown\nAuth=token  refused\n", system.toString());
    String session = Logger.main().getSessionLog();
    assertTrue(session, session.startsWith("Application Log {{{\n"));
    assertTrue(session, session.contains("W: Auth\t:\ttoken  refused"));
  }
}
