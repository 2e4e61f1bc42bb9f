// Stand-in for Play Services' detected activity: a() is its type, b() the confidence in percent.
package com.google.android.gms.d;

public class g {
    private final int type;
    private final int confidence;

    public g(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int a() {
        return type;
    }

    public int b() {
        return confidence;
    }
}
