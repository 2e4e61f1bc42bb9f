/*
 * Keeps a process-wide server clock. The offset between server time and device time is set from a
 * server timestamp, saved in settings under ServerTime, and added to the wall clock by now().
 * getServerTimeOffset reloads a zero offset from settings. It also compares wall time against
 * elapsed realtime using a saved baseline and shifts the offset when the device clock is changed.
 * All state is static, so the constructor only supplies the settings holder.
 */
package com.drasafen.redpocketwifi;

import android.os.SystemClock;

import java.util.Calendar;

public class ServerClock {
    /**
     * Until a ServerClock is constructed, the offset is neither loaded from nor saved to settings.
     */
    private static AppContext2 app=null;
    private static Calendar calendar=null;
    /**
     * When non-zero, now() returns it unchanged.
     */
    private static Long cachedTime=0L;
    private static Long lastCheckTime=0L;
    private static Long serverTimeOffset=0L;
    /**
     * Wall time minus elapsed realtime stays constant while the clock runs normally, so a change
     * in it reveals that the device clock was set.
     */
    private static Long elapsedBaseline=0L;

    //**********************************************************************************************
    public ServerClock(AppContext2 _context) {
    	super();
    	try {
    		app = _context;
    	} catch (Exception e) {
    		Logger.error(e);
    	}
    }
    
    //**********************************************************************************************
    public void start() {
    }

    public static void captureBaseline() {
    	elapsedBaseline = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
    
    public static void clearBaseline() {
    	elapsedBaseline = 0L;
    }

    //**********************************************************************************************
    public static synchronized Long getServerTimeOffset() {
    	try {
    		if (serverTimeOffset == 0L && app != null && app.getSettings() != null) {
    			serverTimeOffset = app.getSettings().getLong("ServerTime", 0L);
    		}
    		
    		// Check to see if the device time has changed by comparing wall time against
    		// elapsed realtime, and shift the server time offset by the difference
			if(AppContext2.getInstance().getSettings().isKillOnIdle()) {
			    clearBaseline();
			} else if (elapsedBaseline == 0L) {
				captureBaseline();
			} else if (Math.abs(elapsedBaseline - (System.currentTimeMillis() - SystemClock.elapsedRealtime())) > 2) {
				// Example: with a baseline of 1000 and a clock moved forward 60000 ms, the
				// difference becomes 61000 and the offset changes by -60000, so wall time plus
				// offset is unchanged. Drifts of up to 2 ms are ignored.
				serverTimeOffset += elapsedBaseline - (System.currentTimeMillis() - SystemClock.elapsedRealtime());
				captureBaseline();
			}
    	} catch (Exception e) {
    	}
    	// Any exception leaves the offset as it was.
    	return serverTimeOffset;
    }
    
    //**********************************************************************************************
    public static void setServerTime(Long ts) {
    	try {
    		Long oldTime = serverTimeOffset;
    		// offset = server time - local device time
    		if (ts != 0) {
    			// The timestamp is in milliseconds; a ts of 0 clears the offset, and either value
    			// is saved right away.
    			serverTimeOffset = ts - System.currentTimeMillis();
    		} else {
    			serverTimeOffset = 0L;
    		}
    		if (app != null && app.getSettings() != null) {
    			app.getSettings().setLong("ServerTime", serverTimeOffset);
    			app.getSettings().save();
    		}
    		Logger.log("... MANAGER set server time " + NumberUtil.formatTime(ts, false) + " from " + NumberUtil.formatTime(oldTime, false) + " .....................");
    	} catch (Exception e) {
    		Logger.error(e);
    	}
    }
    
    //**********************************************************************************************
    public static Long now() {
    	Long timeNow = cachedTime;
		if(cachedTime != 0) {
			timeNow = cachedTime;
		} else {
    		timeNow = System.currentTimeMillis();
    		// The offset is rechecked when it is zero or when the last check is more than a second
    		// away in either direction.
    		if(serverTimeOffset == 0 || Math.abs(lastCheckTime - timeNow) > 1000L) {
       			// refresh the offset when unset or when the last check is over a second away
    			lastCheckTime = timeNow;
    			getServerTimeOffset();
    		}
    		if(serverTimeOffset != 0) {
    			timeNow += serverTimeOffset;
    		}		
   		}
    	return timeNow;
    }   
    
    //**********************************************************************************************
    public static Long getUtcOffset() {
    	if (calendar == null) {
    		calendar = Calendar.getInstance();
    	}
    	// The result is in milliseconds, e.g. UTC-5 during DST gives -14400000; because the
    	// calendar is reused, the DST part is the one in effect when the calendar was created.
    	return (long)(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
    }
}
