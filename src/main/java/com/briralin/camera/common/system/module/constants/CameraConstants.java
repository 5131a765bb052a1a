/*
 * Groups two mode enums whose toString returns a fixed string instead of the constant name.
 * SystemMode gives capture or record, and CameraMode gives one of five strings, so printing or
 * concatenating a constant yields that string.
 */
package com.briralin.camera.common.system.module.constants;

public class CameraConstants {
    public enum SystemMode{
        CaptureMode("capture"),
        RecordMode("record");
        private String mode;

        private SystemMode(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return mode;
        }
    }

    public enum CameraMode{
        /**
         * This constant prints as precise_quality, not capture as SystemMode.CaptureMode does, so
         * the two CaptureMode values are not interchangeable as strings.
         */
        CaptureMode("precise_quality"),
        MinusPeopleMode("minus people mode"),
        RecordMode("record"),
        TimelapseMode("record_timelapse"),
        BurstMode("burst_quality");
        private String mode;

        private CameraMode(String mode) {
            this.mode = mode;
        }

        @Override
        public String toString() {
            return mode;
        }
    }
}
