// Stand-in for Play Services' activity recognition result, as BxActivityService calls it. The
// intent carries the detected activity as two int extras; a() tells whether it has one, b() reads
// it.
package com.google.android.gms.d;

import android.content.Intent;

public class e {
    public static final String EXTRA_TYPE = "com.google.android.gms.d.e.TYPE";
    public static final String EXTRA_CONFIDENCE = "com.google.android.gms.d.e.CONFIDENCE";

    private final g activity;

    public e(g activity) {
        this.activity = activity;
    }

    public static boolean a(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static e b(Intent intent) {
        if (!a(intent))
            return null;
        return new e(new g(intent.getIntExtra(EXTRA_TYPE, 4), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    /** The most probable activity. */
    public g a() {
        return activity;
    }
}
