/*
 * Merges the keys of several JSON objects, given either as objects or as JSON text, into the first
 * object. A later argument overwrites an earlier value for the same key. Null or empty arguments
 * are skipped, and the target is changed in place and returned.
 */
package com.norrelio.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public final static JSONObject join(JSONObject obj, JSONObject... args) throws JSONException {
        for (JSONObject arg : args) {
            if (arg == null || arg.length() == 0)
                continue;
            Iterator<String> iter = arg.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                obj.putOpt(key, arg.opt(key));
            }
        }
        return obj;
    }

    public final static JSONObject join(JSONObject obj, String... args) throws JSONException {
        for (String arg : args) {
            if (arg == null || arg.length() == 0)
                continue;
            // Malformed text throws JSONException, and keys from earlier arguments stay merged
            // into obj.
            JSONObject arg_obj = new JSONObject(arg);
            Iterator<String> iter = arg_obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                obj.putOpt(key, arg_obj.opt(key));
            }
        }
        return obj;
    }
}
