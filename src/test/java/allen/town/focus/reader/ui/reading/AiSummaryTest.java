/*
 * Tests the article screen's AI summary against a local ChatServer that accepts the key sk-local.
 * Each test first writes a key, a model name and the server's base URL through the reading
 * settings dialogs (aiRows). It then opens the German fixture article with ArticleFixture. It
 * checks three things: the HTML given to the WebView, the ai_text column of entry_extra, and the
 * JSON requests the chat server recorded. The cases are a manual summary and the toggle back to
 * the original, a rejected key, and a feed whose own AI settings summarize the entry on open.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.ui.reading.ArticleFixture.FEED_LAST;
import static allen.town.focus.reader.ui.reading.ArticleFixture.TITLE;
import static allen.town.focus.reader.ui.reading.ArticleFixture.click;
import static allen.town.focus.reader.ui.reading.ArticleFixture.shown;
import static allen.town.focus.reader.ui.reading.ArticleFixture.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.fragment.EditChatGptBaseUrlFragment;
import allen.town.focus.reader.ui.fragment.EditChatGptKeyFragment;
import allen.town.focus.reader.ui.fragment.EditChatGptModelNameFragment;
import allen.town.focus.reader.ui.fragment.SettingsSubFragment;

import android.content.ContentValues;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ChatServer;

/** The article screen's AI summary against an OpenAI-compatible chat server. */
@RunWith(RobolectricTestRunner.class)
public class AiSummaryTest {
    @Rule
    public final ArticleFixture a = new ArticleFixture();
    /**
     * A new server per test instance, created with port 0 and sk-local as its key, whose address
     * is handed to the app through url(); stop closes it after every test.
     */
    private final ChatServer chat;

    public AiSummaryTest() throws Exception {
        chat = new ChatServer(0, "sk-local");
    }

    @After
    public void stop() {
        chat.close();
    }

    @Test
    public void theAiButtonShowsAndStoresTheSummaryAndAgainTheOriginal() {
        aiRows("sk-local", "summary-model");
        ArticleActivity article = a.open(TITLE);
        assertTrue(shows(article, FEED_LAST));
        click(article, R.id.action_ai);
        // The summary is stored without blocking the click, so the test polls the ai_text column
        // before reading it.
        assertTrue(ArticleFixture.waitFor(() -> a.stored("ai_text") != null));
        String summary = a.stored("ai_text");
        // The reply is expected to begin with the feed text's first sentence, and the absence of
        // FEED_LAST tells it apart from the full article.
        assertTrue(summary.startsWith("Der Hund spielt im Garten.") && !summary.contains(FEED_LAST));
        assertTrue(ArticleFixture.waitFor(() -> shown(article).contains(summary) && !shown(article).contains(FEED_LAST)));
        assertEquals("summary-model", request(0).get("model").getAsString());
        // While a summary is shown, the AI button's content description switches to the
        // original-text string, which marks that the next tap restores the article.
        assertEquals(app().getString(R.string.get_orgin_text), onMain(() -> article.findViewById(R.id.action_ai).getContentDescription()));

        // The second tap brings the original back from what is already there: the server still
        // holds exactly one request.
        click(article, R.id.action_ai);
        assertTrue(shows(article, FEED_LAST));
        assertEquals(1, chat.requests.size());
    }

    @Test
    public void aWrongKeyGivesTheAppsErrorAndNothingIsStored() {
        aiRows("sk-wrong", "summary-model");
        ArticleActivity article = a.open(TITLE);
        click(article, R.id.action_ai);
        String message = ArticleFixture.message(article);
        // The server's error code must reach the app's message dialog; the message doubles as the
        // assertion text, so a failure prints it.
        assertTrue(message, message.contains("invalid_api_key"));
        assertTrue(shows(article, FEED_LAST));
        assertNull(a.stored("ai_text"));
    }

    @Test
    public void aFeedsAiSettingsSummarizeOnOpenWithItsModelAndPrompt() {
        aiRows("sk-local", "summary-model");
        ContentValues values = new ContentValues();
        values.put("get_aitext", true);
        // Per-feed settings: get_aitext turns summarizing on when the entry opens, and ai_config
        // names its own model and a prompt whose ${content_holder} marks where the article goes.
        values.put("ai_config", "{\"modelName\":\"feed-model\",\"promptStr\":\"In einem Satz:\\n\\n${content_holder}\"}");
        LocalFeeds.saveFeedSettings(a.f.account, a.f.subscription("Alpha").id(), values);

        ArticleActivity article = a.open(TITLE);
        assertTrue(ArticleFixture.waitFor(() -> a.stored("ai_text") != null));
        assertTrue(ArticleFixture.waitFor(() -> !shown(article).contains(FEED_LAST)));
        // The feed's model overrides the summary-model entered globally by aiRows, and the feed's
        // prompt text reaches the request body.
        assertEquals("feed-model", request(0).get("model").getAsString());
        assertTrue(request(0).toString().contains("In einem Satz:"));
    }

    private JsonObject request(int index) {
        // Reads under the list's own lock, so the read cannot interleave with code that updates
        // the list while holding that lock.
        synchronized (chat.requests) {
            return chat.requests.get(index);
        }
    }

    /** Enters the key, the model and the server's address in the AI rows of the reading settings. */
    private void aiRows(String key, String model) {
        SettingsActivity settings = launch(SettingsActivity.class);
        row(settings, R.string.edit_open_ai_key, EditChatGptKeyFragment.class, key);
        row(settings, R.string.chat_gpt_model_name_key, EditChatGptModelNameFragment.class, model);
        row(settings, R.string.custom_open_ai_base_url_key, EditChatGptBaseUrlFragment.class, chat.url());
        // The settings screen is finished once all three values are entered.
        onMain(() -> settings.finish());
    }

    /**
     * Opens the reading settings sub-screen, clicks the preference whose key is the string
     * resource row, types text into the dialog's edit field and presses BUTTON_NEGATIVE, the
     * button these tests use to accept the entry.
     */
    private static void row(SettingsActivity settings, int row, Class<? extends DialogFragment> dialog, String text) {
        SettingsSubFragment reading = ArticleFixture.reading(settings);
        onMain(() -> reading.findPreference(app().getString(row)).performClick());
        // Gives the clicked preference time to show its dialog before press starts waiting for it.
        run(200);
        ArticleFixture.press(settings, dialog, R.id.edit, text, DialogInterface.BUTTON_NEGATIVE);
    }
}
