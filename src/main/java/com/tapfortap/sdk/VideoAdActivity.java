package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays an ad's video, the "url" extra, full screen. When the video completes, fails or Back is
 * pressed, it finishes and sends the clearVideoBackground broadcast that MRAIDController waits for
 * to take its black layer down.
 */
public class VideoAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                end();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                end();
                // Returning true marks the error as handled. VideoView then does not call the
                // completion listener as well, which would run end() a second time.
                return true;
            }
        });
        // The starter must put the "url" extra; Uri.parse is given whatever it holds.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        end();
    }

    private void end() {
        // The action is prefixed with IdInfo's package name, so only a receiver registered for
        // that same name gets it.
        sendBroadcast(new Intent(IdInfo.getPackageName() + ".clearVideoBackground"));
        finish();
    }
}
