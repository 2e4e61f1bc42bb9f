package com.drasafen.redpocketwifi;

import java.util.Comparator;

class FrequentComparator
  implements Comparator
{
  final FrequentsManager owner;

  FrequentComparator(FrequentsManager manager)
  {
    owner = manager;
  }

  @Override
  public int compare(Object first, Object second)
  {
    return compareFrequents((Frequent)first, (Frequent)second);
  }

  // Orders by count, then by rssi, both descending
  public int compareFrequents(Frequent first, Frequent second)
  {
    int result = -1;
    if (first.counts.count <= second.counts.count)
    {
      if (first.counts.count < second.counts.count)
      {
        result = 1;
      }
      else if (first.rssi.intValue() <= second.rssi.intValue())
      {
        result = first.rssi.intValue() < second.rssi.intValue() ? 1 : 0;
      }
    }
    return result;
  }
}
