/*
 * Request of type 38, named "account", whose message carries the address given at construction as
 * its email. It adds no payload fields, and addPayload always returns true, so the message goes
 * out with only the common parts.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONObject;

/**
 * Asks the server for the account of an email address; the address goes out as the message's
 * email in place of the account's own.
 */
public class AccountLookupRequest extends Endpoint {
    private final String emailAddress;

    public AccountLookupRequest(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public Long getType() {
        return 38L;
    }

    @Override
    public String getName() {
        return "account";
    }

    @Override
    public String getEmail() {
        return emailAddress;
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) {
        return true;
    }
}
