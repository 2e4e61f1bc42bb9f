package com.drasafen.redpocketwifi;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Which server URLs each message type is sent to, in the order they are tried. The server address
 * is a setting: "ServerUrls" holds the '|'-separated default list, "ServerUrls" plus a message type
 * the list of that type ("-" switches the type off). A URL that answered after others failed moves
 * to the front of its type's list. Hosts in the setting "ExcludedHosts" are sent JSON on closed
 * connections.
 */
public class UrlPolicy {
    private final AppContext2 app;
    /**
     * Lists per type written by promote; setUrls and reset clear them all.
     */
    private final HashMap<Long, ArrayList<String>> urls = new HashMap<>();
    private final HashSet<String> disabled = new HashSet<>();
    /**
     * Set by setUrls; null means getUrls falls back to the settings.
     */
    private ArrayList<String> commonUrls = null;
    private String override = "";

    public UrlPolicy(AppContext2 app) {
        this.app = app;
    }

    private ArrayList<String> split(String list) {
        // Guarded because splitting "" yields one empty entry rather than none. For example, "a|b"
        // gives [a, b] and "" gives [].
        return list.length() == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split("\\|")));
    }

    /**
     * The configured list of the type, or the common list; -1 asks for the common list.
     */
    public ArrayList<String> getDefaultUrls(Long type) {
        // A negative type skips the per-type setting, so -1 reads "ServerUrls" alone. An empty
        // per-type setting also falls through to it.
        String list = type >= 0 ? app.getSettings().getString("ServerUrls" + type, "") : "";
        return split(list.length() > 0 ? list : app.getSettings().getString("ServerUrls", ""));
    }

    /**
     * The URLs to try for the type, without the disabled ones; an override replaces them all.
     */
    public synchronized ArrayList<String> getUrls(Long type) {
        // Returned without the disabled check, so an overriding URL is used even when it has been
        // disabled.
        if (override.length() > 0)
            return new ArrayList<>(Arrays.asList(override));
        ArrayList<String> list = urls.get(type);
        if (list == null) {
            ArrayList<String> typeList = split(app.getSettings().getString("ServerUrls" + type, ""));
            // A per-type setting outranks the list from setUrls; only types without one get a copy
            // of commonUrls. For example, with "ServerUrls7" set to "a|b" and setUrls([c]), type 7
            // gets [a, b] and type 3 gets [c].
            list = typeList.size() > 0 || commonUrls == null ? getDefaultUrls(type) : new ArrayList<>(commonUrls);
        }
        ArrayList<String> result = new ArrayList<>();
        for (String url : list)
            if (!disabled.contains(url))
                result.add(url);
        return result;
    }

    public String getUrl(Long type, Integer index) {
        ArrayList<String> list = getUrls(type);
        // An index past the end yields "" rather than throwing.
        return index < list.size() ? list.get(index) : "";
    }

    /**
     * The first URL of the type that contains the text, or "".
     */
    public String findUrl(Long type, String content) {
        for (String url : getUrls(type))
            if (url.contains(content))
                return url;
        return "";
    }

    public synchronized void promote(Long type, String url) {
        // Built from the filtered list, so a disabled URL drops out of the stored list and stays
        // out after enable until reset or setUrls clears it. While an override is set, the list is
        // built from the override alone.
        ArrayList<String> list = new ArrayList<>(getUrls(type));
        // Example: promoting c in [a, b, c] gives [c, a, b]. A URL not in the list is simply added
        // at the front.
        list.remove(url);
        list.add(0, url);
        urls.put(type, list);
    }

    /**
     * Every message type uses this list from now on.
     */
    public synchronized void setUrls(ArrayList<String> list) {
        urls.clear();
        commonUrls = new ArrayList<>(list);
    }

    public synchronized void reset() {
        urls.clear();
        commonUrls = null;
        disabled.clear();
        override = "";
    }

    public synchronized void disable(String url) {
        disabled.add(url);
    }

    public synchronized void enable(String url) {
        disabled.remove(url);
    }

    public synchronized void setOverride(String url) {
        override = url;
    }

    public Boolean isExcluded(String url) {
        try {
            // Compares only the URL's host, exactly, against the '|'-split "ExcludedHosts". A
            // malformed URL counts as not excluded.
            return split(app.getSettings().getString("ExcludedHosts", "")).contains(new URL(url).getHost());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True for a URL on the host of one of the server URLs.
     */
    public Boolean matches(String url) {
        try {
            String host = new URL(url).getHost();
            // Looks only at the common "ServerUrls" setting, not at per-type lists, setUrls or the
            // override. A malformed entry ends the search with false.
            for (String serverUrl : getDefaultUrls(-1L))
                if (new URL(serverUrl).getHost().equalsIgnoreCase(host))
                    return true;
        } catch (Exception ex) {
        }
        return false;
    }
}
