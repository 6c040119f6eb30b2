/*
 * Static one-line wrappers around Android platform calls: reading bytes and length from a media
 * parser input, creating surface transactions, tracing config builders and sync groups, and
 * setting gesture exclusion areas on a time bar. The methods hold no state and may be called in
 * any order.
 */
package com.google.common.base;

import android.media.MediaParser;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the reader's own count and passes its IOException through unchanged.
     */
    public static int read(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return reader.read(buffer, offset, length);
    }

    public static long getLength(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * Casts without a check: a non-reader object throws ClassCastException, while null comes back
     * as null.
     */
    public static MediaParser.InputReader asInputReader(Object object) {
        return (MediaParser.InputReader) object;
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static SurfaceSyncGroup newSurfaceSyncGroup(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * Hands the raw list straight to the bar, unchecked.
     */
    public static void setSystemGestureExclusionRects(DefaultTimeBar bar, List list) {
        bar.setSystemGestureExclusionRects(list);
    }
}
