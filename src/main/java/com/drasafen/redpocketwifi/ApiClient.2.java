package com.drasafen.redpocketwifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the message exchange with the server. Replies use the envelope {"msg":{...}}. mid 1000
 * counts as success and 1001 marks a missing or unparseable reply. 2005 and 2006 are local
 * refusals that never reach the network, and 9999 means the server rejected the app token.
 */
public class ApiClient {
    private AppContext2 appContext = null;
    private Boolean enabled = true;
    private String appToken = "";
    protected LinkedHashMap resolvedUrls = new LinkedHashMap<>();
    protected LinkedHashMap headers = new LinkedHashMap<>();
    private ArrayList pendingMessages = new ArrayList<>();
    private Integer counter = 1;
    Listener callback = null;
    ArrayList completedCalls = new ArrayList<>();

    // Queued requests, looked up by their request tag
    ArrayList pending = new ArrayList<>();

    private String userAgent = "";
    private Boolean busy = false;
    private Boolean enabled2 = true;

    // Set once the server has been contacted
    private Boolean busy2 = false;
    private Boolean contactedServer = false;

    private ConnectionConfigurer connectionConfigurer = null;
    private CookieStore cache = null;
    private UrlPolicy hostFilter = null;
    private Long lastContactTime = 0L;
    private String lastError2 = "";
    private Long lastStartTime = 0L;
    private Long requestTimeoutMs = 60000L;
    private Boolean keysLoaded = false;
    private String serverKey = "";
    private String serverKeyId = "0";
    private String serverKeyIv = "";
    private Boolean keyIvValid = false;
    private Long keyIvCounter = 1000L;
    protected Integer messageCount = 0;
    protected Long messageBytes = 0L;
    protected Long elapsed = 0L;
    protected String lastError = "";
    private Long maxAgeMs = 50000L;
    protected Integer failureCount = 0;
    private Long diagnosticMaxAgeMs = 900000L;
    private Long bytesRead = 0L;

    // Send out key value
    public String sendKeyValue(String key, String value) {
        String result;

        result = sendRequest(false, new KeyValueRequest(key, value));

        // Finished
        return result;
    }


