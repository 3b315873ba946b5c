/*
 * Robolectric shadow for GLES20 that appends each glViewport and glDrawArrays call to a shared
 * list, so tests can check the order and placement of draws. Every other GLES20 call falls back to
 * ShadowGLES20.
 */
package com.rd.live.ijk;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test helper: Robolectric's GLES20 that also keeps the viewports and draws asked of it.
 */
@Implements(GLES20.class)
public class GlCalls extends ShadowGLES20 {
    /**
     * Static, so it collects calls from every use in the JVM until a caller clears it.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        // Recorded as, for example, "viewport 540,0,540,1920" for the right eye of a 1080-wide
        // dual-screen draw.
        calls.add("viewport " + x + "," + y + "," + width + "," + height);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Draw arguments are not recorded; only the fact of the draw and its place in the
        // sequence.
        calls.add("draw");
    }
}
