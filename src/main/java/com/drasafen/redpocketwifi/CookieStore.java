package com.drasafen.redpocketwifi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies each host set, sent back on the next request to that host.
 */
public class CookieStore {
    private final HashMap<String, LinkedHashMap<String, String>> hosts = new HashMap<>();

    public synchronized void setCookie(String host, String name, String value) {
        LinkedHashMap<String, String> cookies = hosts.get(host.toLowerCase());
        if (cookies == null) {
            cookies = new LinkedHashMap<>();
            hosts.put(host.toLowerCase(), cookies);
        }
        cookies.put(name, value);
    }

    /**
     * Takes a URL or a bare host name.
     */
    public synchronized void clearHost(String url) throws Exception {
        hosts.remove((url.contains("://") ? new URL(url).getHost() : url).toLowerCase());
    }

    /**
     * Adds the host's cookies to the request as one Cookie header.
     */
    public synchronized void applyCookies(HttpURLConnection connection, Boolean debug) {
        LinkedHashMap<String, String> cookies = hosts.get(connection.getURL().getHost().toLowerCase());
        if (cookies == null || cookies.isEmpty())
            return;
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet())
            header.append(header.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
        connection.setRequestProperty("Cookie", header.toString());
        if (debug)
            Logger.debug("SVR Cookies sent: " + header);
    }

    /**
     * Keeps the name and value of each Set-Cookie in the response, for its host. Header names
     * match in any case: the JDK's header map is case-sensitive.
     */
    public void storeCookies(HttpURLConnection connection, Boolean debug) {
        List<String> setCookies = null;
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(field.getKey()))
                setCookies = field.getValue();
        if (setCookies == null)
            return;
        for (String setCookie : setCookies) {
            String pair = setCookie.split(";", 2)[0];
            int equals = pair.indexOf('=');
            if (equals > 0) {
                setCookie(connection.getURL().getHost(), pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                if (debug)
                    Logger.debug("SVR Cookie stored: " + pair);
            }
        }
    }
}
