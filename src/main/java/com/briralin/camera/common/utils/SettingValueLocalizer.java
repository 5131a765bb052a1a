/*
 * Turns a raw setting value reported for a named setting key into display text taken from string
 * resources. The key selects a group of known values, and a matching value is replaced by its
 * resource string. Values that match nothing in their group mostly pass through unchanged. Keys
 * not named in any group fall into a generic branch for shared values such as on, off and auto,
 * and for durations.
 */
package com.briralin.camera.common.utils;

import android.content.Context;

import com.briralin.camera.R;

public class SettingValueLocalizer {

    public static String localizeValue(Context context, String key, String value) {
        // A null key or value is returned as it came, so a null value never reaches the string
        // comparisons below.
        if(value == null || key == null)
            return value;
        // Key names compare case-sensitively, while most value comparisons below ignore case.
        if("video_stamp".equals(key) || "photo_stamp".equals(key)) {
            if("off".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_off);
            } else if("date".equalsIgnoreCase(value)) {
                value = context.getString(R.string.date);
            } else if("date/time".equalsIgnoreCase(value)) {
                value = context.getString(R.string.date_and_time);
            } else if("time".equalsIgnoreCase(value)) {
                value = context.getString(R.string.time);
            }
        } else if ("buzzer_volume".equals(key)) {
            if("high".equalsIgnoreCase(value)) {
                value = context.getString(R.string.buzzer_volume_high);
            } else if("low".equalsIgnoreCase(value)) {
                value = context.getString(R.string.buzzer_volume_low);
            } else if("mute".equalsIgnoreCase(value)) {
                value = context.getString(R.string.buzzer_volume_mute);
            }
        } else if ("meter_mode".equals(key)) {
            // Both "center" and "central" map to the same label.
            if ("center".equalsIgnoreCase(value) || "central".equalsIgnoreCase(value)) {
                value = context.getString(R.string.meter_center);
            } else if ("average".equalsIgnoreCase(value)) {
                value = context.getString(R.string.meter_average);
            } else if ("spot".equalsIgnoreCase(value)) {
                value = context.getString(R.string.meter_spot);
            } else if ("manual".equalsIgnoreCase(value)) {
                value = context.getString(R.string.meter_manual);
            }
        } else if ("photo_sharpness".equals(key) || "video_sharpness".equals(key)) {
            // These sharpness levels borrow labels from the field-of-view and video-quality
            // resources. The same "low" value also appears under buzzer volume, but the key
            // decides which label is used.
            if ("medium".equalsIgnoreCase(value)) {
                value = context.getString(R.string.fov_medium);
            } else if ("low".equalsIgnoreCase(value)) {
                value = context.getString(R.string.videoquality_normal);
            } else if ("high".equalsIgnoreCase(value)) {
                value = context.getString(R.string.videoquality_superfine);
            }
        } else if ("fov".equals(key)) {
            if ("medium".equalsIgnoreCase(value)) {
                value = context.getString(R.string.fov_medium);
            } else if ("wide".equalsIgnoreCase(value)) {
                value = context.getString(R.string.fov_wide);
            } else if ("narrow".equalsIgnoreCase(value)) {
                value = context.getString(R.string.fov_narrow);
            }
        } else if ("led_mode".equals(key)) {
            if ("all enable".equalsIgnoreCase(value)) {
                value = context.getString(R.string.led_all_enable);
            } else if ("all disable".equalsIgnoreCase(value)) {
                value = context.getString(R.string.led_all_disable);
            } else if ("status enable".equalsIgnoreCase(value)) {
                value = context.getString(R.string.led_status_enable);
            }
        } else if("iq_photo_shutter".equals(key)) {
            // "auto" in any case gets the auto label, and any other shutter value is treated as a
            // duration.
            if("auto".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_auto);
           } else {
                // Every lowercase s is replaced, not only a trailing one: "1/30s" becomes "1/30"
                // followed by the localized seconds text.
                value = value.replace("s", context.getString(R.string.second));
            }
        } else if("timelapse_video_duration".equals(key)) {
            // "off" gets a dedicated duration-off label rather than the shared off label used for
            // stamps.
            if("off".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_timelapse_duratoin_off);
            } else {
                // Uses the same substitution as the shutter branch, so "10s" becomes "10" plus the
                // localized seconds text.
                value = value.replace("s", context.getString(R.string.second));
            }
        } else if("iq_video_wb".equals(key) || "iq_photo_wb".equals(key)) {
            // Only the listed temperatures are recognised; any other value, such as "4000k", is
            // returned as reported.
            if("auto".equalsIgnoreCase(value)) {
                value = context.getString(R.string.wb_auto);
            } else if("native".equalsIgnoreCase(value)) {
                value = context.getString(R.string.wb_native);
          } else if("3000k".equalsIgnoreCase(value)) {
                value = context.getString(R.string.wb_3000K);
            } else if("5500k".equalsIgnoreCase(value)) {
                value = context.getString(R.string.wb_5500K);
            } else if("6500k".equalsIgnoreCase(value)) {
                value = context.getString(R.string.wb_6500K);
            }
        } else if ("photo_flat_color".equals(key) || "video_flat_color".equals(key)) {
            // Unlike most groups, these comparisons are case-sensitive, so "Flat" stays
            // untranslated.
            if("yi".equals(value)) {
                value = context.getString(R.string.camera_color_yi);
            } else if("flat".equals(value)) {
                value = context.getString(R.string.camera_color_flat);
            }
        } else if ("stitch_distance".equals(key)) {
            if("near".equals(value)) {
                value = context.getString(R.string.stitch_distance_near);
            } else if("medium".equals(value)) {
                value = context.getString(R.string.stitch_distance_medium);
            } else if("far".equals(value)) {
                value = context.getString(R.string.stitch_distance_far);
            } else {
                // Any other stitch distance, including the same words in different case, yields
                // null instead of the raw value, so callers get null here even for non-null input.
                value = null;
            }
        } else if ("system_default_mode".equals(key)||"capture_default_mode".equals(key)) {
            // Device mode names are mapped to the labels of the app's capture and record modes,
            // and an unlisted mode is returned unchanged.
            if("precise quality".equalsIgnoreCase(value)) {
                value = context.getString(R.string.single_pic);
            } else if("precise self quality".equalsIgnoreCase(value)) {
                value = context.getString(R.string.tv_timer);
            } else if("precise quality cont.".equalsIgnoreCase(value)) {
                value = context.getString(R.string.time_lapse_pic);
            } else if("burst quality cont.".equalsIgnoreCase(value)) {
                value = context.getString(R.string.keep_cont_pic);
            }  else if("burst quality".equalsIgnoreCase(value)) {
                value = context.getString(R.string.cont_pic);
            } else if("Video".equalsIgnoreCase(value)) {
                value = context.getString(R.string.tv_normal_record);
            } else if("record_timelapse".equalsIgnoreCase(value)) {
                value = context.getString(R.string.tv_timlapse_record);
            } else if("record_loop".equalsIgnoreCase(value)) {
                value = context.getString(R.string.loop_record);
            } else if("record_slow_motion".equalsIgnoreCase(value)) {
                value = context.getString(R.string.slow_motion);
            } else if("record_photo".equalsIgnoreCase(value)) {
                value = context.getString(R.string.tv_record_photo);
            } else if("last used mode".equalsIgnoreCase(value)) {
                value = context.getString(R.string.last_used_mode);
            } else if("record".equals(value)) {
                // "record" and "capture" match case-sensitively, while the mode names above ignore
                // case.
                value = context.getString(R.string.record);
            } else if("capture".equals(value)) {
                value = context.getString(R.string.capture);
            }
        } else if ("capture_scene".equals(key) || "video_scene".equals(key)) {
            // The auto scene reuses the generic auto label.
            if ("auto".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_auto);
            } else if ("stage".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_shoot_mode_stage);
            } else if ("night".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_shoot_mode_night);
            }
        } else {
            // This generic branch handles any key not listed above. Order matters here: the "sec"
            // test runs before the three exact names after it, and the "minutes" test runs last,
            // so a value containing both "sec" and "minutes" is handled as seconds.
            if ("auto".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_auto);
            } else if("off".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_off);
            } else if("on".equalsIgnoreCase(value)) {
                value = context.getString(R.string.set_on);
            } else if("sd_hc".equalsIgnoreCase(value)) {
                value = context.getString(R.string.sd_hc);
            }else if("sd_xc".equalsIgnoreCase(value)) {
                value = context.getString(R.string.sd_xc);
            } else if("none".equalsIgnoreCase(value)) {
                value = context.getString(R.string.none);
            } else if("sd_error".equalsIgnoreCase(value)) {
                value = context.getString(R.string.sd_error);
            } else if(value.contains("sec")) {
                // Drops every ".0" and shortens "sec" to "s", so "2.0sec" becomes "2s" and
                // "10.0sec" becomes "10s".
                value = value.replace(".0","").replace("sec", "s");
            } else if("auto_low_light".equals(value)) {
                // auto_low_light, loop_record and warp_enable match case-sensitively.
                value = context.getString(R.string.auto_low_light);
            } else if("loop_record".equals(value)) {
                value = context.getString(R.string.loop_record);
            } else if("warp_enable".equals(value)) {
                value = context.getString(R.string.wrap_enable);
            } else if(value.contains("minutes")) {
                // "5 minutes" becomes "5 " followed by the localized minute text.
                value = value.replace("minutes", context.getString(R.string.minute));
            }
        }
        // Returns the localized text, the input when nothing matched, or null for an unknown
        // stitch distance.
        return value;
    }
}
