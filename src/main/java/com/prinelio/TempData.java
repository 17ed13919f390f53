/*
 * Holds three public static lists, one of Activity objects and two of string maps, that any class
 * in the process can share.
 */
package com.prinelio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class TempData {

    public static  ArrayList<Activity> Activity_Array=new ArrayList<Activity>();
    public static  ArrayList<HashMap<String, String>> Selected_Item_Array=new ArrayList<HashMap<String, String>>();
    public static  ArrayList<HashMap<String, String>> Item_Array=new ArrayList<HashMap<String, String>>();
}
