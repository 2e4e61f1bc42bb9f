package com.drasafen.redpocketwifi;

import android.app.IntentService;
import android.content.Intent;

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
            eb.a("Activity");
            
            // Other actions skip processing but still reach eb.c().
            if (this.INTENT_ACTION_RECOGNITION_CHANGE.equals(intent.getAction()))
            {
                if (com.google.android.gms.d.e.a(intent))
                {
                    com.google.android.gms.d.e result = com.google.android.gms.d.e.b(intent);
                    if (result != null)
                    {
                        com.google.android.gms.d.g activity = result.a();                  
                        // Any null link drops the update silently.
                        if (activity != null && ee.b() != null && ee.b().g() != null) 
                            ee.b().g().a(activity.a(), activity.b());
                    }
                }
            }
            
            eb.c();
        }
        catch (Throwable ex)
        {
            // Catches every Throwable so nothing escapes the worker thread; eb.c() is then
            // skipped.
            eb.a(ex, false);
        }
    }
}
