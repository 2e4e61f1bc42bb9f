package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one stored feedback and removes it from the store once the server has it.
 */
public class FeedbackRequest extends Endpoint {
    private final FeedbackEntry feedback;

    public FeedbackRequest(FeedbackEntry feedback) {
        this.feedback = feedback;
    }

    @Override
    public Long getType() {
        return 5L;
    }

    @Override
    public String getName() {
        return "feedback";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("nam", feedback.name);
        payload.put("fem", feedback.email);
        payload.put("sbj", feedback.subject);
        payload.put("txt", feedback.message);
        payload.put("tms", feedback.timestamp);
        return true;
    }

    @Override
    public void onSuccess(AppContext2 app, String response) {
        super.onSuccess(app, response);
        app.getFeedbackStore().removeFeedback(feedback.id);
    }
}
