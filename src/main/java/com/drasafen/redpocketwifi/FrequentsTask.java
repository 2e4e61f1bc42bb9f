package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class FrequentsTask
  extends AsyncTask
{
  final FrequentsManager owner;

  FrequentsTask(FrequentsManager manager)
  {
    owner = manager;
  }

  @Override
  protected Object doInBackground(Object[] params)
  {
    return recordFrequents((Void[])params);
  }

  protected Void recordFrequents(Void... params)
  {
    TaskLogger.start(this, "RecordFrequents");
    try
    {
      DbLock.lock(LockType.FREQUENTS);
      try
      {
        Long now = ServerClock.now();
        // Days since the epoch in local time, like the weekday and hour below
        Integer today = Integer.valueOf((int)((now + TimeZone.getDefault().getOffset(now)) / 86400000L));
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(new Date(now.longValue()));
        Integer weekday = Integer.valueOf(calendar.get(7));
        Integer hour = Integer.valueOf(calendar.get(11));
        Logger.info("Record frequents (time " + DateFormatter.format(now) + ", weekday " + weekday.toString() + ", hour "
            + hour.toString() + ")");
        ArrayList cachedItems = owner.app.getScanCache().getCachedItems(Boolean.valueOf(false), owner.scanWindow);
        ArrayList frequents = (ArrayList)owner.app.getFrequentsTable().getFrequents().clone();
        ArrayList changed = new ArrayList();
        ArrayList encodedBssids = new ArrayList();
        for (CachedItem item : (ArrayList<CachedItem>)cachedItems)
        {
          encodedBssids.add(owner.app.getSsidCodec().encode(item.bssid));
        }
        if (frequents.size() > owner.maxFrequents)
        {
          Logger.info("Remove frequents by count: " + Integer.toString(frequents.size()));
          while (frequents.size() > owner.maxFrequents)
          {
            Frequent frequent = (Frequent)frequents.get(frequents.size() - 1);
            owner.app.getFrequentsTable().removeFrequent(owner.app.getSsidCodec().decode(frequent.bssid));
            frequents.remove(frequents.size() - 1);
          }
          Logger.info("Continue recording frequests");
        }
        for (Frequent frequent : (ArrayList<Frequent>)frequents)
        {
          String decoded = owner.app.getSsidCodec().decode(frequent.bssid);
          if ((decoded.length() == 0 || decoded.length() > 30) && frequent.bssid.length() > 0)
          {
            Logger.info("Frequents table corrupted");
            owner.app.getFrequentsTable().clearFrequents();
            break;
          }
          Boolean expired = Boolean.valueOf(false);
          if (frequent.counts.days.size() > 0)
          {
            FrequentDay lastDay = (FrequentDay)frequent.counts.days.get(frequent.counts.days.size() - 1);
            if ((lastDay.dayStart.intValue() > today.intValue())
                || (lastDay.dayStart.intValue() < today.intValue() - owner.maxDays.intValue()))
            {
              owner.app.getFrequentsTable().removeFrequent(decoded);
              expired = Boolean.valueOf(true);
            }
          }
          if (expired && frequent.state.intValue() != 0 && frequent.state.intValue() != 2)
          {
            continue;
          }
          Boolean seen = Boolean.valueOf(false);
          for (String bssid : (ArrayList<String>)encodedBssids)
          {
            if (frequent.bssid.equalsIgnoreCase(bssid))
            {
              seen = Boolean.valueOf(true);
              break;
            }
          }
          // Networks not seen in this scan lose their last day when it stayed below the threshold
          if (!seen)
          {
            if (frequent.counts.count < owner.cutoffTime)
            {
              owner.app.getFrequentsTable().removeFrequent(decoded);
              continue;
            }
            if ((frequent.counts.days.size() > 0)
                && (((FrequentDay)frequent.counts.days.get(frequent.counts.days.size() - 1)).count < owner.cutoffTime))
            {
              frequent.counts.days.remove(frequent.counts.days.size() - 1);
              changed.add(frequent);
            }
          }
        }
        for (CachedItem item : (ArrayList<CachedItem>)cachedItems)
        {
          Frequent frequent = owner.app.getFrequentsTable().newFrequent();
          frequent.bssid = item.bssid;
          frequent.ssid = item.ssid;
          frequent.state = Integer.valueOf(0);
          frequent.counts.count = Long.valueOf(0L);
          frequent.security = item.security;
          frequent.rssi = item.rssi;
          frequent.channel = item.channel;
          frequent.latitude = owner.app.getLocationInfo().getLatitude();
          frequent.longitude = owner.app.getLocationInfo().getLongitude();
          frequent.accuracy = owner.app.getLocationInfo().getAccuracy();
          for (Frequent existing : (ArrayList<Frequent>)frequents)
          {
            if (existing.bssid.equalsIgnoreCase(owner.app.getSsidCodec().encode(item.bssid)))
            {
              frequent.state = existing.state;
              frequent.counts = existing.counts;
              break;
            }
          }
          FrequentStats stats = frequent.counts;
          stats.count = Long.valueOf(stats.count.longValue() + 1L);
          Boolean counted = Boolean.valueOf(false);
          if (frequent.counts.days.size() > 0)
          {
            FrequentDay lastDay = (FrequentDay)frequent.counts.days.get(frequent.counts.days.size() - 1);
            if (lastDay.dayStart.equals(today))
            {
              lastDay.count = Long.valueOf(lastDay.count.longValue() + 1L);
              if ((hour.intValue() >= 11) && (hour.intValue() < 13))
              {
                lastDay.bytesUp = Long.valueOf(lastDay.bytesUp.longValue() + 1L);
              }
              else if ((hour.intValue() >= 8) && (hour.intValue() < 18))
              {
                lastDay.bytesDown = Long.valueOf(lastDay.bytesDown.longValue() + 1L);
              }
              else if ((hour.intValue() >= 18) && (hour.intValue() < 21))
              {
                lastDay.bytesIn = Long.valueOf(lastDay.bytesIn.longValue() + 1L);
              }
              else
              {
                lastDay.bytesOut = Long.valueOf(lastDay.bytesOut.longValue() + 1L);
              }
              counted = Boolean.valueOf(true);
            }
          }
          if (!counted)
          {
            FrequentDay day = owner.app.getFrequentsTable().newFrequentDay();
            day.dayStart = today;
            day.dayEnd = weekday;
            day.count = Long.valueOf(1L);
            if ((hour.intValue() >= 11) && (hour.intValue() < 13))
            {
              day.bytesUp = Long.valueOf(1L);
            }
            else if ((hour.intValue() >= 8) && (hour.intValue() < 18))
            {
              day.bytesDown = Long.valueOf(1L);
            }
            else if ((hour.intValue() >= 18) && (hour.intValue() < 21))
            {
              day.bytesIn = Long.valueOf(1L);
            }
            else
            {
              day.bytesOut = Long.valueOf(1L);
            }
            frequent.counts.days.add(day);
          }
          // Drop leading days that fall outside the kept range
          while (frequent.counts.days.size() > 0)
          {
            FrequentDay firstDay = (FrequentDay)frequent.counts.days.get(0);
            if ((firstDay.dayStart.intValue() <= today.intValue())
                && (firstDay.dayStart.intValue() >= today.intValue() - owner.maxDays.intValue()))
            {
              break;
            }
            frequent.counts.days.remove(0);
          }
          changed.add(frequent);
        }
        if (changed.size() > 0)
          owner.app.getFrequentsTable().saveFrequents(changed);
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }
    finally
    {
      DbLock.unlock(LockType.FREQUENTS);
    }
    owner.running = false;
    TaskLogger.end(this);
    return null;
  }
}
