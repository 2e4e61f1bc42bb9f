package com.drasafen.redpocketwifi;

import android.os.AsyncTask;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

// ApiClient: HTTP client for server API calls. Sends requests, handles responses and redirects.
//   fetchUrl: low-level HTTP GET, follows redirects, handles cookies, timeouts, error codes
public class ApiClient {

    private AppContext2 appContext = null;

    protected LinkedHashMap resolvedUrls = new LinkedHashMap();
    private Integer counter = 1;

    Listener callback = null;
    ArrayList pending = new ArrayList();
    private String userAgent = "";
    private Boolean busy = false;
    private Boolean enabled = true;

    private ConnectionConfigurer connectionConfigurer = null;
    private CookieStore cache = null;
    private UrlPolicy hostFilter = null;

    protected Long elapsed = 0L;
    protected String lastError = "";
    private Long bytesRead = 0L;


    // -------------------------------------------------------------------------
    // Low-level HTTP GET (headers, cookies, redirects)
    // -------------------------------------------------------------------------

    public String fetchUrl (String pageUrl, LinkedHashMap requestHeaders, Integer maxRedirects, String requestSignature, Integer connectTimeout, Integer responseTimeout, Boolean noCache, String locale, String fromURL, String languageCode, String localeCode, Boolean showDebugInfo, Integer numRetries){

        String result = "";
        Integer httpResponseCode = 0;
        String urlString = pageUrl;
        Long startTime = ServerClock.now();
        busy = true;
        // Non-positive timeouts fall back to the defaults.
        if (connectTimeout <= 0) connectTimeout = getDefaultConnectTimeout();
        if (responseTimeout <= 0) responseTimeout = getDefaultReadTimeout();
        /* an empty user agent falls back to the stored one */
        if (locale.length() == 0) {
            locale = userAgent;
        } else if (!locale.equals(userAgent)) {
            // Logged only when the agent differs from the stored one.
            Logger.log("SVR User agent: " + locale);
        }
        URL uri;
        HttpURLConnection conn = null;
        BufferedReader stream = null;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        String fullResponseHeaders= "";
        AsyncTask task = null;

        try {

            Boolean logging = appContext.getSettings().isLoggingEnabled();
            String requestHostName = urlString;
            if (requestHostName.length() >= 8 && requestHostName.substring(0,7).equals("http://"))
            {
                requestHostName = requestHostName.substring(7, requestHostName.indexOf("/",8) > 0 ? requestHostName.indexOf("/",8) : requestHostName.length());
            }
            if (requestHostName.length() >= 9 && requestHostName.substring(0,8).equals("https://"))
            {
                requestHostName = requestHostName.substring(8, requestHostName.indexOf("/",9) > 0 ? requestHostName.indexOf("/",9) : requestHostName.length());
            }

            // Maps pageUrl to itself before the request. The circular check further down compares
            // against this entry, so in effect it catches a redirect back to the same URL.
            resolvedUrls.put(pageUrl, pageUrl);

            // Clears the stored response headers so a failure before any headers arrive does not
            // leave an earlier call's value.
            setResponseHeader(pageUrl, "");
            uri = new URL(pageUrl);
            conn = (HttpURLConnection)uri.openConnection();
            // Excluded hosts skip the configurer and are sent "Connection: close" instead of
            // keep-alive.
            if (!hostFilter.isExcluded(pageUrl)) connectionConfigurer.configure(conn);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(responseTimeout);

            /* Send the http headers */
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Host", requestHostName);
            if (!hostFilter.isExcluded(pageUrl)) {
                conn.setRequestProperty("Connection", "keep-alive");
            } else {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setRequestProperty("Cache-Control", "max-age=0");
            conn.setRequestProperty("Accept", "text/plain,text/html,*/*");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept-Language", "en-US");
            conn.setRequestProperty("User-Agent", locale);
            if (fromURL.length() > 0) conn.setRequestProperty("x-bandwidthx", fromURL);
            if (languageCode.length() > 0) conn.setRequestProperty("x-bxkid", languageCode);
            if (localeCode.length() > 0) conn.setRequestProperty("x-bxkiv", localeCode);

            // Custom headers are applied after the defaults, so a custom header with the same name
            // replaces the default value.
            if (requestHeaders != null) {
                Iterator mapIterator = requestHeaders.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) mapIterator.next();
                    conn.setRequestProperty((String)mapEntry.getKey(), (String)mapEntry.getValue());
                }
            }
            try {
                // A cookie loading failure is only logged; the request still goes out.
                cache.loadCookies(conn, showDebugInfo);
            } catch (Exception e1) {
                Logger.error(e1, false);
            }

            /* remember the request headers that will be sent */
            Map<String, List<String>> requestProperties = conn.getRequestProperties();
            // Request properties are read before connect(), because HttpURLConnection refuses
            // getRequestProperties once connected.
            Iterator<String> propertyIterator = requestProperties.keySet().iterator();
            String requestHeaderText = "";
            while (propertyIterator.hasNext()) {
                Object propertyName = propertyIterator.next();
                Object propertyValues = requestProperties.get(propertyName);
                requestHeaderText += (requestHeaderText.length() > 0 ? "; " : "") + propertyName.toString() + "=" + propertyValues.toString();
            }
            setRequestHeader(pageUrl, requestHeaderText);
            // Request headers are logged only when custom headers were passed in.
            if (showDebugInfo && requestHeaders != null) Logger.log("SVR Request headers: " + requestHeaderText);

            /* setup the connection parameters*/
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // The returned task is cancelled in the finally block on every path.
            task = executeRequest(conn, connectTimeout + responseTimeout); // 1. CONNECT
            //---------------------------------------------------------------

            // 2. CONNECTED to urlString
            conn.connect();
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            fullResponseHeaders = "";
            if (headerFields != null && headerFields.entrySet() != null) {
                Iterator httpIterator = headerFields.entrySet().iterator();
                if (httpIterator != null) {
                    while (httpIterator.hasNext()) fullResponseHeaders += (fullResponseHeaders.length() > 0 ? "; " : "") + httpIterator.next().toString();
                }
            }
            // The stored header record always starts with the URL on its own line, even when there
            // are no headers.
            fullResponseHeaders = pageUrl + (fullResponseHeaders.length() > 0 ? "\n" + fullResponseHeaders : "");
            setResponseHeader(pageUrl, fullResponseHeaders);

            // Cookies are stored before the status check, so Set-Cookie from redirects and error
            // responses is kept.
            try {
                cache.storeCookies(conn, showDebugInfo);
            } catch (Exception e1) {
                Logger.error(e1, false);
            }
            //---------------------------------------------------------------

            /* check the HTTP response code */
            httpResponseCode = conn.getResponseCode();
            // A 404 goes through the same read path as a 200.
            if ( httpResponseCode == HttpURLConnection.HTTP_OK  || httpResponseCode==404 )
            {   // HTTP/1.1 404
                inStream  = conn.getInputStream();

                /* read the page */
                /* create a read stream over an input stream */
                inStreamReader = new InputStreamReader(inStream, "UTF-8");
                stream = new BufferedReader(inStreamReader);

                StringBuffer strBuff = new StringBuffer();

                Long readElapsed = ServerClock.now();
                String str;

                /* load the stream contents into a string */
                while ( (str = stream.readLine()) != null)
                {
                    // This limit is total read time since the body started. It is only checked
                    // between lines, so one slow line relies on the socket read timeout.
                    if (ServerClock.now() - readElapsed > responseTimeout) throw new SocketTimeoutException();
                    // Counts characters per line, excluding line terminators.
                    bytesRead += str.length();
                    // With noCache false the body is read and discarded, so result stays "" and a
                    // request signature can never match it.
                    if (noCache)
                    {
                        strBuff.append(str);
                        // Lines are joined with '\r'. Debug output turns these into spaces.
                        strBuff.append('\r');
                    }
                }

                /* close the stream */
                stream.close();
                stream = null;

                result = strBuff.toString();
                appContext.getStats().reset();
                enabled = true;

                /* log response size */
                if (logging && appContext.getSettings().isLoggingEnabled())
                {
                    appContext.flush();
                    EventLogger.logTransfer(result.length(), ServerClock.now() - startTime);
                }
            }
            else if ( httpResponseCode < 300 || httpResponseCode >= 400 )
            {
                if (httpResponseCode == -1)
                {
                    result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), httpResponseCode, pageUrl, "", "");
                    Logger.log("HTTP Get (CODE): " + describeRequest(pageUrl) + " - " + "Error response code from server " + httpResponseCode.toString());
                } else {
                    result = this.buildErrorResponse(2004L, appContext.getStrings().lookup("invalid_code_from_server", "Invalid response from server."), httpResponseCode, pageUrl, "", "");
                    // The error body is JSON, so the stored headers are tagged with that content
                    // type.
                    setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
                    Logger.log("HTTP Get (CODE): " + describeRequest(pageUrl) + " - " + "Error response code from server " + httpResponseCode.toString());
                }
            }
            else
            {
                /* read the redirect body; failures here are logged and the redirect is still handled */
                try {
                    inStream = conn.getInputStream();
                    inStreamReader = new InputStreamReader(inStream, "UTF-8");
                    stream = new BufferedReader(inStreamReader);

                    StringBuffer strBuff = new StringBuffer();

                    Long readElapsed = ServerClock.now();
                    String str;

                    while ( (str = stream.readLine()) != null)
                    {
                        if (ServerClock.now() - readElapsed > responseTimeout) throw new SocketTimeoutException();
                        bytesRead += str.length();
                        if (noCache)
                        {
                            strBuff.append(str);
                            strBuff.append('\r');
                        }
                    }

                    result = strBuff.toString();
                    stream.close();
                    stream = null;
                } catch(Exception e) {
                    Logger.error(e, false);
                }

                /* handle redirects */
                if ( requestSignature.length() != 0 && result.contains(requestSignature) )
                {
                    if (showDebugInfo) Logger.log("SVR Abort server redirect " + httpResponseCode.toString() + ": CONTAINS \"" + requestSignature + "\" " + NumberUtil.formatBytes(result.length()));
                }
                else
                {
                    List<String> locationList = conn.getHeaderFields().get("Location");
                    if (locationList != null && locationList.size() > 0) // By redirect location header
                    {
                        String redirectUrl = new URL(new URL(pageUrl), locationList.get(0)).toString();

                        String resolvedUrl = (String) resolvedUrls.get(pageUrl);
                        if (resolvedUrl != null && resolvedUrl.equals(redirectUrl))
                        {
                            result = this.buildErrorResponse(2009L, appContext.getStrings().lookup("circular_redirect", "Circular redirect."), httpResponseCode, pageUrl, "", "");
                        } else {
                            if (redirectUrl != null) resolvedUrls.put(pageUrl, redirectUrl);
                            if (showDebugInfo) Logger.log("SVR Server redirect " + httpResponseCode.toString() + ": FROM " + describeRequest(pageUrl) + " TO " + describeRequest(redirectUrl) + " " + NumberUtil.formatBytes(result.length()));
                            // A positive maxRedirects counts down and 0 ends with error 2008. A
                            // negative value counts up toward 0, so -2 and 2 both allow two hops.
                            // Custom requestHeaders are not passed on to redirected requests.
                            if (maxRedirects > 0) {
                                // Disconnected and nulled before the nested request, so the
                                // finally block does not disconnect a second time.
                                conn.disconnect();
                                conn = null;
                                result = fetchUrlWithoutHeaders(redirectUrl, maxRedirects - 1, requestSignature, connectTimeout, responseTimeout, noCache, locale, fromURL, languageCode, localeCode, showDebugInfo);
                                // Returning here skips the debug trimming at the end of this call.
                                // The finally block still runs.
                                return result;
                            } else if (maxRedirects >= 0) {
                                result = this.buildErrorResponse(2008L, appContext.getStrings().lookup("too_many_redirects", "Too many server redirects."), httpResponseCode, pageUrl, "", "");
                            } else {
                                conn.disconnect();
                                conn = null;
                                // With a negative count, a body containing "<" is returned instead
                                // of following the redirect.
                                if (result.indexOf("<") >= 0)
                                {
                                    result = result.trim().replaceAll("\r", " ");
                                    if (showDebugInfo) Logger.log("Server response: " + NumberUtil.formatBytes(result.length()) + " -- " + result);
                                } else {
                                    result = fetchUrlWithoutHeaders(redirectUrl, maxRedirects + 1, requestSignature, connectTimeout, responseTimeout, noCache, locale, fromURL, languageCode, localeCode, showDebugInfo);
                                }
                                return result;
                            }
                        }
                    }
                }
            }

            /* just in case */
            if ( conn != null ) {
                conn.disconnect();
                conn = null;
            }

        }
        catch ( SocketTimeoutException e )
        {
            result = this.buildErrorResponse(2003L, appContext.getStrings().lookup("connection_timed_out", "Timed out contacting server."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (STO): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( FileNotFoundException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (FNF): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( UnknownHostException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (UNK): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( MalformedURLException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (URL): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( SSLHandshakeException e )
        {
            Long errorCode = 2002L; // Unable to reach server.
            // Certificate path failures map to 2010 and are never retried. Other handshake
            // failures are retried while numRetries is below 2, which gives three attempts when
            // starting from 0.
            if (e.toString().contains("CertPathValidatorException")) errorCode = 2010L;
            if (numRetries < 2 && errorCode != 2010L) {
                Logger.log("SVR Get (SSL) retry " + Integer.toString(numRetries+1));
                result = fetchUrl(pageUrl, requestHeaders, maxRedirects, requestSignature, connectTimeout, responseTimeout, noCache, locale, fromURL, languageCode, localeCode, showDebugInfo, numRetries + 1);
                return result;
            } else {
                result = this.buildErrorResponse(errorCode, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
                setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
                Logger.log("SVR Get (SSL) no handshake");
            }
        }
        catch ( IOException e )
        {
            // This handler comes after the IOException subclasses above; moving it earlier would
            // make them unreachable. A hostname verification failure is reported as 2010.
            Long errorCode = 2002L; // Unable to reach server.
            if (e.toString().contains("Hostname") && e.toString().contains("was not verified")) errorCode = 2010L;
            result = this.buildErrorResponse(errorCode, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (IO): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( OutOfMemoryError e ) {
            // A fixed fallback string is set first, in case building the localized response fails
            // under memory pressure.
            result = "{\"msg\":{\"mid\":" + NumberUtil.toCode(2002L) + ",\"mes\":\"Unable to contact server. Try again later.\"}}";
            try {
                result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            } catch (Exception e1) {
            }
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (OOM): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch (Exception e){
            result = this.buildErrorResponse(2002L, appContext.getStrings().lookup("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get: " + describeRequest(pageUrl) + " - " + e.toString());
        }
        finally
        {
            // task is null when the failure happens before it is started. The resulting exception
            // is swallowed here.
            try { task.cancel(true); } catch (Exception e) { }
            try { if ( stream != null ) stream.close();  } catch (Exception e) { }
            try { if ( inStreamReader != null ) inStreamReader.close();  } catch (Exception e) { }
            try { if ( inStream != null ) inStream.close(); } catch (Exception e) { }
            try { if ( conn != null ) conn.disconnect(); } catch (Exception e) { }
        }

        // With debug on, the returned string is itself trimmed and '\r' becomes a space, so this
        // flag changes what callers receive.
        if (showDebugInfo && result.length() > 0) {
            result = result.trim().replaceAll("\r", " ");
            if (result.length() > 0) {
                // Responses starting with "{" are logged through logResponse, others as plain
                // text.
                if (result.substring(0,1).equals("{")) logResponse(result); else Logger.log("Server response: " + NumberUtil.formatBytes(result.length()) + " -- " + result);
            }
        }
        return result;
    }

    public String fetchPage(String pageUrl, String requestSignature, Integer maxRedirects, String fromURL, String languageCode, String localeCode){
        // Default timeouts, body kept, stored user agent, debug output on, no custom headers,
        // retry count starting at 0.
        return sendRequest(pageUrl, requestSignature, null, maxRedirects, getDefaultConnectTimeout(), getDefaultReadTimeout(), true, "", fromURL, languageCode, localeCode, true, 0);
    }

    public String fetchPageWithTimeouts(String pageUrl, String requestSignature, Integer maxRedirects, Integer connectTimeout, Integer responseTimeout, Boolean noCache, String locale, String fromURL, String languageCode, String localeCode, Boolean showDebugInfo){
        // Same as fetchPage but with caller-supplied timeouts, body flag, user agent and debug
        // flag.
        return sendRequest(pageUrl, requestSignature, null, maxRedirects, connectTimeout, responseTimeout, noCache, locale, fromURL, languageCode, localeCode, showDebugInfo, 0);
    }

    public String fetchPageWithHeaders (String pageUrl, String requestSignature, LinkedHashMap requestHeaders, Integer maxRedirects, Integer connectTimeout, Integer responseTimeout, Boolean noCache, String locale, String fromURL, String languageCode, String localeCode, Boolean showDebugInfo){
        // Like fetchPageWithTimeouts, plus custom request headers.
        return sendRequest(pageUrl, requestSignature, requestHeaders, maxRedirects, connectTimeout, responseTimeout, noCache, locale, fromURL, languageCode, localeCode, showDebugInfo, 0);
    }
}
