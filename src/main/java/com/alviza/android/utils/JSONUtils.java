package com.alviza.android.utils;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	/**
	 * Traverse all keys in the bundle and convert them to JSON elements. 
	 * Keys with null values are skipped.
	 * @return	json object representation of the bundle, or <i>null</i> if a value cannot be put into the JSON object
	 */
	public static JSONObject bundleToJson(Bundle bundle) {
		// Recurses into nested Bundles, including those inside Iterables and object arrays. A
		// JSONException, such as one from a NaN or infinite double, makes this call return null.
		try {
			JSONObject j = new JSONObject();
			
			for (final String key: bundle.keySet()) {
				final Object value = bundle.get(key);
				
				if (value == null) continue;
				
				if (value instanceof Bundle) {
					Bundle b = (Bundle)value;
					j.put(key, bundleToJson(b));
				} else if (value instanceof Iterable<?>) {
					JSONArray jsonArray = new JSONArray();
					
					for (final Object o: ((Iterable<?>)value)) {
						if (o instanceof Bundle)
							jsonArray.put(bundleToJson((Bundle) o));
						else
							jsonArray.put(o);
					}
					
					j.put(key, jsonArray);
				} else if (value.getClass().isArray()) {
					JSONArray jsonA = new JSONArray();
					
					for (int i = 0; i < Array.getLength(value); i++) {
						final Object o = Array.get(value, i);
						if (o instanceof Bundle)
							jsonA.put(bundleToJson((Bundle) o));
						else
							jsonA.put(o);
					}
				
					j.put(key, jsonA);
				} else
					j.put(key, value);
			}
			
			return j;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Null values are skipped. A JSON array becomes an ArrayList stored as Serializable. Inside
	 * it, nested arrays become Bundle[] (or null if they hold a non-object) and objects become
	 * Bundles. Any other scalar is cast to Serializable.
	 */
	public static Bundle jsonToBundle(JSONObject json) {
		final Bundle bundle = new Bundle();
		
		for (final Iterator<String> iter = json.keys(); iter.hasNext();) {
			final String key = iter.next();

			if (json.isNull(key))
				continue;
			
			final Object value = json.opt(key);
			
			if (value instanceof JSONArray) {
				final JSONArray a = (JSONArray)value;
				final int s = a.length();
				final ArrayList<Object> al = new ArrayList<Object>();
				
				for (int i=0; i<s; ++i) {
					Object o = a.opt(i);
					
					if (o instanceof JSONArray)
						al.add(jsonArrayToBundles((JSONArray)o));
					else if (o instanceof JSONObject)
						al.add(jsonToBundle((JSONObject) o));
					else
						al.add(o);
				}

				bundle.putSerializable(key, al);
			} else if (value instanceof JSONObject)
				bundle.putBundle(key, jsonToBundle((JSONObject)value));
			else
				bundle.putSerializable(key, (Serializable)value);				
		}
		
		return bundle;
	}
	
	/**
	 * Attempt to convert the provided JSONArray to a Bundle array.
	 * @see {@link JSONUtils#jsonToBundle(JSONObject)}
	 * @return Bundle array representation of the JSON array, or <i>null</i> if one of its objects cannot be converted.
	 */
	public static Bundle[] jsonArrayToBundles(JSONArray jsonArray) {
		// Returns null at the first element that is not a JSONObject. An empty array gives an
		// empty Bundle[].
		final Bundle[] bundles = new Bundle[jsonArray.length()];
		
		for (int i = 0; i < jsonArray.length(); i++) {
			final Object value = jsonArray.opt(i);
			
			if (value instanceof JSONObject)
				bundles[i] = jsonToBundle((JSONObject)value);
			else
				return null;
		}
		
		return bundles;
	}
}
