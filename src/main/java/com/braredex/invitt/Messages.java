package com.braredex.invitt;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_BASENAME = "com.braredex.invitt";  //$NON-NLS-1$
    
    private static final String[] autoReplaceToken = {
      "APPNAME", // alle nevnte nøkler i autoReplace skal finnes i egenskapsfilen
    };

    /**
     * Null until loadBundle is called; getString before that fails inside
     * ResourceBundle.getBundle.
     */
    private static String BUNDLE_NAME = null;

    private static HashMap fallbackReplaceTokens = null;

	  private static ResourceBundle RESOURCE_BUNDLE = null;

	  private Messages() {}

    /**
     * Load bundle from some specific locale.
     * @param language
     */
    public static void loadBundle(String language) {
      // For example, language "no" gives bundle "com.braredex.invitt.no-message". The cached bundle
      // is dropped so the next lookup reloads it.
      BUNDLE_NAME = (BUNDLE_BASENAME + "."+language+"-message");
      RESOURCE_BUNDLE = null;
    }

    /**
     * Static way of doing String replacements that works nice also if val1 is not String
     * @param base
     * @param key
     * @param val1
     * @return
     */
    public static String replace(String base, String key, Object val1) {
      String wildcard1;
        if (val1 == null || key == null || base == null) return base;
        wildcard1 = val1 + ""; //$NON-NLS-1$
        // key is used as a regex and the value as a replacement, so '$' or '\' in the value are
        // interpreted specially.
        return base.replaceAll(key, wildcard1);
    }

	  public static String getString(String key) {
	    return getString(key,true);
	  }

	  public static String getString(String key, boolean doAutoReplace) {
	    try {
	      String result = getRESOURCE_BUNDLE().getString(key);
        if (doAutoReplace)
          result = autoReplace(result);
	      return result;
	    } catch (MissingResourceException e) {
        // A missing key returns the fallback token value, or else "!key!", so callers never get
        // null.
        if (getFallbackReplaceTokens().get(key) != null)
          return (String)getFallbackReplaceTokens().get(key);
        else
          return getMissingKeyValueString(key);
	    }
	  }

	  private static String getMissingKeyValueString(String key) {
	    return '!' + key + '!';
	  }

    private static String autoReplace(String result) {
      String replaceToken;
      String replaceString;
      for (int i=0; (autoReplaceToken != null && autoReplaceToken.length > i); i++) {
        replaceToken = autoReplaceToken[i];
        boolean doAutoReplace=false;
        // Auto-replace is turned off here so that token values are not themselves replaced, which
        // would recurse without end.
        replaceString = getString(replaceToken, doAutoReplace);
        result = replace(result,replaceToken,replaceString);
      }
      return result;
    }

    private static ResourceBundle getRESOURCE_BUNDLE() {
      if (RESOURCE_BUNDLE == null)
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
      return RESOURCE_BUNDLE;
    }

    public static HashMap getFallbackReplaceTokens() {
      if (fallbackReplaceTokens == null)
        fallbackReplaceTokens = new HashMap();
      return fallbackReplaceTokens;
    }
	}
