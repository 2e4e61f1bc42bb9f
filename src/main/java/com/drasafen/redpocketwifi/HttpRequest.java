/*
 * Describes one outgoing HTTP request: the target endpoint or URL, the method, the body, header
 * values and a retry count. The method starts as GET, every text field starts as an empty string
 * rather than null, and the retry count starts at zero.
 */
package com.drasafen.redpocketwifi;

public class HttpRequest {


    //fields
    final ApiClient owner;
    public Endpoint target;
    public String url;
    public HttpMethod method;
    public String requestBody;
    public String contentType;
    public String userAgent;
    public String charset;
    public String referrer;
    public String cookie;
    public Integer retryCount;



    //constructor
    public HttpRequest(ApiClient owner)  {
        this.owner = owner;
        this.target = null;
        this.url = "";
        this.method = HttpMethod.GET;
        this.requestBody = "";
        this.contentType = "";
        this.userAgent = "";
        this.charset = "";
        this.referrer = "";
        this.cookie = "";
        this.retryCount = 0;
    }


}
