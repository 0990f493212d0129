/*
 * Serializes objects to JSON with one shared Gson instance.
 */
package com.tortemex.fhdt.util;

import com.google.gson.Gson;

public class GsonUtils {

	private static final Gson sGson = new Gson();

	public static String toJson(Object object) {
		return sGson.toJson(object);
	}
}
