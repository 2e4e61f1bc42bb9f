package com.drasafen.redpocketwifi;

import android.os.AsyncTask;
import android.os.Build;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Coordinates transport policy for server communication, including callback queues, URL state, and message signing.
public class ApiClient
{
	// Owning app context.
	private AppContext2 appContext = null;
	// Set until the persisted settings have been loaded.
	private Boolean enabled = true;
	// Persisted app token.
	private String appToken = "";

	// Browser-style user-agent string.
	private String userAgent = "";
	private Boolean busy = false;
	private Boolean enabled2 = true;
	private Boolean busy2 = false;
	// Whether the server has been contacted before.
	private Boolean contactedServer = false;
	private ConnectionConfigurer connectionConfigurer = null;
	private CookieStore cache = null;
	// Server URL list and failover state.
	private UrlPolicy hostFilter = null;
	// Time of the last server contact.
	private Long lastContactTime = 0L;
	// Token error that blocks every request while it is set.
	private String lastError2 = "";

	private Long lastAttemptTime = 0L;

	private Long requestTimeoutMs = 60000L;

	// Server encryption state.
	private Boolean keysLoaded = false;
	private String serverKey = "";
	private String serverKeyId = "0";
	private String serverKeyIv = "";
	private Boolean keyIvValid = false;
	private Long keyIvCounter = 1000L;

	// Consecutive failed sends.
	protected Integer failureCount = 0;

	private Long checkIntervalMs = 900000L;

	private Long bytesRead = 0L;

