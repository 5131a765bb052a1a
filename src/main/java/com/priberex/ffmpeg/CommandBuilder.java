package com.priberex.ffmpeg;

import java.util.Locale;

/**
 * Builds the ffmpeg command line that cuts a clip without re-encoding: start and duration in
 * seconds, the paths already escaped by the caller.
 */
public class CommandBuilder {
    private String input;
    private float startTime;
    private float duration;
    private String output;

    public CommandBuilder setInput(String input) {
        this.input = input;
        return this;
    }

    public CommandBuilder setStartTime(float seconds) {
        this.startTime = seconds;
        return this;
    }

    public CommandBuilder setDuration(float seconds) {
        this.duration = seconds;
        return this;
    }

    public CommandBuilder setOutput(String output) {
        this.output = output;
        return this;
    }

    public String build() {
        return String.format(Locale.US, "ffmpeg -y -ss %.3f -t %.3f -i %s -c copy %s", startTime, duration, input, output);
    }
}
