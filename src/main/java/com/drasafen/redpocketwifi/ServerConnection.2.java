package com.drasafen.redpocketwifi;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ServerConnection {

	private AppContext2 appContext = null;

	protected LinkedHashMap resolvedUrls = new LinkedHashMap();
	protected LinkedHashMap headers = new LinkedHashMap();

	private Integer counter = 1;

	private String userAgent = "";
	private Boolean busy = false;
	private Boolean enabled2 = true;
	private Boolean busy2 = false;
	private Boolean contactedServer = false;

	private CookieCache cache = null;

	private Long lastStartTime = 0L;
	private Long requestTimeoutMs = 60000L;
	protected Long elapsed = 0L;
	protected String lastError = "";

	private Long bytesRead = 0L;

	public byte[] fetchBytes(String url) {
		Integer connectTimeout = getTimeoutSetting157();
		Integer readTimeout = getTimeoutSetting158();
		return downloadBytes(url, connectTimeout, readTimeout);
	}

	public byte[] downloadBytes(String url, Integer connectTimeout, Integer readTimeout) {

		HttpURLConnection connection = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		Integer responseCode = 0;
		Long startTime = ServerClock.now();

		byte[] bytes = null;

		this.busy = true;

		try {

			// This is read before the request, and the transfer is logged only if tracking was on
			// both before and after it.
			Boolean eval = appContext.getUsageTracker().isEnabled();

			String host = url;
			if ( url.length() >= 8 && url.substring(0, 7).equals("http://") ) {
				host = (url.indexOf("/", 8) > 0) ? url.substring(7, url.indexOf("/", 8)) : url.substring(7, url.length());
			}
			
			if ( host.length() >= 9 && host.substring(0, 8).equals("https://") ) {
				host = (host.indexOf("/", 9) > 0) ? host.substring(8, host.indexOf("/", 9)) : host.substring(8, host.length());
			}

			// The URL maps to itself before connecting, even if the fetch then fails. This
			// self-entry is what stops the loop in resolveRedirect.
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

			// Any other status leaves bytes null.
			if (responseCode==200 || responseCode==404) {

				is = connection.getInputStream();
				bis = new BufferedInputStream(is, 8190);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int b;
				// The stream is read one byte at a time. bytesRead is cumulative across calls and
				// is never reset here.
				while ( (b = bis.read()) != -1 ) {
					bo.write((byte) b);
					this.bytesRead++;
				}

				bis.close();
				bytes = bo.toByteArray();

				Integer octets = bytes.length;
				appContext.getConnectionMonitor().markReachable();
				this.enabled2 = true;

				if (eval == true && appContext.getUsageTracker().isEnabled() == true) {
					appContext.onDataReceived();
					EventLogger.logTransfer(octets, ServerClock.now()-startTime);
				}

			}


		} catch (FileNotFoundException ex) {

			// HttpURLConnection throws this from getInputStream for error statuses, so the status
			// is logged with it.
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

			// Closing in finally covers exceptions thrown before the close above. A second close
			// of the same stream is swallowed.
			try { if ( bis != null ) { bis.close(); bis = null; } } catch (Exception ex) {}

			try { if ( is != null ) { is.close(); is = null; } } catch (Exception ex) { }

			try {
				if ( connection != null ) {
					connection.disconnect();
				}
			} catch (Exception ex) {}

		}

		// The result is null on any exception or unlisted status, and an empty array for an empty
		// body.
		return bytes;

	}

	/**
	 * The URL chain is followed until an entry maps to itself. A URL that was never stored returns
	 * null.
	 */
	public String resolveRedirect(String url) {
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
			// The prefix keeps request and response headers apart in one map. Remove then put
			// moves the key to the end of insertion order.
			key = "REQUEST " + key;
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
			this.headers.remove(key);
			this.headers.put(key, value);
		} finally {
			DbLock.release(LockType.SERVER_HEADERS);
		}
	}

	public String getResponseHeader(String key) {
		// With an empty key, the value of the most recently set response header is returned, or ""
		// if there is none.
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
			// The result is null if the header was never set.
			key = (String)this.headers.get(key);
		}
		return key;
	}

	private AsyncTask executeRequest(HttpURLConnection connection, Integer timeoutMs) {

		ConnectionHolder holder = new ConnectionHolder(this);
		holder.connection = connection;
		holder.timeoutMs = timeoutMs;

		AsyncTask task = null;

		try {

			task = new HttpTimeoutTask(this);

			if (Build.VERSION.SDK_INT >= 11) {
				// On API 11 and later this runs on the pool, so requests can time out in parallel.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ConnectionHolder[]{holder});
			} else {
				task.execute(new ConnectionHolder[]{holder});
			}

		} catch (RejectedExecutionException ex) {

			// Executor rejected the task. Ignore.

		} catch (Exception ex) {

			Logger.error(ex);

		}

		// A rejected task is still returned even though it never runs.
		return task;

	}

	public void storeCookie(String url, String cookieName, String cookieValue) {
		try {
			URL myUrl = new URL(url);
			this.cache.setCookie(myUrl.getHost(), cookieName, cookieValue);
		} catch (Exception ex) {
			Logger.error(ex, false);
		}
	}

	public void forgetHost(String url) {
		try {
			this.cache.clearHost(url);
		} catch (Exception ex) {
			Logger.error(ex, false);
		}
	}

	public void verifyTime() {
		// This only happens while no server time offset is known. It is limited to once per
		// requestTimeoutMs (60000 ms), and the first call always passes because lastStartTime
		// starts at 0.
		if (ServerClock.getServerTimeOffset() == 0L) {
			if (this.lastStartTime < ServerClock.now() - this.requestTimeoutMs) {
				Logger.log("Contact server to verify time");
				this.lastStartTime = ServerClock.now();
				this.appContext.getServerSync().requestSync(true);
			}
		}
	}

}
