package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One kind of message to the server. The identity and location getters feed the common parts of
 * the message and default to the app's account, country and current fix; addPayload adds the
 * message's own fields, and the reply is handed back to onSuccess (mid 1000) or onFailure.
 */
public abstract class Endpoint {

    public abstract Long getType();

    public abstract String getName();

    public abstract Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException;

    // Account email
    public String getEmail() {
        return AppContext2.getInstance().getAccount().getEmail();
    }

    // Account user name
    public String getUserName() {
        return AppContext2.getInstance().getAccount().getUserName();
    }

    // Password, sent by no message by default
    public String getPassword() {
        return "";
    }

    // Device country code
    public String getCountryCode() {
        return AppContext2.getInstance().getDeviceInfo().getCountry();
    }

    // Latitude
    public Double getLatitude() {
        return AppContext2.getInstance().getLocator().getLatitude();
    }

    // Longitude
    public Double getLongitude() {
        return AppContext2.getInstance().getLocator().getLongitude();
    }

    // Accuracy in meters
    public Long getAccuracy() {
        return AppContext2.getInstance().getLocator().getAccuracy();
    }

    public void onSuccess(AppContext2 app, String response) {
        Logger.log("SVR Sent: \"" + getName() + "\"");
    }

    public void onFailure(AppContext2 app, String response) {
        Logger.log("SVR Not sent: \"" + getName() + "\" " +
            app.getServerConnection().getMessageId(response).toString() + " " +
            app.getServerConnection().getMessageText(response));
    }
}
