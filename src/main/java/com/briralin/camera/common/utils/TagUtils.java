/*
 * Reports whether any tag's name contains the substring 3DVR_TB, stopping at the first match. A
 * null list gives false, and the match is case-sensitive.
 */
package com.briralin.camera.common.utils;

import com.briralin.camera.common.community.model.Tags;

import java.util.ArrayList;

public class TagUtils {
    public static boolean containsTb3dVrTag(ArrayList<Tags> tagsList) {
        if (tagsList != null) {
            for (Tags tag :
                    tagsList) {
                if (tag.getName().contains("3DVR_TB")) {
                    return true;
                }
            }
        }
        return false;
    }
}
