package com.dralavio.mobileworker.utils;

import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility used to access to string resources
 */
public class StringProvider {

    public static final String TAG = "StringProvider";
    private static Map<String, String> customsStrings = new HashMap<String, String>();

    /**
     * Returns the custom string for the identifier, or the string resource of that name.
     */
    public static String getString(String identifier, Context context) {
        if (customsStrings == null) {
            return getStringFromRessource(identifier, context);
        } else {
            String customString = getStringFromCustomStrings(identifier);
            if (customString == null) {
                return getStringFromRessource(identifier, context);
            } else {
                return customString;
            }
        }
    }

    private static String getStringFromCustomStrings(String identifier) {

        return customsStrings.get(identifier);
    }

    /**
     * Looks up the string resource whose field name equals the identifier.
     */
    private static String getStringFromRessource(String identifier, Context context) {

        for (Field fieldColor : R.string.class.getDeclaredFields()) {
            fieldColor.setAccessible(true);
            try {
                if (fieldColor.getName().equals(identifier)) {
                    // Return the string whose resource name matches the identifier
                    return context.getString(fieldColor.getInt(null));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "Impossible to find String : " + identifier);
        return "...";

    }

    /**
     * add a pair of user defined names.
     */
    public static void addStringToCustomMap(String name, String value) {
        customsStrings.put(name, value);
    }

    /**
     * clear the map user defined names.
     */
    public static void clearCustomMap() {
        customsStrings.clear();
    }

}
