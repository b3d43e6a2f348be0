/*
 * Converts JSON text into objects with one shared Gson instance. A JSON array string is converted
 * element by element into a list of the given class; a whole string becomes a single object.
 */
package com.telvefen.manager.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

	private static final Gson GSON = new Gson();

	public static <T> List<T> jsonArrayStringToList(String json, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
			list.add(GSON.fromJson(element, clazz));
		}
		return list;
	}

	public static <T> T jsonStringToObject(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
