/*
 * Holds an HttpRequest waiting in a queue, together with its tag and key, slots for the response
 * body and response header, and a queuedTime that starts at zero.
 */
package com.drasafen.redpocketwifi;

public class QueuedRequest {


    //fields
    final ApiClient owner;
    public HttpRequest request;
    public String tag;
    public String key;
    public String response;
    public String responseHeader;
    public Long queuedTime;



    //constructor
    public QueuedRequest(ApiClient owner)  {
        this.owner = owner;
        this.request = null;
        this.tag = "";
        this.key = "";
        this.response = "";
        this.responseHeader = "";
        this.queuedTime = 0L;
    }


}
