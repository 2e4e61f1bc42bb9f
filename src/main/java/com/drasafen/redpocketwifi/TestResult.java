/*
 * Plain mutable record whose fields start at zero instead of null. Differences such as endBytes
 * minus startBytes, or endTime minus startTime, therefore need no null checks.
 */
package com.drasafen.redpocketwifi;

/**
 * The outcome of one test: its state (0 open), type, byte counters at start and end, and start
 * and end times in milliseconds.
 */
public class TestResult {
    public Long state = 0L;
    public Integer type = 0;
    public Long startBytes = 0L;
    public Long endBytes = 0L;
    public Long startTime = 0L;
    public Long endTime = 0L;
}
