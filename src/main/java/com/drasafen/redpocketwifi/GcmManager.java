package com.drasafen.redpocketwifi;

import android.content.Intent;

import java.util.Iterator;

import org.json.JSONObject;

public class GcmManager
{
  private AppContext2 app = null;
  private String deviceId = "";

  public GcmManager(AppContext2 app)
  {
    try
    {
      this.app = app;
      init();
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  private void init()
  {
  }

  public String getDeviceId()
  {
    try
    {
      if (this.app == null)
        this.app = AppContext2.getInstance();
      if ((this.app != null) && (this.app.getSettings() != null) && (this.deviceId.length() == 0))
        this.deviceId = this.app.getSettings().getString("GCMDeviceId", "NotSet");
    }
    catch (Exception e)
    {
      Logger.error(e, false);
    }
    return this.deviceId;
  }

  public Boolean handleIntent(Intent intent)
  {
    Boolean handled = false;
    if (intent != null)
    {
      try
      {
        if (!intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
          return handled;
        String sender = intent.getExtras().getString("from");
        String senders = this.app.getParameters().getString(242);
        if (senders.length() == 0)
          senders = "YOUR_GCM_SENDER_ID_1|YOUR_GCM_SENDER_ID_2";
        if (!("|" + senders + "|").contains("|" + sender + "|"))
        {
          Logger.log("GCM message is not from ExampleNet: " + sender);
          return handled;
        }
        handled = true;
        if (BuildInfo.isDebug())
        {
          Iterator<String> iterator = intent.getExtras().keySet().iterator();
          String extras = "";
          while (iterator.hasNext())
          {
            String key = iterator.next();
            String value = intent.getExtras().getString(key);
            extras = extras + (extras.length() > 0 ? ", " : "") + key + "=" + (value != null ? value : "null");
          }
          Logger.log("GCM intent extras: " + extras);
        }
        String action = intent.getExtras().getString("action");
        if (action == null)
          action = intent.getExtras().getString("gcm.notification.body");
        if (action == null)
          action = "";
        if (action.length() > 0)
        {
          try
          {
            action = Crypto.decrypt(this.app.getServerConnection().getServerKey(), this.app.getServerConnection().getKeyIv(), action, false);
          }
          catch (Exception e)
          {
            Logger.log("Action from server was not encrypted");
          }
        }
        if (action.length() <= 0)
        {
          Logger.log("APP GCM message received, checking with server");
          this.app.getSyncManager().requestSync(true);
        }
        else
        {
          Logger.log("APP GCM message received with action: " + Logger.sanitize(action));
          try
          {
            JSONObject object = new JSONObject(action);
            ActionMessage serverAction = this.app.getActionStore().newAction();
            serverAction.action = object.getString("act");
            serverAction.json = object.toString();
            serverAction.id = object.optLong("oid", 0L);
            if (!this.app.getActionHandler().isDeferred(serverAction))
            {
              this.app.getActionHandler().execute(serverAction);
            }
            else
            {
              this.app.getActionStore().saveAction(serverAction);
              this.app.getActionHandler().processPending();
            }
          }
          catch (Exception e)
          {
            Logger.error(e);
          }
        }
        EventLogger.recordGcmEvent();
        if (!BxService.isServiceRunning(AppContext2.getContext()))
        {
          Logger.log("Start service from GCM");
          BxService.startService(AppContext2.getContext());
          if (this.app.getReceiverState().isEnabled())
            BxReceiver.disable();
        }
        Intent received = new Intent("com.bandwidthx.ACTION_RECEIVED");
        received.putExtra("FROM", BuildInfo.getSource());
        received.putExtra("VERSION", BuildInfo.getVersionName());
        received.putExtra("ID", ServerClock.now());
        received.putExtra("ACTION", Crypto.encode(action));
        AppContext2.getContext().sendBroadcast(received);
        Logger.log("GCM message processed");
        this.app.getServerConnection().acknowledge();
        return handled;
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
    }
    return handled;
  }

  public void setDeviceId(String deviceId)
  {
    try
    {
      Boolean changed = false;
      if (!this.deviceId.equals(deviceId))
        changed = true;
      this.deviceId = deviceId;
      this.app.getSettings().setString("GCMDeviceId", this.deviceId);
      this.app.getSettings().save();
      Logger.log("GCM device id set: " + this.deviceId);
      if (changed)
        EventLogger.recordDeviceIdChange();
    }
    catch (Exception e)
    {
      Logger.error(e, false);
    }
  }
}
