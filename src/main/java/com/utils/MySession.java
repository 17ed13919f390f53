/*
 * Stores strings in the private SharedPreferences file "Session" and reads fields out of JSON kept
 * there. The login reply and setup data are saved as JSON objects holding an "ECOUNT" array, and
 * the lookup methods parse that stored text on every call. Each method reassigns the shared static
 * context and preferences fields before using them. A helper also turns a list of string maps into
 * JSON array text, ready to store with set.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySession {
    /**
     * Preference file name; the Share* constants are keys inside it.
     */
    public static final String PREFERENCES_Session = "Session" ;
    public static SharedPreferences sharedpreferences_Session;
    public static Context mContext;
    public static final String ShareLoginResult = "LoginResult" ;
    public static final String ShareAccessToken = "AccessToken" ;
    public static final String ShareGroup = "Group" ;
    public static final String Sharealljobparty = "alljobparty" ;
    public static final String Sharejobparty = "jobparty" ;
    public static final String Sharejobitem = "jobitem" ;
    public static final String Sharesupplieritem = "supplieritem" ;
    public static final String Sharesupplier = "supplier" ;
    public static final String ShareSetup = "Setup" ;
    public static final String SharePartyStock = "PartyStock" ;

    /**
     * commit writes synchronously, so a get right after sees the new value.
     */
    public static void setLoginResult(Context context, String value) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(ShareLoginResult, value);
        editor.commit();
    }
    public static String getLoginResult(Context context) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session, Context.MODE_PRIVATE);
        // A missing key yields an empty string rather than null.
        return (sharedpreferences_Session.contains(ShareLoginResult)) ? sharedpreferences_Session.getString(ShareLoginResult, "") : "";
    }

    /**
     * Parses the stored login JSON and reads key from each element of "ECOUNT", so the last
     * element's value wins. Returns an empty string when nothing is stored or the array is absent
     * or empty. If an element lacks key, the JSONException stops the loop and the value read from
     * the element before it is returned.
     */
    public static String getLogin(Context context,String key) {
        mContext = context;
        String value = "";
        try {
            JSONObject jsonObject = new JSONObject(getLoginResult(context));
            if (jsonObject.has("ECOUNT")) {
                JSONArray contactArray = jsonObject.getJSONArray("ECOUNT");
                for (int i = 0; i < contactArray.length(); i++) {
                    JSONObject Root = contactArray.getJSONObject(i);
                    value = Root.getString(key);
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        return value;
    }


    /**
     * True when the last RoleType in "ECOUNT" contains admin or owner in any letter case, e.g.
     * "SiteAdmin" or "OWNER"; with no login data it is false.
     */
    public static Boolean isHaveRight(Context context) {
        mContext = context;
        String RoleType = "";
        try {
            JSONObject jsonObject = new JSONObject(getLoginResult(context));
            if (jsonObject.has("ECOUNT")) {
                JSONArray contactArray = jsonObject.getJSONArray("ECOUNT");
                for (int i = 0; i < contactArray.length(); i++) {
                    JSONObject Root = contactArray.getJSONObject(i);
                    RoleType = Root.getString("RoleType");
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        if (RoleType.toLowerCase().contains("admin") || RoleType.toLowerCase().contains("owner")) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup as getLogin, but over the JSON stored under ShareSetup.
     */
    public static String getSetup(Context context,String key) {
        mContext = context;
        String value = "";
        try {
            JSONObject jsonObject = new JSONObject(MySession.get(context, MySession.ShareSetup));
            if (jsonObject.has("ECOUNT")) {
                JSONArray contactArray = jsonObject.getJSONArray("ECOUNT");
                for (int i = 0; i < contactArray.length(); i++) {
                    JSONObject Root = contactArray.getJSONObject(i);
                    value = Root.getString(key);
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        return value;
    }


    /**
     * Note the argument order: value comes before key.
     */
    public static void set(Context context,String value,String key) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences_Session.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String get(Context context,String key) {
        mContext = context;
        sharedpreferences_Session = mContext.getSharedPreferences(PREFERENCES_Session, Context.MODE_PRIVATE);
        return (sharedpreferences_Session.contains(key)) ? sharedpreferences_Session.getString(key, "") : "";
    }


    /**
     * Each map becomes one JSON object of string values, e.g. [{id=1}] gives [{"id":"1"}], with
     * key order following the map's iteration. An empty list gives "[]".
     */
    public static String arrayList_to_json_string(ArrayList<HashMap<String, String>> arrayList) {
        JSONArray contactArray = new JSONArray();
        for (Map<String, String> data : arrayList) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contactArray.put(jsonObject);
        }
        return contactArray.toString();
    }
}
