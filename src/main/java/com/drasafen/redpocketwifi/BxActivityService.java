package com.drasafen.redpocketwifi;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class BxActivityService extends IntentService
{
    private final String INTENT_ACTION_RECOGNITION_CHANGE = "recognition.updated.action";
    
    public BxActivityService()
    {
        // Names the worker thread; intents are handled one at a time.
        super("BxActivityService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Logger.startThread("Activity");
            
            // Other actions skip processing but still reach Logger.endThread().
            if (this.INTENT_ACTION_RECOGNITION_CHANGE.equals(intent.getAction()))
            {
                if (ActivityRecognitionResult.hasResult(intent))
                {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    if (result != null)
                    {
                        DetectedActivity activity = result.getMostProbableActivity();                  
                        // Any null link drops the update silently.
                        if (activity != null && AppContext2.getInstance() != null) 
                            AppContext2.getInstance().getAppState().setActivity(activity.getType(), activity.getConfidence());
                    }
                }
            }
            
            Logger.endThread();
        }
        catch (Throwable ex)
        {
            // Catches every Throwable so nothing escapes the worker thread; Logger.endThread() is then
            // skipped.
            Logger.error(ex, false);
        }
    }
}
