/*
 * Orders TestResult items by startTime descending, so the newest start sorts first; equal start
 * times compare as 0, and compare simply delegates to compareStart.
 */
package com.drasafen.redpocketwifi;

import java.util.Comparator;

class TransactionComparator implements Comparator<TestResult> {
	
	final TrafficCore owner;

	TransactionComparator(TrafficCore _owner) {
		owner = _owner;
	}

    public int compare(TestResult o1, TestResult o2) {
        return compareStart(o1, o2);
    }

    // newest start time first
    public int compareStart(TestResult o1, TestResult o2) {
    	if (o1.startTime > o2.startTime) {
    		return -1;
    	} else if (o1.startTime < o2.startTime) {
    		return 1;
    	} else {
    		return 0;
    	}
    }
}
