/*
 * Plays one stream full screen: a VideoView filling the window is given the intent's "url" extra
 * and started at once in onCreate, with no playback controls attached.
 */
package com.nordadex.warstv;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        VideoView video = new VideoView(this);
        setContentView(video);

        Map<String, String> headers = new HashMap<>();
        String userAgent = getIntent().getStringExtra("user_agent");
        // The "user_agent" extra is optional; without it the header map passed below stays empty.
        if (userAgent != null) headers.put("User-Agent", userAgent);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        video.start();
    }
}
