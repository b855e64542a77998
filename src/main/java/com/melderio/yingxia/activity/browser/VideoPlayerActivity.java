/*
 * Plays one local video file whose path arrives in the Intent, starting once the player is
 * prepared and closing the activity when playback ends. onCreate reads the path before
 * setupVideoView, because the file URI is built from it. The VideoView gets standard media
 * controls plus prepared, completion and error listeners.
 */
package com.melderio.yingxia.activity.browser;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.util.ToastUtils;

import java.io.File;

public class VideoPlayerActivity extends MyBaseActivity {
    /**
     * The value is treated as a filesystem path: setupVideoView wraps it with Uri.fromFile.
     */
    public static final String EXTRA_VIDEO_URL = "video_url";
    private VideoView videoView;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_videoplayer_view);
        readIntent();
        setupVideoView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void readIntent() {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra(EXTRA_VIDEO_URL);
    }

    private void setupVideoView() {
        videoView = (VideoView) findViewById(R.id.browser_videoplayer_view_videoview);
        // A missing extra leaves videoPath null, and new File(null) throws a NullPointerException
        // here.
        videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // Playback starts on its own as soon as preparation finishes.
                        player.start();
                    }
                });
        // 播放完成后关闭
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                VideoPlayerActivity.this.finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // The toast shows only the what code; returning true marks the error handled, so
                // the completion listener is not called and the activity stays open.
                ToastUtils.show2(getSelf(), "发生了错误:" + what);
                return true;
            }
        });
    }

}
