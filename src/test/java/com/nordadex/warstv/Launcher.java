/*
 * Runs EpisodeActivity once, driven by system properties, and prints what it shows. It starts the
 * local PanelServer, saves its check.php as "panel_url", fills the M3U cache, builds the activity,
 * then runs its queued background work and main-looper callbacks before printing the title, the
 * adapter's item count and each laid-out row. With "pick" set it clicks that row, starts
 * MainActivity from the resulting intent and prints the url and user agent it received.
 */
package com.nordadex.warstv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PanelServer;

// Start of the app in its host, Robolectric, against the stand-in panel (see README); not a test, plain `mvn test` leaves it out.
// -Dseries_id -Dname -Dtelegram_id: EpisodeActivity's extras; -Dm3u="series|title|url;...": the series screen's M3U rows; -Dpick=N: click row N.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        PanelServer server = new PanelServer("stubs/panel.properties");
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        RuntimeEnvironment.getApplication().getSharedPreferences("WARSTV_PREFS", Context.MODE_PRIVATE).edit()
                .putString("panel_url", server.url() + "/check.php").commit();
        for (String row : System.getProperty("m3u", "").split(";")) {
            // The limit of 3 keeps any "|" inside the url; a row with fewer parts gives a shorter
            // array.
            if (!row.isEmpty()) SeriesActivity.m3uEpisodesCache.add(row.split("\\|", 3));
        }

        // A missing property puts a null extra, which getStringExtra later returns as null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class)
                .putExtra("name", System.getProperty("name"))
                .putExtra("series_id", System.getProperty("series_id"))
                .putExtra("telegram_id", System.getProperty("telegram_id"));
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
        executor.runAll();
        ShadowLooper.idleMainLooper();

        RecyclerView rv = activity.findViewById(R.id.rv_episodes);
        System.out.println(((TextView) activity.findViewById(R.id.txt_series_title)).getText()
                + " (" + rv.getAdapter().getItemCount() + " episodes)");
        for (int i = 0; i < rv.getChildCount(); i++) {
            System.out.println("  [" + i + "] " + ((TextView) rv.getChildAt(i)).getText());
        }
        String pick = System.getProperty("pick");
        if (pick != null) {
            rv.getChildAt(Integer.parseInt(pick)).performClick();
            // The click records its intent on the shadow activity, and that intent builds the
            // player.
            MainActivity player = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            System.out.println("MainActivity plays url=" + player.getIntent().getStringExtra("url")
                    + " user_agent=" + player.getIntent().getStringExtra("user_agent"));
        }
        server.stop();
    }
}
