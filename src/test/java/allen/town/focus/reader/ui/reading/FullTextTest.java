/*
 * Tests the article screen's full-text button, using ArticleFixture to open a known article and
 * read back what was shown and stored. Way 0 extracts the page in the app. Way 1 is picked by
 * long-pressing the button and choosing the radio in SwitchFullTextGetWayFragment; it sends the
 * page to a local ParserServer, whose address is handed over through the focus.parser.url system
 * property. Each parser test clears that property in finally, so the next test starts without it.
 * A missing page must leave the feed text in place and store nothing. The last test checks that
 * moving to the next or previous entry records the scroll offset as the article's progress.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.ui.reading.ArticleFixture.FEED_TEXT;
import static allen.town.focus.reader.ui.reading.ArticleFixture.PAGE_ONLY;
import static allen.town.focus.reader.ui.reading.ArticleFixture.click;
import static allen.town.focus.reader.ui.reading.ArticleFixture.shown;
import static allen.town.focus.reader.ui.reading.ArticleFixture.shows;
import static allen.town.focus.reader.ui.reading.ArticleFixture.snack;
import static allen.town.focus.reader.ui.reading.ArticleFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.fragment.SwitchFullTextGetWayFragment;

import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import replacement.ParserServer;

/** The article screen's full text, in-app (way 0) and through the parser (way 1). */
@RunWith(RobolectricTestRunner.class)
public class FullTextTest {
    @Rule
    public final ArticleFixture a = new ArticleFixture();

    @Test
    public void wayZeroExtractsThePageInTheAppAndStoresIt() {
        ArticleFixture.withPro();
        ArticleActivity article = a.open(ArticleFixture.TITLE);
        // Before the button is pressed, the screen shows the feed's own text.
        assertTrue(shows(article, FEED_TEXT));
        click(article, R.id.action_full_text);
        assertTrue(shows(article, PAGE_ONLY));
        // Text from the rest of the page must be left out, so only the extracted article remains.
        assertFalse(onMain(() -> shown(article)).contains("Impressum"));
        // The extracted text is also kept in the entry's full_text column, not only shown.
        assertTrue(a.stored("full_text").contains(PAGE_ONLY));
    }

    @Test
    public void wayOneAsksTheParserAndStoresWhatItExtracts() throws Exception {
        // try-with-resources closes the parser server even when an assertion fails. The finally
        // block then removes the system property.
        try (ParserServer parser = new ParserServer(0)) {
            System.setProperty("focus.parser.url", parser.url());
            ArticleFixture.withPro();
            ArticleActivity article = a.open(ArticleFixture.TITLE);
            chooseWay(article, R.id.feedbin_radio);
            assertTrue(shows(article, PAGE_ONLY));
            assertFalse(onMain(() -> shown(article)).contains("Startseite"));
            assertTrue(a.stored("full_text").contains(PAGE_ONLY));
            // The parser must have been asked exactly once.
            assertEquals(1, parser.requests.get());
        } finally {
            System.clearProperty("focus.parser.url");
        }
    }

    @Test
    public void aPageThatIsNotThereGivesTheAppsErrorAndTheFeedTextStays() throws Exception {
        try (ParserServer parser = new ParserServer(0)) {
            System.setProperty("focus.parser.url", parser.url());
            ArticleFixture.withPro();
            ArticleActivity article = a.open("Alpha one");
            click(article, R.id.action_full_text);
            // The in-app way fails on the missing page and shows the app's readability error as a
            // snackbar, while the summary stays on screen.
            assertTrue(snack(article, app().getString(R.string.readability_error)));
            assertTrue(shows(article, "Summary of Alpha one"));
            // through the parser: it answers an error status for the missing page
            chooseWay(article, R.id.feedbin_radio);
            // The fixture server's /a1 count must reach 2: one fetch from the in-app attempt and
            // one from the parser way. The parser itself must have been hit once.
            assertTrue(ArticleFixture.waitFor(() -> parser.requests.get() == 1 && a.f.server.hits("/a1") == 2));
            assertTrue(shows(article, "Summary of Alpha one"));
            // After both failures, full_text is still null, so a failure stores nothing.
            assertNull(a.stored("full_text"));
        } finally {
            System.clearProperty("focus.parser.url");
        }
    }

    @Test
    public void leavingAnArticleForwardOrBackStoresWhereItWasRead() {
        ArticleActivity article = a.open(ArticleFixture.TITLE);          // the first page of All
        onMain(() -> view(article).getWebView().scrollTo(0, 300));
        // Going to the next entry stores the first article's scroll offset of 300 as its progress
        // string.
        click(article, R.id.action_next_entry);
        assertTrue(ArticleFixture.waitFor(() -> "300".equals(a.stored("progress"))));

        ArticleActivity beta = a.open("Beta one");                        // a page further on
        onMain(() -> view(beta).getWebView().scrollTo(0, 200));
        click(beta, R.id.action_previous_entry);
        // The Beta entry's offset is read straight from entry_extra by its id, which shows that
        // going back also stores where reading stopped.
        assertTrue(ArticleFixture.waitFor(() -> List.of("200").equals(LocalFeeds.text(
                "SELECT progress FROM entry_extra WHERE id = ?", a.f.entry("Beta one").id()))));
    }

    /** Long-presses the full-text button and picks the way in the dialog that comes up. */
    private static void chooseWay(ArticleActivity article, int radio) {
        // A long-press on the full-text button opens the way dialog, and run(200) gives it time to
        // appear.
        onMain(() -> article.findViewById(R.id.action_full_text).performLongClick());
        run(200);
        // Checks the given radio and closes the dialog with its negative button, the same button
        // used to confirm the rename dialogs in GroupActionsTest.
        ArticleFixture.press(article, SwitchFullTextGetWayFragment.class, radio, null, DialogInterface.BUTTON_NEGATIVE);
    }
}
