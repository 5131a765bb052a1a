// Stand-in for ijkplayer's IMediaPlayer (ijkplayer is not served by any registry): the calls the
// project's VideoRenderer makes. AndroidMediaPlayer implements it over android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {

    void setDataSource(String path) throws IOException;

    void setLooping(boolean looping);

    void setWakeMode(Context context, int mode);

    void setSurface(Surface surface);

    void prepareAsync();

    void start();

    void stop();

    void pause();

    void release();

    void seekTo(long msec);

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    MediaInfo getMediaInfo();

    /** Current frame as frame index times 1000 (the renderer divides by 1000, or 1001 for NTSC rates). */
    long getCurFrameNum();

    float getFps();

    void setPlaySpeed(float speed);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
