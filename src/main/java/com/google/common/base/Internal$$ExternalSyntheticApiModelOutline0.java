package com.google.common.base;

import android.media.MediaParser;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

/**
 * Each method wraps one framework call, so the types it names appear only in this class; several,
 * such as MediaParser and SurfaceSyncGroup, exist only on newer Android API levels.
 */
public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return reader.read(buffer, offset, length);
    }

    public static /* synthetic */ long m(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * A null object passes through unchanged; any other non-InputReader throws ClassCastException.
     */
    public static /* synthetic */ MediaParser.InputReader m(Object object) {
        return (MediaParser.InputReader) object;
    }

    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static /* synthetic */ void m(DefaultTimeBar bar, List list) {
        bar.setSystemGestureExclusionRects(list);
    }
}
