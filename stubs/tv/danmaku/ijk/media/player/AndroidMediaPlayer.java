// Stand-in for ijkplayer's AndroidMediaPlayer (ijkplayer is not served): hands every call on to
// android.media.MediaPlayer; the frame rate comes from the source's track format (MediaExtractor).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import java.io.IOException;

/**
 * Forwards playback calls and listeners to one android.media.MediaPlayer, wrapping each listener
 * so it receives this object. The frame rate is read lazily from the source's first video track
 * that has a frame-rate key, using MediaExtractor. It stays cached until setDataSource resets it
 * to -1, and is left at 0 when no such track exists or reading fails. getCurFrameNum multiplies
 * milliseconds by it, so 2000 ms at 30 fps gives 60000, which is frame 60 times 1000.
 */
public class AndroidMediaPlayer implements IMediaPlayer {
    protected final MediaPlayer player = new MediaPlayer();
    private final MediaInfo mediaInfo = new MediaInfo();
    private String dataSource;
    private float fps = -1;

    public AndroidMediaPlayer() {
        mediaInfo.mVideoDecoder = "MediaCodec";
    }

    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
        fps = -1;
        player.setDataSource(path);
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public long getCurFrameNum() {
        return (long) (getCurrentPosition() * getFps());
    }

    /** The video track's frame rate, read once per source; 0 when the source has none. */
    @Override
    public float getFps() {
        if (fps < 0) {
            fps = 0;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(dataSource);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                extractor.release();
            }
        }
        return fps;
    }

    @Override
    public void setPlaySpeed(float speed) {
        PlaybackParams params = player.getPlaybackParams();
        player.setPlaybackParams(params.setSpeed(speed));
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
            }
        });
    }
}
