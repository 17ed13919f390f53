package com.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GetJsonData {

    /**
     * Reads the rows of the array named key in a service reply ({"ECOUNT":[{...},...]}) as maps of
     * text. Gives an empty list for an empty, "null" or unreadable reply.
     */
    public static ArrayList<HashMap<String, String>> getData(String text, String key) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> row = new HashMap<String, String>();
                Iterator<String> names = object.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    row.put(name, object.optString(name));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            rows.clear();
        }
        return rows;
    }
}
