/*
 * Builds, signs, optionally encrypts and POSTs JSON messages to a server, then checks the replies
 * and acts on them. sendTagged is the hub. It answers with a locally built {"msg":{"mid","mes"}}
 * reply when the device is idle, a token error is set, there is no network, the message window is
 * full or required identifiers are missing. Otherwise it tries each URL from the UrlPolicy through
 * postRequest and saves counters, send log and failure count in settings. Tagged replies wait in
 * pending under the SERVER_HTTP lock until a take method rechecks them. processResponse syncs
 * ServerClock, adopts key and IV settings and stores server actions.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;
import android.os.Build;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;
import javax.net.ssl.SSLHandshakeException;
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
	/**
	 * Busy flag read by getPaused. fetchUrl, postRequest, downloadBytes and setPaused set it to
	 * true, and only resetPaused clears it.
	 */
	private Boolean busy = false;
	/**
	 * Read by getSending. It starts true, setPaused copies its argument here, resetPaused clears
	 * it, and downloadBytes sets it after a 200 or 404 body has been read.
	 */
	private Boolean sending = true;
	/**
	 * Last contacted value that setContactedServer has logged and announced. Because it starts at
	 * false, the first call with true logs and records the contact even when contactedServer was
	 * already true from settings.
	 */
	private Boolean contactNotified = false;
	// Whether the server has been contacted before.
	private Boolean contactedServer = false;
	/**
	 * Applied to each fetchUrl and postRequest connection whose URL the host filter does not
	 * exclude; downloadBytes never uses it.
	 */
	private ConnectionConfigurer connectionConfigurer = null;
	/**
	 * Cookies are added to each fetchUrl and postRequest request before it is sent and stored from
	 * the reply after connecting; an error in either step is logged and the request goes on.
	 */
	private CookieStore cookieStore = null;
	// Server URL list and failover state.
	private UrlPolicy hostFilter = null;
	// Time of the last server contact.
	private Long lastContactTime = 0L;
	// Token error that blocks every request while it is set.
	private String tokenError = "";


	/**
	 * Smallest gap in milliseconds between two sync requests from verifyTime.
	 */
	private Long verifyIntervalMs = 60000L;

	// Server encryption state.
	private Boolean keysLoaded = false;
	/**
	 * Key read by signRequest and sendTagged; an empty string means the signature is a hash and
	 * bodies go out unencrypted.
	 */
	private String serverKey = "";
	/**
	 * Sent as the x-bxkid header; "0" goes with an empty key, since setServerKey always resets the
	 * two together.
	 */
	private String serverKeyId = "0";
	/**
	 * Built by updateKeyIv before each send attempt and sent as x-bxkiv; it stays "" while IVs are
	 * switched off and is kept only in memory.
	 */
	private String serverKeyIv = "";
	/**
	 * Switch driven by the "kiv" reply field through setKeyIvValid; while it is false updateKeyIv
	 * clears the IV instead of building one.
	 */
	private Boolean keyIvValid = false;
	/**
	 * Advanced and saved before each IV is built, so two IVs built at the same clock value still
	 * differ; it starts at 1000 and only grows.
	 */
	private Long keyIvCounter = 1000L;

	// Consecutive failed sends.
	protected Integer failureCount = 0;


	/**
	 * Running total of what the fetch and post methods read: characters per line, without line
	 * breaks, for text replies, and bytes for downloadBytes; resetBytesRead sets it back to zero.
	 */
	private Long bytesRead = 0L;

	/**
	 * Only builds the helpers; persisted values arrive later, through getAppToken or an explicit
	 * loadSettings call.
	 */
	public ApiClient(AppContext2 app)
	{
		try
		{
			appContext = app;

			// The build version from BuildInfo is appended after "Bx/" to the fixed browser-style
			// prefix; fetchUrl and postRequest use this string whenever the caller passes an empty
			// user agent.
			userAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 4 Build/KRT16H) AppleWebKit/537.36 (KHTML, like Gecko) " +
				"Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36; Bx/" + BuildInfo.getVersion();

			connectionConfigurer = new ConnectionConfigurer();
			cookieStore = new CookieStore();
			hostFilter = new UrlPolicy(app);
		}
		catch (Exception ex)
		{
			// A failure here is only logged, so any helper not yet built stays null.
			Logger.error(ex);
		}
	}

	// Load the persisted token and message statistics once.
	public void loadSettings()
	{
		// Guarded by enabled, which starts true and is cleared after one load. fetchUrl and
		// postRequest set it back to true after each successful 200 or 404 read, so the next call
		// reads every value below from settings again.
		if (enabled)
		{
			// Each read passes the current field as its default, so a key missing from settings
			// keeps the in-memory value. The message counters and log are replaced by their saved
			// copies, which sendTagged writes after every attempt.
			appToken = appContext.getSettings().getString("AppToken", appToken);
			contactedServer = appContext.getSettings().getBoolean("HasContactedServer", contactedServer);
			messageCount = appContext.getSettings().getInt("SendMessageCount", messageCount);
			messageBytes = appContext.getSettings().getLong("SendMessageBytes", messageBytes);
			windowStart = appContext.getSettings().getLong("SendMessageTicks", windowStart);
			sendLog = appContext.getSettings().getString("SendMessageDetails", sendLog);
			failureCount = appContext.getSettings().getInt("SendFailureCount", failureCount);

			enabled = false;
		}
	}

	// Save the application token used to sign requests.
	public void setAppToken(String newAppToken)
	{
		appToken = newAppToken;
		// A new token ends the refusal that an earlier token error set.
		tokenError = "";
		// Saved at once so loadSettings finds the new token later; an empty token is stored as
		// given and getAppToken refuses it on its next use.
		appContext.getSettings().setString("AppToken", appToken);
		appContext.getSettings().save();
		Logger.log("App token set");
	}

	// Return the stored app token, failing when it is missing or contains characters that would break the signed input.
	public String getAppToken()
	{
		// The one-time settings load runs first, so a token saved in an earlier run is in place
		// before the checks.
		loadSettings();

		// Either failure records tokenError, which makes sendTagged answer 9999 for every request
		// while it is set.
		if (appToken.length() == 0)
		{
			tokenError = "Missing app token";
			throw new AppTokenException(this, tokenError);
		}

		// The token is joined into the "token,type,id" signing input, and these five characters
		// are refused; for example "ab;c" records "Malformed app token" and throws.
		if (appToken.contains("[") ||
			appToken.contains("]") ||
			appToken.contains("&") ||
			appToken.contains(";") ||
			appToken.contains("%"))
		{
			tokenError = "Malformed app token";
			throw new AppTokenException(this, tokenError);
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
		// Returns the value before the increment: with counter at 99999 it returns "99999" and the
		// next call returns "1". The counter is not saved, so each new ApiClient starts again at
		// 1.
		String next = counter.toString();

		counter++;
		if (counter > 99999)
		{
			counter = 1;
		}

		return next;
	}

	Endpoint callback = null;

	ArrayList completedCalls = new ArrayList();
	// Responses of tagged requests waiting to be picked up.
	ArrayList pending = new ArrayList();

	// Sign the token, message type and message id, encrypting with the server key when one is set.
	public String signRequest(Long type, String content)
	{
		// Stays "" when hashing or encryption throws; sendTagged still posts with that empty
		// signature, and postRequest then leaves out the x-bandwidthx header.
		String result = "";
		// getAppToken() runs outside the try below, so an AppTokenException escapes signRequest
		// and any send that calls it, and it leaves tokenError set.
		String input = getAppToken() + "," + type.toString() + "," + content;

		try
		{
			// With token "abc", type 7 and message id "12" the input is "abc,7,12". With no key
			// its hash is the signature; with a key it is encrypted using the IV that updateKeyIv
			// built just before, the same IV sent in x-bxkiv.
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
		// keysLoaded turns true only when all four reads succeed; an exception leaves it false
		// with the fields read so far, so the next getter tries the whole load again.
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
					getLong("ServerKeyIvCounter", keyIvCounter);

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
		// Loads first because keysLoaded is set true at the end; without the load, keyIvValid and
		// keyIvCounter would keep their defaults for good.
		ensureServerKeyLoaded();

		try
		{
			if (newServerKey.length() > 0)
			{
				// Round-trip test: the candidate key encrypts a fixed test text without an IV and
				// must decrypt it back to the same text; a mismatch or any exception falls back to
				// no key.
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

		// An empty key or an empty id both mean no encryption: key "" with id "0", the same pair a
		// failed test gives.
		if (newServerKey.length() == 0 ||
			newServerKeyId.length() == 0)
		{
			newServerKey = "";
			newServerKeyId = "0";
		}

		serverKey = newServerKey;
		serverKeyId = newServerKeyId;

		// Written with the same extra flag that ensureServerKeyLoaded reads them with.
		appContext.getSettings().setString("XServerKey",
			serverKey, true);
		appContext.getSettings().setString("XServerKeyId",
			serverKeyId, true);
		appContext.getSettings().save();

		keysLoaded = true;
	}

	// Advance the IV counter and build a 16-character IV from it and the current time, or clear the IV when IVs are off.
	public void updateKeyIv()
	{
		if (getKeyIvValid())
		{
			// The counter is saved before the IV is built, so after a restart the IVs continue
			// from a higher counter.
			keyIvCounter++;

			appContext.getSettings().setLong("ServerKeyIvCounter", keyIvCounter);
			appContext.getSettings().save();

			// Example: counter 1001 is "3e9" and a clock value of 255 is "ff", giving "3e9ff";
			// doubling gives 10 and then 20 characters, and cutting to 16 leaves
			// "3e9ff3e9ff3e9ff3".
			serverKeyIv = Long.toHexString(keyIvCounter) +
				Long.toHexString(ServerClock.now());

			// The doubling loop would never end on an empty string, so it runs only when there is
			// text to repeat.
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
		// Returns the IV from the latest updateKeyIv without building a new one, so a fresh IV
		// needs updateKeyIv first, as sendTagged does before each attempt.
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

		// The switch is saved and the IV rebuilt at once: switching on advances the counter,
		// switching off clears the IV.
		keyIvValid = value;

		appContext.getSettings().setBoolean("ServerKeyIv", keyIvValid);
		appContext.getSettings().save();

		updateKeyIv();
	}

	public Long getLastContactTime()
	{
		// Set at the end of each processResponse call that handles a parsed reply without an
		// exception; 0 until then.
		return lastContactTime;
	}

	// Return the log of recent sends.
	public String getMessageDetails()
	{
		return sendLog;
	}

	// Log of recent sends, one line per message.
	protected String sendLog = "";

	// Messages and bytes sent in the current counting window.
	protected Integer messageCount = 0;
	protected Long messageBytes = 0L;

	// Maximum length of the send log.
	private Long maxSendLogLength = 50000L;

	// Start of the current counting window.
	protected Long windowStart = 0L;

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

	public String findUrl(Long type, String content)
	{
		return hostFilter.findUrl(type, content);
	}

	public void clearUrlSession()
	{
		// Clears the host filter's override by setting it to an empty string.
		hostFilter.setOverride("");
	}

	public String getUrl(Long type)
	{
		// Asks the host filter for position 0 of its entries for this type.
		return hostFilter.getUrl(type, 0);
	}

	// Check that the identifiers the server requires are known before sending; some message types are always allowed.
	public Boolean isAllowedRequest(Endpoint endpoint)
	{
		Boolean result = true;

		// Parameter 125 holds short codes that are tested with contains. An empty value, or
		// exactly "tok", allows every request; otherwise message types 0, 36, 18, 6, 38 and 20
		// pass regardless.
		String allowed = appContext.getParameters().getString(125);

		if (allowed.length() > 0 && !allowed.equals("tok"))
		{
			Long type = endpoint.getType();

			if (type != 0L &&
				type != 36L &&
				type != 18L &&
				type != 6L &&
				type != 38L &&
				type != 20L)
			{
				if (allowed.contains("nop"))
				{
					// "nop" refuses every other type. Otherwise the codes are checked in turn and
					// the first one whose value is missing refuses: "phn,did" with an empty phone
					// number gives false without looking at the device id.
					result = false;
				}
				else {
					if (allowed.contains("phn") &&
						appContext.getDeviceInfo().getPhoneNumber().length() == 0)
					{
						result = false;
					}
					else
						if (allowed.contains("mnc") &&
							appContext.getDeviceInfo().getNetworkOperator().length() < 3)
					{
						// "mnc" needs at least three characters of network operator, while the
						// other codes only need a non-empty value.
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

	public String sendRequest(Boolean inBackground, Endpoint apiEndpoint)
	{
		// An empty tag means the reply is only returned and never queued.
		return sendTagged(inBackground, apiEndpoint, "");
	}

	// Send the endpoint's message now and return the response, or hand it to a background task when requested.
	// A non-empty tag queues the response for later pickup.
	public String sendTagged(Boolean inBackground, Endpoint endpoint, String tag)
	{
		// The checks below run on the calling thread, before any background task starts.
		String result = "";

		// While diagnostics run on an unmetered connection, or when limits are exempt, the count
		// and byte limits below are skipped; the other checks still apply.
		Boolean isDiagnosing = appContext.getDiagnostics().isActive() &&
			appContext.getConnectivity().isUnmetered();
		Boolean isExempt = appContext.getLimits().isExempt();

		// The checks run in a fixed order and the first match wins: idle 2011, token error 9999,
		// no network 2013, count or byte limit 2014, missing identity 2015. Each answer is built
		// locally in the same {"msg":{"mid","mes"}} shape as a server reply, so callers read it
		// the same way.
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
		else if (tokenError.length() > 0)
		{
			Logger.log("SVR Request (TOK): \"" + endpoint.getName() +
				"\" " + tokenError);

			result =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(9999L) + "," +
					"\"mes\":\"" + tokenError + "\"" +
					"}}";
		}
		else
			if (appContext.getDeviceInfo().getNetworkType() == 0L &&
				!appContext.getTunnel().isConnected())
		{
			// No network means a network type of 0 while the tunnel is also not connected; either
			// one alone lets the request through.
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
			if (!isDiagnosing &&
				!isExempt &&
				messageCount >= appContext.getParameters().
					getInt(119) &&
				windowStart >= ServerClock.now() -
					appContext.getParameters().getLong(121))
		{
			// Example: with parameter 119 at 100 and parameter 121 at 3600000, a window that began
			// 1000000 clock units ago and holds 100 messages refuses with 2014. Once windowStart
			// lies further back than parameter 121, the test fails, the message goes out and the
			// window restarts after the send.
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
			if (!isDiagnosing &&
				!isExempt &&
				messageBytes >= appContext.getParameters().
					getLong(120) &&
				windowStart >= ServerClock.now() -
					appContext.getParameters().getLong(121))
		{
			// The byte limit compares messageBytes, which adds request and reply characters, with
			// parameter 120, using the same window test as the count limit.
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
			// isAllowedRequest makes this decision; mid 2015 marks the missing identifier case.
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
			// In the background, the message goes to a task and this method returns an empty
			// string; start errors are dropped.
			if (!inBackground)
			{
				// The tunnel is prepared once, before any URL is tried.
				appContext.getTunnel().prepare();

				// The host filter supplies the ordered URLs for this type; an empty list skips the
				// loop and the method returns "".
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
						return
							"{\"msg\":{" +
								"\"mid\":" + NumberUtil.formatId(2012L) + "," +
								"\"mes\":\"Message type disabled\"" +
								"}}";
					}

					// A new IV, message id and signature are made for each URL attempt, so a retry
					// never reuses them. The IV comes first because signRequest, the body
					// encryption and the x-bxkiv header all read it.
					updateKeyIv();

					String messageId = nextMessageId();

					String signature = signRequest(
						endpoint.getType(),
						messageId);
					// The key, key id and IV are captured here, so encryption, decryption and the
					// queued call all use the values in force when this attempt began, even if
					// isValidResponse adopts a new key from this reply.
					String encryptionKey = getServerKey();
					String keyId = getServerKeyId();
					String encryptIv = getKeyIv();

					JSONObject payload;
					String request;

					try
					{
						// The body's "mid" is the endpoint type and "msq" the message id; the
						// endpoint then adds its own fields through addPayload.
						payload = buildRequestBody(
							messageId,
							signature,
							endpoint.getType(),
							endpoint.getName(),
							endpoint.getEmail(),
							endpoint.getUserName(),
							endpoint.getPassword(),
							endpoint.getCountryCode(),
							endpoint.getLatitude(),
							endpoint.getLongitude(),
							endpoint.getAccuracy());

						// A false from addPayload ends the whole send with 2005 and no later URL
						// is tried.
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
							// Logging and the failure callback are each wrapped so a second error
							// cannot escape; onFailure receives "" on the first URL, or the
							// previous attempt's reply on a later one.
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
							// Any other exception while building the body gets the same treatment
							// and the same 2002 reply.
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

					// Logged before encryption, so the debug log shows the sanitized plain
					// request.
					logRequest(endpoint.getName(), url, request);

					String body;

					try
					{
						// With a key the body is encrypted with the captured IV; if encryption
						// throws, the plain request is sent, still with the key id and IV headers.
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

					// maxRedirects is 0 here, so a 3xx reply with a Location header ends as 2008
					// "Too many server redirects" instead of being followed. The trimmed reply may
					// be ciphertext, plain JSON, or an error built by postRequest.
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
						// postRequest's own error replies are plain JSON; if decrypting such text
						// throws, the catch keeps it unchanged so its mid can still be read.
						if (encryptionKey.length() > 0)
						{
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
					if (windowStart < ServerClock.now() -
						appContext.getParameters().
							getLong(121))
					{
						// The window restarts only here, after a send: with parameter 121 at
						// 3600000, a window begun 4000000 units ago resets count and bytes to zero
						// before this message is counted.
						messageCount = 0;
						messageBytes = 0L;
						windowStart = ServerClock.now();
					}

					// postRequest builds 2002, 2003, 2004 and 2010 for an unreachable server, a
					// timeout, a bad status code and failed certificate or host name checks, and
					// those attempts do not count. A counted message adds both lengths: a 300
					// character request with a 120 character reply adds 420.
					Long resultId = getMessageId(result);

					// Only messages that reached the server count against the limits.
					if (resultId != 2002L &&
						resultId != 2004L &&
						resultId != 2003L &&
						resultId != 2010L)
					{
						messageCount++;
						messageBytes +=
							(request.length() +
								result.length());
					}

					// Append a line to the send log, keeping the log within its maximum length.
					try
					{
						// Columns are padded with spaces to 18, 4, 20, 30, 15 and 15 characters:
						// time, request mid, quoted name, host, result code and sent length,
						// followed by the received length.
						String stamp =
							NumberUtil.formatTime(ServerClock.now(), false);

						// getMessageId reads the request's "mid", which buildRequestBody sets to
						// the endpoint type, so this column shows the type and not the msq message
						// id.
						String id = getMessageId(request).toString();

						String name = "\"" + endpoint.getName() + "\"";

						String nextUrl = extractHost(url);

						String code = "result " + getMessageId(result).toString();

						String ins = "sent " +
							Integer.toString(request.length());

						String outs = "received " +
							Integer.toString(result.length());

						sendLog =
							sendLog +
								(sendLog.length() > 0 ? "\r\n" : "") +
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

						// At most ten of the oldest lines are dropped per send while the log is
						// over 50000 characters; when no line break follows the first character
						// the trim stops, so one very long line stays.
						for (Integer x = 10; sendLog.length() > maxSendLogLength && x > 0; x--)
						{
							Integer linePos = sendLog.
								indexOf("\r\n");

							if (linePos > 0)
							{
								sendLog =
									sendLog.substring(linePos + 2);
							}
							else {
								break;
							}
						}
					}
					catch (Exception ignored) {
					}

					// Counters, window start and log are saved after every attempt, including one
					// that is about to move on to the next URL.
					appContext.getSettings().setInt("SendMessageCount", messageCount);
					appContext.getSettings().setLong("SendMessageBytes", messageBytes);
					appContext.getSettings().setLong("SendMessageTicks", windowStart);
					appContext.getSettings().setString("SendMessageDetails", sendLog);
					appContext.getSettings().save();

					// Any mid below 2000 counts as usable. A reply that is not JSON reads as mid 0
					// and so also counts as usable, and no further URL is tried for it.
					Boolean isValidResult = getMessageId(result) < 2000L;

					// On failure, move on to the next URL while there is one.
					if (!isValidResult &&
						ix < urls.size() - 1)
					{
						ix++;
						continue;
					}

					// An empty reply becomes 1001 with the localized text. Otherwise
					// isValidResponse runs processResponse, which also syncs the clock, adopts
					// keys and stores actions; a false turns the reply into 1001, and a 9999 mid
					// there throws AppTokenException out of this method.
					if (result.length() == 0)
					{
						result =
							"{\"msg\":{" +
								"\"mid\":" + NumberUtil.formatId(1001L) + "," +
								"\"mes\":\"" +
								appContext.getStrings().
									getStringOrDefault("no_response_from_server", "No response from server. Try again later.") + "\"" +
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
									getStringOrDefault("invalid_response_from_server", "Invalid response from server.") + "\"" +
								"}}";
					}

					// Only mid 1000 counts as success; every other value, including the 1001 set
					// above and a mid of 0, goes to onFailure and adds one to failureCount.
					if (getMessageId(result) == 1000L)
					{
						endpoint.onSuccess(appContext,
							result);

						// The count is saved only when it drops from a non-zero value, so a
						// success after a success writes nothing.
						if (failureCount > 0)
						{
							failureCount = 0;
							appContext.getSettings().setInt("SendFailureCount", failureCount);
							appContext.getSettings().save();
						}
					}
					else
					{
						endpoint.onFailure(
							appContext,
							result);

						failureCount++;
						appContext.getSettings().setInt("SendFailureCount", failureCount);
						appContext.getSettings().save();
					}

					// Keep tagged responses so their callers can pick them up later.
					if (tag.length() > 0)
					{
						Logger.log("Http " + tag + " response");

						// The queued call keeps endpoint, URL, plain request, reply and the
						// headers postRequest stored for this URL; a take method later runs
						// processResponse and the endpoint callbacks on it once more.
						HttpRequest details = new HttpRequest(this);

						details.target = endpoint;
						details.method = HttpMethod.POST;
						details.url = url;
						details.requestBody = request;

						QueuedRequest call = new QueuedRequest(this);

						call.request = details;
						call.response = result.trim();
						call.responseHeader = getResponseHeader(details.url);
						call.tag = tag;
						// The key in force for this attempt is kept with the call.
						call.key = encryptionKey;
						call.queuedTime = ServerClock.now();

						try
						{
							// The SERVER_HTTP lock guards pending, which takeCallByType and
							// hasCallByType read under the same lock.
							DbLock.acquire(LockType.SERVER_HTTP);
							pending.add(call);
						}
						finally
						{
							DbLock.release(LockType.SERVER_HTTP);
						}
					}

					if (isValidResult &&
						ix > 0)
					{
						// A usable reply from any URL after the first is passed to the host
						// filter's promote for this type.
						hostFilter.promote(endpoint.getType(), url);
					}

					// When failures reach parameter 159 the count is zeroed and the host filter's
					// list is replaced by its default list for type -1.
					if (failureCount >= appContext.getParameters().
						getInt(159))
					{
						Logger.log("SVR Reset urls after too many failures");

						failureCount = 0;
						appContext.getSettings().setInt("SendFailureCount", failureCount);

						hostFilter.setUrls(hostFilter.getDefaultUrls(-1L));
					}

					// The loop only continues through the retry branch above; every other path
					// returns this attempt's reply.
					return result;
				}

				return result;
			}
			else {
				try
				{
					// The endpoint and the tag travel to SendMessageTask inside MessageParams.
					MessageParams mp = new MessageParams(this);

					mp.target = endpoint;
					mp.payload = tag;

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

	public String sendHeartbeat(Boolean inBackground)
	{
		return sendRequest(inBackground, new HeartbeatRequest());
	}

	public String sendParams(LinkedHashMap args)
	{
		return sendRequest(false, new ParamsRequest(args));
	}

	// Send a test result unless the client is passive or the configured filters exclude it.
	public String sendFilteredRequest
		(Boolean inBackground,
		 Long inMethod,
		 String googleLocation,
		 String testType,
		 Session session,
		 TestResult result)
	{
		String reply;
		// A passive client gets a local mid 1000, which callers testing for 1000 treat as success
		// although nothing is sent.
		if (!appContext.getClientMode().isActive(false))
		{
			reply =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(1000L) + "," +
					"\"mes\":\"Passive client\"" +
					"}}";

		}
		else
			if (appContext.getParameters().getString(211).
			equalsIgnoreCase("finals") &&
			result.state == 0L)
		{
			// Parameter 211 set to "finals", in any letter case, drops results whose state is 0;
			// parameter 212 set to "market" drops results of type 0. Every filtered answer uses
			// mid 2005.
			reply =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2005L) + "," +
					"\"mes\":\"Filtered due to state\"" +
					"}}";

		}
		else
			if (appContext.getParameters().getString(212).
			equalsIgnoreCase("market") &&
			result.type == 0)
		{
			reply =
				"{\"msg\":{" +
					"\"mid\":" + NumberUtil.formatId(2005L) + "," +
					"\"mes\":\"Filtered due to type\"" +
					"}}";
		}
		else {
			ArrayList regions = appContext.getParameters().
				getList(213);

			// A non-empty region list in parameter 213 requires the session's position to lie
			// inside it, as the region filter's contains decides.
			if (regions.size() > 0 &&
				!appContext.getRegionFilter().contains(regions,
					session.latitude, session.longitude))
			{
				reply =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(2005L) + "," +
						"\"mes\":\"Filtered due to region\"" +
						"}}";

			}
			else {
				String ssidPattern = appContext.getParameters().
					getString(214);

				// Parameter 214 is a regular expression that must match the whole SSID because
				// matches() is used: "Home.*" accepts "HomeNet" but not "MyHomeNet". An invalid
				// pattern throws PatternSyntaxException out of this method.
				if (ssidPattern.length() > 0 &&
					!Pattern.compile(ssidPattern).
					matcher(session.ssid).
					matches())
				{
					reply =
						"{\"msg\":{" +
							"\"mid\":" + NumberUtil.formatId(2005L) + "," +
							"\"mes\":\"Filtered due to SSID\"" +
							"}}";

				}
				else {
					// Filter by bytes if configured to
					if (appContext.getParameters().getBoolean(215))
					{
						// With parameter 215 on, results with no byte difference, or with less
						// than 1000 between end and start time, are dropped before any send.
						if (result.endBytes - result.startBytes == 0L)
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

					// Every filter passed, so the result goes out as an AppSection through
					// sendRequest.
					reply = sendRequest(
						inBackground,
						new AppSection(
							inMethod,
							googleLocation,
							testType,
							session,
							result));
				}
			}
		}

		return reply;
	}

	// Take the queued "transaction" response, check it and notify its endpoint.
	public QueuedRequest takePendingTransaction()
	{
		// The recheck passes a timeSent of 0, so processResponse leaves the server clock alone for
		// queued replies; a 9999 reply throws AppTokenException out of this method. The endpoint
		// callback then runs on the rechecked reply.
		QueuedRequest completedCall = takeCallByType("transaction");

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
							getStringOrDefault("no_response_from_server",
							"No response from server. Try again later.") + "\"" +
						"}}";

			}
			else
				if (!processResponse(
					completedCall.request.url,
					completedCall.request.requestBody,
					completedCall.response,
					completedCall.responseHeader,
					0L))
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getStringOrDefault("invalid_response_from_server",
							"Invalid response from server.") + "\"" +
						"}}";
			}

			if (getMessageId(completedCall.response) ==
				1000L)
			{
				completedCall.request.target.onSuccess(appContext,
					completedCall.response);
			}
			else {
				completedCall.request.target.onFailure(appContext,
					completedCall.response);
			}
		}

		return completedCall;
	}

	public String sendPayload(String url, String payload,
							  String messageId,
							  String signature)
	{
		// Wraps URL, payload, id and signature in a PayloadRequest and sends it through the full
		// sendTagged path, unlike the six-argument overload that posts directly.
		return sendRequest(false,
			new PayloadRequest(
				url,
				payload,
				messageId,
				signature));
	}

	// POST a server message body, with its signature, key id and IV headers.
	public String sendPayload(String url, String body, Integer maxRedirects, String signature, String keyId, String iv)
	{
		// Posts with no extra headers, default timeouts, the body kept, the stored user agent,
		// debug logging on and SSL retry depth 0; with debug on, the reply comes back trimmed with
		// every '\r' turned into a space.
		return postRequest(url, body, null, maxRedirects, getDefaultConnectTimeout(), getDefaultReadTimeout(), true, "", signature, keyId, iv, true, 0);
	}

	// Tell the server that a push message arrived; the heartbeat goes out in the background.
	public void acknowledge()
	{
		// The heartbeat goes through sendTagged in the background, so its reply is not available
		// here.
		sendHeartbeat(true);
	}

	public void setInternetReachable(Boolean reachable)
	{
		appContext.getServerStatus().setInternetReachable(reachable);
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

		// Feature flag 1024 set means opted out; the local reply uses mid 2006 and nothing is
		// sent.
		if (FeatureFlags.isEnabled(1024L))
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
		// With feature flag 64 set nothing happens; otherwise a PostScansTask starts only when
		// scans or pending cell records exist.
		if (FeatureFlags.isEnabled(64L))
		{
		}
		else if (appContext.getScanRecords().
			getScans().size() > 0 ||
			appContext.getCellRecords().
				getPending().size() > 0)
		{
				try
				{
					PostScansTask task = new PostScansTask(this);

					// From Honeycomb on, the task runs on the shared thread pool instead of the
					// serial default executor; a rejected or failing start is dropped silently.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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
				if (FeatureFlags.isEnabled(64L))
				{
				}
					else
				{
					ArrayList scans =
						appContext.getScanRecords().getScans();

					ArrayList cells =
						appContext.getCellRecords().getPending();

					// Loops while either store holds records; while approval is pending it sleeps
					// a second and checks again without sending.
					while (scans.size() > 0 ||
						cells.size() > 0)
					{
						if (appContext.getApproval().isPending())
						{

							Logger.log("Waiting for approval to " +
								"finish initializing");
							Thread.sleep(1000);
						}
						else {

							try
							{
								// Each send carries the current scan and cell lists together. An
								// empty reply or any mid other than 1000 ends the loop and keeps
								// the records, except 2012 (message type disabled), which discards
								// all scans and cells and resets the last cell.
								String reply = sendRequest(
									false,
									new ScanSection(
										scans,
										cells));

								if (reply.length() == 0)
								{
									break;
								}
								else {
									Long replyId = getMessageId(reply);

									if (replyId == 2012L)
									{
										appContext.getScanRecords().removeAllScans();
										appContext.getCellRecords().clear();
										appContext.getScanState().resetLastCell();
										break;

									}
									else if (replyId != 1000L)
									{
										break;
									}
								}
							}
							catch (Exception ex)
							{
								Logger.error(ex);

								// An exception from the send also discards all records, so the
								// same data is not sent again.
								appContext.getScanRecords().removeAllScans();
								appContext.getCellRecords().clear();
								appContext.getScanState().resetLastCell();
								break;
							}

							// Waits a second between sends, then reads both lists again, so the
							// loop ends once the stores report nothing pending.
							Thread.sleep(1000);

							scans = appContext.getScanRecords().
								getScans();

							cells = appContext.getCellRecords().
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
				// An interrupt during a sleep ends the flush silently; any other error is logged.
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
		// Sent in the background, so a task handles it; the tagged response is queued for
		// isPreapprovalPending and takePreapproval.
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
		// True while a "preapproval" reply waits in pending; tags match ignoring case.
		return hasCallByType("preapproval");
	}

	// Take the queued "preapproval" response, check it and notify its endpoint.
	public QueuedRequest takePreapproval()
	{
		// Same recheck as takePendingTransaction for the "preapproval" tag: an empty reply or a
		// failed processResponse becomes 1001, and onSuccess runs only for 1000.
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
							getStringOrDefault("no_response_from_server",
							"No response from server. Try again later.") + "\"" +
						"}}";

			}
			else
				if (!processResponse(
					completedCall.request.url,
					completedCall.request.requestBody,
					completedCall.response,
					completedCall.responseHeader,
					0L))
			{
				completedCall.response =
					"{\"msg\":{" +
						"\"mid\":" + NumberUtil.formatId(1001L) + "," +
						"\"mes\":\"" +
						appContext.getStrings().
							getStringOrDefault("invalid_response_from_server",
							"Invalid response from server.") + "\"" +
						"}}";
			}

			if (getMessageId(completedCall.response) ==
				1000L)
			{
				completedCall.request.target.onSuccess(appContext,
					completedCall.response);
			}
			else {
				completedCall.request.target.onFailure(appContext,
					completedCall.response);
			}
		}

		return completedCall;
	}


    /**
     * Time of the last sync request from verifyTime; the initial 0 lets the first one through.
     */
    private Long lastVerifyTime = 0L;
    /**
     * Age in milliseconds, fifteen minutes, past which cleanupDiagnostics removes a stored
     * diagnostic.
     */
    private Long diagnosticMaxAgeMs = 900000L;

    // Send out key value
    public String sendKeyValue(String key, String value) {
        String result;

        result = sendRequest(false, new KeyValueRequest(key, value));

        // Finished
        return result;
    }


    public String sendDeviceInfo() {
        String keyResult = "";
        // Feature flag 128 set means opted out, answered locally with 2006.
        if (FeatureFlags.isEnabled(128L)) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new SpeedSection());
        }

        return keyResult;
    }

    // Send out a query for traders info
    public void sendTrader(Long since) {
        // Sent in the background under the "trader" tag, which isTraderPending and
        // pollTraderResponse look for.
        sendTagged(true, new TraderSection(since), "trader");
    }

    public Boolean isTraderPending() {
        return this.hasCallByType("trader");
    }

    public QueuedRequest pollTraderResponse() {
        // Same recheck as takePendingTransaction, for the "trader" tag.
        QueuedRequest queued = this.takeCallByType("trader");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.url, queued.request.requestBody, queued.response, queued.responseHeader, 0L)) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            if (this.getMessageId(queued.response) == 1000L) {
                queued.request.target.onSuccess(this.appContext, queued.response);
            } else {
                queued.request.target.onFailure(this.appContext, queued.response);
            }
        }

        return queued;
    }

    public String sendMessageId(Long messageId) {
        return this.sendRequest(false, new MessageIdRequest(messageId));
    }

    public void resendFeedbacks() {
        // Each stored feedback is sent synchronously through the full sendTagged path, and the
        // replies are not examined.
        Iterator<FeedbackEntry> it = this.appContext.getFeedbackStore().getFeedbacks().iterator();

        while(it.hasNext()) {
            FeedbackEntry feedback = (FeedbackEntry) it.next();

            // Send out via queue
            this.sendRequest(false, new FeedbackRequest(feedback));
        }

        // Too many unsent feedbacks, so remove them all
        if (this.appContext.getFeedbackStore().getFeedbacks().size() > 10) {
            // After the pass, a store still holding more than ten entries is emptied; ten or fewer
            // stay for a later call.
            Logger.debug("Too many feedbacks and unable to send them, so remove them");
            this.appContext.getFeedbackStore().removeAllFeedbacks();
        }
    }

    // Send out usage data to server
    public String sendUsage() {
        String result;

        // Check if the user opted out
        if (FeatureFlags.isEnabled(512L)) {
            // Yes
            result = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            // Feature flag 512 also governs sendTracking.
            result = this.sendRequest(false, new UsageRequest());
        }

        return result;
    }

    // Send out tracking data to server
    public String sendTracking(String trackingEvents) {
        String keyResult = "";
        if (FeatureFlags.isEnabled(512L)) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new TrackingRequest(trackingEvents));
        }

        return keyResult;
    }

    public String sendBatch(ArrayList requests) {
        return this.sendRequest(false, new BatchRequest(requests));
    }


    public String sendSettings() {
        return this.sendRequest(false, new SettingsRequest());
    }


    public String sendPushRegistration() {
        String keyResult = "";
        // Feature flag 256 set means opted out, answered locally with 2006.
        if (FeatureFlags.isEnabled(256L)) {
            keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2006L) + ",\"mes\":\"Not sent, Opted out by user\"}}";
        } else {
            keyResult = this.sendRequest(false, new PushRequest());
        }

        return keyResult;
    }

    public String sendAccountLookup(String emailAddress) {
        return this.sendRequest(false, new AccountLookupRequest(emailAddress));
    }


    public String sendFeatures() {
        return this.sendRequest(false, new FeaturesRequest());
    }

    public void cleanupDiagnostics() {
        try {
            // The SERVER_DIAGNOSTICS lock is held across both the sends and the cleanup, so it
            // stays taken while up to ten network requests run.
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
                            this.sendRequest(false, new DiagnosticRequest(storedDiagnostic));
                        } catch (Exception e) {
                        }

                        // The count grows after each attempt whether or not it succeeded, so at
                        // most ten are sent per call.
                        stored = stored + 1;
                        if (stored >= 10) break;
                    }
                } catch (Exception e) {
                }

                // Remove unsent diagnostics beyond the first 10 or older than the max age
                ArrayList stored = this.appContext.getDiagnosticStore().getDiagnostics();
                Integer storedCount = stored.size();
                Long now = ServerClock.now();
                // Entries are visited in list order: while more than ten remain, the earliest are
                // removed regardless of age, so thirteen stored lose the first three, and the
                // remaining ten are removed only when older than diagnosticMaxAgeMs.
                for (DiagnosticEntry storedDiagnostic : (ArrayList<DiagnosticEntry>) stored) {
                    if (storedCount > 10) {
                        Logger.debug("SVR Remove unsent diagnostic due to count: " + storedCount.toString());
                        this.appContext.getDiagnosticStore().removeDiagnostic(storedDiagnostic.id);
                        storedCount = storedCount - 1;
                    } else {
                        // The stored timestamp is in seconds and is multiplied by 1000 to compare
                        // with the clock: a timestamp of 1000 becomes 1000000 and is removed once
                        // now passes 1900000.
                        if (storedDiagnostic.timestamp * 1000L < now - this.diagnosticMaxAgeMs) {
                            Logger.debug("SVR Remove unsent diagnostic due to age: " + NumberUtil.formatDuration(now - storedDiagnostic.timestamp * 1000L, false));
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
            // Feature flag 16 opts out; otherwise the list in parameter 221 is matched against the
            // region filter's current region and country, and only an empty list or a match sends.
            ArrayList regions = this.appContext.getParameters().getList(221);
            if (regions.size() > 0 && !this.appContext.getRegionFilter().matches(regions, this.appContext.getRegionFilter().getRegion(), this.appContext.getRegionFilter().getCountry())) {
                keyResult = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2005L) + ",\"mes\":\"Filtered due to region\"}}";
            } else {
                keyResult = this.sendRequest(false, new RegionRequest());
            }
        }

        return keyResult;
    }

    public String sendOptIn(Boolean optIn) {
        return this.sendRequest(false, new SettingsSection(optIn));
    }


    // Send out verification code request
    public String sendCode(String phone, String code) {
        return this.sendRequest(false, new SmsCodeSection(phone, code));
    }


    // Send out a request for signatures and return immediately
    public String sendSignatureQuery(Long fileId) {
        // Returns "" once the background task starts, or a locally built refusal when one of
        // sendTagged's checks fails first.
        return sendTagged(true, new SignatureSection(fileId), "signatures");
    }

    public Boolean hasSignatures() {
        return this.hasCallByType("signatures");
    }

    public QueuedRequest takeSignatures() {
        // Same recheck as takePendingTransaction, for the "signatures" tag.
        QueuedRequest queued = this.takeCallByType("signatures");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.url, queued.request.requestBody, queued.response, queued.responseHeader, 0L)) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            if (this.getMessageId(queued.response) == 1000L) {
                queued.request.target.onSuccess(this.appContext, queued.response);
            } else {
                queued.request.target.onFailure(this.appContext, queued.response);
            }
        }

        return queued;
    }

    public String sendMarket(Boolean optional1, Double optional2, Double optional3, Long optional4, JSONArray optional5, Long optional6, Integer optional7, Long optional8, Integer optional9, JSONArray optional10, Long optional11, Long optional12, Integer optional13, Long optional14, Integer optional15, JSONArray optional16, Long optional17, Integer optional18) {
        // The eighteen values are passed unchanged and in order to MarketSection, which is sent in
        // the background under the "market" tag.
        return sendTagged(true, new MarketSection(optional1, optional2, optional3, optional4, optional5, optional6, optional7, optional8, optional9, optional10, optional11, optional12, optional13, optional14, optional15, optional16, optional17, optional18), "market");
    }

    public Boolean hasMarket() {
        return this.hasCallByType("market");
    }

    public QueuedRequest takeMarket() {
        // Same recheck as takePendingTransaction, for the "market" tag.
        QueuedRequest queued = this.takeCallByType("market");

        if (queued != null) {
            if (queued.response.length() == 0) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("no_response_from_server", "No response from server. Try again later.") + "\"}}";
            } else if (!this.processResponse(queued.request.url, queued.request.requestBody, queued.response, queued.responseHeader, 0L)) {
                queued.response = "{\"msg\":{\"mid\":" + NumberUtil.formatId(1001L) + ",\"mes\":\"" + this.appContext.getStrings().getStringOrDefault("invalid_response_from_server", "Invalid response from server.") + "\"}}";
            }

            if (this.getMessageId(queued.response) == 1000L) {
                queued.request.target.onSuccess(this.appContext, queued.response);
            } else {
                queued.request.target.onFailure(this.appContext, queued.response);
            }
        }

        return queued;
    }

    // Return the message id from a wrapped message
    public Long getMessageId(String wrappedMessage) {
        Long result;

        // Returns 0 for text that is not JSON or lacks "msg" or a numeric "mid". getLong also
        // parses numeric strings, so the string mid written by buildErrorResponse reads back as a
        // number: "2003" gives 2003.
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

        // Reads "msq", which buildRequestBody fills with the message id string; getLong parses it,
        // and a missing or non-numeric value gives 0.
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

    public String getMessageText(String wrappedMessage) {
        String result = "";

        // Gives "" when the text is not JSON or has no "mes".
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

        // Gives 0 when "err" is absent; buildErrorResponse writes it in both of its forms, so its
        // replies carry an HTTP status or 0.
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

    public Long getServerTime(String wrappedMessage) {
        Long result;

        // "zul" is read as seconds, which processResponse multiplies by 1000; a missing value
        // gives 0, which processResponse takes as no server time.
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

    public JSONObject getMessageObject(String wrappedMessage) {
        JSONObject result = null;

        // Gives null when parsing fails, so callers must test the result.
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
        try {
            Long messageId = this.getMessageId(wrappedMessage);
            Long messageSequence = this.getMessageSequence(wrappedMessage);
            Integer characters = wrappedMessage.length();
            // Messages of 10000 characters or more are logged by size only; shorter ones are
            // passed through Logger.sanitize.
            if (characters < 10000) {
                Logger.debug("SVR Request " + messageSequence.toString() + ": \"" + name + "\" -- " + this.describeRequest(url) + " -- " + NumberUtil.format(characters) + " " + Logger.sanitize(wrappedMessage));
            } else {
                Logger.debug("SVR Request " + messageSequence.toString() + ": \"" + name + "\" -- " + this.describeRequest(url) + " -- " + NumberUtil.format(characters) + " (LARGER THAN 10K)");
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
            // The message text is shown only when "err" is present and non-zero; the size rule is
            // the same as in logRequest.
            if (errorCode != 0L) errorMessage = this.getMessageText(wrappedMessage);
            Integer characters = wrappedMessage.length();
            if (characters < 10000)
                Logger.debug("SVR Response " + messageSequence.toString() + ": " + (errorMessage.length() > 0 ? "\"" + errorMessage + "\" " : "") + messageId.toString() + " -- " + NumberUtil.format(characters) + " " + Logger.sanitize(wrappedMessage)); else
                Logger.debug("SVR Response " + messageSequence.toString() + ": " + (errorMessage.length() > 0 ? "\"" + errorMessage + "\" " : "") + messageId.toString() + " -- " + NumberUtil.format(characters) + " (LARGER THAN 10K)");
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


        // Only URLs that the host filter's matches accepts get the host prefix; all others are
        // returned as given.
        if (this.hostFilter.matches(url))
            result = this.extractHost(url) + " " + Logger.sanitize(url);


        // Finished
        return result;
    }

    public JSONObject buildRequestBody(String messageId, String signature, Long type, String name, String email, String userName, String password, String countryCode, Double latitude, Double longitude, Long accuracy) throws JSONException {
        JSONObject message = new JSONObject();

        // mid holds the type, mes the endpoint name and msq the message id, which getMessageId,
        // logRequest and the send log read back.
        message.put("mid", type);
        message.put("mes", name);
        message.put("msq", messageId);
        // The seven parts are applied in this order through applyPart, so a part that throws
        // JSONException is logged and left out while the rest are still written.
        this.applyPart(message, new DeviceInfoPayload());
        this.applyPart(message, new IdentityPayload(email, userName, password, countryCode));
        this.applyPart(message, new CellularPayload());
        this.applyPart(message, new LocationPayload(latitude, longitude, accuracy));
        this.applyPart(message, new NetworkPayload());
        this.applyPart(message, new AppPayload());
        this.applyPart(message, new ServiceInfoPayload());

        return message;
    }

    // Process a response that was sent at the current time
    public Boolean isValidResponse(String url, String request, String wrappedMessage, String responseHeaders) {
        // Passing the current time as timeSent turns on the clock sync, with a lag near zero
        // because the time is taken after the reply arrived.
        return this.processResponse(url, request, wrappedMessage, responseHeaders, ServerClock.now());
    }

    // Process response and extract any actions to perform, returns true when the response holds valid JSON
    public Boolean processResponse(String url, String request, String wrappedMessage, String responseHeaders, Long timeSent) {
        Boolean result = false;

        // The reply is examined only when its headers mention application/json, which fetchUrl and
        // postRequest add for their own error replies, or the body starts with {"msg":. Otherwise
        // the method returns false and changes nothing.
        if (responseHeaders != null && wrappedMessage != null && (responseHeaders.toLowerCase().indexOf("application/json") >= 0 || wrappedMessage.startsWith("{\"msg\":"))) {
            JSONObject resultObject = null;

            try {
                resultObject = new JSONObject(wrappedMessage); // This will throw exception if bad data

                // True means the text parsed as JSON; it stays true even when later steps throw.
                result = true;

            } catch (JSONException exception) {
                // Parse failures while signing in, or on the configured empty response, are
                // silent. Text starting with '{' but not ending with '}' is only debug-logged;
                // anything else is reported with build, reply, headers and request, the request
                // cut to 100000 characters.
                BxApproval.ConnectedState connectionState = this.appContext.getApproval().getConnectedState();

                // Only report invalid responses outside of signing in and when not the empty response
                if (connectionState == BxApproval.ConnectedState.ATTEMPTING_SIGN_IN || connectionState == BxApproval.ConnectedState.SIGN_IN_REQUIRED) {
                    // Expected while signing in
                } else if (!wrappedMessage.equals(this.appContext.getOptions().getEmptyResponse())) {
                    String description = "INVALID RESPONSE (Build: " + BuildInfo.getBuildString() + "): " + Logger.sanitize("RESPONSE:\n" + wrappedMessage + "\n\nHEADERS:\n" + responseHeaders + "\n\nREQUEST:\n" + url + "\n" + (request.length() > 100000 ? "OVERSIZED " + request.substring(0, 100000).trim() + "..." : request));

                    if (wrappedMessage.length() > 0 && wrappedMessage.substring(0, 1).equals("{") && !wrappedMessage.substring(wrappedMessage.length() - 1, wrappedMessage.length()).equals("}")) {
                        Logger.debug(description);
                    } else {
                        Logger.report(description, true, 2, "Response");
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            if (resultObject != null) {
                try {
                    try {
                        DbLock.acquire(LockType.SERVER_HTTP);
                        // Needs a nonzero timeSent and "zul": zul 5000 gives 5000000, and a lag of
                        // 200 makes it 5000200. The first known time is set outright and work
                        // resumes; later ones only when they differ from the clock by over 60000,
                        // which also reconnects. Lags of 5000 or more are ignored.
                        if (timeSent != 0L) {
                            Long offset = this.getServerTime(wrappedMessage) * 1000L;
                            if (offset != 0L) {
                                Long localTimeStamp = ServerClock.now();
                                Long adjustedOffset = localTimeStamp - timeSent;

                                // Ignore huge request times
                                if (adjustedOffset < 5000L) {
                                    // Adjust offset by local request time to handle any lags or transfer delays
                                    offset = offset + adjustedOffset;

                                    if (ServerClock.getServerTimeOffset() == 0L) {
                                        ServerClock.setServerTime(offset);
                                        BxService.resumeWork();
                                    } else if (Math.abs(offset - ServerClock.now()) > 60000L) {
                                        ServerClock.setServerTime(offset);
                                        BxService.resumeWork();

                                        // Reconnect after a large clock change
                                        this.appContext.getApproval().reconnect();
                                    }
                                }
                            }
                        }
                    } finally {
                        DbLock.release(LockType.SERVER_HTTP);
                    }

                    // A parsed body without "msg" throws here, is logged by the generic catch and
                    // skips everything below, including lastContactTime.
                    JSONObject msg = resultObject.getJSONObject("msg"); // This will throw exception if bad response header

                    // mid 9999 sets tokenError and is rethrown past the generic catch, so it
                    // leaves processResponse and its callers, and every later sendTagged answers
                    // 9999 until setAppToken clears it.
                    if (msg.optLong("mid", 0L) == 9999L) {
                        this.tokenError = "Server rejected app token";
                        throw new AppTokenException(this, this.tokenError);
                    }

                    // No error code given, so mark as contacted server
                    if (msg.optLong("err", -1L) == -1L) {
                        this.setContactedServer(true);
                    }

                    // Pick up the server key and key id if given
                    String rKey = msg.optString("key", "NA");
                    String rKeyId = msg.optString("kid", "NA");
                    String rKeyIv = msg.optString("kiv", "NA");

                    if (!rKey.equals("NA") && !rKeyId.equals("NA")) {
                        this.setServerKey(rKey, rKeyId);
                    }


                    // "kiv" accepts "true" or "1" and "false" or "0"; any other value leaves the
                    // IV setting as it is.
                    if (rKeyIv.equals("true") || rKeyIv.equals("1")) {
                        this.setKeyIvValid(true);
                    } else if (rKeyIv.equals("false") || rKeyIv.equals("0")) {
                        this.setKeyIvValid(false);
                    }


                    // Split new actions into ones the handler can take now and ones to queue up
                    ArrayList actions = this.appContext.getActionStore().getActions();

                    ArrayList backgroundActions = new ArrayList<ActionMessage>();
                    ArrayList foregroundActions = new ArrayList<ActionMessage>();

                    JSONArray messages = msg.optJSONArray("acts");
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

                            // An action without "oid" gets the reply time plus its index, so three
                            // actions at time T get T, T+1 and T+2. Only non-zero ids are compared
                            // with stored actions, so an "oid" of 0 is never treated as a
                            // duplicate.
                            Boolean hasAction = false;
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
                                // isDeferred decides the route: deferred actions are queued to the
                                // action handler, the rest are saved and processed at once.
                                if (!this.appContext.getActionHandler().isDeferred(messageItem)) {
                                    foregroundActions.add(messageItem);
                                } else {
                                    backgroundActions.add(messageItem);
                                }

                            }
                        }
                    }

                    // Each group is sorted with its own comparator before it is handed on.
                    if (backgroundActions.size() > 0) {
                        Collections.sort(backgroundActions, new TimestampComparatorA(this));
                        this.appContext.getActionHandler().enqueue(backgroundActions);
                    }

                    if (foregroundActions.size() > 0) {
                        Collections.sort(foregroundActions, new TimestampComparatorB(this));
                        this.appContext.getActionStore().saveAll(foregroundActions);
                        this.appContext.getActionHandler().processPending();
                    }


                    // Mark that we just connected
                    this.lastContactTime = ServerClock.now();
                } catch (AppTokenException e) {
                    throw e;
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        // Finished
        return result;
    }

    private void applyPart(JSONObject target, PayloadWriter part) {
        try {
            // Only JSONException is caught; any other exception from a part leaves
            // buildRequestBody.
            part.write(this.appContext, target);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public String buildErrorResponse(Long messageId, String messageText, Integer errorCode, String resolvedUrl, String responseText, String exceptionText) {
        String result;

        try {
            JSONObject message = new JSONObject();

            // mid is stored as a string, which getMessageId still reads as a number; err holds the
            // HTTP status, or 0 from the exception paths.
            message.put("mid", Long.toString(messageId));
            message.put("mes", messageText);
            message.put("err", errorCode);

            if (resolvedUrl.length() > 0) {
                message.put("url", resolvedUrl);
            }

            // The request text, which postRequest passes as the posted body, and the exception
            // text are each cut to 2000 characters plus "..."; empty values are left out.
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
            result = "{\"msg\":{\"mid\":" + NumberUtil.formatId(messageId) + ",\"mes\":\"" + messageText + "\",\"err\":" + NumberUtil.format(errorCode) + "}}";
        }

        // Finished
        return result;
    }

    public void setPaused(Boolean paused) {
        // getPaused reads busy and getSending reads sending, so after this call getPaused is true
        // and getSending returns the argument.
        this.busy = true;
        this.sending = paused;
    }

    public void resetPaused() {
        // Clears both flags that setPaused and the fetch methods set.
        this.busy = false;
        this.sending = false;
    }

    public Boolean getPaused() {
        return this.busy;
    }

    public Boolean getSending() {
        return this.sending;
    }

    public Boolean getContactNotified() {
        return this.contactNotified;
    }

    public Boolean getContactedServer() {
        return this.contactedServer;
    }

    public void setContactedServer(Boolean contactedServer) {
        // Settings are written only when the value actually changes.
        if (this.contactedServer != contactedServer) {
            this.contactedServer = contactedServer;

            // Save to settings
            this.appContext.getSettings().setBoolean("HasContactedServer", this.contactedServer);
            this.appContext.getSettings().save();
        }

        // contactNotified tracks the last announced value separately, so the log line and
        // recordContacted fire only on a change; getContactNotified reads it.
        if (this.contactNotified != contactedServer) {
            this.contactNotified = contactedServer;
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
            // Returns the first pending call whose tag matches ignoring case, removing it, or
            // null. The break right after remove is needed, since advancing the iterator after the
            // list changed would throw ConcurrentModificationException.
            DbLock.acquire(LockType.SERVER_HTTP);

            Iterator it = this.pending.iterator();

            while(it.hasNext()) {
                QueuedRequest queued = (QueuedRequest) it.next();
                if (queued.tag.equalsIgnoreCase(type)) {
                    this.pending.remove(queued);
                    result = queued;
                    break;
                }
            }
        } finally {
            DbLock.release(LockType.SERVER_HTTP);
        }
        return result;
    }

    public Boolean hasCallByType(String type) {
        Boolean result = false;

        try {
            // Looks without removing, under the same lock takeCallByType uses.
            DbLock.acquire(LockType.SERVER_HTTP);
            // Iterate through pending calls
            Iterator it = this.pending.iterator();

            while(it.hasNext()) {
                QueuedRequest queued = (QueuedRequest) it.next();

                if (queued.tag.equalsIgnoreCase(type)) {
                    result = true;
                    break;
                }
            }
        } finally {
            DbLock.release(LockType.SERVER_HTTP);
        }
        return result;
    }


    public static Integer getDefaultMaxRedirects() {
        // Read from the shared AppContext2 instance, not this client's appContext; parameters 156,
        // 157 and 158 feed the redirect limit and the connect and read timeouts.
        return AppContext2.getInstance().getParameters().getInt(156);
    }

    public static Integer getDefaultConnectTimeout() {
        return AppContext2.getInstance().getParameters().getInt(157);
    }

    public static Integer getDefaultReadTimeout() {
        return AppContext2.getInstance().getParameters().getInt(158);
    }


    public void resetBytesRead() {
        this.bytesRead = 0L;
    }

    public Long getBytesRead() {
        return this.bytesRead;
    }

    // Fetch a url with the default settings
    public String fetch(String url) {
        // Uses default redirects and timeouts, keeps the body, the stored user agent, no signing
        // headers and debug on, so the reply comes back trimmed with '\r' replaced by spaces.
        return this.fetchUrl(url, null, getDefaultMaxRedirects(), "", getDefaultConnectTimeout(), getDefaultReadTimeout(), true, "", "", "", "", true, 0);
    }

    public String fetchWithExtras(String url, Integer maxRedirects, String signature, String keyId, String keyIv) {
        return this.fetchUrl(url, null, maxRedirects, "", getDefaultConnectTimeout(), getDefaultReadTimeout(), true, "", signature, keyId, keyIv, true, 0);
    }

    public String fetchWithOptions(String url, Integer maxRedirects, Integer connectTimeout, Integer readTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean debug) {
        return this.fetchUrl(url, null, maxRedirects, "", connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, 0);
    }

    public String fetchUrlWithoutHeaders(String url, Integer maxRedirects, String stopText, Integer connectTimeout, Integer readTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean debug) {
        // Passes a null header map, so redirects followed through here carry no caller headers.
        return this.fetchUrl(url, null, maxRedirects, stopText, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, 0);
    }

    public String fetchWithHeaders(String url, LinkedHashMap headers, Integer maxRedirects, Integer connectTimeout, Integer readTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean debug) {
        return this.fetchUrl(url, headers, maxRedirects, "", connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, 0);
    }









    // -------------------------------------------------------------------------
    // Low-level HTTP GET (headers, cookies, redirects)
    // -------------------------------------------------------------------------

    public String fetchUrl (String pageUrl, LinkedHashMap requestHeaders, Integer maxRedirects, String stopText, Integer connectTimeout, Integer responseTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean showDebugInfo, Integer numRetries){

        String result = "";
        Integer httpResponseCode = 0;
        String urlString = pageUrl;
        // Used only for the transfer duration in the event log.
        Long startTime = ServerClock.now();
        busy = true;
        // Zero or negative timeouts fall back to the defaults, and the adjusted values are also
        // handed on to redirects and retries.
        if (connectTimeout <= 0) connectTimeout = getDefaultConnectTimeout();
        if (responseTimeout <= 0) responseTimeout = getDefaultReadTimeout();
        /* an empty user agent falls back to the stored one */
        if (userAgentString.length() == 0) {
            userAgentString = userAgent;
        } else if (!userAgentString.equals(userAgent)) {
            Logger.log("SVR User agent: " + userAgentString);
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

            // Each fetch first maps its URL to itself, which the circular redirect test below
            // compares against.
            resolvedUrls.put(pageUrl, pageUrl);

            // Cleared first so a failure before the reply leaves only what a catch block appends.
            setResponseHeader(pageUrl, "");
            uri = new URL(pageUrl);
            conn = (HttpURLConnection)uri.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(responseTimeout);
            // Excluded hosts skip the connection configurer and are sent with "Connection: close";
            // all others get the configurer and keep-alive.
            if (!hostFilter.isExcluded(pageUrl)) connectionConfigurer.configure(conn);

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
            conn.setRequestProperty("User-Agent", userAgentString);
            // The signing headers are added only when non-empty.
            if (signature.length() > 0) conn.setRequestProperty("x-bandwidthx", signature);
            if (keyId.length() > 0) conn.setRequestProperty("x-bxkid", keyId);
            if (keyIv.length() > 0) conn.setRequestProperty("x-bxkiv", keyIv);

            // Caller headers are set after the fixed ones, so a header of the same name replaces
            // the default value.
            if (requestHeaders != null) {
                Iterator mapIterator = requestHeaders.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) mapIterator.next();
                    conn.setRequestProperty((String)mapEntry.getKey(), (String)mapEntry.getValue());
                }
            }
            try {
                cookieStore.applyCookies(conn, showDebugInfo);
            } catch (Exception e1) {
                Logger.error(e1, false);
            }

            /* remember the request headers that will be sent */
            Map<String, List<String>> requestProperties = conn.getRequestProperties();
            Iterator<String> propertyIterator = requestProperties.keySet().iterator();
            String requestHeaderText = "";
            while (propertyIterator.hasNext()) {
                Object propertyName = propertyIterator.next();
                Object propertyValues = requestProperties.get(propertyName);
                requestHeaderText += (requestHeaderText.length() > 0 ? "; " : "") + propertyName.toString() + "=" + propertyValues.toString();
            }
            setRequestHeader(pageUrl, requestHeaderText);
            if (showDebugInfo && requestHeaders != null) Logger.log("SVR Request headers: " + requestHeaderText);

            /* setup the connection parameters*/
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // Starts an HttpTimeoutTask holding the connection with a budget of connect plus read
            // timeout; finally cancels it however the request ends.
            task = executeRequest(conn, connectTimeout + responseTimeout); // 1. CONNECT
            //---------------------------------------------------------------

            // 2. CONNECTED to urlString
            conn.connect();
            // The stored response header text is the URL, a newline, then the header entries
            // joined with "; ", which processResponse later searches for "application/json".
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            fullResponseHeaders = "";
            if (headerFields != null && headerFields.entrySet() != null) {
                Iterator httpIterator = headerFields.entrySet().iterator();
                if (httpIterator != null) {
                    while (httpIterator.hasNext()) fullResponseHeaders += (fullResponseHeaders.length() > 0 ? "; " : "") + httpIterator.next().toString();
                }
            }
            fullResponseHeaders = pageUrl + (fullResponseHeaders.length() > 0 ? "\n" + fullResponseHeaders : "");
            setResponseHeader(pageUrl, fullResponseHeaders);

            try {
                cookieStore.storeCookies(conn, showDebugInfo);
            } catch (Exception e1) {
                Logger.error(e1, false);
            }
            //---------------------------------------------------------------

            /* check the HTTP response code */
            httpResponseCode = conn.getResponseCode();
            // A 404 goes through the same read path as a 200; its body comes from the error stream.
            if ( httpResponseCode == HttpURLConnection.HTTP_OK  || httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND )
            {   // HTTP/1.1 404
                inStream  = httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND ? conn.getErrorStream() : conn.getInputStream();

                /* read the page */
                /* create a read stream over an input stream */
                inStreamReader = new InputStreamReader(inStream, "UTF-8");
                stream = new BufferedReader(inStreamReader);

                StringBuffer strBuff = new StringBuffer();

                // The whole body read is timed: a line arriving more than responseTimeout ms after
                // reading began throws SocketTimeoutException, which ends the fetch with 2003.
                Long readElapsed = ServerClock.now();
                String str;

                /* load the stream contents into a string */
                while ( (str = stream.readLine()) != null)
                {
                    if (ServerClock.now() - readElapsed > responseTimeout) throw new SocketTimeoutException();
                    // Counts the characters of each line, not its line break.
                    bytesRead += str.length();
                    // With keepBody false the body is read and discarded, so result stays "" and the
                    // stop text can never match it.
                    if (keepBody)
                    {
                        strBuff.append(str);
                        strBuff.append('\r');
                    }
                }

                /* close the stream */
                stream.close();
                stream = null;

                result = strBuff.toString();
                // A 200 or 404 read marks the server reachable and sets enabled, which makes the
                // next loadSettings read settings again.
                appContext.getServerStatus().markReachable();
                enabled = true;

                /* log response size */
                if (logging && appContext.getSettings().isLoggingEnabled())
                {
                    appContext.onDataTransferred();
                    EventLogger.logTransfer(result.length(), ServerClock.now() - startTime);
                }
            }
            else if ( httpResponseCode < 300 || httpResponseCode >= 400 )
            {
                // A status of -1 gives 2002; any other status outside 200, 404 and 3xx gives 2004
                // and adds "Content-Type: application/json" to the stored headers so
                // processResponse accepts the error reply.
                if (httpResponseCode == -1)
                {
                    result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), httpResponseCode, pageUrl, "", "");
                    Logger.log("HTTP Get (CODE): " + describeRequest(pageUrl) + " - " + "Error response code from server " + httpResponseCode.toString());
                } else {
                    result = this.buildErrorResponse(2004L, appContext.getStrings().getStringOrDefault("invalid_code_from_server", "Invalid response from server."), httpResponseCode, pageUrl, "", "");
                    setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
                    Logger.log("HTTP Get (CODE): " + describeRequest(pageUrl) + " - " + "Error response code from server " + httpResponseCode.toString());
                }
            }
            else
            {
                /* read the redirect body; failures here are logged and the redirect is still handled */
                try {
                    // The redirect body is read like a normal one; a read failure is only logged
                    // and result stays "".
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
                        if (keepBody)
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
                if ( stopText.length() != 0 && result.contains(stopText) )
                {
                    // A redirect body containing the stop text is returned without following; an
                    // empty stop text never stops a redirect.
                    if (showDebugInfo) Logger.log("SVR Abort server redirect " + httpResponseCode.toString() + ": CONTAINS \"" + stopText + "\" " + NumberUtil.format(result.length()));
                }
                else
                {
                    // Without a Location header the redirect body itself is returned.
                    List<String> locationList = conn.getHeaderFields().get("Location");
                    if (locationList != null && locationList.size() > 0) // By redirect location header
                    {
                        // A relative Location is resolved against the current URL.
                        String redirectUrl = new URL(new URL(pageUrl), locationList.get(0)).toString();

                        String resolvedUrl = (String) resolvedUrls.get(pageUrl);
                        if (resolvedUrl != null && resolvedUrl.equals(redirectUrl))
                        {
                            result = this.buildErrorResponse(2009L, appContext.getStrings().getStringOrDefault("circular_redirect", "Circular redirect."), httpResponseCode, pageUrl, "", "");
                        } else {
                            if (redirectUrl != null) resolvedUrls.put(pageUrl, redirectUrl);
                            if (showDebugInfo) Logger.log("SVR Server redirect " + httpResponseCode.toString() + ": FROM " + describeRequest(pageUrl) + " TO " + describeRequest(redirectUrl) + " " + NumberUtil.format(result.length()));
                            // A positive limit follows with one less through
                            // fetchUrlWithoutHeaders, which drops caller headers and resets SSL
                            // retries: a limit of 2 follows twice and a third redirect gives 2008.
                            // A limit of 0 gives 2008 at once.
                            if (maxRedirects > 0) {
                                conn.disconnect();
                                conn = null;
                                result = fetchUrlWithoutHeaders(redirectUrl, maxRedirects - 1, stopText, connectTimeout, responseTimeout, keepBody, userAgentString, signature, keyId, keyIv, showDebugInfo);
                                return result;
                            } else if (maxRedirects >= 0) {
                                result = this.buildErrorResponse(2008L, appContext.getStrings().getStringOrDefault("too_many_redirects", "Too many server redirects."), httpResponseCode, pageUrl, "", "");
                            } else {
                                // A negative limit returns an HTML body, with '\r' turned into
                                // spaces, instead of following; a body without '<' is followed
                                // with the limit raised by one, so -2 also allows two follows
                                // before 2008.
                                conn.disconnect();
                                conn = null;
                                if (result.indexOf("<") >= 0)
                                {
                                    result = result.trim().replaceAll("\r", " ");
                                    if (showDebugInfo) Logger.log("Server response: " + NumberUtil.format(result.length()) + " -- " + result);
                                } else {
                                    result = fetchUrlWithoutHeaders(redirectUrl, maxRedirects + 1, stopText, connectTimeout, responseTimeout, keepBody, userAgentString, signature, keyId, keyIv, showDebugInfo);
                                }
                                return result;
                            }
                        }
                    }
                }
            }

            /* just in case */
            if ( conn != null ) {
                // Covers the paths that did not return early; finally repeats it only if conn is
                // still set.
                conn.disconnect();
                conn = null;
            }

        }
        catch ( SocketTimeoutException e )
        {
            // Error replies from the catch blocks carry err 0, and each one appends the JSON
            // content type so processResponse accepts it.
            result = this.buildErrorResponse(2003L, appContext.getStrings().getStringOrDefault("connection_timed_out", "Timed out contacting server."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (STO): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( FileNotFoundException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (FNF): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( UnknownHostException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (UNK): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( MalformedURLException e )
        {
            result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (URL): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( SSLHandshakeException e )
        {
            // A certificate path failure becomes 2010 and is not retried; other handshake failures
            // are retried while numRetries is below 2, three tries in all, before 2002.
            Long errorCode = 2002L; // Unable to reach server.
            if (e.toString().contains("CertPathValidatorException")) errorCode = 2010L;
            if (numRetries < 2 && errorCode != 2010L) {
                Logger.log("SVR Get (SSL) retry " + Integer.toString(numRetries+1));
                result = fetchUrl(pageUrl, requestHeaders, maxRedirects, stopText, connectTimeout, responseTimeout, keepBody, userAgentString, signature, keyId, keyIv, showDebugInfo, numRetries + 1);
                return result;
            } else {
                result = this.buildErrorResponse(errorCode, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
                setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
                Logger.log("SVR Get (SSL) no handshake");
            }
        }
        catch ( IOException e )
        {
            Long errorCode = 2002L; // Unable to reach server.
            // A host name verification failure is reported as 2010, like a certificate failure.
            if (e.toString().contains("Hostname") && e.toString().contains("was not verified")) errorCode = 2010L;
            result = this.buildErrorResponse(errorCode, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (IO): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch ( OutOfMemoryError e ) {
            // A fixed reply is set first in case buildErrorResponse itself fails under low memory.
            result = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2002L) + ",\"mes\":\"Unable to contact server. Try again later.\"}}";
            try {
                result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            } catch (Exception e1) {
            }
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get (OOM): " + describeRequest(pageUrl) + " - " + e.toString());
        }
        catch (Exception e){
            result = this.buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), 0, pageUrl, "", e.toString());
            setResponseHeader(pageUrl, fullResponseHeaders + (fullResponseHeaders.length() > 0 ? "; " : "") + "Content-Type: application/json");
            Logger.log("HTTP Get: " + describeRequest(pageUrl) + " - " + e.toString());
        }
        finally
        {
            // task is null when executeRequest could not create it or the error came before it;
            // the exception from cancelling null is swallowed.
            try { task.cancel(true); } catch (Exception e) { }
            try { if ( stream != null ) stream.close();  } catch (Exception e) { }
            try { if ( inStreamReader != null ) inStreamReader.close();  } catch (Exception e) { }
            try { if ( inStream != null ) inStream.close(); } catch (Exception e) { }
            try { if ( conn != null ) conn.disconnect(); } catch (Exception e) { }
        }

        // With debug on the returned text changes: it is trimmed and every '\r' becomes a space,
        // so "a\rb\r" becomes "a b". JSON replies go to logResponse, other text is logged raw.
        if (showDebugInfo && result.length() > 0) {
            result = result.trim().replaceAll("\r", " ");
            if (result.length() > 0) {
                if (result.substring(0,1).equals("{")) logResponse(result); else Logger.log("Server response: " + NumberUtil.format(result.length()) + " -- " + result);
            }
        }
        return result;
    }

    public String fetchPage(String pageUrl, String stopText, Integer maxRedirects, String signature, String keyId, String keyIv){
        // Default timeouts, body kept, stored user agent and debug on, with the caller's stop text
        // and redirect limit.
        return fetchUrl(pageUrl, null, maxRedirects, stopText, getDefaultConnectTimeout(), getDefaultReadTimeout(), true, "", signature, keyId, keyIv, true, 0);
    }

    public String fetchPageWithTimeouts(String pageUrl, String stopText, Integer maxRedirects, Integer connectTimeout, Integer responseTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean showDebugInfo){
        return fetchUrl(pageUrl, null, maxRedirects, stopText, connectTimeout, responseTimeout, keepBody, userAgentString, signature, keyId, keyIv, showDebugInfo, 0);
    }

    public String fetchPageWithHeaders (String pageUrl, String stopText, LinkedHashMap requestHeaders, Integer maxRedirects, Integer connectTimeout, Integer responseTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean showDebugInfo){
        return fetchUrl(pageUrl, requestHeaders, maxRedirects, stopText, connectTimeout, responseTimeout, keepBody, userAgentString, signature, keyId, keyIv, showDebugInfo, 0);
    }




    /**
     * Sends postBody as a POST and returns the body text or a JSON error from buildErrorResponse.
     * Network failures, and even OutOfMemoryError, never propagate. userAgentString,
     * signature, keyId, keyIv and the Integer arguments must be non-null.
     */
    public String postRequest(String sUrl, String postBody, LinkedHashMap extraHeaders, Integer maxRedirects, Integer connectTimeout, Integer readTimeout, Boolean keepBody, String userAgentString, String signature, String keyId, String keyIv, Boolean debug, Integer depth)
    {
        String actualRequest = sUrl;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferReaderForEncoding = null;
        String res = "";
        Integer replyCode = 0;
        HttpURLConnection conn = null;
        Long lTimeStart = ServerClock.now();
        // Timeouts and user agent are defaulted the same way as in fetchUrl.
        busy = true;
        if (connectTimeout <= 0)
        {
            connectTimeout = getDefaultConnectTimeout();
        }
        if (readTimeout <= 0)
        {
            readTimeout = getDefaultReadTimeout();
        }
        if (userAgentString.length() == 0)
        {
            userAgentString = userAgent;
        } else
        {
            if (userAgentString.equals(userAgent) == false)
            {
                Logger.log("SVR User agent: " + userAgentString);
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
                Boolean loggingEnabled = appContext.getSettings().isLoggingEnabled();
                // Content-Length uses the UTF-8 byte count rather than the character count, so "é"
                // counts as 2.
                byte byArray[] = postBody.getBytes("UTF-8");
                String serverName = actualRequest;
                if (serverName.length() >= 8 && serverName.substring(0, 7).equals("http://"))
                {
                    int la = serverName.indexOf("/", 8) <= 0 ? serverName.length() : serverName.indexOf("/", 8);
                    serverName = serverName.substring(7, la);
                }
                if (serverName.length() >= 9 && serverName.substring(0, 8).equals("https://"))
                {
                    int la = serverName.indexOf("/", 9) <= 0 ? serverName.length() : serverName.indexOf("/", 9);
                    serverName = serverName.substring(8, la);
                }
                // Self mapping for the circular redirect test, as in fetchUrl.
                resolvedUrls.put(actualRequest, actualRequest);
                setResponseHeader(actualRequest, "");
                conn = (HttpURLConnection)(new URL(actualRequest)).openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                if (!hostFilter.isExcluded(actualRequest))
                {
                    connectionConfigurer.configure(conn);
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Host", serverName);
                if (hostFilter.isExcluded(actualRequest))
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
                // Excluded hosts get a JSON content type along with "Connection: close"; all
                // others are labelled form-encoded, whatever the body holds.
                if (hostFilter.isExcluded(actualRequest))
                {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else
                {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setRequestProperty("Content-Length", NumberUtil.format(byArray.length));
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("User-Agent", userAgentString);
                if (signature.length() > 0)
                {
                    conn.setRequestProperty("x-bandwidthx", signature);
                }
                if (keyId.length() > 0)
                {
                    conn.setRequestProperty("x-bxkid", keyId);
                }
                if (keyIv.length() > 0)
                {
                    conn.setRequestProperty("x-bxkiv", keyIv);
                }
                if (extraHeaders != null)
                {
                    Set set = extraHeaders.entrySet();
                    java.util.Map.Entry me;
                    // The loop's update clause sets each header after next() has moved me onto
                    // that entry.
                    for (Iterator i = set.iterator(); i.hasNext(); conn.setRequestProperty((String)me.getKey(), (String)me.getValue()))
                    {
                        me = (java.util.Map.Entry)i.next();
                    }

                }
                try
                {
                    cookieStore.applyCookies(conn, debug);
                }
                catch (Exception ex)
                {
                    Logger.error(ex, false);
                }
                // Record the outgoing request headers as "name=value" pairs
                Map<String, List<String>> requestProperties = conn.getRequestProperties();
                Iterator<String> propertyIterator = requestProperties.keySet().iterator();
                String sRequestHeader = "";
                while (propertyIterator.hasNext())
                {
                    Object key = propertyIterator.next();
                    Object value = requestProperties.get(key);
                    sRequestHeader = sRequestHeader + (sRequestHeader.length() <= 0 ? "" : "; ") + key.toString() + "=" + value.toString();
                }
                setRequestHeader(actualRequest, sRequestHeader);
                if (debug && extraHeaders != null)
                {
                    Logger.log("SVR Request headers: " + sRequestHeader);
                }
                conn.setInstanceFollowRedirects(false);
                // getOutputStream opens the connection, and the body is written before the
                // watchdog task starts, so the write is covered only by the connection's own
                // timeouts.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                dataOutputStream = new DataOutputStream(conn.getOutputStream());
                dataOutputStream.write(byArray);
                dataOutputStream.flush();
                dataOutputStream.close();
                dataOutputStream = null;
                // Watchdog covering the connect and read timeouts together
                task = executeRequest(conn, connectTimeout + readTimeout);
                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                Iterator headerIterator;
                if (headerFields != null && headerFields.entrySet() != null && (headerIterator = headerFields.entrySet().iterator()) != null)
                {
                    sReplyHeader = "";
                    while (headerIterator.hasNext())
                    {
                        sReplyHeader = sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + headerIterator.next().toString();
                    }
                } else
                {
                    sReplyHeader = "";
                }
                sReplyHeader = actualRequest + (sReplyHeader.length() <= 0 ? "" : "\n" + sReplyHeader);
                setResponseHeader(actualRequest, sReplyHeader);
                try
                {
                    cookieStore.storeCookies(conn, debug);
                }
                catch (Exception ex)
                {
                    Logger.error(ex, false);
                }
                // Status handling matches fetchUrl: 200 and 404 read the body, 3xx may redirect,
                // -1 gives 2002 and anything else 2004.
                Integer responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    is = responseCode == HttpURLConnection.HTTP_NOT_FOUND ? conn.getErrorStream() : conn.getInputStream();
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
                        bytesRead = bytesRead + line.length();
                        // The body is kept only when keepBody is true. Otherwise lines are
                        // drained and counted and res stays empty. Each kept line ends with '\r',
                        // so "a\nb" becomes "a\rb\r".
                        if (keepBody)
                        {
                            buffer.append(line);
                            buffer.append('\r');
                        }
                    }
                    bufferReaderForEncoding.close();
                    bufferReaderForEncoding = null;
                    res = buffer.toString();
                    appContext.getServerStatus().markReachable();
                    enabled = true;
                    if (loggingEnabled && appContext.getSettings().isLoggingEnabled())
                    {
                        appContext.onDataTransferred();
                        EventLogger.logTransfer(postBody.length() + res.length(), ServerClock.now() - lTimeStart);
                    }
                } else if (responseCode >= 300 && responseCode < 400)
                {
                    // Read whatever body the redirect carries; failures here are only logged
                    Exception readError = null;
                    // A failure opening or reading the redirect body is kept, logged once, and the
                    // redirect is still handled.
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
                                bytesRead = bytesRead + line.length();
                                if (keepBody)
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
                        Logger.error(readError, false);
                    }
                    List<String> locations = (List) conn.getHeaderFields().get("Location");
                    if (locations != null && locations.size() > 0)
                    {
                        String redirectUrl = new URL(new URL(actualRequest), locations.get(0)).toString();
                        String previousUrl = (String) resolvedUrls.get(actualRequest);
                        if (previousUrl != null && previousUrl.equals(redirectUrl))
                        {
                            // Only a redirect back to this same URL counts as circular, giving
                            // 2009 with the posted body in "req".
                            res = buildErrorResponse(2009L, appContext.getStrings().getStringOrDefault("circular_redirect", "Circular redirect."), responseCode, actualRequest, postBody, "");
                        } else
                        {
                            if (redirectUrl != null)
                            {
                                resolvedUrls.put(actualRequest, redirectUrl);
                            }
                            if (debug)
                            {
                                Logger.log("SVR Server redirect " + responseCode.toString() + ": FROM " + describeRequest(actualRequest) + " TO " + describeRequest(redirectUrl));
                            }
                            if (maxRedirects > 0)
                            {
                                conn.disconnect();
                                conn = null;
                                // 307 repeats the POST with the same body; every other 3xx becomes
                                // a GET through fetchWithOptions, which sends no body and no extra
                                // headers. Both paths reset the SSL retry depth.
                                if (responseCode == 307)
                                {
                                    if (debug)
                                    {
                                        Logger.log("SVR Redirect post to post");
                                    }
                                    res = postRequest(redirectUrl, postBody, null, maxRedirects - 1, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, 0);
                                } else
                                {
                                    if (debug)
                                    {
                                        Logger.log("SVR Redirect post to get");
                                    }
                                    res = fetchWithOptions(redirectUrl, maxRedirects - 1, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug);
                                }
                                return res;
                            }
                            // A limit of 0 gives 2008, so sendPayload, which passes 0, never
                            // follows a redirect.
                            if (maxRedirects >= 0)
                            {
                                res = buildErrorResponse(2008L, appContext.getStrings().getStringOrDefault("too_many_redirects", "Too many server redirects."), responseCode, actualRequest, postBody, "");
                            } else
                            {
                                conn.disconnect();
                                conn = null;
                                // An HTML redirect page is handed back as it is
                                if (res.indexOf("<") >= 0)
                                {
                                    res = res.trim().replaceAll("\r", " ");
                                    if (debug)
                                    {
                                        Logger.log("Server response: " + NumberUtil.format(res.length()) + " -- " + res);
                                    }
                                    return res;
                                }
                                // A negative limit follows with the limit raised by one, using the
                                // same 307 rule.
                                if (responseCode == 307)
                                {
                                    res = postRequest(redirectUrl, postBody, null, maxRedirects + 1, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, 0);
                                } else
                                {
                                    res = fetchWithOptions(redirectUrl, maxRedirects + 1, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug);
                                }
                                return res;
                            }
                        }
                    }
                } else if (responseCode == -1)
                {
                    // The err field here is replyCode, which this method never changes from 0,
                    // while the 2004, 2008 and 2009 replies carry the actual status.
                    res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, "");
                    Logger.log("HTTP Post (CODE): " + describeRequest(actualRequest) + " - Error response code from server " + responseCode.toString());
                } else
                {
                    res = buildErrorResponse(2004L, appContext.getStrings().getStringOrDefault("invalid_code_from_server", "Invalid response from server."), responseCode, actualRequest, postBody, "");
                    // The JSON content type is added so processResponse accepts the error reply.
                    sReplyHeader = sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json";
                    setResponseHeader(actualRequest, sReplyHeader);
                    Logger.log("HTTP Post (CODE): " + describeRequest(actualRequest) + " - Error response code from server " + responseCode.toString());
                }
                // Normal paths disconnect here; finally repeats it only if conn is still set.
                conn.disconnect();
                conn = null;
            }
            catch (SocketTimeoutException soex)
            {
                res = buildErrorResponse(2003L, appContext.getStrings().getStringOrDefault("connection_timed_out", "Timed out contacting server."), replyCode, actualRequest, postBody, soex.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (STO): " + describeRequest(actualRequest) + " - " + soex.toString());
            } catch (FileNotFoundException fex) {
                res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, fex.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (FNF): " + describeRequest(actualRequest) + " - " + fex.toString());
            } catch (MalformedURLException murlex) {
                res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, murlex.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (URL): " + describeRequest(actualRequest) + " - " + murlex.toString());
            } catch (UnknownHostException unknownHostException) {
                res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, unknownHostException.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (UNK): " + describeRequest(actualRequest) + " - " + unknownHostException.toString());
            } catch (SSLHandshakeException sslex) {
                Long errorCode = 2002L;
                if (sslex.toString().contains("CertPathValidatorException")) {
                    errorCode = 2010L;
                }
                // Handshake handling mirrors fetchUrl: 2010 at once for certificate path errors,
                // otherwise up to two retries with the same headers and limit before 2002.
                if (depth >= 2 || errorCode == 2010L) {
                    res = buildErrorResponse(errorCode, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, sslex.toString());
                    setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                    Logger.log("SVR Post (SSL) no handshake");
                } else {
                    Logger.log("SVR Post (SSL) retry " + Integer.toString(depth + 1));
                    res = postRequest(actualRequest, postBody, extraHeaders, maxRedirects, connectTimeout, readTimeout, keepBody, userAgentString, signature, keyId, keyIv, debug, depth + 1);
                    return res;
                }
            } catch (IOException ioex) {
                Long errorCode = 2002L;
                if (ioex.toString().contains("Hostname") && ioex.toString().contains("was not verified")) {
                    errorCode = 2010L;
                }
                res = buildErrorResponse(errorCode, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, ioex.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (IO): " + describeRequest(actualRequest) + " - " + ioex.toString());
            } catch (Exception ex2) {
                res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, postBody, ex2.toString());
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.error("HTTP Post: " + describeRequest(actualRequest) + " - " + ex2.toString(), ex2, false);
            } catch (OutOfMemoryError oom) {
                // A fixed reply is set before buildErrorResponse, which gets an empty request text
                // here so the posted body is not copied again.
                res = "{\"msg\":{\"mid\":" + NumberUtil.formatId(2002L) + ",\"mes\":\"Unable to contact server. Try again later.\"}}";
                try {
                    res = buildErrorResponse(2002L, appContext.getStrings().getStringOrDefault("unable_to_reach_server", "Unable to contact server. Try again later."), replyCode, actualRequest, "", oom.toString());
                } catch (Exception exception) {
                }
                setResponseHeader(actualRequest, sReplyHeader + (sReplyHeader.length() <= 0 ? "" : "; ") + "Content-Type: application/json");
                Logger.log("HTTP Post (OOM): " + describeRequest(actualRequest) + " - " + oom.toString());
            }
        } finally {
            // Each resource is closed in its own try, so one failing close does not skip the rest.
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
        // As in fetchUrl, debug mode trims the result and turns '\r' into spaces before returning
        // it.
        if (debug && res.length() > 0)
        {
            res = res.trim().replaceAll("\r", " ");
            if (res.length() > 0)
            {
                if (res.substring(0, 1).equals("{"))
                {
                    logResponse(res);
                } else
                {
                    Logger.log("Server response: " + NumberUtil.format(res.length()) + " -- " + res);
                }
            }
        }
        return res;
    }













	public byte[] fetchBytes(String url) {
		// Uses the default connect and read timeouts.
		Integer connectTimeout = getDefaultConnectTimeout();
		Integer readTimeout = getDefaultReadTimeout();
		return downloadBytes(url, connectTimeout, readTimeout);
	}

	public byte[] downloadBytes(String url, Integer connectTimeout, Integer readTimeout) {

		HttpURLConnection connection = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		Integer responseCode = 0;
		Long startTime = ServerClock.now();

		byte[] bytes = null;

		// Returns null on any exception or on a status other than 200 or 404, and a 404 returns
		// the error body's bytes. Unlike fetchUrl, the connection follows redirects itself, with
		// no cookies, signing headers, configurer or watchdog task.
		this.busy = true;

		try {

			Boolean logging = appContext.getSettings().isLoggingEnabled();

			String host = url;
			if ( url.length() >= 8 && url.substring(0, 7).equals("http://") ) {
				host = (url.indexOf("/", 8) > 0) ? url.substring(7, url.indexOf("/", 8)) : url.substring(7, url.length());
			}
			
			if ( host.length() >= 9 && host.substring(0, 8).equals("https://") ) {
				host = (host.indexOf("/", 9) > 0) ? host.substring(8, host.indexOf("/", 9)) : host.substring(8, host.length());
			}

			// Recorded so resolveRedirect knows the URL; redirects the connection follows on its
			// own are not recorded.
			this.resolvedUrls.put(url, url);

			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();

			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Host", host);
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Cache-Control", "max-age=0");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Accept-Language", "en-US");
			connection.setRequestProperty("User-Agent", this.userAgent);
			connection.setInstanceFollowRedirects(true);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.connect();
			responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {

				is = responseCode == HttpURLConnection.HTTP_NOT_FOUND ? connection.getErrorStream() : connection.getInputStream();
				bis = new BufferedInputStream(is, 8190);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int b;
				// Bytes are copied one at a time through an 8190-byte buffer, each adding one to
				// bytesRead.
				while ( (b = bis.read()) != -1 ) {
					bo.write((byte) b);
					this.bytesRead++;
				}

				bis.close();
				bytes = bo.toByteArray();

				Integer octets = bytes.length;
				appContext.getServerStatus().markReachable();
				// A successful download sets sending, which getSending reports.
				this.sending = true;

				if (logging == true && appContext.getSettings().isLoggingEnabled() == true) {
					appContext.onDataTransferred();
					EventLogger.logTransfer(octets, ServerClock.now()-startTime);
				}

			}


		} catch (FileNotFoundException ex) {

			Logger.log("HTTP Get Bytes: " + ex.toString() + " " + responseCode.toString());
			
		} catch (MalformedURLException ex) {
			
			Logger.log("HTTP Get Bytes: " + ex.toString());

		} catch (UnknownHostException ex) {

			Logger.log("HTTP Get Bytes: " + ex.toString());

		} catch (IOException ex) {
			
			Logger.log("HTTP Get Bytes: " + ex.toString());

		} catch (Exception ex) {
			
			Logger.error(ex);
			
		} finally {

			try { if ( bis != null ) { bis.close(); bis = null; } } catch (Exception ex) {}

			try { if ( is != null ) { is.close(); is = null; } } catch (Exception ex) { }

			try {
				if ( connection != null ) {
					connection.disconnect();
				}
			} catch (Exception ex) {}

		}

		return bytes;

	}

	public String resolveRedirect(String url) {
		// Follows the resolvedUrls chain until an entry maps to itself or is absent: with A mapped
		// to B and B to B it returns B. An unknown URL returns null.
		String redirect = (String) this.resolvedUrls.get(url);
		while (this.resolvedUrls.get(redirect) != null) {
			String mayberedirect = (String) this.resolvedUrls.get(redirect);
			if (redirect.equals(mayberedirect)) {
				break;
			}
			redirect = mayberedirect;
		}
		return redirect;
	}

	public void setRequestHeader(String key, String value) {
		try {
			DbLock.acquire(LockType.SERVER_HEADERS);
			key = "REQUEST " + key;
			// Removing before put moves the key to the end of the LinkedHashMap order, which
			// getResponseHeader("") depends on to find the newest response header.
			this.headers.remove(key);
			this.headers.put(key, value);
		} finally {
			DbLock.release(LockType.SERVER_HEADERS);
		}
	}

	public void setResponseHeader(String key, String value) {
		try {
			DbLock.acquire(LockType.SERVER_HEADERS);
			key = "RESPONSE " + key;
			// Same ordering rule and lock as setRequestHeader, under the "RESPONSE " prefix.
			this.headers.remove(key);
			this.headers.put(key, value);
		} finally {
			DbLock.release(LockType.SERVER_HEADERS);
		}
	}

	public String getResponseHeader(String key) {
		try {
			DbLock.acquire(LockType.SERVER_HEADERS);
			// An empty key returns the value of the last "RESPONSE " entry in map order, or ""
			// when there is none; a URL never stored gives null, which processResponse rejects.
			if (key.length() == 0) {
				// With no key, the last stored response header value is returned
				key = "";
				Iterator iterator = this.headers.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pairs = (Map.Entry)iterator.next();
					if (((String)pairs.getKey()).startsWith("RESPONSE ")) {
						key = (String)pairs.getValue();
					}
				}
			} else {
				key = "RESPONSE " + key;
				key = (String)this.headers.get(key);
			}
			return key;
		} finally {
			DbLock.release(LockType.SERVER_HEADERS);
		}
	}

	private AsyncTask executeRequest(HttpURLConnection connection, Integer timeoutMs) {

		// The holder pairs the connection with its time budget for HttpTimeoutTask. The result is
		// null only when the task could not be built; a rejected start still returns the unstarted
		// task, which callers cancel in finally.
		ConnectionHolder holder = new ConnectionHolder(this);
		holder.connection = connection;
		holder.timeoutMs = timeoutMs;

		AsyncTask task = null;

		try {

			task = new HttpTimeoutTask(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ConnectionHolder[]{holder});
			} else {
				task.execute(new ConnectionHolder[]{holder});
			}

		} catch (RejectedExecutionException ex) {

			// Executor rejected the task. Ignore.

		} catch (Exception ex) {

			Logger.error(ex);

		}

		return task;

	}

	public void storeCookie(String url, String cookieName, String cookieValue) {
		try {
			// Cookies are keyed by the URL's host, so scheme and path do not matter.
			URL myUrl = new URL(url);
			this.cookieStore.setCookie(myUrl.getHost(), cookieName, cookieValue);
		} catch (Exception ex) {
			Logger.error(ex, false);
		}
	}

	public void forgetHost(String url) {
		try {
			// Passes the whole URL string to the cookie store, not just its host.
			this.cookieStore.clearHost(url);
		} catch (Exception ex) {
			Logger.error(ex, false);
		}
	}

	public void verifyTime() {
		// This only happens while no server time offset is known. It is limited to once per
		// verifyIntervalMs (60000 ms), and the first call always passes because lastVerifyTime
		// starts at 0.
		if (ServerClock.getServerTimeOffset() == 0L) {
			if (this.lastVerifyTime < ServerClock.now() - this.verifyIntervalMs) {
				Logger.log("Contact server to verify time");
				// lastVerifyTime is set before the sync request, so the next one waits the full
				// interval even if this request fails.
				this.lastVerifyTime = ServerClock.now();
				this.appContext.getSyncManager().requestSync(true);
			}
		}
	}
}
