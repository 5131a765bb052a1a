// Stand-in for ijkplayer's MediaInfo (not served): the decoder name the renderer checks.
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mVideoDecoder;
}