    public String sendDeviceInfo() {
        String keyResult = "";
        // A set flag means the user opted out; the 2006 reply is built locally and nothing is
        // sent.
        if (FeatureFlags.isEnabled(128L).booleanValue()) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new SpeedSection());
        }

        return keyResult;
    }

    // Send out a query for traders info
    public void sendTrader(Long optional1) {
        // Queued under the tag "trader" rather than awaited; the reply is collected later through
        // isTraderPending and pollTraderResponse.
        sendTagged(true, new TraderSection(optional1), "trader");
    }

    public Boolean isTraderPending() {
        Boolean result = this.hasCallByType("trader");
        return result;
    }

    /**
     * Removes and returns the first queued "trader" call, or null when none is queued. An empty or
     * invalid response is replaced with a 1001 message before the listener is called.
     */
    public QueuedRequest pollTraderResponse() {
        QueuedRequest queued = this.takeCallByType("trader");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.name, queued.request.url, queued.response, queued.contentType, Long.valueOf(0L))) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            // Any mid other than exactly 1000, including 0 from an unparseable body, goes to
            // onFailed.
            if (this.getMessageId(queued.response).longValue() == 1000L) {
                queued.request.listener.onSent(this.appContext, queued.response);
            } else {
                queued.request.listener.onFailed(this.appContext, queued.response);
            }
        }

        return queued;
    }

    public String sendMessageId(Long messageId) {
        return this.sendRequest(false, new MessageIdRequest(messageId));
    }

    /**
     * Tries every stored feedback; if more than 10 are still stored afterwards, all are discarded
     * rather than kept for another attempt.
     */
    public void resendFeedbacks() {
        Iterator<FeedbackEntry> it = this.appContext.getFeedbackStore().getFeedbacks().iterator();

        while(it.hasNext()) {
            FeedbackEntry feedback = (FeedbackEntry) it.next();

            // Send out via queue
            this.sendRequest(false, new FeedbackRequest(feedback));
        }

        // Too many unsent feedbacks, so remove them all
        if (this.appContext.getFeedbackStore().getFeedbacks().size() > 10) {
            Logger.debug("Too many feedbacks and unable to send them, so remove them");
            this.appContext.getFeedbackStore().removeAllFeedbacks();
        }
    }

    // Send out usage data to server
    public String sendUsage() {
        String result;

        // Check if the user opted out
        if (FeatureFlags.isEnabled(512L).booleanValue()) {
            // Yes
            result = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            result = this.sendRequest(false, new UsageRequest());
        }

        return result;
    }

    // Send out tracking data to server
    public String sendTracking(String trackingEvents) {
        String keyResult = "";
        if (FeatureFlags.isEnabled(512L).booleanValue()) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new TrackingRequest(trackingEvents));
        }

        return keyResult;
    }

    public String sendBatch(ArrayList requests) {
        String result = this.sendRequest(false, new BatchRequest(requests));
        return result;
    }


    public String sendSettings() {
        String result = this.sendRequest(false, new SettingsRequest());
        return result;
    }


    public String sendPushRegistration() {
        String keyResult = "";
        if (FeatureFlags.isEnabled(256L).booleanValue()) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new PushRequest());
        }

        return keyResult;
    }

    public String sendAccountLookup(String emailAddress) {
        String result = this.sendRequest(false, new AccountLookupRequest(emailAddress));
        return result;
    }


    public String sendFeatures() {
        String result = this.sendRequest(false, new FeaturesRequest());
        return result;
    }

    /**
     * Holds the diagnostics lock for the whole pass. Every exception is swallowed, and the finally
     * releases the lock even then.
     */
    public void cleanupDiagnostics() {
        try {
            DbLock.acquire(LockType.SERVER_DIAGNOSTICS);
            try {
                // Send out up to 10 stored diagnostics
                try {
                    Integer stored = 0;

                    Iterator it = this.appContext.getDiagnosticStore().getDiagnostics().iterator();

                    while(it.hasNext()) {
                        DiagnosticEntry storedDiagnostic = (DiagnosticEntry) it.next();

                        // Send out via queue
                        try {
                            // A failure on one entry is ignored so the remaining entries still get
                            // their turn.
                            this.sendRequest(false, new DiagnosticRequest(storedDiagnostic));
                        } catch (Exception e) {
                        }

                        stored = stored + 1;
                        if (stored >= 10) break;
                    }
                } catch (Exception e) {
                }

                // Remove unsent diagnostics beyond the first 10 or older than the max age
                ArrayList stored = this.appContext.getDiagnosticStore().getDiagnostics();
                Integer storedCount = stored.size();
                Long now = ServerClock.now();
                for (DiagnosticEntry storedDiagnostic : (ArrayList<DiagnosticEntry>) stored) {
                    // Entries are removed in list order while more than 10 remain, so the
                    // earliest-listed ones go first; after that only age decides.
                    if (storedCount > 10) {
                        Logger.debug("SVR Remove unsent diagnostic due to count: " + storedCount.toString());
                        this.appContext.getDiagnosticStore().removeDiagnostic(storedDiagnostic.id);
                        storedCount = storedCount - 1;
                    } else {
                        // Timestamps are in seconds and the cutoff in milliseconds. With now =
                        // 1,000,000,000 ms the cutoff is 999,100,000 ms, so an entry stamped
                        // 999,000 s (999,000,000 ms) is dropped.
                        if (storedDiagnostic.timestamp.longValue() * 1000L < now.longValue() - this.diagnosticMaxAgeMs.longValue()) {
                            Logger.debug("SVR Remove unsent diagnostic due to age: " + NumberUtil.formatDuration(now.longValue() - storedDiagnostic.timestamp.longValue() * 1000L, false));
                            this.appContext.getDiagnosticStore().removeDiagnostic(storedDiagnostic.id);
                            storedCount = storedCount - 1;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } finally {
            DbLock.release(LockType.SERVER_DIAGNOSTICS);
        }
    }



    public String sendRegionData() {
        String keyResult = "";
        // Check if the user opted out
        if (FeatureFlags.isEnabled(16L)) {
            // Yes
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            ArrayList regions = this.appContext.getRemoteConfig().getRegions(221);
            // An empty region list disables filtering. Otherwise a device whose region and country
            // do not match gets a local 2005 reply and nothing is sent.
            if (regions.size() > 0 && !this.appContext.getRegionFilter().matches(regions, this.appContext.getRegionFilter().getRegion(), this.appContext.getRegionFilter().getCountry()).booleanValue()) {
                keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2005L) + ",\"mes\":\"Filtered due to region\"}}";
            } else {
                keyResult = this.sendRequest(false, new RegionRequest());
            }
        }

        return keyResult;
    }

    public String sendOptIn(Boolean optIn) {
        String sendResult = this.sendRequest(false, new SettingsSection(optIn));
        return sendResult;
    }


    // Send out verification code request
    public String sendCode(String phone, String code) {
        String keyResult = this.sendRequest(false, new SmsCodeSection(phone, code));
        return keyResult;
    }


    // Send out a request for signatures and return immediately
    public String sendSignatureQuery(Long fileId) {
        // The reply is queued under the tag "signatures" and collected through hasSignatures and
        // takeSignatures.
        return sendTagged(true, new SignatureSection(fileId), "signatures");
    }

    public Boolean hasSignatures() {
        Boolean result = this.hasCallByType("signatures");
        return result;
    }

    /**
     * Same handling as pollTraderResponse: null when nothing is queued, 1001 for empty or invalid
     * replies, and only mid 1000 reaches onSent.
     */
    public QueuedRequest takeSignatures() {
        QueuedRequest queued = this.takeCallByType("signatures");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.name, queued.request.url, queued.response, queued.contentType, Long.valueOf(0L))) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            if (this.getMessageId(queued.response).longValue() == 1000L) {
                queued.request.listener.onSent(this.appContext, queued.response);
            } else {
                queued.request.listener.onFailed(this.appContext, queued.response);
            }
        }

        return queued;
    }

    public String sendMarket(Boolean optional1, Double optional2, Double optional3, Long optional4, JSONArray optional5, Long optional6, Integer optional7, Long optional8, Integer optional9, JSONArray optional10, Long optional11, Long optional12, Integer optional13, Long optional14, Integer optional15, JSONArray optional16, Long optional17, Integer optional18) {
        return sendTagged(true, new MarketSection(optional1, optional2, optional3, optional4, optional5, optional6, optional7, optional8, optional9, optional10, optional11, optional12, optional13, optional14, optional15, optional16, optional17, optional18), "market");
    }

    public Boolean hasMarket() {
        Boolean result = this.hasCallByType("market");
        return result;
    }

    /**
     * Same handling as takeSignatures, for the "market" tag.
     */
    public QueuedRequest takeMarket() {
        QueuedRequest queued = this.takeCallByType("market");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.name, queued.request.url, queued.response, queued.contentType, Long.valueOf(0L))) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getString("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            if (this.getMessageId(queued.response).longValue() == 1000L) {
                queued.request.listener.onSent(this.appContext, queued.response);
            } else {
                queued.request.listener.onFailed(this.appContext, queued.response);
            }
        }

        return queued;
    }

    // Return the message id from a wrapped message
    public Long getMessageId(String wrappedMessage) {
        Long result;

        try {
            // Extract mid from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message.getLong("mid");
        } catch (JSONException e) {
            result = 0L;
        }

        // Finished
        return result;
    }

    public Long getMessageSequence(String wrappedMessage) {
        Long result;

        try {
            // Extract msq from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message.getLong("msq");
        } catch (JSONException e) {
            result = 0L;
        }

        // Finished
        return result;
    }

    /**
     * Returns an empty string on any parse failure or missing mes.
     */
    public String getMessageText(String wrappedMessage) {
        String result = "";

        try {
            // Extract mes from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message.getString("mes");
        } catch (JSONException e) {
        }

        // Finished
        return result;
    }

    public Long getErrorCode(String wrappedMessage) {
        Long result;

        try {
            // Extract err from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message.getLong("err");
        } catch (JSONException e) {
            result = 0L;
        }

        // Finished
        return result;
    }

    /**
     * Uses optLong, so a missing zul yields 0, which processResponse reads as no server time. The
     * value is in seconds; processResponse multiplies it by 1000.
     */
    public Long getServerTime(String wrappedMessage) {
        Long result;

        try {
            // Extract zul from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message.optLong("zul", 0L);
        } catch (JSONException e) {
            result = 0L;
        }

        // Finished
        return result;
    }

    /**
     * Returns null when the text is not JSON or has no msg object.
     */
    public JSONObject getMessageObject(String wrappedMessage) {
        JSONObject result = null;

        try {
            // Extract json object from json
            JSONObject jsonObject = new JSONObject(wrappedMessage);
            JSONObject message = jsonObject.getJSONObject("msg");
            result = message;
        } catch (JSONException e) {
        }

        // Finished
        return result;
    }

    // Log a message sent to the server (and protect against large messages)
    protected void logRequest(String name, String url, String wrappedMessage) {
        // OutOfMemoryError is caught as well, so logging a huge body never breaks the request that
        // triggered it.
        try {
            Long messageId = this.getMessageId(wrappedMessage);
            Long messageSequence = this.getMessageSequence(wrappedMessage);
            Integer characters = wrappedMessage.length();
            // Bodies of 10000 characters or more are logged by size only.
            if (characters.intValue() < 10000) {
                Logger.debug("SVR Request " + messageSequence.toString() + ": \"" + name + "\" -- " + this.describeRequest(url) + " -- " + NumberUtil.formatSize(characters) + " " + Logger.sanitize(wrappedMessage));
            } else {
                Logger.debug("SVR Request " + messageSequence.toString() + ": \"" + name + "\" -- " + this.describeRequest(url) + " -- " + NumberUtil.formatSize(characters) + " (LARGER THAN 10K)");
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
    }

    protected void logResponse(String wrappedMessage) {
        try {
            Long messageId = this.getMessageId(wrappedMessage);
            Long messageSequence = this.getMessageSequence(wrappedMessage);
            Long errorCode = this.getErrorCode(wrappedMessage);
            String errorMessage = "";
            // The message text is only looked up when err is non-zero; getErrorCode returns 0 when
            // err is missing.
            if (errorCode.longValue() != 0L) errorMessage = this.getMessageText(wrappedMessage);
            Integer characters = wrappedMessage.length();
            if (characters.intValue() < 10000)
                Logger.debug("SVR Response " + messageSequence.toString() + ": " + (errorMessage.length() > 0 ? "\"" + errorMessage + "\" " : "") + messageId.toString() + " -- " + NumberUtil.formatSize(characters) + " " + Logger.sanitize(wrappedMessage)); else
                Logger.debug("SVR Response " + messageSequence.toString() + ": " + (errorMessage.length() > 0 ? "\"" + errorMessage + "\" " : "") + messageId.toString() + " -- " + NumberUtil.formatSize(characters) + " (LARGER THAN 10K)");
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
    }

    // Return domain / server from a url (so http://10.183.23.4/test returns 10.183.23.4)
    private String extractHost(String url) {
        String result = url;
        try {
            // Remove eg http://
            url = url.substring(url.indexOf("//") + 2);

            // Remove anything /... after domain
            url = url.substring(0, url.indexOf("/"));

            result = url;
        } catch (Exception e) {
            result = url;
        }

        return result;
    }


    // Return a description of the url, prefixed with its host when the host filter matches it
    protected String describeRequest(String url) {

        String result = url;


        // hostFilter must be set before any request is described; only URLs it matches get the
        // host prefix.
        if (this.hostFilter.matches(url))
            result = this.extractHost(url) + " " + Logger.sanitize(url);


        // Finished
        return result;
    }

    /**
     * Payload parts are written in this order after mid, mes and msq. JSONObject.put replaces
     * existing keys, so a later part overwrites any key an earlier one wrote.
     */
    public JSONObject buildRequestBody(String name, String url, Long apiVersion, String apiKey, String emailAddress, String username, String password, String countryCode, Double latitude, Double longitude, Long accuracy) throws JSONException {
        JSONObject message = new JSONObject();

        message.put("mid", apiVersion);
        message.put("mes", apiKey);
        message.put("msq", name);
        this.applyPart(message, new DeviceInfoPayload());
        this.applyPart(message, new IdentityPayload(emailAddress, username, password, countryCode));
        this.applyPart(message, new CellularPayload());
        this.applyPart(message, new LocationPayload(latitude, longitude, accuracy));
        this.applyPart(message, new NetworkPayload());
        this.applyPart(message, new AppPayload());
        this.applyPart(message, new ServiceInfoPayload());

        return message;
    }

    // Process a response that was sent at the current time
    public Boolean isValidResponse(String name, String url, String wrappedMessage, String contentType) {
        // The send time is now, so the measured round trip is near zero and the offset comes
        // almost directly from the server time.
        Boolean result = this.processResponse(name, url, wrappedMessage, contentType, ServerClock.now());
        return result;
    }

    // Process response and extract any actions to perform, returns true when the response holds valid JSON
    public Boolean processResponse(String name, String url, String wrappedMessage, String contentType, Long timeSent) {
        Boolean result = false;

        // Passes on either a JSON content type, matched case-insensitively, or a body starting
        // with {"msg":. A null content type or body returns false with nothing logged.
        if (contentType != null && wrappedMessage != null && (contentType.toLowerCase().indexOf("application/json") >= 0 || wrappedMessage.startsWith("{\"msg\":"))) {
            JSONObject resultObject = null;

            try {
                resultObject = new JSONObject(wrappedMessage); // This will throw exception if bad data

                result = true;

            } catch (JSONException exception) {
                BxApproval.ConnectedState connectionState = this.appContext.getConnection().getConnectedState();

                // Only report invalid responses outside of signing in and when not the empty response
                if (connectionState == BxApproval.ConnectedState.ATTEMPTING_SIGN_IN || connectionState == BxApproval.ConnectedState.SIGN_IN_REQUIRED) {
                    // Expected while signing in
                } else if (!wrappedMessage.equals(this.appContext.getOptions().getEmptyResponse())) {
                    // Only bodies that differ from the configured empty response get here. The URL
                    // is cut to 100000 characters in the report.
                    String description = "INVALID RESPONSE (Build: " + BuildInfo.getBuildString() + "): " + Logger.sanitize("RESPONSE:\n" + wrappedMessage + "\n\nHEADERS:\n" + contentType + "\n\nREQUEST:\n" + name + "\n" + (url.length() > 100000 ? "OVERSIZED " + url.substring(0, 100000).trim() + "..." : url));

                    // A body opened with "{" but not closed with "}" is only logged at debug
                    // level; any other invalid body is reported.
                    if (wrappedMessage.length() > 0 && wrappedMessage.substring(0, 1).equals("{") && !wrappedMessage.substring(wrappedMessage.length() - 1, wrappedMessage.length()).equals("}")) {
                        Logger.debug(description);
                    } else {
                        Logger.report(description, true, Integer.valueOf(2), "Response");
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            if (resultObject != null) {
                try {
                    try {
                        DbLock.acquire(LockType.SERVER_HTTP);
                        // A zero send time skips clock adjustment entirely, and the queued take
                        // methods pass 0.
                        if (timeSent.longValue() != 0L) {
                            // zul is in seconds. For example, zul 1,000,000 s with a 1,200 ms
                            // round trip gives an offset of 1,000,001,200 ms. A round trip of 5000
                            // ms or more leaves the clock alone.
                            Long offset = this.getServerTime(wrappedMessage) * 1000L;
                            if (offset.longValue() != 0L) {
                                Long localTimeStamp = ServerClock.now();
                                Long adjustedOffset = localTimeStamp - timeSent;

                                // Ignore huge request times
                                if (adjustedOffset < 5000L) {
                                    // Adjust offset by local request time to handle any lags or transfer delays
                                    offset = offset + adjustedOffset;

                                    // The first server time is always taken. After that the clock
                                    // is only reset when it differs by more than 60000 ms, which
                                    // also forces a reconnect.
                                    if (ServerClock.getServerTimeOffset().longValue() == 0L) {
                                        ServerClock.setServerTime(offset);
                                        BxService.resumeWork();
                                    } else if (Math.abs(offset.longValue() - ServerClock.now().longValue()) > 60000L) {
                                        ServerClock.setServerTime(offset);
                                        BxService.resumeWork();

                                        // Reconnect after a large clock change
                                        this.appContext.getConnection().reconnect();
                                    }
                                }
                            }
                        }
                    } finally {
                        DbLock.release(LockType.SERVER_HTTP);
                    }

                    // The SERVER_HTTP lock covers only the clock update above and is released
                    // before the header is read and actions are stored.
                    JSONObject responseHeader = resultObject.getJSONObject("msg"); // This will throw exception if bad response header

                    if (responseHeader.optLong("mid", 0L) == 9999L) {
                        this.lastError2 = "Server rejected app token";
                        throw new AppTokenException(this, this.lastError2);
                    }

                    // No error code given, so mark as contacted server
                    if (responseHeader.optLong("err", -1L) == -1L) {
                        // A missing err reads as -1, so only replies with no err field at all mark
                        // the server as contacted; err 0 does not.
                        this.setContactedServer(true);
                    }

                    // Pick up the server key and key id if given
                    String rKey = responseHeader.optString("key", "NA");
                    String rKeyId = responseHeader.optString("kid", "NA");
                    String rKeyIv = responseHeader.optString("kiv", "NA");

                    // The key is only replaced when both key and kid are present.
                    if (!rKey.equals("NA") && !rKeyId.equals("NA")) {
                        this.setServerKey(rKey, rKeyId);
                    }


                    // kiv accepts "true" or "1" and "false" or "0"; any other value, or none,
                    // leaves the current setting unchanged.
                    if (rKeyIv.equals("true") || rKeyIv.equals("1")) {
                        this.setKeyIvValid(true);
                    } else if (rKeyIv.equals("false") || rKeyIv.equals("0")) {
                        this.setKeyIvValid(false);
                    }


                    // Split new actions into ones the handler can take now and ones to queue up
                    ArrayList actions = this.appContext.getActionStore().getActions();

                    ArrayList backgroundActions = new ArrayList<ActionMessage>();
                    ArrayList foregroundActions = new ArrayList<ActionMessage>();

                    JSONArray messages = responseHeader.optJSONArray("acts");
                    if (messages != null) {
                        Long timestamp = ServerClock.now();
                        ActionMessage messageItem = null;
                        for (int x = 0; x < messages.length(); x++) {
                            JSONObject messageObject = messages.getJSONObject(x);
                            messageItem = this.appContext.getActionStore().newAction();
                            messageItem.action = messageObject.getString("act");
                            messageItem.json = messageObject.toString();

                            // Try to pick up an id to deduplicate
                            messageItem.id = messageObject.optLong("oid", timestamp + x);

                            Boolean hasAction = false;
                            // An explicit oid of 0 skips the duplicate check for that action.
                            if (messageItem.id != 0L) {
                                for (Object action : actions) {
                                    if (((ActionMessage) action).id.equals(messageItem.id)) {
                                        hasAction = true;
                                        break;
                                    }
                                }
                            }
                            // Skip actions that are already stored
                            if (!hasAction) {
                                // Actions the handler can take now are saved and flushed at once;
                                // the rest go to the handler queue.
                                if (this.appContext.getActionHandler().canHandleNow(messageItem)) {
                                    foregroundActions.add(messageItem);
                                } else {
                                    backgroundActions.add(messageItem);
                                }

                            }
                        }
                    }

                    if (backgroundActions.size() > 0) {
                        // Each group is sorted with its own comparator before hand-off, so the
                        // handler receives them in that order.
                        Collections.sort(backgroundActions, new TimestampComparatorA(this));
                        this.appContext.getActionHandler().enqueue(backgroundActions);
                    }

                    if (foregroundActions.size() > 0) {
                        Collections.sort(foregroundActions, new TimestampComparatorB(this));
                        this.appContext.getActionStore().saveAll(foregroundActions);
                        this.appContext.getActionHandler().flush();
                    }


                    // Mark that we just connected
                    this.lastContactTime = ServerClock.now();
                } catch (AppTokenException e) {
                    // Must stay ahead of the generic catch below so a mid 9999 token rejection
                    // reaches the caller instead of only being logged; lastContactTime is then not
                    // updated.
                    throw e;
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        // Finished
        return result;
    }

    /**
     * A JSONException from one part is logged and dropped so the remaining parts are still
     * written.
     */
    private void applyPart(JSONObject target, PayloadWriter part) {
        try {
            part.write(this.appContext, target);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * Empty url, req and exc values are left out. req and exc longer than 2000 characters are cut
     * to 2000 and followed by "...". mid is written as a string here.
     */
    public String buildErrorResponse(Long messageId, String messageText, Integer errorCode, String resolvedUrl, String responseText, String exceptionText) {
        String result;

        try {
            JSONObject message = new JSONObject();

            message.put("mid", Long.toString(messageId));
            message.put("mes", messageText);
            message.put("err", errorCode);

            if (resolvedUrl.length() > 0) {
                message.put("url", resolvedUrl);
            }

            if (responseText.length() > 2000) {
                message.put("req", responseText.substring(0, 2000) + "...");
            } else if (responseText.length() > 0) {
                message.put("req", responseText);
            }

            if (exceptionText.length() > 2000) {
                message.put("exc", exceptionText.substring(0, 2000) + "...");
            } else if (exceptionText.length() > 0) {
                message.put("exc", exceptionText);
            }

            result = "{\"msg\":" + message.toString() + "}";
        } catch (Exception e) {
            Logger.error(e);

            // Something went terribly wrong, so lets just do something simpler
            result = "{\"msg\":{\"mid\":" + NumberUtil.formatId(messageId) + ",\"mes\":\"" + messageText + "\",\"err\":" + NumberUtil.formatSize(errorCode) + "}}";
        }

        // Finished
        return result;
    }

    public void setPaused(Boolean paused) {
        // getPaused reads busy and getSending reads enabled2, so after this call getPaused is true
        // and getSending returns the argument.
        this.busy = true;
        this.enabled2 = paused;
    }

    public void resetPaused() {
        this.busy = false;
        this.enabled2 = false;
    }

    public Boolean getPaused() {
        boolean result = this.busy;
        return result;
    }

    public Boolean getSending() {
        boolean result = this.enabled2;
        return result;
    }

    public Boolean getContactNotified() {
        boolean result = this.busy2;
        return result;
    }

    public Boolean getContactedServer() {
        Boolean result = this.contactedServer;
        return result;
    }

    public void setContactedServer(Boolean contactedServer) {
        // Settings are written only when the value changes, not on every reply.
        if (this.contactedServer != contactedServer) {
            this.contactedServer = contactedServer;

            // Save to settings
            this.appContext.getSettingsStore().putBoolean("HasContactedServer", this.contactedServer);
            this.appContext.getSettingsStore().save();
        }

        // busy2 tracks the last announced value separately, so the log line and recordContacted
        // fire only on a change; getContactNotified reads it.
        if (this.busy2 != contactedServer) {
            this.busy2 = contactedServer;
            if (this.contactedServer) {
                Logger.debug("Set has contacted the server");
                EventLogger.recordContacted();
            } else {
                Logger.debug("Set has NOT contacted the server");
            }
        }
    }

    public QueuedRequest takeCallByType(String type) {
        QueuedRequest result = null;

        try {
            DbLock.acquire(LockType.SERVER_HTTP);

            Iterator it = this.pending.iterator();

            while(it.hasNext()) {
                QueuedRequest callback = (QueuedRequest) it.next();
                // Stops right after removing the match, since continuing with the iterator after
                // pending.remove would throw ConcurrentModificationException. Only the first
                // matching call is taken.
                if (callback.request.tag.equalsIgnoreCase(type)) {
                    this.pending.remove(callback);
                    result = callback;
                    break;
                }
            }
        } finally {
            DbLock.release(LockType.SERVER_HTTP);
        }
        return result;
    }

    /**
     * Same case-insensitive tag match as takeCallByType, but the call stays queued.
     */
    public Boolean hasCallByType(String type) {
        Boolean result = false;

        try {
            DbLock.acquire(LockType.SERVER_HTTP);
            // Iterate through pending calls
            Iterator it = this.pending.iterator();

            while(it.hasNext()) {
                QueuedRequest callback = (QueuedRequest) it.next();

                if (callback.request.tag.equalsIgnoreCase(type)) {
                    result = true;
                    break;
                }
            }
        } finally {
            DbLock.release(LockType.SERVER_HTTP);
        }
        return result;
    }


    /**
     * Static and read through AppContext2.getInstance(), so it works without a client instance.
     * fetch uses these three for its default arguments.
     */
    public static Integer getTimeoutSetting156() {
        return AppContext2.getInstance().getRemoteConfig().getConfigInt(156);
    }

    public static Integer getTimeoutSetting157() {
        return AppContext2.getInstance().getRemoteConfig().getConfigInt(157);
    }

    public static Integer getTimeoutSetting158() {
        return AppContext2.getInstance().getRemoteConfig().getConfigInt(158);
    }


    public void resetDiagnosticId() {
        this.bytesRead = 0L;
    }

    public Long getDiagnosticId() {
        return this.bytesRead;
    }

    // Fetch a url with the default settings
    public String fetch(String url) {
        // Every fetch variant funnels into fetchUrl with 0 as the last argument; only
        // fetchWithHeaders passes headers instead of null.
        String result = this.fetchUrl(url, null, getTimeoutSetting156(), "", getTimeoutSetting157(), getTimeoutSetting158(), true, "", "", "", "", true, Integer.valueOf(0));
        return result;
    }

    public String fetchWithExtras(String url, Integer timeout, String value1, String value2, String value3) {
        String result = this.fetchUrl(url, null, timeout, "", getTimeoutSetting157(), getTimeoutSetting158(), true, "", value1, value2, value3, true, Integer.valueOf(0));
        return result;
    }

    public String fetchWithOptions(String url, Integer timeout, Integer timeout2, Integer timeout3, Boolean flag, String value1, String value2, String value3, String value4, Boolean flag2) {
        String result = this.fetchUrl(url, null, timeout, "", timeout2, timeout3, flag, value1, value2, value3, value4, flag2, Integer.valueOf(0));
        return result;
    }

    public String fetchWithBody(String url, Integer timeout, String body, Integer timeout2, Integer timeout3, Boolean flag, String value1, String value2, String value3, String value4, Boolean flag2) {
        String result = this.fetchUrl(url, null, timeout, body, timeout2, timeout3, flag, value1, value2, value3, value4, flag2, Integer.valueOf(0));
        return result;
    }

    public String fetchWithHeaders(String url, LinkedHashMap headers, Integer timeout, Integer timeout2, Integer timeout3, Boolean flag, String value1, String value2, String value3, String value4, Boolean flag2) {
        String result = this.fetchUrl(url, headers, timeout, "", timeout2, timeout3, flag, value1, value2, value3, value4, flag2, Integer.valueOf(0));
        return result;
    }
}
