/*
 * Orders ActionMessage objects by ascending timestamp and returns only -1, 0 or 1. For example,
 * timestamps 5 and 9 give -1, so the earlier message sorts first, and equal timestamps give 0.
 */
package com.drasafen.redpocketwifi;

import java.util.Comparator;

class TimestampComparatorA implements Comparator<ActionMessage> {

    final ApiClient owner;

    TimestampComparatorA(ApiClient owner) {
        this.owner = owner;
    }

    @Override
    public int compare(ActionMessage element1, ActionMessage element2) {
        return compareTimes(element1, element2);
    }

    public int compareTimes(ActionMessage a, ActionMessage b)  {
        int comparison = 0;
        if (a.timestamp > b.timestamp)
            comparison = 1;
        else if (a.timestamp < b.timestamp)
            comparison = -1;
        return comparison;
    }

}