	/**
	 * Construction errors are only logged, so the helper fields may stay null.
	 */
	public ApiClient(AppContext2 aThis)
	{
		try
		{
			appContext = aThis;

			userAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 4 Build/KRT16H) AppleWebKit/537.36 (KHTML, like Gecko) " +
				"Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36; Bx/" + BuildInfo.getVersion();

			connectionConfigurer = new ConnectionConfigurer();
			cache = new CookieStore();
			hostFilter = new UrlPolicy(aThis);
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	// Load the persisted token and message statistics once.
	public void loadSettings()
	{
		// The flag is cleared after the first load, so later calls never overwrite in-memory
		// values with stored ones.
		if (enabled)
		{
			appToken = appContext.getSettings().getString("AppToken", appToken);
			contactedServer = appContext.getSettings().getBoolean("HasContactedServer", contactedServer);
			// The message statistics are restored so the count and byte limits carry over across
			// restarts.
			messageCount = appContext.getSettings().getInt("SendMessageCount", messageCount.intValue());
			messageBytes = appContext.getSettings().getLong("SendMessageBytes", messageBytes.longValue());
			elapsed = appContext.getSettings().getLong("SendMessageTicks", elapsed.longValue());
			lastError = appContext.getSettings().getString("SendMessageDetails", lastError);
			failureCount = appContext.getSettings().getInt("SendFailureCount", failureCount.intValue());

			enabled = false;
		}
	}

	// Save the application token used to sign requests.
	public void setAppToken(String newAppToken)
	{
		appToken = newAppToken;
		// Committed immediately so the token survives a restart before any other settings write.
		appContext.getSettings().putString("AppToken", appToken);
		appContext.getSettings().commit();
		Logger.log("App token set");
	}

	// Return the stored app token, failing when it is missing or contains characters that would break the signed input.
	public String getAppToken()
	{
		loadSettings();

		// Either failure records lastError2, which makes sendTagged answer 9999 for every request
		// while it is set.
		if (appToken.length() == 0)
		{
			lastError2 = "Missing app token";
			throw new AppTokenException(this, lastError2);
		}

		// These characters are refused because the token is joined with commas into the signed
		// input.
		if (appToken.contains("[") ||
			appToken.contains("]") ||
			appToken.contains("&") ||
			appToken.contains(";") ||
			appToken.contains("%"))
		{
			lastError2 = "Malformed app token";
			throw new AppTokenException(this, lastError2);
		}

		return appToken;
	}

	protected LinkedHashMap resolvedUrls = new LinkedHashMap();

	protected LinkedHashMap headers = new LinkedHashMap();
	private ArrayList pendingMessages = new ArrayList();

	private Integer counter = 1;

	// Return the next message id, wrapping back to 1 after 99999.
	private String nextMessageId()
	{
		// Ids run from 1 to 99999; after returning "99999" the next id is "1".
		String next = counter.toString();

		counter++;
		if (counter > 99999)
		{
			counter = 1;
		}

		return next;
	}

	Listener callback = null;

	ArrayList completedCalls = new ArrayList();
	// Responses of tagged requests waiting to be picked up.
	ArrayList pending = new ArrayList();

	// Sign the token, message type and message id, encrypting with the server key when one is set.
	public String signRequest(Long method, String content)
	{
		String result = "";
		// getAppToken() runs outside the try below, so an AppTokenException escapes signRequest
		// and any send that calls it, and it leaves lastError2 set.
		String input = getAppToken() + "," + method.toString() + "," + content;

		try
		{
			String key = getServerKey();
			String keyIv = getKeyIv();

			if (key.length() == 0)
			{
				result = Crypto.hash(input);
			}
			else
			{
				result = Crypto.encrypt(key, keyIv, input, false);
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}

		return result;
	}

	// Load the server key settings once.
	private void ensureServerKeyLoaded()
	{
		// keysLoaded is set only after every read succeeds, so a failing read is retried on the
		// next call.
		if (!keysLoaded)
		{
			try
			{
				serverKey = appContext.getSettings().
					getString("XServerKey", serverKey, true);
				serverKeyId = appContext.getSettings().
					getString("XServerKeyId", serverKeyId, true);
				keyIvValid = appContext.getSettings().
					getBoolean("ServerKeyIv", keyIvValid);
				keyIvCounter = appContext.getSettings().
					getLong("ServerKeyIvCounter", keyIvCounter.longValue());

				keysLoaded = true;
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public String getServerKey()
	{
		ensureServerKeyLoaded();

		return serverKey;
	}

	public String getServerKeyId()
	{
		ensureServerKeyLoaded();

		return serverKeyId;
	}

	// Store the key sent by the server, falling back to no key when it does not encrypt and decrypt symmetrically.
	public void setServerKey(String newServerKey, String newServerKeyId)
	{
		ensureServerKeyLoaded();

		try
		{
			if (newServerKey.length() > 0)
			{
				// Round-trip self-test with a fixed plaintext; any mismatch or exception clears
				// the key, so later requests are hashed and sent without encryption.
				if (!Crypto.decrypt(newServerKey,
					Crypto.encrypt(newServerKey, "Abc123!Def456#", false),
					false).equals("Abc123!Def456#"))
				{
					throw new Exception("Encryption key from server did not " +
						"result in symmetrical encryption");
				}
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
			newServerKey = "";
			newServerKeyId = "0";
		}

		// A key without an id, or an id without a key, also counts as no key; the stored pair is
		// then always "" and "0".
		if (newServerKey.length() == 0 ||
			newServerKeyId.length() == 0)
		{
			newServerKey = "";
			newServerKeyId = "0";
		}

		serverKey = newServerKey;
		serverKeyId = newServerKeyId;

		appContext.getSettings().putString("XServerKey",
			serverKey, true);
		appContext.getSettings().putString("XServerKeyId",
			serverKeyId, true);
		appContext.getSettings().commit();

		keysLoaded = true;
	}

	// Advance the IV counter and build a 16-character IV from it and the current time, or clear the IV when IVs are off.
	public void updateKeyIv()
	{
		if (getKeyIvValid())
		{
			keyIvCounter++;

			// The counter is persisted before the IV is built, so a restart continues from the
			// saved value instead of the start value.
			appContext.getSettings().putLong("ServerKeyIvCounter", keyIvCounter.longValue());
			appContext.getSettings().commit();

			// Example: counter 1001 gives "3e9" and a time hex of "abc" gives "3e9abc"; doubling
			// gives "3e9abc3e9abc", then 24 characters, cut to "3e9abc3e9abc3e9a".
			serverKeyIv = Long.toHexString(keyIvCounter) +
				Long.toHexString(ServerClock.now());

			if (serverKeyIv.length() > 0)
			{
				while (serverKeyIv.length() < 16)
				{
					serverKeyIv += serverKeyIv;
				}

				if (serverKeyIv.length() > 16)
				{
					serverKeyIv = serverKeyIv.substring(0, 16);
				}
			}
		}
		else
		{
			serverKeyIv = "";
		}
	}

	public String getKeyIv()
	{
		return serverKeyIv;
	}

	public Boolean getKeyIvValid()
	{
		ensureServerKeyLoaded();

		return keyIvValid;
	}

	public void setKeyIvValid(Boolean value)
	{
		ensureServerKeyLoaded();

		keyIvValid = value;

		appContext.getSettings().putBoolean("ServerKeyIv", keyIvValid);
		appContext.getSettings().commit();

		updateKeyIv();
	}

	public Long getLastContactTime()
	{
		return lastContactTime;
	}

	// Return the log of recent sends.
	public String getMessageDetails()
	{
		return lastError;
	}

	// Log of recent sends, one line per message.
	protected String lastError = "";

	// Messages and bytes sent in the current counting window.
	protected Integer messageCount = 0;
	protected Long messageBytes = 0L;

	// Maximum length of the send log.
	private Long maxAgeMs = 50000L;

	// Start of the current counting window.
	protected Long elapsed = 0L;

	public void resetUrls()
	{
		hostFilter.reset();
	}

	public void disableUrl(String url)
	{
		hostFilter.disable(url);
	}

	public void enableUrl(String url)
	{
		hostFilter.enable(url);
	}

	public String sendWithUrl(Long method, String content)
	{
		return hostFilter.findUrl(method, content);
	}

	public void clearUrlSession()
	{
		hostFilter.setOverride("");
	}

	public String sendRequest(Long method)
	{
		return hostFilter.getUrl(method, 0);
	}

	// Check that the identifiers the server requires are known before sending; some message types are always allowed.
	public Boolean isAllowedRequest(Endpoint endpoint)
	{
		Boolean result = true;

		String allowed = appContext.getConfig().getString(125);

		// An empty value or "tok" skips every check; "nop" blocks every type not listed below.
		if (allowed.length() > 0 && !allowed.equals("tok"))
		{
			Long method = endpoint.getType();

			if (method != 0L &&
				method != 36L &&
				method != 18L &&
				method != 6L &&
				method != 38L &&
				method != 20L)
			{
				if (allowed.contains("nop"))
				{
					result = false;
				}
				else {
					// Each check is independent, and any one missing identifier blocks the send;
					// the else-if chain only stops at the first one found.
					if (allowed.contains("phn") &&
						appContext.getDeviceInfo().getPhoneNumber().length() == 0)
					{
						result = false;
					}
					else
						if (allowed.contains("mnc") &&
							appContext.getDeviceInfo().getNetworkOperator().length() < 3)
					{
						result = false;
					}
					else
						if (allowed.contains("usr") &&
							appContext.getAccount().getUserName().length() == 0)
					{
						result = false;
					}
					else
						if (allowed.contains("icc") &&
							appContext.getDeviceInfo().getSimSerialNumber().length() == 0)
					{
						result = false;
					}
					else
						if (allowed.contains("sid") &&
							appContext.getDeviceInfo().getSubscriberId().length() == 0)
					{
						result = false;
					}
					else
						if (allowed.contains("did") &&
							appContext.getDeviceInfo().getDeviceId().length() == 0)
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	public String sendRequest(Boolean enableThrottle, Endpoint apiEndpoint)
	{
		return sendTagged(enableThrottle, apiEndpoint, "");
	}

	// Send the endpoint's message now and return the response, or hand it to a background task when requested.
	// A non-empty tag queues the response for later pickup.
	public String sendTagged(Boolean enableThrottle, Endpoint endpoint, String tag)
	{
		String result = "";

		// Diagnostics on an unmetered connection, or an exempt limits state, bypasses both the
		// count and byte limits below.
		Boolean isProcessing = appContext.getDiagnostics().isActive() &&
			appContext.getConnectivity().isUnmetered();
		Boolean isSendTrader = appContext.getLimits().isExempt();

		if (appContext.getConnectivity().isIdle())
		{
			Logger.log("SVR Request (IDL): \"" + endpoint.getName() +
				"\"");

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2011L) + "," +
					"\"mes\":\"No network, device is idle\"" +
					"}}";
		}
		else if (lastError2.length() > 0)
		{
			Logger.log("SVR Request (TOK): \"" + endpoint.getName() +
				"\" " + lastError2);

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(9999L) + "," +
					"\"mes\":\"" + lastError2 + "\"" +
					"}}";
		}
		else
			if (appContext.getDeviceInfo().getNetworkType().longValue() == 0L &&
				!appContext.getTunnel().isConnected())
		{
			Logger.log("SVR Request (NOC): \"" + endpoint.getName() +
				"\"");

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2013L) + "," +
					"\"mes\":\"No network, not connected\"" +
					"}}";
		}
		else
			// Limit the number of messages per counting window.
			if (!isProcessing &&
				!isSendTrader &&
				messageCount.intValue() >= appContext.getConfig().
					getInt(119).intValue() &&
				elapsed >= ServerClock.now() -
					appContext.getConfig().getLong(121))
		{
			Logger.log("SVR Request (MCT): \"" + endpoint.getName() +
				"\" " + messageCount.toString());

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2014L) + "," +
					"\"mes\":\"Maximum messages count reached\"" +
					"}}";
		}
		else
			// Limit the number of bytes per counting window.
			if (!isProcessing &&
				!isSendTrader &&
				messageBytes >= appContext.getConfig().
					getLong(120) &&
				elapsed >= ServerClock.now() -
					appContext.getConfig().getLong(121))
		{
			Logger.log("SVR Request (MBT): \"" + endpoint.getName() +
				"\" " + messageBytes.toString());

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2014L) + "," +
					"\"mes\":\"Maximum messages bytes reached\"" +
					"}}";
		}
		else
			if (!isAllowedRequest(endpoint))
		{
			Logger.log("SVR Request (CUI): \"" + endpoint.getName() +
				"\"");

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2015L) + "," +
					"\"mes\":\"Missing chargeable user identity\"" +
					"}}";
		}
		else
		{
			// With throttling on, the message goes to a background task and this method returns an
			// empty string; start errors are dropped.
			if (!enableThrottle)
			{
				appContext.getTunnel().prepare();

				// Every pass returns unless the result failed and another URL remains.
				ArrayList urls = hostFilter.getUrls(endpoint.getType());

				Integer ix = 0;

				result = "";

				// Try each URL in turn until one gives a usable response.
				while (ix < urls.size())
				{
					String url = (String)urls.get(ix);

					// "-" marks a message type that is switched off.
					if (url.equals("-"))
					{
						// Returned before anything is sent, so neither endpoint callback runs.
						return
							"{\"msg\":{" +
								"\"mid\":" + NumberUtil.formatId(2012L) + "," +
								"\"mes\":\"Message type disabled\"" +
								"}}";
					}

					// The IV must be advanced before signing, because signRequest and the body
					// encryption both read getKeyIv() and must use the same value for this
					// message.
					updateKeyIv();

					String messageId = nextMessageId();

					String signature = signRequest(
						endpoint.getType(),
						messageId);
					String encryptionKey = getServerKey();
					String keyId = getServerKeyId();
					String encryptIv = getKeyIv();

					JSONObject payload;
					String request;

					try
					{
						payload = sendPayloadObject(
							messageId,
							signature,
							endpoint.getType(),
							endpoint.getName(),
							endpoint.getParams(),
							endpoint.getData(),
							endpoint.getItems(),
							endpoint.getValues(),
							endpoint.getExtras(),
							endpoint.getOptions(),
							endpoint.getDetails());

						// addPayload returning false aborts the whole send with 2005, without
						// trying other URLs.
						if (!endpoint.addPayload(
							appContext,
							payload))
						{
							return
								"{\"msg\":" +
									"{\"mid\":" +
										NumberUtil.
											formatId(2005L) + "," +
										"\"mes\":\"Nothing to send\"}}";
						}

						request = "{\"msg\":" + payload.toString() + "}";
					}
					catch (JSONException jex)
					{
						Logger.log("SVR Request (JSON): " +
							"\"" + endpoint.getName() + "\" " +
							jex.toString());

						return
							"{\"msg\":" +
								"{\"mid\":" +
									NumberUtil.
										formatId(2000L) + "," +
									"\"mes\":" +
										"\"Error formatting request\"}}";
					}
					catch (OutOfMemoryError oex)
					{
						try
						{
							Logger.log("SVR Request (OOM): " +
								"\"" + endpoint.getName() +
								"\" " + oex.toString());
						}
						catch (Exception xx) {
						}

						try
						{
							endpoint.onFailure(appContext,
								result);
						}
						catch (Exception xx) {
						}

						return
							"{\"msg\":" +
								"{\"mid\":" +
									NumberUtil.
										formatId(2002L) + "," +
									"\"mes\":\"Unable " +
									"to contact server. " +
									"Try again later.\"" +
								"}" +
							"}";
					}
					catch (Exception ex)
					{
						try
						{
							Logger.log("SVR Request: \"" + endpoint.getName() +
								"\" " + ex.toString());
						}
						catch (Exception xx) {
						}

						try
						{
							endpoint.onFailure(
								appContext,
								result);
						}
						catch (Exception xx) {
						}

						return
							"{\"msg\":" +
								"{\"mid\":" + NumberUtil.
									formatId(2002L) + "," +
									"\"mes\":\"Unable " +
									"to contact server. " +
									"Try again later.\"" +
								"}" +
							"}";
					}

					logRequest(endpoint.getName(), url, request);

					String body;

					try
					{
						// If encryption throws, the plain request is sent instead.
						body = encryptionKey.length() > 0 ?
							Crypto.encrypt(
								encryptionKey,
								encryptIv,
								request,
								false) :
							request;
					}
					catch (Exception ex)
					{
						Logger.error(ex);
						body = request;
					}

					result = sendPayload(
						url,
						body,
						0,
						signature,
						keyId,
						encryptIv).
						trim();

					try
					{
						if (encryptionKey.length() > 0)
						{
							// If decryption throws, the response is kept as received.
							result = Crypto.decrypt(
								encryptionKey,
								encryptIv,
								result,
								false);
						}
					}
					catch (Exception ex)
					{
						Logger.error(ex);
					}

					// Start a new counting window once the old one has expired.
					if (elapsed < ServerClock.now() -
						appContext.getConfig().
							getLong(121))
					{
						messageCount = 0;
						messageBytes = 0L;
						elapsed = ServerClock.now();
					}

					Long resultId = getMessageId(result);

					// Only messages that reached the server count against the limits.
					if (resultId.longValue() != 2002L &&
						resultId.longValue() != 2004L &&
						resultId.longValue() != 2003L &&
						resultId.longValue() != 2010L)
					{
						messageCount++;
						// Sizes are String lengths in characters of both the request and the
						// response.
						messageBytes +=
							(request.length() +
								result.length());
					}

					// Append a line to the send log, keeping the log within its maximum length.
					try
					{
						String stamp =
							NumberUtil.formatTime(ServerClock.now(), false);

						String id = getMessageId(request).toString();

						String name = "\"" + endpoint.getName() + "\"";

						String nextUrl = extractHost(url);

						String code = "result " + getMessageId(result).toString();

						String ins = "sent " +
							Integer.toString(request.length());

						String outs = "received " +
							Integer.toString(result.length());

						// Each field is padded to a fixed column width (18, 4, 20, 30, 15, 15) so
						// log lines align.
						lastError =
							lastError +
								(lastError.length() > 0 ? "\r\n" : "") +
								stamp +
								NumberUtil.
									spaces(18 - stamp.length()) +
								"mid " + id +
								NumberUtil.
									spaces(4 - id.length()) +
								name +
								NumberUtil.
									spaces(20 - name.length()) +
								nextUrl +
								NumberUtil.
									spaces(30 - nextUrl.length()) +
								code +
								NumberUtil.
									spaces(15 - code.length()) +
								ins +
								NumberUtil.
									spaces(15 - ins.length()) +
								outs;

						// At most 10 of the oldest lines are dropped per send, and only while a
						// line break exists after position 0, so the log can stay above the limit
						// for a while.
						for (Integer x = 10; lastError.length() > maxAgeMs && x > 0; x--)
						{
							Integer linePos = lastError.
								indexOf("\r\n");

							if (linePos > 0)
							{
								lastError =
									lastError.substring(linePos + 2);
							}
							else {
								break;
							}
						}
					}
					catch (Exception ignored) {
					}

					// Counters and the log are committed after every send, whether it succeeded or
					// not.
					appContext.getSettings().putInt("SendMessageCount", messageCount.intValue());
					appContext.getSettings().putLong("SendMessageBytes", messageBytes.longValue());
					appContext.getSettings().putLong("SendMessageTicks", elapsed.longValue());
					appContext.getSettings().putString("SendMessageDetails", lastError);
					appContext.getSettings().commit();

					// Message ids below 2000 mean the server answered; higher ids are local or
					// transport failures.
					Boolean isValidResult = getMessageId(result) < 2000L;

					// On failure, move on to the next URL while there is one.
					if (!isValidResult &&
						ix < urls.size() - 1)
					{
						ix++;
						continue;
					}

					if (result.length() == 0)
					{
						result =
							"{\"msg\":{" +
								"\"mid\":" + NumberUtil.formatId(1001L) + "," +
								"\"mes\":\"" +
								appContext.getStrings().
									getString("no_response_from_server", "No response from server. Try again later.") + "\"" +
								"}}";
					}
					else
						if (!isValidResponse(url, request, result, getResponseHeader(url)))
					{
						result =
							"{\"msg\":{" +
								"\"mid\":" + NumberUtil.formatId(1001L) + "," +
								"\"mes\":\"" +
								appContext.getStrings().
									getString("invalid_response_from_server", "Invalid response from server.") + "\"" +
								"}}";
					}

					// Only id 1000 counts as success; any other id, including a rewritten 1001,
					// calls onFailure and raises the persisted failure count.
					if (getMessageId(result).longValue() == 1000L)
					{
						endpoint.onSuccess(appContext,
							result);

						if (failureCount > 0)
						{
							failureCount = 0;
							appContext.getSettings().putInt("SendFailureCount", failureCount.intValue());
							appContext.getSettings().commit();
						}
					}
					else
					{
						endpoint.onFailure(
							appContext,
							result);

						failureCount++;
						appContext.getSettings().putInt("SendFailureCount", failureCount.intValue());
						appContext.getSettings().commit();
					}

					// Keep tagged responses so their callers can pick them up later.
					if (tag.length() > 0)
					{
						Logger.log("Http " + tag + " response");

						RequestDetails details = new RequestDetails(this);

						details.endpoint = endpoint;
						details.tag = tag;
						details.method = HttpMethod.POST;
						details.url = url;
						details.body = request;
						details.signature = signature;
						details.key = encryptionKey;
						details.keyId = keyId;
						details.iv = encryptIv;
						details.attempt = 0;

						QueuedRequest call = new QueuedRequest(this);

						call.request = details;
						call.response = result.trim();
						call.responseHeader = getResponseHeader(details.url);
						call.time = ServerClock.now();

						try
						{
							DbLock.lock(LockType.SERVER_HTTP);
							pending.add(call);
						}
						finally
						{
							DbLock.unlock(LockType.SERVER_HTTP);
						}
					}

					// A URL later in the list that answered is promoted for this message type.
					if (isValidResult &&
						ix > 0)
					{
						hostFilter.promote(endpoint.getType());
					}

					// Once consecutive failures reach config value 159, the URL list is reset to
					// the defaults and the count restarts at zero.
					if (failureCount.intValue() >= appContext.getConfig().
						getInt(159).intValue())
					{
						Logger.log("SVR Reset urls after too many failures");

						failureCount = 0;
						appContext.getSettings().putInt("SendFailureCount", failureCount.intValue());

						hostFilter.setUrls(hostFilter.getDefaultUrls(-1L));
					}

					return result;
				}

				return result;
			}
			else {
				try
				{
					MessageParams mp = new MessageParams(this);

					mp.endpoint = endpoint;
					mp.tag = tag;

					SendMessageTask request = new

						SendMessageTask(this);
					request.execute(mp);
				}
				catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	public String sendHeartbeat(Boolean enableThrottle)
	{
		return sendRequest(enableThrottle, new HeartbeatRequest());
	}

	public String sendParams(LinkedHashMap args)
	{
		return sendRequest(false, new ParamsRequest(args));
	}

	// Send a test result unless the client is passive or the configured filters exclude it.
	public String sendFilteredRequest
		(Boolean enableThrottle,
		 Long inMethod,
		 String googleLocation,
		 String testType,
		 Session session,
		 TestResult result)
	{
		String locations;
		// A passive client reports success (1000) without contacting the server.
		if (!appContext.getClientMode().isActive(false))
		{
			locations =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(1000L) + "," +
					"\"mes\":\"Passive client\"" +
					"}}";

		}
		else
			if (appContext.getConfig().getString(211).
			equalsIgnoreCase("finals") &&
			result.state.longValue() == 0L)
		{
			locations =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2005L) + "," +
					"\"mes\":\"Filtered due to state\"" +
					"}}";

		}
		else
			if (appContext.getConfig().getString(212).
			equalsIgnoreCase("market") &&
			result.type.intValue() == 0)
		{
			locations =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2005L) + "," +
					"\"mes\":\"Filtered due to type\"" +
					"}}";
		}
		else {
			ArrayList regions = appContext.getConfig().
				getList(213);

			if (regions.size() > 0 &&
				!appContext.getRegions().contains(regions,
					session.latitude, session.longitude))
			{
				locations =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(2005L) + "," +
						"\"mes\":\"Filtered due to region\"" +
						"}}";

			}
			else {
				String ssidPattern = appContext.getConfig().
					getString(214);

				// matches() requires the pattern to cover the whole SSID, not just a part of it.
				if (ssidPattern.length() > 0 &&
					!Pattern.compile(ssidPattern).
					matcher(session.ssid).
					matches())
				{
					locations =
						"{\"msg\":{" +
							"\"mid\":" + NumberUtil.formatId(2005L) + "," +
							"\"mes\":\"Filtered due to SSID\"" +
							"}}";

				}
				else {
					// Filter by bytes if configured to
					if (appContext.getConfig().getBoolean(215))
					{
						// With config value 215 on, results with no byte change or a duration
						// under 1000 are dropped as 2005.
						if (result.endBytes.longValue() - result.startBytes.longValue() == 0L)
						{
							return
								"{\"msg\":{" +
									"\"mid\":" + NumberUtil.formatId(2005L) + "," +
									"\"mes\":" +
										"\"Filtered due to zero bytes\"" +
									"}}";
						}
						if (result.endTime - result.startTime < 1000L)
						{
							return
								"{\"msg\":{" +
									"\"mid\":" + NumberUtil.formatId(2005L) + "," +
									"\"mes\":" +
										"\"Filtered due to zero time\"" +
									"}}";
						}
					}

					locations = sendRequest(
						enableThrottle,
						new AppSection(
							inMethod,
							googleLocation,
							testType,
							session,
							result));
				}
			}
		}

		return locations;
	}

	// Take the queued "transaction" response, check it and notify its endpoint.
	public QueuedRequest takePendingTransaction()
	{
		QueuedRequest completedCall = takeCallByType("transaction");

		if (completedCall != null)
		{
			// An empty queued response becomes 1001 before the success check, so the endpoint gets
			// onFailure.
			if (completedCall.response.
				length() == 0)
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getString("no_response_from_server",
							"No response from server. Try again later.") + "\"" +
						"}}";

			}
			else
				if (!checkResponse(
					completedCall.request.url,
					completedCall.request.body,
					completedCall.response,
					completedCall.responseHeader,
					Long.valueOf(0L)))
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getString("invalid_response_from_server",
							"Invalid response from server.") + "\"" +
						"}}";
			}

			if (getMessageId(completedCall.response).longValue() ==
				1000L)
			{
				completedCall.request.endpoint.onSuccess(appContext,
					completedCall.response);
			}
			else {
				completedCall.request.endpoint.onFailure(appContext,
					completedCall.response);
			}
		}

		return completedCall;
	}

	public String sendPayload(String url, String payload,
							  String messageId,
							  String signature)
	{
		return sendRequest(false,
			new PayloadRequest(
				url,
				payload,
				messageId,
				signature));
	}

	public String sendTypedRequest(String type,
								   String filter)
	{
		return sendRequest(false, new TypedRequest(type, filter));
	}

	// Send the activity message unless the user opted out.
	public String sendSession()
	{
		String result;

		// Flag 1024 set means the user opted out; 2006 is returned without contacting the server.
		if (FeatureFlags.isSet(1024L).booleanValue())
		{
			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2006L) + "," +
					"\"mes\":\"Not sent, Opted out by user\"" +
					"}}";

		}
		else {
			result = sendRequest(false,

				new ActivityRequest());
		}

		return result;

	}

	// Start a background task to upload pending scans when there are any.
	public void startBackgroundFlush()
	{
		// Flag 64 set disables scan uploads entirely.
		if (FeatureFlags.isSet(64L))
		{
		}
		else if (appContext.getScanStore().
			getPending().size() > 0 ||
			appContext.getIpStore().
				getPending().size() > 0)
		{
				try
				{
					PostScansTask task = new PostScansTask(this);

					// executeOnExecutor exists from API 11, where plain execute() runs tasks one
					// after another; the thread pool lets this upload run alongside other tasks.
					if (Build.VERSION.SDK_INT >= 11)
					{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						task.execute();
					}
				}
				catch (RejectedExecutionException rex) {
				}
				catch (Exception ignored) {

				}
		}
	}

	// Upload pending scans until none are left or a send fails; a disabled message type discards them.
	public void flushPendingRequests()
	{
			try
			{
				if (FeatureFlags.isSet(64L))
				{
				}
					else
				{
					ArrayList scans =
						appContext.getScanStore().getPending();

					ArrayList serverIps =
						appContext.getIpStore().getPending();

					// Pending lists are re-read after each send, so the loop ends once the stores
					// report nothing left.
					while (scans.size() > 0 ||
						serverIps.size() > 0)
					{
						if (appContext.getApproval().isPending())
						{

							Logger.log("Waiting for approval to " +
								"finish initializing");
						}
						else {

							try
							{
								String sres = sendRequest(
									false,
									new ScanSection(
										scans,
										serverIps));

								// An empty response stops the loop and keeps the pending items for
								// a later flush.
								if (sres.length() == 0)
								{
									break;
								}
								else {
									Long sresId = getMessageId(sres);

									// 2012 means the message type is disabled, so pending scans
									// are discarded rather than retried.
									if (sresId.longValue() == 2012L)
									{
										appContext.getScanStore().clear();
										appContext.getIpStore().clear();
										appContext.getScanState().reset();
										break;

									}
									else if (sresId.longValue() != 1000L)
									{
										// Any other non-success keeps the items for a later flush.
										break;
									}
								}
							}
							catch (Exception ex)
							{
								Logger.error(ex);

								// An exception while sending also discards pending scans, so a bad
								// item cannot block every later flush.
								appContext.getScanStore().clear();
								appContext.getIpStore().clear();
								appContext.getScanState().reset();
								break;
							}

							// A one-second pause separates consecutive uploads.
							Thread.sleep(1000);

							scans = appContext.getScanStore().
								getPending();

							serverIps = appContext.getIpStore().
								getPending();
						}
					}
				}
			}
			catch (InterruptedException iex)
			{
			}
			catch (Exception ex)
			{
				Logger.error(ex);
			}
	}

	public void sendPreapproval(
		final Double lat,
		final Double lng,
		final Long accuracy,
		final Integer altitude,
		final Long heading,
		final Integer speed,
		final JSONArray cells)
	{
		// Sent with throttling on, so a background task handles it; the tagged response is queued
		// for isPreapprovalPending and takePreapproval.
		sendTagged(true,
			new PreapprovalRequest(
				lat,
				lng,
				accuracy,
				altitude,
				heading,
				speed,
				cells),
			"preapproval");
	}

	public Boolean isPreapprovalPending()
	{
		return hasCallByType("preapproval");
	}

	// Take the queued "preapproval" response, check it and notify its endpoint.
	public QueuedRequest takePreapproval()
	{
		// Returns null when no preapproval response is queued; otherwise the endpoint is notified
		// exactly once here.
		QueuedRequest completedCall = takeCallByType("preapproval");

		if (completedCall != null)
		{
			if (completedCall.response.
				length() == 0)
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getString("no_response_from_server",
							"No response from server. Try again later.") + "\"" +
						"}}";

			}
			else
				if (!checkResponse(
					completedCall.request.url,
					completedCall.request.body,
					completedCall.response,
					completedCall.responseHeader,
					Long.valueOf(0L)))
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getString("invalid_response_from_server",
							"Invalid response from server.") + "\"" +
						"}}";
			}

			if (getMessageId(completedCall.response).longValue() ==
				1000L)
			{
				completedCall.request.endpoint.onSuccess(appContext,
					completedCall.response);
			}
			else {
				completedCall.request.endpoint.onFailure(appContext,
					completedCall.response);
			}
		}

		return completedCall;
	}
}
