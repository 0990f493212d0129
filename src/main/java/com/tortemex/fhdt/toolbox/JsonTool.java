package com.tortemex.fhdt.toolbox;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonTool {

	/**
	 * 用于将JSON格式字符串转换为Java对象
	 * @param json JSON格式字符串，含"{}"
	 * @param classOfT JAVA对象类型
	 * @return JAVA对象
	 */
	public static <T> T parseObject(String json, Class<T> classOfT) {
		// Parse errors are printed and null is returned. Gson also returns null for null input.
		Gson gson = new Gson();
		T object=null;
		try{
			object = gson.fromJson(json, classOfT);
		}catch(Exception e){
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * 用于将JSON格式字符串转换为Java对象列表
	 * @param json JSON格式字符串，含"[]"
	 * @param typeOfT JAVA对象列表类型
	 * @return JAVA对象列表
	 */
	public static <E> ArrayList<E> parseArrayList(String json, Type typeOfT) {
		Gson gson = new Gson();
		// This empty list survives only when parsing throws. A null json still yields null from
		// Gson.
		ArrayList<E> arrayList = new ArrayList<E>();
		try {
			arrayList = gson.fromJson(json, typeOfT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}
}
