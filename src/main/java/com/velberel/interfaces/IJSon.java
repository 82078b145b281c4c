/*
 * JSON support: parse from a JSONObject, write into a given map, or return data.
 */
package com.velberel.interfaces;

import java.util.Map;

import org.json.simple.JSONObject;

public interface IJSon {
	public boolean jsonParse(JSONObject jsonObject);

    public void jsonGetData(Map data);

    public Object jsonGetData();
}
