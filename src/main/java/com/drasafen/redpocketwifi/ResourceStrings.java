/*
 * Looks up string and drawable resources by name in the app's package and reads raw text
 * resources. The context and package name are static, so every instance shares them. The name is
 * stored in the settings under "PackageName" and is filled from BuildInfo the first time a lookup
 * finds it empty. getIdentifier returns id 0 when nothing matches, and each string getter turns
 * that into a fallback value instead of failing.
 */
package com.drasafen.redpocketwifi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceStrings {

    //private properties
    private static AppContext2 app = null;
    /**
     * Stays empty until it is loaded from the settings or filled by the first lookup, and
     * getStringId and getDrawableId test its length before they use it.
     */
    private static String packageName = "";


    //constructor
    public ResourceStrings(AppContext2 appContext)  {
        try {
            app = appContext;
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }


    public void loadPackageName()  {
        packageName = app.getSettings().getString("PackageName", packageName);
    }
    public void setPackageName(String name)  {
        packageName = name;
        app.getSettings().setString("PackageName", packageName);
        app.getSettings().save();
    }
    /**
     * Returns the name saved in the settings, with the in-memory name as the default when the key
     * is absent.
     */
    public String getPackageName()  {
        loadPackageName();
        packageName = app.getSettings().getString("PackageName", packageName);
        return packageName;
    }


    //public methods
    public Integer getStringId(String resourceName)  {
        // An empty name is replaced by BuildInfo's package name and saved, so later calls skip
        // this step.
        if (packageName.length() == 0)
            setPackageName(BuildInfo.getPackageName());
        return app.getContext().getResources().getIdentifier(resourceName, "string", packageName);
    }

    /**
     * Returns an empty string when no resource has this name. Exceptions from the resource lookup
     * are not caught here.
     */
    public String getString(String resourceName)  {
        Integer stringId = getStringId(resourceName);
        String ret = "";
        if (stringId != 0)
            ret = app.getContext().getResources().getString(stringId);
        return ret;
    }

    /**
     * Returns defaultText both when the name is unknown and when the lookup throws.
     */
    public String getStringOrDefault(String resourceName, String defaultText)  {
        String ret = defaultText;
        try {
            Integer stringId = getStringId(resourceName);

            if (stringId != 0)
                ret = app.getContext().getResources().getString(stringId);
        }
        catch (Exception ex) {}
        return ret;
    }

    /**
     * Works like getStringOrDefault, except that a resource whose text is empty also yields
     * defaultText, so a blank resource cannot replace the default.
     */
    public String getStringOverride(String resourceName, String defaultText)  {
        String ret = defaultText;
        try {
            Integer stringId = getStringId(resourceName);

            if (stringId != 0)  {
                String overrideText = app.getContext().getResources().getString(stringId);
                if (overrideText.length() > 0)
                    ret = overrideText;
            }
        }
        catch (Exception ex) {}
        return ret;
    }

    /**
     * Every line, including the last, is followed by '\r', so the text "a\nb" reads back as
     * "a\rb\r". On failure the error is logged and the method returns "Unable to load text.".
     */
    public String readRawText(Integer stringId) {
        String ret = "Unable to load text.";
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferReader = null;

        try {
            // read in the text
            inputStream = app.getContext().getResources().openRawResource(stringId);
            inputReader = new InputStreamReader(inputStream);
            bufferReader = new BufferedReader(inputReader);

            String line;
            StringBuffer text = new StringBuffer();
            while ( (line = bufferReader.readLine()) != null)
                text.append(line).append('\r');
            bufferReader.close();
            ret = text.toString();
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
        finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (Exception ex) {
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (Exception ex) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }

    /**
     * Does the same lookup as getStringId but for the drawable type, where 0 means not found.
     */
    public Integer getDrawableId(String resourceName)  {
        if (packageName.length() == 0)
            setPackageName(BuildInfo.getPackageName());
        return app.getContext().getResources().getIdentifier(resourceName, "drawable", packageName);
    }

}
