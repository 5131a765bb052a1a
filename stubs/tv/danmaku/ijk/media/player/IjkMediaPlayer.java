// Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer and its native decoders are not served):
// plays through android.media.MediaPlayer (see AndroidMediaPlayer) and keeps the options it is
// given; the "mediacodec" player option picks the reported decoder (hardware "MediaCodec" when
// set, software "avcodec" otherwise).
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Map<String, Long> playerOptions = new HashMap<>();

    public IjkMediaPlayer() {
        getMediaInfo().mVideoDecoder = "avcodec";
    }

    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER) {
            playerOptions.put(name, value);
            if ("mediacodec".equals(name)) {
                getMediaInfo().mVideoDecoder = value != 0 ? "MediaCodec" : "avcodec";
            }
        }
    }

    public void setLogEnabled(boolean enabled) {
    }
}
