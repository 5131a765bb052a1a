/*
 * Encodes frames drawn onto the encoder's input Surface as H.264 and writes them to an MP4 file.
 * The expected order is: construct, draw frames onto getInputSurface, call drain(false) as frames
 * are produced, call drain(true) once at the end, then release. The muxer's track is added, and
 * the muxer started, only when the encoder reports its output format, because that format is
 * unknown before. release tolerates partial setup, so the constructor can use it on failure.
 */
package com.briralin.camera.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder fed through its input Surface, written into an MP4 file by a MediaMuxer.
 * Failing to set up throws IllegalStateException, so the caller can retry at a smaller size.
 */
public class VideoEncoder {
    private static final String MIME = "video/avc";
    /**
     * Each dequeue of an output buffer waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private Surface inputSurface;
    /**
     * Stays -1 until the output format arrives and the track is added.
     */
    private int trackIndex = -1;
    private boolean muxerStarted = false;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, String outputPath) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel each second: 1280×720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // One key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input Surface to be created after configure and before
            // start.
            inputSurface = codec.createInputSurface();
            codec.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Frees whatever was created before the failure, so a retry at another size starts
            // clean.
            release();
            throw new IllegalStateException("encoder setup failed at " + width + "x" + height, e);
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Writes what the encoder has produced. With endOfStream the input is closed first and the
     * call returns once the last frame is written.
     */
    public void drain(boolean endOfStream) {
        if (endOfStream) {
            // After this, the encoder eventually emits a buffer flagged END_OF_STREAM, which ends
            // the loop below.
            codec.signalEndOfInputStream();
        }
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream, the call returns once nothing is pending; with it,
                // polling continues until the final buffer.
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A MediaMuxer track can be added only before start, so a second format change
                // cannot be handled.
                if (muxerStarted) throw new IllegalStateException("format changed twice");
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config data is already in the output format given to the muxer, so it is
                // not written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                // Samples produced before the muxer starts are dropped.
                if (bufferInfo.size != 0 && muxerStarted && data != null) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                // The buffer goes back to the encoder even when nothing was written; otherwise the
                // encoder runs out of output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    public void release() {
        if (codec != null) {
            try {
                // stop throws if the codec never started, e.g. when setup failed earlier; the
                // error is ignored so release can go on.
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            // MediaMuxer.stop throws if start was never called, which happens when no output
            // format arrived.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
