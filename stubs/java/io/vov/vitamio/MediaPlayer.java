// Stands in for Vitamio's MediaPlayer: hands everything on to android.media.MediaPlayer.
package io.vov.vitamio;

import android.content.Context;
import android.media.PlaybackParams;

import java.io.IOException;

public class MediaPlayer {
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    private final android.media.MediaPlayer player;
    private float speed = 1f;

    public MediaPlayer(Context context) {
        this(new android.media.MediaPlayer());
    }

    /** Wraps a platform player, as widget.VideoView hands its own out to listeners. */
    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        player.setOnCompletionListener(l == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
            public void onCompletion(android.media.MediaPlayer mp) {
                l.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener l) {
        player.setOnErrorListener(l == null ? null : new android.media.MediaPlayer.OnErrorListener() {
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return l.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        player.setOnPreparedListener(l == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
            public void onPrepared(android.media.MediaPlayer mp) {
                l.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getDuration() {
        return player.getDuration();
    }

    /** Only a change of speed reaches the platform player. */
    public void setPlaybackSpeed(float speed) {
        if (speed != this.speed) {
            // PlaybackParams needs API level 23 and throws for settings the platform player
            // rejects, where Vitamio sets the speed in its own native player.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            this.speed = speed;
        }
    }
}
