/*
 * Builds log tags of at most 23 characters with a fixed prefix and forwards messages to
 * android.util.Log, putting the package's version code in front of each message. The version
 * lookup reads a static Context that only the one-argument constructor sets, so an instance must
 * be created with a Context before any LOG method runs. The verbose methods check Log.isLoggable
 * first; the others log without a check.
 */
package com.garsano.exploragc.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Contains utility methods for logging.
 */
public class LogUtils {
	
    /**
     * Static, so it is shared by all instances and static methods; the last Context passed to the
     * constructor is the one used.
     */
    private static Context mContext;
	
	private static final String LOG_PREFIX = "ccl_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        // Allows 19 characters after the 4-character prefix, but a longer name keeps only its
        // first 18, so a 25-character name gives a 22-character tag.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    public LogUtils() {
    }
    
    public LogUtils (Context con) {
    	mContext = con;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, getVersionPrefix() + message);
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        Log.d(tag, getVersionPrefix() + message, cause);
    }

    public static void LOGV(final String tag, String message) {
        // Unless verbose logging is enabled for this tag, neither the message nor the version
        // lookup happens.
        if (Log.isLoggable(tag, Log.VERBOSE)) {
        	Log.v(tag, getVersionPrefix() + message);
        }
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
        	Log.v(tag, getVersionPrefix() + message, cause);
        }
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, getVersionPrefix() + message);
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
       Log.i(tag, getVersionPrefix() + message, cause);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, getVersionPrefix() + message);
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, getVersionPrefix() + message, cause);
    }

    public static void LOGE(final String tag, String message) {
    	Log.e(tag, getVersionPrefix() + message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, getVersionPrefix() + message, cause);
    }


    /**
     * Get the version code of the package
     */
    public static String getVersionPrefix()  {
       PackageInfo pInfo = null;
	   try {
		// Runs on every log call; flag 0 asks for the basic package info, which includes
		// versionCode.
		pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	   } catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	   }
	   // For version code 7 this yields "[v7] " with a trailing space before the message.
	   return "[v"+pInfo.versionCode+"] ";
    }
    
}
