/*
 * Builds a CustomTitleBar from an attribute set under Robolectric and checks three things: the
 * middle and right texts come from the attributes, the left slot shows a background drawable with
 * empty text when titleShowLeftBack is true, and clicks on the left container, middle title and
 * right container each reach the registered listener once, in that order.
 */
package com.briralin.camera.ui.main.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.AttributeSet;
import android.widget.TextView;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomTitleBarTest {

    @Test
    public void layoutAttributesLandInTheirPlacesAndClicksReachTheListener() {
        // Attribute values are given as strings, the way a layout supplies them, so "true" has to
        // be parsed when the view reads its attributes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleMiddleText, "Album")
                .addAttribute(R.attr.titleRightText, "Edit")
                .addAttribute(R.attr.titleShowLeftBack, "true")
                .build();
        CustomTitleBar bar = new CustomTitleBar(RuntimeEnvironment.getApplication(), attrs);
        final StringBuilder clicks = new StringBuilder();
        // Each callback appends its own letter, so the final string records both which callbacks
        // ran and the order they ran in.
        bar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            public void onLeftClick() { clicks.append("L"); }
            public void onMiddleClick() { clicks.append("M"); }
            public void onRightClick() { clicks.append("R"); }
        });

        assertEquals("Album", ((TextView) bar.findViewById(R.id.tvMiddleTitle)).getText().toString());
        assertEquals("Edit", bar.getRightText().getText().toString());
        TextView left = (TextView) bar.findViewById(R.id.tvLeftTitle);
        assertEquals("", left.getText().toString());
        assertNotNull(left.getBackground());

        // The clicks go to the llLeft and llRight containers rather than their text views, so L
        // and R arrive only if the listener is wired at the container level.
        bar.findViewById(R.id.llLeft).performClick();
        bar.findViewById(R.id.tvMiddleTitle).performClick();
        bar.findViewById(R.id.llRight).performClick();
        assertEquals("LMR", clicks.toString());
    }
}
