/*
 * Takes single readings from the air pressure sensor. startListening registers for readings; the
 * first onSensorChanged stores the value and its time and then unregisters, so each call yields at
 * most one reading. isStale lets callers decide whether to ask again.
 */
package com.drasafen.redpocketwifi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Takes single readings of the air pressure sensor: startListening waits for one reading, keeps it
 * and stops listening.
 */
public class Barometer implements SensorEventListener {
    private final AppContext2 app;
    /**
     * Volatile because sensor callbacks write these fields, while other threads read them through
     * the getters.
     */
    private volatile Boolean listening = false;
    private volatile Float pressure = 0F;
    /**
     * Elapsed realtime of the last reading, null before the first.
     */
    private volatile Long readingTime = null;

    public Barometer(AppContext2 app) {
        this.app = app;
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startListening() {
        try {
            Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensor == null)
                Logger.log("No pressure sensor");
            else
                listening = sensors().registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public Boolean isListening() {
        return listening;
    }

    /**
     * The last reading in hPa, 0 when there is none.
     */
    public Float getPressure() {
        return pressure;
    }

    public Boolean isStale(Long maxAgeMs) {
        Long time = readingTime;
        // Example: a reading at 10000 ms elapsed, checked at 70000 ms with maxAgeMs 30000, gives
        // 60000 > 30000, so it is stale. A missing reading is always stale.
        return time == null || SystemClock.elapsedRealtime() - time > maxAgeMs;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_PRESSURE, values[0] holds the pressure in hPa.
        pressure = event.values[0];
        readingTime = SystemClock.elapsedRealtime();
        // Unregistering after the first event is what limits each startListening call to one
        // reading.
        sensors().unregisterListener(this);
        listening = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Logger.debug("Pressure sensor accuracy " + accuracy);
    }
}
