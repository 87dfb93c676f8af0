/* Stand-in for Nearby's Distance (not served): an estimate in meters and its accuracy. */
package com.google.android.gms.nearby.messages;

public class Distance {
    public interface Accuracy {
        int LOW = 1;
        int PRECISE = 2;
    }

    private final int accuracy;
    private final double meters;

    public Distance(int accuracy, double meters) {
        this.accuracy = accuracy;
        this.meters = meters;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public double getMeters() {
        return meters;
    }

    @Override
    public String toString() {
        return meters + " m (" + (accuracy == Accuracy.PRECISE ? "precise" : "low") + ")";
    }
}
