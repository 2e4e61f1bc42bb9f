package com.drasafen.redpocketwifi;

import android.os.AsyncTask;
import java.io.BufferedReader;
import java.io.DataOutputStream;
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
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

public class ServerConnection
{

    private AppContext appContext = null;
    protected LinkedHashMap resolvedUrls = new LinkedHashMap();
    private Integer counter = Integer.valueOf(1);
    Listener callback = null;
    ArrayList pending = new ArrayList();
    private String userAgent = "";
    private Boolean busy = Boolean.valueOf(false);
    private Boolean enabled = Boolean.valueOf(true);
    private ConnectionConfigurator connectionParams = null;
    private CookieStore cache = null;
    private EndpointFilter queue = null;
    protected Long elapsed = Long.valueOf(0L);
    protected String lastError = "";
    private Long bytesRead = Long.valueOf(0L);

    /**
     * Sends postBody as a POST and returns the body text or a JSON error from buildErrorResponse.
     * Network failures, and even OutOfMemoryError, never propagate. userAgentString,
     * bandwidthType, keyId, keyInfo and the Integer arguments must be non-null.
     */
    public String postRequest(String sUrl, String postBody, LinkedHashMap extraHeaders, Integer maxRedirects, Integer timeout1, Integer timeout2, Boolean limitBody, String userAgentString, String bandwidthType, String keyId, String keyInfo, Boolean debug, Integer depth)
    {
        String actualRequest = sUrl;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferReaderForEncoding = null;
        String res = "";
        Integer replyCode = Integer.valueOf(0);
        HttpURLConnection conn = null;
        Long lTimeStart = ServerClock.now();
        busy = Boolean.valueOf(true);
        // A zero timeout means wait forever in HttpURLConnection, so non-positive values are
        // replaced with defaults.
        if (timeout1.intValue() <= 0)
        {
            timeout1 = Integer.valueOf(getDefaultConnectTimeout());
        }
        if (timeout2.intValue() <= 0)
        {
            timeout2 = Integer.valueOf(getDefaultReadTimeout());
        }
        // An empty agent falls back to the field. A different one is logged so per-request
        // overrides show up.
        if (userAgentString.length() == 0)
        {
            userAgentString = userAgent;
        } else
        {
            if (userAgentString.equals(userAgent) == false)
            {
                Logger.log((new StringBuilder()).append("SVR User agent: ").append(userAgentString).toString());
            }
        }
        InputStreamReader isr = null;
        InputStream is = null;
        String sReplyHeader = "";
        AsyncTask task = null;
        try
        {
            try
            {
                // Read before the request and checked again after it.
                Boolean loggingEnabled = appContext.getPrefs().isLoggingEnabled();
                // The UTF-8 byte count, not postBody.length(), goes into Content-Length. "é" is
                // one char but two bytes.
                byte byArray[] = postBody.getBytes("UTF-8");
                String serverName = actualRequest;
                if (serverName.length() >= 8 && serverName.substring(0, 7).equals("http://"))
                {
                    // indexOf returns -1 when there is no path, so the host runs to the end of the
                    // string.
                    int la = serverName.indexOf("/", 8) <= 0 ? serverName.length() : serverName.indexOf("/", 8);
                    serverName = serverName.substring(7, la);
                }
                if (serverName.length() >= 9 && serverName.substring(0, 8).equals("https://"))
                {
                    int la = serverName.indexOf("/", 9) <= 0 ? serverName.length() : serverName.indexOf("/", 9);
                    serverName = serverName.substring(8, la);
                }
                resolvedUrls.put(actualRequest, actualRequest);
                // Clears the stored header first so a failure before any reply does not leave the
                // previous response's headers.
                setResponseHeader(actualRequest, "");
                conn = (HttpURLConnection)(new URL(actualRequest)).openConnection();
                // Restricted endpoints skip the configurator, close the connection after use and
                // send JSON. Others stay keep-alive and form-encoded.
                if (!queue.isRestricted(actualRequest))
                {
                    connectionParams.configure(conn);
                }
                conn.setConnectTimeout(timeout1.intValue());
                conn.setReadTimeout(timeout2.intValue());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Host", serverName);
                if (queue.isRestricted(actualRequest))
                {
                    conn.setRequestProperty("Connection", "close");
                } else
                {
                    conn.setRequestProperty("Connection", "keep-alive");
                }
                conn.setRequestProperty("Cache-Control", "max-age=0");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Accept-Language", "en-US");
                if (queue.isRestricted(actualRequest))
                {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else
                {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setRequestProperty("Content-Length", (new StringBuilder()).append("").append(NumberUtil.formatLength(Integer.valueOf(byArray.length))).toString());
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("User-Agent", userAgentString);
                if (bandwidthType.length() > 0)
                {
                    conn.setRequestProperty("x-bandwidthx", bandwidthType);
                }
                if (keyId.length() > 0)
                {
                    conn.setRequestProperty("x-bxkid", keyId);
                }
                if (keyInfo.length() > 0)
                {
                    conn.setRequestProperty("x-bxkiv", keyInfo);
                }
                // Set after the fixed headers, so a same-named entry overrides them. Keys and
                // values must be Strings.
                if (extraHeaders != null)
                {
                    Set set = extraHeaders.entrySet();
                    java.util.Map.Entry me;
                    for (Iterator i = set.iterator(); i.hasNext(); conn.setRequestProperty((String)me.getKey(), (String)me.getValue()))
                    {
                        me = (java.util.Map.Entry)i.next();
                    }

                }
                // A cookie failure is only logged, and the request still goes out.
                try
                {
                    cache.applyCookies(conn, debug);
                }
                catch (Exception ex)
                {
                    Logger.error(ex, Boolean.valueOf(false));
                }
                // Record the outgoing request headers as "name=value" pairs
                Map<String, List<String>> requestProperties = conn.getRequestProperties();
                Iterator<String> propertyIterator = requestProperties.keySet().iterator();
                String sRequestHeader = "";
                while (propertyIterator.hasNext())
                {
                    Object key = propertyIterator.next();
                    Object value = requestProperties.get(key);
                    sRequestHeader = (new StringBuilder()).append(sRequestHeader).append(sRequestHeader.length() <= 0 ? "" : "; ").append(key.toString()).append("=").append(value.toString()).toString();
                }
                setRequestHeader(actualRequest, sRequestHeader);
                if (debug.booleanValue() && extraHeaders != null)
                {
                    Logger.log((new StringBuilder()).append("SVR Request headers: ").append(sRequestHeader).toString());
                }
                // Redirects are handled below so the hop count and the POST-or-GET choice stay
                // under this method's control.
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                // getOutputStream opens the connection and sends the headers. All request
                // properties must be set before this line.
                dataOutputStream = new DataOutputStream(conn.getOutputStream());
                dataOutputStream.write(byArray);
                dataOutputStream.flush();
                dataOutputStream.close();
                // Nulled so the finally block does not close it a second time.
                dataOutputStream = null;
                // Watchdog covering the connect and read timeouts together
                task = startTimeoutWatchdog(conn, Integer.valueOf(timeout1.intValue() + timeout2.intValue()));
                // The connection is already open from getOutputStream, so this call is ignored by
                // HttpURLConnection.
                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                Iterator headerIterator;
                if (headerFields != null && headerFields.entrySet() != null && (headerIterator = headerFields.entrySet().iterator()) != null)
                {
                    sReplyHeader = "";
                    while (headerIterator.hasNext())
                    {
                        sReplyHeader = (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append(headerIterator.next().toString()).toString();
                    }
                } else
                {
                    sReplyHeader = "";
                }
                sReplyHeader = (new StringBuilder()).append(actualRequest).append(sReplyHeader.length() <= 0 ? "" : "\n" + sReplyHeader).toString();
                setResponseHeader(actualRequest, sReplyHeader);
                // Cookies are stored before the status is checked, so error and redirect replies
                // keep theirs too.
                try
                {
                    cache.storeCookies(conn, debug);
                }
                catch (Exception ex)
                {
                    Logger.error(ex, Boolean.valueOf(false));
                }
                Integer responseCode = Integer.valueOf(conn.getResponseCode());
                if (responseCode.intValue() == 200 || responseCode.intValue() == 404)
                {
                    is = conn.getInputStream();
                    isr = new InputStreamReader(is, "UTF-8");
                    bufferReaderForEncoding = new BufferedReader(isr);
                    StringBuffer buffer = new StringBuffer();
                    while (true)
                    {
                        String line = bufferReaderForEncoding.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        // bytesRead accumulates across calls and adds characters per line,
                        // excluding line terminators.
                        bytesRead = Long.valueOf(bytesRead.longValue() + line.length());
                        // The body is kept only when limitBody is true. Otherwise lines are
                        // drained and counted and res stays empty. Each kept line ends with '\r',
                        // so "a\nb" becomes "a\rb\r".
                        if (limitBody.booleanValue())
                        {
                            buffer.append(line);
                            buffer.append('\r');
                        }
                    }
                    bufferReaderForEncoding.close();
                    bufferReaderForEncoding = null;
                    res = buffer.toString();
                    appContext.getServerStatus().markReachable();
                    enabled = Boolean.valueOf(true);
                    // Stats are recorded only when logging was on both before and after the
                    // request. Size is in characters of postBody plus res.
                    if (loggingEnabled && appContext.getPrefs().isLoggingEnabled())
                    {
                        appContext.onDataTransferred();
                        TransferStats.record(Integer.valueOf(postBody.length() + res.length()), Long.valueOf(ServerClock.now().longValue() - lTimeStart.longValue()));
                    }
                } else if (responseCode.intValue() >= 300 && responseCode.intValue() < 400)
                {
                    // Read whatever body the redirect carries; failures here are only logged
                    Exception readError = null;
                    // A failed read of a redirect body is only logged. The redirect is still
                    // handled.
                    try
                    {
                        is = conn.getInputStream();
                    }
                    catch (Exception ex)
                    {
                        readError = ex;
                    }
                    if (readError == null)
                    {
                        try
                        {
                            isr = new InputStreamReader(is, "UTF-8");
                            bufferReaderForEncoding = new BufferedReader(isr);
                            StringBuffer buffer = new StringBuffer();
                            while (true)
                            {
                                String line = bufferReaderForEncoding.readLine();
                                if (line == null)
                                {
                                    break;
                                }
                                bytesRead = Long.valueOf(bytesRead.longValue() + line.length());
                                if (limitBody.booleanValue())
                                {
                                    buffer.append(line);
                                    buffer.append('\r');
                                }
                            }
                            res = buffer.toString();
                            bufferReaderForEncoding.close();
                            bufferReaderForEncoding = null;
                        }
                        catch (Exception ex)
                        {
                            readError = ex;
                        }
                    }
                    if (readError != null)
                    {
                        Logger.error(readError, Boolean.valueOf(false));
                    }
                    List<String> locations = (List) conn.getHeaderFields().get("Location");
                    if (locations != null && locations.size() > 0)
                    {
                        String redirectUrl = new URL(new URL(actualRequest), locations.get(0)).toString();
                        // Within this call the entry was reset to actualRequest, so this catches a
                        // redirect whose target is the request URL itself.
                        String previousUrl = (String) resolvedUrls.get(actualRequest);
                        if (previousUrl != null && previousUrl.equals(redirectUrl))
                        {
                            res = buildErrorResponse(Long.valueOf(2009L), appContext.getStrings().getString("circular_redirect", "Circular redirect."), responseCode, actualRequest, postBody, "");
                        } else
                        {
                            if (redirectUrl != null)
                            {
                                resolvedUrls.put(actualRequest, redirectUrl);
                            }
                            if (debug.booleanValue())
                            {
                                Logger.log((new StringBuilder()).append("SVR Server redirect ").append(responseCode.toString()).append(": FROM ").append(describeRequest(actualRequest)).append(" TO ").append(describeRequest(redirectUrl)).toString());
                            }
                            // Positive maxRedirects counts down per hop and 0 ends with error
                            // 2008. With 2, the hops are 2 -> 1 -> 0, so a third redirect fails.
                            // The redirected request does not get extraHeaders or depth.
                            if (maxRedirects.intValue() > 0)
                            {
                                conn.disconnect();
                                conn = null;
                                // Only 307 re-sends the body as a POST. Every other 3xx, 308
                                // included, continues as a GET without the body.
                                if (responseCode.intValue() == 307)
                                {
                                    if (debug.booleanValue())
                                    {
                                        Logger.log("SVR Redirect post to post");
                                    }
                                    res = sendPost(redirectUrl, postBody, Integer.valueOf(maxRedirects.intValue() - 1), timeout1, timeout2, limitBody, userAgentString, bandwidthType, keyId, keyInfo, debug);
                                } else
                                {
                                    if (debug.booleanValue())
                                    {
                                        Logger.log("SVR Redirect post to get");
                                    }
                                    res = sendGet(redirectUrl, Integer.valueOf(maxRedirects.intValue() - 1), timeout1, timeout2, limitBody, userAgentString, bandwidthType, keyId, keyInfo, debug);
                                }
                                return res;
                            }
                            // A negative maxRedirects counts up toward zero instead. From -2 the
                            // hops are -2 -> -1 -> 0, so two redirects are followed. In this mode
                            // an HTML redirect body is returned instead of being followed.
                            if (maxRedirects.intValue() >= 0)
                            {
                                res = buildErrorResponse(Long.valueOf(2008L), appContext.getStrings().getString("too_many_redirects", "Too many server redirects."), responseCode, actualRequest, postBody, "");
                            } else
                            {
                                conn.disconnect();
                                conn = null;
                                // An HTML redirect page is handed back as it is
                                if (res.indexOf("<") >= 0)
                                {
                                    // '\r' line markers become spaces before the page is returned.
                                    res = res.trim().replaceAll("\r", " ");
                                    if (debug.booleanValue())
                                    {
                                        Logger.log((new StringBuilder()).append("Server response: ").append(NumberUtil.formatLength(Integer.valueOf(res.length()))).append(" -- ").append(res).toString());
                                    }
                                    return res;
                                }
                                if (responseCode.intValue() == 307)
                                {
                                    res = sendPost(redirectUrl, postBody, Integer.valueOf(maxRedirects.intValue() + 1), timeout1, timeout2, limitBody, userAgentString, bandwidthType, keyId, keyInfo, debug);
                                } else
                                {
                                    res = sendGet(redirectUrl, Integer.valueOf(maxRedirects.intValue() + 1), timeout1, timeout2, limitBody, userAgentString, bandwidthType, keyId, keyInfo, debug);
                                }
                                return res;
                            }
                        }
                    }
                } else if (responseCode.intValue() == -1)
                {
                    // replyCode stays 0 throughout this method, so that is the code reported here.
                    res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, "");
                    Logger.log((new StringBuilder()).append("HTTP Post (CODE): ").append(describeRequest(actualRequest)).append(" - Error response code from server ").append(responseCode.toString()).toString());
                } else
                {
                    res = buildErrorResponse(Long.valueOf(2004L), appContext.getStrings().getString("invalid_code_from_server", "Invalid response from server."), responseCode, actualRequest, postBody, "");
                    // The Content-Type marker describes the substituted JSON error body. The same
                    // suffix appears in every catch below, and without captured headers it stands
                    // alone.
                    sReplyHeader = (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString();
                    setResponseHeader(actualRequest, sReplyHeader);
                    Logger.log((new StringBuilder()).append("HTTP Post (CODE): ").append(describeRequest(actualRequest)).append(" - Error response code from server ").append(responseCode.toString()).toString());
                }
                // Nulled so the finally block does not disconnect again. The early returns above
                // already nulled it.
                conn.disconnect();
                conn = null;
            }
            catch (SocketTimeoutException soex)
            {
                res = buildErrorResponse(Long.valueOf(2003L), appContext.getStrings().getString("connection_timed_out", "Timed out contacting server."), replyCode, actualRequest, postBody, soex.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (STO): ").append(describeRequest(actualRequest)).append(" - ").append(soex.toString()).toString());
            } catch (FileNotFoundException fex) {
                res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, fex.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (FNF): ").append(describeRequest(actualRequest)).append(" - ").append(fex.toString()).toString());
            } catch (MalformedURLException murlex) {
                res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, murlex.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (URL): ").append(describeRequest(actualRequest)).append(" - ").append(murlex.toString()).toString());
            } catch (UnknownHostException unknownHostException) {
                res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, unknownHostException.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (UNK): ").append(describeRequest(actualRequest)).append(" - ").append(unknownHostException.toString()).toString());
            } catch (SSLHandshakeException sslex) {
                Long errorCode = Long.valueOf(2002L);
                if (sslex.toString().contains("CertPathValidatorException")) {
                    errorCode = Long.valueOf(2010L);
                }
                // Certificate-path failures get code 2010 and are never retried. Other handshake
                // failures retry with the same arguments until depth reaches 2, so a call starting
                // at depth 0 makes at most three attempts.
                if (depth.intValue() >= 2 || errorCode.longValue() == 2010L) {
                    res = buildErrorResponse(errorCode, appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, sslex.toString());
                    setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                    Logger.log("SVR Post (SSL) no handshake");
                } else {
                    Logger.log((new StringBuilder()).append("SVR Post (SSL) retry ").append(Integer.toString(depth + 1)).toString());
                    res = postRequest(actualRequest, postBody, extraHeaders, maxRedirects, timeout1, timeout2, limitBody, userAgentString, bandwidthType, keyId, keyInfo, debug, depth + 1);
                    return res;
                }
            } catch (IOException ioex) {
                Long errorCode = Long.valueOf(2002L);
                // A hostname verification failure is recognised only by its message text and
                // reported as 2010.
                if (ioex.toString().contains("Hostname") && ioex.toString().contains("was not verified")) {
                    errorCode = Long.valueOf(2010L);
                }
                res = buildErrorResponse(errorCode, appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, ioex.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (IO): ").append(describeRequest(actualRequest)).append(" - ").append(ioex.toString()).toString());
            } catch (Exception ex2) {
                res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, ex2.toString());
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.error((new StringBuilder()).append("HTTP Post: ").append(describeRequest(actualRequest)).append(" - ").append(ex2.toString()).toString(), ex2, Boolean.valueOf(false));
            } catch (OutOfMemoryError oom) {
                // A fixed reply is set first so it stands even if buildErrorResponse fails. That
                // call also passes an empty body instead of postBody.
                res = "{\"msg\":{\"mid\":" + NumberUtil.errorCode(2002L) + ",\"mes\":\"Unable to contact server. Try again later.\"}}";
                try {
                    res = buildErrorResponse(Long.valueOf(2002L), appContext.getStrings().getString("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, "", oom.toString());
                } catch (Exception exception) {
                }
                setResponseHeader(actualRequest, (new StringBuilder()).append(sReplyHeader).append(sReplyHeader.length() <= 0 ? "" : "; ").append("Content-Type: application/json").toString());
                Logger.log((new StringBuilder()).append("HTTP Post (OOM): ").append(describeRequest(actualRequest)).append(" - ").append(oom.toString()).toString());
            }
        } finally {
            // This runs on every exit, including the redirect and retry returns. Each close is
            // guarded separately so one failure does not skip the rest.
            if (task != null) {
                try {
                    task.cancel(true);
                }
                catch (Exception ex)
                {
                }
            }
            if (dataOutputStream != null)
            {
                try
                {
                    dataOutputStream.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (bufferReaderForEncoding != null)
            {
                try
                {
                    bufferReaderForEncoding.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.disconnect();
                }
                catch (Exception ex)
                {
                }
            }
        }
        // In debug mode the returned text itself is trimmed and its '\r' line markers turned into
        // spaces, so callers see different text than without debug. Early returns skip this
        // because the nested call already did it.
        if (debug.booleanValue() && res.length() > 0)
        {
            res = res.trim().replaceAll("\r", " ");
            if (res.length() > 0)
            {
                if (res.substring(0, 1).equals("{"))
                {
                    logResponse(res);
                } else
                {
                    Logger.log((new StringBuilder()).append("Server response: ").append(NumberUtil.formatLength(Integer.valueOf(res.length()))).append(" -- ").append(res).toString());
                }
            }
        }
        return res;
    }



}
