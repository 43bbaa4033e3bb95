/*
 * Shows the episode list of one series and opens a chosen episode for playback. onCreate reads the
 * name and series id extras, sets up the list and starts FetchEpisodesTask. Its background step
 * fills epList either from the M3U cache held by SeriesActivity, or by fetching a decrypted config
 * from a panel, taking the server base, username and password from a get.php line, and querying
 * that server's series info. onPostExecute then binds epList to an adapter whose click handler
 * builds the playback URL from the same BASE, USER and PASS fields and hands it to MainActivity.
 */
package com.nordadex.warstv;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodeActivity extends AppCompatActivity {

    private RecyclerView rv;
    private ProgressBar loader;
    private String seriesId;
    private String seriesName;
    /**
     * Filled by the background task and read by the adapter once onPostExecute runs; nothing
     * clears it, so entries from a task run stay in it.
     */
    private List<EpModel> epList = new ArrayList<>();

    /**
     * Empty until parsed from the panel config; the series-info request and the click handler both
     * need all three values.
     */
    private String BASE = "", USER = "", PASS = "";
    /**
     * Used only when the preferences hold no panel_url.
     */
    private final String CHECK_PHP_URL = "https://panel.example/check.php";
    /**
     * Repeated over the decoded bytes in decryptXor.
     */
    private final String CRYPTO_KEY = "YOUR_XOR_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeFullScreen();
        setContentView(R.layout.activity_episodes);

        TextView title = findViewById(R.id.txt_series_title);
        loader = findViewById(R.id.vod_progress);

        seriesName = getIntent().getStringExtra("name");
        seriesId = getIntent().getStringExtra("series_id");
        
        // Falls back to a fixed title when the name extra is missing.
        title.setText(seriesName != null ? seriesName : "Bolumler");

        rv = findViewById(R.id.rv_episodes);
        rv.setLayoutManager(new LinearLayoutManager(this));
        
        // The task fills epList off the main thread and the adapter is set only when it finishes,
        // so the screen shows just the loader until then.
        new FetchEpisodesTask().execute();
    }

    /**
     * Posts the user key and type as form data and returns the decrypted "data" field when the
     * JSON reply has status true; any exception, or a false or missing status, returns "", which
     * the caller treats as no config.
     */
    private String fetchDecryptedData(String type) {
        try {
            // The intent extra wins; otherwise the saved user_key is used, defaulting to "" so the
            // request is still sent.
            String telegram_id = getIntent().getStringExtra("telegram_id");
            if (telegram_id == null || telegram_id.isEmpty()) {
                telegram_id = getSharedPreferences("WARSTV_PREFS", MODE_PRIVATE).getString("user_key", "");
            }
            // Only the key is URL-encoded; type is appended as given.
            String postData = "telegram_id=" + URLEncoder.encode(telegram_id, "UTF-8") + "&type=" + type;
            URL url = new URL(getSharedPreferences("WARSTV_PREFS", MODE_PRIVATE).getString("panel_url", CHECK_PHP_URL));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData.getBytes(StandardCharsets.UTF_8));
            }

            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the reply is joined into one string before JSON
            // parsing.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            }

            JSONObject json = new JSONObject(sb.toString());
            if (json.optBoolean("status", false)) {
                String encryptedBase64 = json.getString("data");
                return decryptXor(encryptedBase64, CRYPTO_KEY);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }

    /**
     * Base64-decodes the input, then XORs byte i with key byte i % key length; with a 3-byte key,
     * data byte 4 uses key byte 1. The result is read as UTF-8, and any exception, such as bad
     * Base64 or an empty key with non-empty data, yields "".
     */
    private String decryptXor(String base64Data, String key) {
        try {
            byte[] dataBytes = Base64.decode(base64Data, Base64.DEFAULT);
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] outBytes = new byte[dataBytes.length];
            for (int i = 0; i < dataBytes.length; i++) {
                outBytes[i] = (byte) (dataBytes[i] ^ keyBytes[i % keyBytes.length]);
            }
            return new String(outBytes, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    /**
     * Shows the loader before the work, loads on a background thread, then sets the adapter and
     * hides the loader on the main thread.
     */
    private class FetchEpisodesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (loader != null) loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // M3U Baglantisi mi Yoksa Xtream mi? Ogrenelim
            if (seriesId != null && seriesId.startsWith("m3u_series|")) {
                // The text after the prefix is the series name matched against the first field of
                // each cache entry.
                String targetSeriesName = seriesId.replace("m3u_series|", "");
                if (SeriesActivity.m3uEpisodesCache != null && !SeriesActivity.m3uEpisodesCache.isEmpty()) {
                    for (String[] ep : SeriesActivity.m3uEpisodesCache) {
                        if (ep[0].equals(targetSeriesName)) {
                            // Each cache entry is read as name, title and stream URL; the ext
                            // "m3u" tells the click handler to use the id as the URL itself.
                            epList.add(new EpModel(ep[1], ep[2], "m3u"));
                        }
                    }
                }
            } else {
                String configContent = fetchDecryptedData("json");
                if (!configContent.isEmpty()) {
                    // A later get.php line overwrites values from an earlier one. For example
                    // "<server>/get.php?username=a&password=b" gives BASE "<server>", USER "a" and
                    // PASS "b".
                    String[] configLines = configContent.split("\n");
                    for (String line : configLines) {
                        line = line.trim();
                        if (line.contains("get.php")) {
                            int getPhpIdx = line.indexOf("/get.php");
                            // A line containing get.php without a leading slash still sets the
                            // credentials but leaves BASE unchanged.
                            if (getPhpIdx != -1) BASE = line.substring(0, getPhpIdx);
                            // Splitting on ? and & leaves each query parameter as its own part.
                            String[] parts = line.split("[?&]");
                            for (String p : parts) {
                                if (p.startsWith("username=")) USER = p.replace("username=", "");
                                if (p.startsWith("password=")) PASS = p.replace("password=", "");
                            }
                        }
                    }
                }

                // If any value is missing, no request is made and epList stays empty.
                if (!BASE.isEmpty() && !USER.isEmpty() && !PASS.isEmpty() && seriesId != null) {
                    try {
                        // Values are concatenated without URL encoding.
                        String apiUrl = BASE + "/player_api.php?username=" + USER + "&password=" + PASS + "&action=get_series_info&series_id=" + seriesId;
                        URL url = new URL(apiUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        StringBuilder sb = new StringBuilder(); String line;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            while ((line = reader.readLine()) != null) { sb.append(line); }
                        }
                        String response = sb.toString();
                        // Only a reply starting with "{" is parsed, so anything else gives no
                        // episodes.
                        if (response != null && !response.isEmpty() && response.startsWith("{")) {
                            JSONObject main = new JSONObject(response);
                            if (main.has("episodes")) {
                                JSONObject episodes = main.getJSONObject("episodes");
                                // Season keys become integers so they sort numerically, putting 2
                                // before 10 where string order would not; non-numeric keys are
                                // dropped.
                                Iterator<String> seasons = episodes.keys();
                                List<Integer> sortedSeasons = new ArrayList<>();
                                while (seasons.hasNext()) {
                                    try { sortedSeasons.add(Integer.parseInt(seasons.next())); } catch (NumberFormatException e) {}
                                }
                                Collections.sort(sortedSeasons);
                                for (Integer sNum : sortedSeasons) {
                                    JSONArray seasonArr = episodes.getJSONArray(String.valueOf(sNum));
                                    for (int i = 0; i < seasonArr.length(); i++) {
                                        JSONObject ep = seasonArr.getJSONObject(i);
                                        // Produces titles like "S2 - B5"; the position plus one is
                                        // used when episode_num is absent.
                                        String episodeTitle = "S" + sNum + " - B" + ep.optString("episode_num", String.valueOf(i + 1));
                                        String episodeId = ep.optString("id", "");
                                        String extension = ep.optString("container_extension", "mp4");
                                        // Entries without a usable id are skipped, including the
                                        // literal text "null", because the id forms the stream
                                        // path.
                                        if (episodeId != null && !episodeId.isEmpty() && !episodeId.equals("null")) {
                                            epList.add(new EpModel(episodeTitle, episodeId, extension));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Setting the adapter only now means getItemCount sees the finished list.
            setupAdapter();
            if (loader != null) loader.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter reads epList directly by position and never copies it.
     */
    private void setupAdapter() {
        rv.setAdapter(new RecyclerView.Adapter<EpVH>() {
            @Override public EpVH onCreateViewHolder(ViewGroup p, int t) {
                return new EpVH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_episode, p, false));
            }
            @Override public void onBindViewHolder(EpVH h, int pos) {
                EpModel e = epList.get(pos);
                h.t.setText(e.title);
                h.t.setTextColor(Color.WHITE);
                // Items take focus for key navigation but not from touches.
                h.itemView.setFocusable(true);
                h.itemView.setFocusableInTouchMode(false);
                // Non-M3U entries get BASE/series/USER/PASS/id.ext, so id 42 with ext mkv ends in
                // "/42.mkv".
                h.itemView.setOnClickListener(v -> {
                    Intent i = new Intent(EpisodeActivity.this, MainActivity.class);
                    if (e.ext.equals("m3u")) {
                        i.putExtra("url", e.id); // m3u'de id yerine direkt index (yolu) var
                        i.putExtra("user_agent", "okhttp/4.12.0");
                    } else {
                        String url = BASE + "/series/" + USER + "/" + PASS + "/" + e.id + "." + e.ext;
                        i.putExtra("url", url);
                    }
                    startActivity(i);
                });
                // Every change sets scale, elevation, text colour and background, and losing focus
                // restores all of them, so a recycled view returns to its plain look.
                h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.animate().scaleX(1.02f).scaleY(1.02f).translationZ(8f).setDuration(150).start();
                        h.t.setTextColor(Color.parseColor("#00FFFF"));
                        v.setBackgroundResource(R.drawable.bg_neon_focus);
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start();
                        h.t.setTextColor(Color.WHITE);
                        v.setBackgroundResource(0);
                    }
                });
            }
            @Override public int getItemCount() { return epList.size(); }
        });
    }

    /**
     * The window flag hides the status bar; sticky immersive mode hides the navigation bar.
     */
    private void makeFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    static class EpVH extends RecyclerView.ViewHolder {
        TextView t;
        EpVH(View v) { super(v); t = v.findViewById(R.id.txt_episode_name); }
    }
    /**
     * ext holds either the container extension or "m3u", which the click handler checks.
     */
    static class EpModel { String title, id, ext; EpModel(String title, String id, String ext){this.title=title;this.id=id;this.ext=ext;} }
}
