package com.utils;

import android.os.Environment;

public class URLString {

    /** Folder of the CSV exports. */
    public static final String RootPrintPath = Environment.getExternalStorageDirectory() + "/PrineLio/Print";
    /** Hidden folder of the app's saved images. */
    public static final String RootImagePathHide = Environment.getExternalStorageDirectory() + "/PrineLio/.Images";

    /** The SOAP service's address: the system property service.url, else the app's own address. */
    public static String serviceUrl() {
        return System.getProperty("service.url", "http://server.example/aService.asmx?WSDL");
    }
}
