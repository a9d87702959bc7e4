// Stand-in for the Microsoft Clarity SDK (not served here): keeps whether it was started or paused, records nothing.
package com.microsoft.clarity;

import android.content.Context;

public final class Clarity {
    private Clarity() {}

    static boolean started, paused;

    public static boolean initialize(Context context, ClarityConfig config) { started = true; paused = false; return true; }

    /** Resumes a started session; false when none was started. */
    public static boolean resume() { if (!started) return false; paused = false; return true; }

    public static boolean pause() { if (!started) return false; paused = true; return true; }
}
