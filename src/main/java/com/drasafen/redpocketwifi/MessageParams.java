/*
 * Bundles the endpoint and payload that SendMessageTask passes to ApiClient.sendTagged.
 */
package com.drasafen.redpocketwifi;

public class MessageParams {


    //fields
    final ApiClient owner;
    public Endpoint target;
    public String payload;



    //constructor
    public MessageParams(ApiClient owner)  {
        this.owner = owner;
        this.target = null;
        this.payload = "";
    }


}
