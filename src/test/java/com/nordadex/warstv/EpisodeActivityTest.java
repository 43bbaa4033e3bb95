/*
 * Robolectric tests of EpisodeActivity's episode list. Each test starts a local PanelServer,
 * points the "panel_url" preference at its check.php, and routes AsyncTask work to a paused
 * executor, so loading happens only when finishLoading runs it and drains the main looper. Two
 * sources are covered: series ids fetched from the server with a Telegram id or a saved user key,
 * and rows of SeriesActivity.m3uEpisodesCache picked by an "m3u_series|<name>" id. Clicking a row
 * must start MainActivity with that episode's url, and every failure must end in an empty list
 * with the progress view hidden.
 */
package com.nordadex.warstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class EpisodeActivityTest {
    private PanelServer server;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        server = new PanelServer("stubs/panel.properties");
        // Pausing background work lets the first test see the progress view before loading
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        setPref("panel_url", server.url() + "/check.php");
        // The cache is static, so rows added by an earlier test could otherwise still be there.
        SeriesActivity.m3uEpisodesCache.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdown();
    }

    @Test
    public void xtreamSeriesListsSeasonsInOrderAndPlaysTheEpisodeUrl() {
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class, intent("Dizi", "7", "12345")).setup().get();
        // Checked before finishLoading: the load is queued but has not run, so the progress view
        // still shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vod_progress).getVisibility());
        finishLoading();

        assertEquals("Dizi", ((TextView) activity.findViewById(R.id.txt_series_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.vod_progress).getVisibility());
        // Rows read "S<season> - <title>" with season 1 before season 2, so row 2 is the first
        // episode of season 2.
        assertEquals(List.of("S1 - B1", "S1 - B3", "S2 - B1"), titles(activity));

        // Row 2 ("S2 - B1") must play from a url on the same local server; Xtream episodes carry
        // no user_agent extra.
        item(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url() + "/series/demo/secret/201.mkv", started.getStringExtra("url"));
        assertNull(started.getStringExtra("user_agent"));
    }

    @Test
    public void m3uSeriesListsItsOwnRowsAndPlaysThemWithTheUserAgent() {
        SeriesActivity.m3uEpisodesCache.add(new String[]{"Dizi A", "A 1", "http://127.0.0.1/a1.ts"});
        SeriesActivity.m3uEpisodesCache.add(new String[]{"Dizi B", "B 1", "http://127.0.0.1/b1.ts"});
        SeriesActivity.m3uEpisodesCache.add(new String[]{"Dizi A", "A 2", "http://127.0.0.1/a2.ts"});
        // With a null name the title falls back to "Bolumler"; only the "Dizi A" rows are kept, in
        // cache order, and the "Dizi B" row between them is skipped.
        EpisodeActivity activity = open(null, "m3u_series|Dizi A", null);

        assertEquals("Bolumler", ((TextView) activity.findViewById(R.id.txt_series_title)).getText().toString());
        assertEquals(List.of("A 1", "A 2"), titles(activity));

        item(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/a2.ts", started.getStringExtra("url"));
        assertEquals("okhttp/4.12.0", started.getStringExtra("user_agent"));

        // The same intent then drives MainActivity, checking that url and header reach the
        // VideoView; they are read from its private fields mUri and mHeaders by reflection.
        MainActivity player = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("http://127.0.0.1/a2.ts", ReflectionHelpers.getField(video, "mUri").toString());
        assertEquals("okhttp/4.12.0", ((Map<?, ?>) ReflectionHelpers.getField(video, "mHeaders")).get("User-Agent"));
    }

    @Test
    public void focusedItemTurnsCyanOnTheNeonBackground() {
        SeriesActivity.m3uEpisodesCache.add(new String[]{"Dizi", "1", "http://127.0.0.1/1.ts"});
        SeriesActivity.m3uEpisodesCache.add(new String[]{"Dizi", "2", "http://127.0.0.1/2.ts"});
        EpisodeActivity activity = open("Dizi", "m3u_series|Dizi", null);
        TextView first = item(activity, 0);

        // Focus must turn the row cyan on bg_neon_focus; moving focus to row 1 must restore white
        // text and a null background on row 0.
        first.requestFocus();
        assertEquals(Color.parseColor("#00FFFF"), first.getCurrentTextColor());
        assertEquals(R.drawable.bg_neon_focus, shadowOf(first.getBackground()).getCreatedFromResId());

        item(activity, 1).requestFocus();
        assertEquals(Color.WHITE, first.getCurrentTextColor());
        assertNull(first.getBackground());
    }

    @Test
    public void savedUserKeyIsUsedWithoutTelegramIdExtra() {
        // No telegram_id extra is passed, so the three rows can load only if the activity falls
        // back to the saved "user_key".
        setPref("user_key", "67890");
        assertEquals(List.of("S1 - B1", "S1 - B3", "S2 - B1"), titles(open("Dizi", "7", null)));
    }

    @Test
    public void panelOrServerFailuresGiveAnEmptyList() {
        // Three failures, each expected to give no rows: a key the panel rejects, a series id the
        // server has no episodes for (it answers without an "episodes" field), and a stopped
        // server, so the connection itself fails.
        EpisodeActivity unknownKey = open("Dizi", "7", "99999");
        assertEquals(List.of(), titles(unknownKey));
        assertEquals(View.GONE, unknownKey.findViewById(R.id.vod_progress).getVisibility());

        assertEquals(List.of(), titles(open("Dizi", "404", "12345")));

        server.stop();
        assertEquals(List.of(), titles(open("Dizi", "7", "12345")));
    }

    private EpisodeActivity open(String name, String seriesId, String telegramId) {
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class, intent(name, seriesId, telegramId)).setup().get();
        // The activity is returned only after its queued load and the main-thread callbacks it
        // posts have run.
        finishLoading();
        return activity;
    }

    private Intent intent(String name, String seriesId, String telegramId) {
        return new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class)
                .putExtra("name", name).putExtra("series_id", seriesId).putExtra("telegram_id", telegramId);
    }

    private void finishLoading() {
        // runAll runs the queued background work; idling the main looper then delivers the results
        // it posted back to the UI thread.
        executor.runAll();
        ShadowLooper.idleMainLooper();
    }

    private static void setPref(String key, String value) {
        // commit writes synchronously, so the value is in place before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("WARSTV_PREFS", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static TextView item(EpisodeActivity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv_episodes);
        // getChildAt counts only laid-out child views, not adapter positions.
        return (TextView) rv.getChildAt(position);
    }

    private static List<String> titles(EpisodeActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv_episodes);
        List<String> titles = new ArrayList<>();
        // Collects only laid-out rows, so an empty result also covers an adapter that was never
        // filled.
        for (int i = 0; i < rv.getChildCount(); i++) titles.add(((TextView) rv.getChildAt(i)).getText().toString());
        return titles;
    }
}
