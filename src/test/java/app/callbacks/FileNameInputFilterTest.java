/*
 * Checks FileNameInputFilter's filter. A name of ordinary characters returns null, which keeps the
 * input. Text containing any forbidden character returns an empty string, which drops the whole
 * insertion.
 */
package app.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameInputFilterTest {

  @Test
  public void dropsTypedOrPastedTextHoldingAForbiddenCharacter() {
    FileNameInputFilter filter = new FileNameInputFilter();

    assertNull(filter.filter("report 2024.pdf", 0, 15, null, 0, 0));
    assertEquals("", filter.filter("/", 0, 1, null, 0, 0));
    assertEquals("", filter.filter("a:b", 0, 3, null, 0, 0));
    assertEquals("", filter.filter("why?", 0, 4, null, 0, 0));
  }
}
