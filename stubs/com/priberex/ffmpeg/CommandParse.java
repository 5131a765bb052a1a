/*
 * Stand-in for the native ffmpeg runner (ffmpeg is not served as a Java library). It carries out
 * the one command the app gives it, a cut without re-encoding ("-ss S -t D -i IN -c copy OUT"),
 * with isoparser: every track is cropped to the samples in [S, S+D], the video from the sync
 * sample at or before S.
 */
package com.priberex.ffmpeg;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CommandParse {

    /** Runs the command; 0 when the output was written. */
    public int ffmpegRunCommand(String command) {
        List<String> args = split(command);
        double start = 0;
        double duration = -1;
        String input = null;
        for (int i = 0; i < args.size() - 1; i++) {
            if ("-ss".equals(args.get(i))) start = Double.parseDouble(args.get(i + 1));
            else if ("-t".equals(args.get(i))) duration = Double.parseDouble(args.get(i + 1));
            else if ("-i".equals(args.get(i))) input = args.get(i + 1);
        }
        String output = args.get(args.size() - 1);
        if (input == null || duration <= 0) return 1;
        try {
            Movie movie = MovieCreator.build(input);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());
            double end = start + duration;
            // Video tracks can only start on a sync sample: the cut starts there for every track.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = syncStart(track, start);
                }
            }
            for (Track track : tracks) {
                long[] range = sampleRange(track, start, end);
                if (range[1] > range[0]) {
                    movie.addTrack(new CroppedTrack(track, range[0], range[1]));
                }
            }
            if (movie.getTracks().isEmpty()) return 1;
            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream stream = new FileOutputStream(output);
            try {
                out.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /** Splits on spaces that are not escaped with a backslash. */
    private static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\\' && i + 1 < command.length() && command.charAt(i + 1) == ' ') {
                current.append(' ');
                i++;
            } else if (c == ' ') {
                if (current.length() > 0) args.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) args.add(current.toString());
        return args;
    }

    /** The time of the last sync sample at or before the given time. */
    private static double syncStart(Track track, double time) {
        long[] syncs = track.getSyncSamples();
        long[] deltas = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        double result = 0;
        double t = 0;
        int sync = 0;
        for (int i = 0; i < deltas.length; i++) {
            if (sync < syncs.length && syncs[sync] == i + 1) {
                if (t <= time) result = t;
                sync++;
            }
            t += (double) deltas[i] / timescale;
        }
        return result;
    }

    /** The indexes [from, to) of the samples that start within [start, end). */
    private static long[] sampleRange(Track track, double start, double end) {
        long[] deltas = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long from = -1;
        long to = deltas.length;
        double t = 0;
        for (int i = 0; i < deltas.length; i++) {
            if (from == -1 && t >= start - 1e-6) from = i;
            if (t >= end - 1e-6) {
                to = i;
                break;
            }
            t += (double) deltas[i] / timescale;
        }
        return new long[]{from == -1 ? deltas.length : from, to};
    }
}
