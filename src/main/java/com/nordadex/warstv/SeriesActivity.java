package com.nordadex.warstv;

import java.util.ArrayList;
import java.util.List;

// Only the part of the series screen that EpisodeActivity reads; the screen that fills it is not in this code base.
public class SeriesActivity {
    // M3U episodes: {series name, episode title, stream url}
    public static List<String[]> m3uEpisodesCache = new ArrayList<>();
}
