/*
 * Builds an Android Intent from a JSON description and passes it, together with a caller-supplied
 * id, to the shared context's startActivity. initialize must run first to set that context.
 * Recognised keys are packageName, className, action, data, type, category, categories, extras,
 * and flags, which may be either an array of Intent field names or a single integer.
 */
package com.norrelio.jxcore.extension;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;

import com.norrelio.jxcore.JXCoreContext;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * A bridge to expose and implement APT in synchronous type
 */
@SuppressLint("JavascriptInterface")
public class JXContext
{

    private static final String TAG = "JXContext";

    private static JXCoreContext gContext = null;

    public synchronized static void initialize( final JXCoreContext context )
    {
        gContext = context;
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw before any Intent field is set. Keys
     * that are missing leave the matching Intent property untouched.
     */
    public static void startActivity( final int id, String jsonStrIntent ) throws Exception
    {
        final JSONObject jsonObjIntent = new JSONObject(jsonStrIntent);
        final Intent intent = new Intent();
        final String packageName = jsonObjIntent.optString("packageName", null);
        final String className = jsonObjIntent.optString("className", null);
        final String action = jsonObjIntent.optString("action", null);
        final String data = jsonObjIntent.optString("data", null);
        final String category = jsonObjIntent.optString("category", null);
        final JSONArray categories = jsonObjIntent.optJSONArray("categories");
        final String type = jsonObjIntent.optString("type", null);
        final JSONObject extras = jsonObjIntent.optJSONObject("extras");
        // "flags" is read twice: as an array of names here and as a number next. When it is an
        // array, optInt falls back to 0, so only the form actually present takes effect.
        final JSONArray flags = jsonObjIntent.optJSONArray("flags");
        final int intFlags = jsonObjIntent.optInt("flags", 0);
        if( packageName != null )
        {
            // An explicit component is set only when both packageName and className are given.
            // packageName alone, together with any of action, data, type or a category, is not
            // applied at all.
            if( className != null )
                intent.setClassName(packageName, className);
            else if( action == null && data == null && type == null && category == null && categories == null )
            {
                // With only packageName given, the package's launcher entry supplies the component
                // through fillIn. If the package has no launch intent, the Intent is left without
                // a component.
                Intent launchIntent = gContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if( launchIntent != null )
                    intent.fillIn(launchIntent, Intent.FILL_IN_COMPONENT);
            }
        }
        if( action != null )
            intent.setAction(action);
        if( data != null )
        {
            // Data and type are set in one call because setting either one separately clears the
            // other on an Intent. The Normalize variants lower-case the URI scheme and the MIME
            // type.
            if( type != null )
                intent.setDataAndTypeAndNormalize(Uri.parse(data), type);
            else
                intent.setDataAndNormalize(Uri.parse(data));
        }
        else if( type != null )
            intent.setTypeAndNormalize(type);
        if( category != null )
            intent.addCategory(category);
        if( categories != null )
        {
            for( int i = 0; i < categories.length(); i++ )
            {
                final String listedCategory = categories.optString(i);
                // Categories from the array are added after the single "category" value, so both
                // forms can be combined.
                if( listedCategory != null )
                    intent.addCategory(listedCategory);
            }
        }
        if( extras != null )
        {
            // Each extra is stored with a type chosen from its parsed JSON value. For example,
            // {"count":3} becomes an int extra, {"ratio":0.5} a double, and {"on":true} a boolean.
            // Nested objects and arrays become their JSON text, and JSON null values are skipped.
            for( final Iterator<String> iterator = extras.keys(); iterator.hasNext(); )
            {
                final String key = iterator.next();
                final Object obj = extras.opt(key);
                if( obj instanceof Number )
                {
                    final Number number = (Number)obj;
                    if( number instanceof Double )
                        intent.putExtra(key, number.doubleValue());
                    else if( number instanceof Float )
                        intent.putExtra(key, number.floatValue());
                    else if( number instanceof Long )
                        intent.putExtra(key, number.longValue());
                    else if( number instanceof Integer )
                        intent.putExtra(key, number.intValue());
                    else if( number instanceof Short )
                        intent.putExtra(key, number.shortValue());
                    else if( number instanceof Byte )
                        intent.putExtra(key, number.byteValue());
                    else
                        intent.putExtra(key, number.doubleValue());
                }
                else if( obj instanceof Boolean )
                    intent.putExtra(key, ((Boolean)obj).booleanValue());
                else if( obj != null && obj != JSONObject.NULL )
                    intent.putExtra(key, obj.toString());
            }
        }
        if( flags != null )
        {
            for( int i = 0; i < flags.length(); i++ )
            {
                final String strFlag = flags.optString(i);
                // Names starting with "FLAG_" are resolved by reflection against Intent's public
                // static fields, for example "FLAG_ACTIVITY_NEW_TASK". Names that do not resolve
                // are skipped without error.
                if( strFlag != null && strFlag.startsWith("FLAG_") )
                {
                    try
                    {
                        final int intFlag = Intent.class.getField(strFlag).getInt(Intent.class);
                        intent.addFlags(intFlag);
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
        }
        // A numeric flags value is OR-ed in as is, after any named flags.
        if( intFlags != 0 )
            intent.addFlags(intFlags);
        gContext.startActivity(id, intent);
    }

}
