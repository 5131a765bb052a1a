/*
 * Wraps MediaExtractor and MediaMuxer. probeVideoFormat reports the first video track's format,
 * and mergeVideoAndAudio copies the video track of one file and the audio track of another into a
 * new MPEG-4 file. The merge does not keep source timestamps. Instead it measures the gap between
 * two early samples of each track and restamps every sample at that fixed interval.
 */
package com.elvilin.videofilter.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaUtils {
    /** 拿到视频的配置信息 */
    public static MediaFormat probeVideoFormat(String localPath) {
        // Returns the format of the first track whose MIME starts with "video/", or null when
        // there is no such track. An IOException from setDataSource is only printed.
        MediaFormat format = null;

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(localPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            int trackIndex = findVideoTrack(extractor);
            if (trackIndex >= 0) {
                format = extractor.getTrackFormat(trackIndex);
            }
        } finally {
            extractor.release();
        }
        return format;
    }

    private static int findVideoTrack(MediaExtractor extractor) {
        // Returns the index of the first track whose MIME starts with "video/", or -1 when none
        // does.
        int result = -1;
        int trackCount = extractor.getTrackCount();
        for(int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                result = i;
                break;
            }
        }

        return result;
    }

    public static void mergeVideoAndAudio(String srcPath1,String srcPath2,String destPath) {

        MediaExtractor video = null;
        MediaExtractor audio = null;
        MediaMuxer muxer = null;
        try {
            video = new MediaExtractor();
            video.setDataSource(srcPath2);
            MediaFormat videoFormat = null;
            int videoTrackIndex = -1;
            int videoTrackCount = video.getTrackCount();
            // The break keeps videoFormat as the matching track's format. With no match it ends as
            // the last track's format, but the index stays -1 and the check below throws.
            for (int i = 0; i < videoTrackCount; i++) {
                videoFormat = video.getTrackFormat(i);
                String mime = videoFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    break;
                }
            }
            audio = new MediaExtractor();
            audio.setDataSource(srcPath1);
            MediaFormat audioFormat = null;
            int audioTrackIndex = -1;
            int audioTrackCount = audio.getTrackCount();
            for (int i = 0; i < audioTrackCount; i++) {
                audioFormat = audio.getTrackFormat(i);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }

            if (videoTrackIndex < 0 || audioTrackIndex < 0) {
                throw new IOException("missing video or audio track");
            }
            video.selectTrack(videoTrackIndex);
            audio.selectTrack(audioTrackIndex);


            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            // Both tracks are added before start, as MediaMuxer requires.
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int writeVideoTrackIndex = muxer.addTrack(videoFormat);
            int writeAudioTrackIndex = muxer.addTrack(audioFormat);
            muxer.start();

            long sampleTime = 0;
            {
                // The interval is taken from the second and third samples when the first sample is
                // a sync frame; for example, times 0, 33333 and 66666 microseconds give 33333. The
                // flag test is an equality, so a first sample carrying flags besides sync is not
                // skipped.
                ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);
                video.readSampleData(byteBuffer, 0);
                if (video.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    video.advance();
                }
                video.readSampleData(byteBuffer, 0);
                long secondTime = video.getSampleTime();
                video.advance();
                long thirdTime = video.getSampleTime();
                sampleTime = Math.abs(thirdTime - secondTime);
                video.unselectTrack(videoTrackIndex);
                video.selectTrack(videoTrackIndex);
            }

            long audioStamp = 0;
            {
                // Same measurement for audio, and the result becomes the fixed audio step.
                ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);
                audio.readSampleData(byteBuffer, 0);
                if (audio.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    audio.advance();
                }
                audio.readSampleData(byteBuffer, 0);
                long secondTime = audio.getSampleTime();
                audio.advance();
                audio.readSampleData(byteBuffer, 0);
                long thirdTime = audio.getSampleTime();
                long audioSampleTime = Math.abs(thirdTime - secondTime);
                Log.e("fuck", audioSampleTime + "");
                audioStamp = audioSampleTime;
                audio.unselectTrack(audioTrackIndex);
                audio.selectTrack(audioTrackIndex);
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);
            long videoSampleTime = 0;
            int readVideoSampleSize = 0;
            // readSampleData returns a negative size at end of stream, which ends the loop. The
            // time is increased before use, so the nth written sample gets n * sampleTime: 33333,
            // 66666 and so on.
            while ((readVideoSampleSize = video.readSampleData(byteBuffer, 0)) >= 0) {

                videoBufferInfo.size = readVideoSampleSize;
                videoSampleTime += sampleTime;
                videoBufferInfo.presentationTimeUs = videoSampleTime;
                videoBufferInfo.offset = 0;
                videoBufferInfo.flags = video.getSampleFlags();
                muxer.writeSampleData(writeVideoTrackIndex, byteBuffer, videoBufferInfo);
                video.advance();
            }

            int readAudioSampleSize = 0;
            long audioSampleTime = 0;
            // Audio is written only after all video, reusing the same 500 KiB buffer, with
            // timestamps n * audioStamp.
            while ((readAudioSampleSize = audio.readSampleData(byteBuffer, 0)) >= 0) {
                audioBufferInfo.size = readAudioSampleSize;
                audioSampleTime += audioStamp;
                audioBufferInfo.presentationTimeUs = audioSampleTime;
                audioBufferInfo.offset = 0;
                audioBufferInfo.flags = audio.getSampleFlags();
                muxer.writeSampleData(writeAudioTrackIndex, byteBuffer, audioBufferInfo);
                audio.advance();
            }

            // stop runs only when both copies finish; on failure the muxer is only released.
            muxer.stop();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            if (video != null) {
                video.release();
            }
            if (audio != null) {
                audio.release();
            }
        }
    }
}
