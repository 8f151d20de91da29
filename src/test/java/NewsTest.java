import static org.junit.Assert.*;

import org.junit.Test;

/** The news (home 136, Load news 137): the coming day's news first, later only newer ones. */
public class NewsTest extends JobTest {

  @Test
  public void loadsTheComingNewsWithoutMarkupThenOnlyNewerOnes() throws Exception {
    register();
    choose(136);
    choose(137);
    waitForReply();
    // only the news dated within the next 24 hours, its <b> tags dropped
    String news = texts();
    // The date is checked only by its dd.MM.yyyy HH:mm form, then the title, the text and the
    // blank line that ends the item.
    assertTrue(news, news.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\nMaintenance tonight\n"
        + "Payments may be delayed by up to 15 minutes during the night maintenance\\.\n\n"));

    // loaded again: asked for news after the last one seen, of which there are none
    choose(137);
    waitForReply();
    assertEquals("", texts());
  }
}
