/*
 * Runs the voice search activity and its results screen under Robolectric, driving the shadowed
 * SpeechRecognizer by hand and answering searches from a PortalServer loaded with DATA. say()
 * plays ready, partial and final recognition, then waits until no searching bubble remains.
 * types() and bubbleText() read the chat list back, spoken() reads the last text-to-speech line,
 * and the activity's status field is checked after button presses. Urls.TargetType and the stored
 * current user change which endpoints are called and whether contacts are returned.
 */
package com.minonix.iportal.pronunciation;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.Wait;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.portal.PortalServer;
import com.minonix.iportal.search.SearchSimpleUser;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    /**
     * Holds one article whose title contains an HTML entity and whose iconUrls is a JSON array
     * inside a string, one app that can be entered and one that cannot, and contacts 7 and 8. The
     * tests expect the entity decoded, the icons parsed into a list, only the enterable app kept,
     * and contact 7 dropped when user 7 is logged in.
     */
    private static final String DATA = "{\"articles\":[{\"id\":\"1\",\"articleUrl\":\"http://a/1\",\"from\":\"f\","
            + "\"iconUrls\":\"[\\\"i.png\\\"]\",\"title\":\"图书馆开放&amp;通知\",\"keyword\":\"k\",\"publishTimestamp\":\"0\",\"rowId\":\"1\"}],"
            + "\"apps\":[{\"id\":3,\"appId\":\"lib\",\"name\":\"图书馆\",\"url\":\"http://lib\",\"canEnter\":true},"
            + "{\"id\":4,\"name\":\"图书馆旧\",\"canEnter\":false}],"
            + "\"contacts\":[{\"uid\":\"7\",\"uname\":\"图书馆张\",\"oname\":\"馆\"},{\"uid\":\"8\",\"uname\":\"图书馆李\",\"oname\":\"馆\"}]}";
    private PortalServer portal;
    /**
     * Set by open(); the helpers read its views and started activities.
     */
    private BaiduVoiceCustomActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, READ_PHONE_STATE);
        // Every media source reports a 500 ms length and no preparation delay under the shadow
        // player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        portal = PortalServer.start(DATA);
    }

    @After
    public void tearDown() {
        portal.stop();
        // The target-901 test changes this static, so it is reset here and later tests search
        // normally.
        Urls.TargetType = 0;
    }

    private void open() {
        activity = Robolectric.buildActivity(BaiduVoiceCustomActivity.class).setup().get();
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Read fresh on each call rather than cached, so it follows whichever recognizer was
        // created last.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Wraps one recognition candidate in the bundle shape that SpeechRecognizer results use.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> bubbles() {
        return ((RecyclerView) activity.findViewById(R.id.dialog_list)).getAdapter();
    }

    /** The type index of each bubble (0 user, 1 tips, 2 no voice, 3 searching, 4 no result) */
    private String types() {
        // Concatenates the view-type digits; for example, a tips bubble, a user bubble and a
        // no-result bubble read "104".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bubbles().getItemCount(); i++) s.append(bubbles().getItemViewType(i));
        return s.toString();
    }

    private CharSequence bubbleText(int position) {
        // Binds a fresh holder for the position instead of reading an on-screen row, so text can
        // be read without layout. It expects that bubble's item view to be a TextView.
        RecyclerView.ViewHolder h = bubbles().createViewHolder(activity.findViewById(R.id.dialog_list), bubbles().getItemViewType(position));
        bubbles().bindViewHolder(h, position);
        return ((TextView) h.itemView).getText();
    }

    /** Speaks the text and waits for the searches: the started results screen, or null. */
    private Intent say(String text) {
        // The first character, given as a partial result, must already show as the last bubble
        // before the final result arrives. Waiting for type 3 to vanish covers searches answered
        // on the server's thread.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(results(text.substring(0, 1)));
        idle();
        assertEquals(text.substring(0, 1), bubbleText(bubbles().getItemCount() - 1).toString());
        recognizer().triggerOnResults(results(text));
        idle();
        Wait.until(() -> !types().contains("3"));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void spokenQueryOpensResultsAndTheirApps() {
        open();
        Intent intent = say("图书馆");
        // When not logged in, the extras hold no contacts and carry articles and apps as
        // serializable lists. The anonymous app search is used once, articles are asked for from
        // page 1, and the contact search is never called.
        assertEquals(BaiduVoiceSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("图书馆", intent.getStringExtra("key"));
        assertNull(intent.getSerializableExtra("contact_data"));
        List<Article> articles = (List<Article>) intent.getSerializableExtra("article_data");
        assertEquals("图书馆开放&通知", articles.get(0).getTitle());
        assertEquals(List.of("i.png"), articles.get(0).getIconUrlList());
        List<CacheApp> apps = (List<CacheApp>) intent.getSerializableExtra("app_data");
        assertEquals(1, apps.size());
        assertEquals(1, portal.requests("/api/queryAppsLikeAnony").size());
        assertEquals("1", portal.requests("/api/searchArticle").get(0).get("pageIndex"));
        assertTrue(portal.requests("/api/searchContact").isEmpty());
        // "10" is a tips bubble followed by the user's bubble, whose text is the final
        // recognition.
        assertEquals("10", types());
        assertEquals("图书馆", bubbleText(1).toString());

        // rows: key, articles title, article, apps title, app
        BaiduVoiceSearchResultActivity results = Robolectric.buildActivity(BaiduVoiceSearchResultActivity.class, intent).setup().get();
        // The results screen's list is the content view's first child.
        ListView list = (ListView) ((android.view.ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getCount());
        // Row 2 is the article and opens WebAppActivity with its URL and decoded title. Row 4 is
        // the app and passes it under "app", and row 1 is a section title and starts nothing.
        list.performItemClick(null, 2, 2);
        Intent article = shadowOf(results).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("http://a/1", article.getStringExtra(WebAppActivity.AppUrl));
        assertEquals("图书馆开放&通知", article.getStringExtra(WebAppActivity.AppName));
        list.performItemClick(null, 4, 4);
        assertEquals("lib", ((CacheApp) shadowOf(results).getNextStartedActivity().getSerializableExtra("app")).getAppId());
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    @Test
    public void noResultAndNoSpeechAnswerBySpeaking() {
        open();
        // "104" adds the no-result bubble after the user bubble, and the reply is also spoken.
        assertNull(say("食堂"));
        assertEquals("104", types());
        assertEquals("抱歉，搜不到结果", spoken());

        recognizer().triggerOnReadyForSpeech(new Bundle());
        // A speech timeout adds a no-voice bubble (type 2), speaks its reply and leaves status 2.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertEquals("1042", types());
        assertEquals("你好像没有说话", spoken());
        assertEquals(2, activity.status);

        // without a synthesizer the no-result reply still shows
        SeuMobileApplication.mSpeechSynthesizer = null;
        activity.findViewById(R.id.start_voice).performClick();
        assertNull(say("食堂"));
        assertEquals("104204", types());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loggedInSearchFindsOtherContactsExceptUnderTarget901() {
        // With user 7 stored, contacts are searched and user 7 is left out, leaving only 8. The
        // logged-in app endpoint replaces the anonymous one.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).savePersistSys(SeuMobileUtil.CURRENT_USER, "{\"id\":7}");
        open();
        Intent intent = say("图书馆");
        List<SearchSimpleUser> users = (List<SearchSimpleUser>) intent.getSerializableExtra("contact_data");
        assertEquals(1, users.size());
        assertEquals("8", users.get(0).userId);
        assertEquals(1, portal.requests("/api/queryAppsLike").size());
        assertTrue(portal.requests("/api/queryAppsLikeAnony").isEmpty());

        // Under target 901 the next search returns no contacts and sends no second contact
        // request, so the count stays 1. Apps are queried again (count 2), and articles still come
        // back.
        Urls.TargetType = 901;
        activity.findViewById(R.id.start_voice).performClick();
        intent = say("图书馆");
        assertNull(intent.getSerializableExtra("contact_data"));
        assertEquals(1, ((List<Article>) intent.getSerializableExtra("article_data")).size());
        assertEquals(1, portal.requests("/api/searchContact").size());
        assertEquals(2, portal.requests("/api/queryAppsLike").size());
    }

    @Test
    public void buttonCyclesStartStopCancel() {
        open();
        // Opening starts listening at once with partial results and zh-CN. Ready moves status from
        // 8001 to 3, and the start button then steps it from 3 to 10, from 10 to 2, and from 2
        // back to 8001.
        assertEquals(8001, activity.status);
        Intent listening = recognizer().getLastRecognizerIntent();
        assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals("zh-CN", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        idle();
        assertEquals(3, activity.status);
        activity.findViewById(R.id.start_voice).performClick();
        assertEquals(10, activity.status);
        activity.findViewById(R.id.start_voice).performClick();
        assertEquals(2, activity.status);
        activity.findViewById(R.id.start_voice).performClick();
        assertEquals(8001, activity.status);
        // an interrupted permission request (empty arrays) changes nothing
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertEquals(8001, activity.status);
        // The close button finishes the activity.
        activity.findViewById(R.id.close_voice).performClick();
        assertTrue(activity.isFinishing());
    }
}
