/*
 * Decodes one video track frame by frame onto a caller-supplied Surface. It also holds the encoder
 * that records from that Surface. The caller sets the Surface, then calls prepare() and start(),
 * then calls record() repeatedly until isFinished() is true, then calls finish() and finally
 * stop(). Each record() call drains the encoder, feeds at most one sample to the decoder and takes
 * at most one decoded frame out. Only frames inside the requested range are drawn, and position
 * tracks the last frame drawn.
 */
package com.briralin.camera.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a file onto an output Surface, frame by frame, and drives the
 * encoder that records what is drawn from it. Times are in microseconds; a range of -1/-1 means
 * the whole clip.
 */
public class VideoRecorder {
    /**
     * Each dequeue waits at most 10 ms, so one record() call never blocks long on a busy decoder.
     */
    private static final long TIMEOUT_US = 10000;

    private final String inputPath;
    private final long rangeStart;
    private final long rangeEnd;
    private Surface outputSurface;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private VideoEncoder encoder;
    private long duration;
    private long position;
    private boolean inputDone = false;
    private boolean finished = false;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoRecorder(String inputPath, int rangeStart, int rangeEnd) {
        this.inputPath = inputPath;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        // Before any frame is drawn, position is the range start, or 0 when the start is -1.
        this.position = Math.max(rangeStart, 0);
    }

    public void setOutputSurface(Surface surface) {
        this.outputSurface = surface;
    }

    /** Opens the file and its decoder; false when the file has no readable video track. */
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    // Stays 0 when the track format carries no duration.
                    duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                    if (rangeStart > 0) {
                        // Decoding must begin at a sync frame, so this lands at or before
                        // rangeStart; record() decodes the frames before rangeStart but does not
                        // draw them.
                        extractor.seekTo(rangeStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    }
                    decoder = MediaCodec.createDecoderByType(mime);
                    // The decoder draws to outputSurface, so setOutputSurface must be called
                    // before prepare.
                    decoder.configure(format, outputSurface, null, 0);
                    return true;
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void start() {
        decoder.start();
    }

    public VideoEncoder startEncoder(int width, int height, String outputPath) {
        encoder = new VideoEncoder(width, height, outputPath);
        return encoder;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Writes what the encoder has made of the last drawn frame, then decodes the next frame onto
     * the output Surface.
     */
    public void record() {
        if (encoder != null) {
            encoder.drain(false);
        }
        if (!inputDone) {
            // When no input buffer is free within the timeout, nothing is fed on this call and the
            // next call tries again.
            int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // Input ends when the extractor has no sample left (size -1) or the sample lies
                // past rangeEnd; for example, with rangeEnd 5000000 a sample at 5033333 sends an
                // empty end-of-stream buffer instead.
                if (size < 0 || (rangeEnd > 0 && time > rangeEnd)) {
                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    decoder.queueInputBuffer(inIndex, 0, size, time, 0);
                    extractor.advance();
                }
            }
        }
        int outIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (outIndex >= 0) {
            // An empty buffer or a frame before the range start is released undrawn; for example,
            // with rangeStart 2000000 and a sync frame at 1500000, frames from 1.5 s to 2 s are
            // skipped.
            boolean render = bufferInfo.size != 0 && bufferInfo.presentationTimeUs >= Math.max(rangeStart, 0);
            if (render) {
                position = bufferInfo.presentationTimeUs;
            }
            decoder.releaseOutputBuffer(outIndex, render);
            // finished is set only once end of stream reaches the output, so frames still inside
            // the decoder are drawn first.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                finished = true;
            }
        }
    }

    /** The clip is done: the encoder writes its last frames and closes the file. */
    public void finish() {
        if (encoder != null) {
            encoder.drain(true);
        }
    }

    public void stop() {
        if (decoder != null) {
            try {
                // stop() throws when the decoder was never started; catching it lets release still
                // run.
                decoder.stop();
            } catch (IllegalStateException ignored) {
            }
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
