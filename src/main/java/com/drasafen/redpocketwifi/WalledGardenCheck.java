/*
 * Probes a fixed URL without following redirects and treats only a 204 reply as open internet. It
 * stores that reachability in the server connection, refreshes app status and logs the event. It
 * runs as a BaseTask whose execute ignores the outcome. Connection failures return walled or
 * not-walled without touching the stored reachability.
 */
package com.drasafen.redpocketwifi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class WalledGardenCheck extends BaseTask{

	/**
	 * Static and mutable: after a cleartext refusal it becomes https for all later checks in the
	 * process.
	 */
	private static String probeUrl = "http://clients3.google.com/generate_204";
	private static int timeoutMs = 10000;
	
	public WalledGardenCheck(
			AppContext2 _context) {
		super(_context);
	}

	@Override
	public Boolean execute() {
		checkWalledGarden();
		return true;
	}

	@Override
	public Boolean accept(Boolean result) {
		// no need to do anything
		return true;
	}
	
	public Boolean checkWalledGarden() {

	    HttpURLConnection urlConn = null;
	    Boolean walledGarden = true;
	    
	    try {
	        URL url = new URL(probeUrl);
	        urlConn = (HttpURLConnection) url.openConnection();
	        // With redirects off, a portal's redirect reply shows up as a non-204 code and counts
	        // as walled.
	        urlConn.setInstanceFollowRedirects(false);
	        urlConn.setConnectTimeout(timeoutMs);
	        urlConn.setReadTimeout(timeoutMs);
	        urlConn.setUseCaches(false);
	        // This sends the request; error codes such as 404 surface here as
	        // FileNotFoundException.
	        urlConn.getInputStream();
	        // a 204 answer means the internet is reachable without a captive portal
	        Boolean reachable = urlConn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
	        AppContext2.getInstance().getServerConnection().setInternetReachable(reachable);
			AppContext2.getInstance().refreshStatus();
			EventLogger.logWalledGarden(!reachable);
			walledGarden = !reachable;
		    return walledGarden;
	    } catch (SocketTimeoutException e) {
	    	Logger.log("HTTP Walled garden (STO): " + e.toString());
	        // Timeouts and the failures below return true but leave reachability as it was last
	        // set.
	        return true;
	    } catch (FileNotFoundException e) {
	    	Logger.log("HTTP Walled garden (FNF): " + e.toString());
	        return true;
	    } catch (UnknownHostException e) {
	    	Logger.log("HTTP Walled garden (UNK): " + e.toString());
	        return true;
	    } catch (MalformedURLException e) {
	    	Logger.log("HTTP Walled garden (URL): " + e.toString());
	        return true;
	    } catch (SSLHandshakeException e) {
	        Logger.log("HTTP Walled garden (SHS): " + e.toString());
	        return true;
	    } catch (IOException e) {
	    	Logger.log("HTTP Walled garden (IO): " + e.toString());
	    	// When the platform refuses cleartext HTTP, the probe switches to https and retries
	    	// once; the http prefix check stops further recursion.
	    	if (e.toString().contains("java.io.IOException: Cleartext HTTP traffic")  && probeUrl.startsWith("http://")) {
	    		Logger.log("HTTP Switching to https for walled garden");
	    		probeUrl = probeUrl.replace("http://", "https://");
	    		walledGarden = checkWalledGarden();
	    		return walledGarden;
	    	}
	        return true;
	    } catch (Exception e) {
	    	Logger.log("HTTP Walled garden: " + e.toString());
	        // Any exception not listed above returns false, also without updating reachability.
	        return false;
	    } finally {
	        // Runs on every path, including after the https retry returns.
	        if (null != urlConn)
	            urlConn.disconnect();
	    }
	}
}
