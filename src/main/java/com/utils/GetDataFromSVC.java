/*
 * Calls SOAP 1.1 web-service operations through ksoap2 and returns each call's single primitive
 * result as a string, or an empty string when anything fails. All three methods follow the same
 * steps. Each builds a request in one namespace, adds its own arguments and the same two
 * credential properties, sends it to URLString.serviceUrl() and reads back envelope.getResponse().
 * They first relax the thread policy so they can run on the calling thread, which blocks until the
 * call returns.
 */
package com.utils;

import android.os.StrictMode;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public  class GetDataFromSVC {

    /**
     * Invokes the operation named by Methodname with the arguments Ob and Qe. The SOAP action is
     * the namespace followed by the method name, so Methodname must match the service operation
     * exactly.
     */
    public static String GetData(String Methodname,String Ob,String qe) {
        String SOAP_ACTION ="http://namespace.example/"+ Methodname;
        String response="";
        try {
            // Permitting everything on the current thread's policy lets the blocking network call
            // below run even on the main thread, where it would otherwise throw.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            SoapObject Request = new SoapObject("http://namespace.example/", Methodname);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            Request.addProperty("Ob",Ob);
            Request.addProperty("Qe",qe);
            Request.addProperty("pw", "YOUR_PASSWORD");
            Request.addProperty("s10B","YOUR_SERVICE_KEY");
            // Setting dotNet switches ksoap2 to the encoding that .NET services expect.
            envelope.dotNet = true;


            envelope.setOutputSoapObject(Request);

            // The timeout is 600000 ms, that is 600 s or ten minutes, so a slow service can block
            // the caller that long.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URLString.serviceUrl(), 600000);
            androidHttpTransport.call(SOAP_ACTION, envelope);

            // The cast fails if the service answers with a complex object. That
            // ClassCastException, like network or SOAP fault errors, falls to the catch and yields
            // an empty string.
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            response=resultsRequestSOAP.toString();

        } catch (Exception e) {
            response = "";
        }
        return response;
    }



    /**
     * Sends Ip to the IS operation together with an Id taken from the current clock in
     * milliseconds, sent as its decimal string; for example 123456789 becomes "123456789".
     */
    public static String UploadImage(String Ip) {
        String SOAP_ACTION ="http://namespace.example/IS";
        String response="";
        try {
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            Long CurrentId = System.currentTimeMillis();
            SoapObject Request = new SoapObject("http://namespace.example/", "IS");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            Request.addProperty("IP",Ip);
            Request.addProperty("Id",CurrentId +"");
            Request.addProperty("pw", "YOUR_PASSWORD");
            Request.addProperty("s10B","YOUR_SERVICE_KEY");
            envelope.dotNet = true;


            envelope.setOutputSoapObject(Request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URLString.serviceUrl(), 600000);
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            response=resultsRequestSOAP.toString();

        } catch (Exception e) {
            response = "";
        }
        return response;
    }

    /**
     * Works like UploadImage but targets the ISE operation and adds ext as a third argument. The
     * Id again comes from the clock, so two calls in the same millisecond send the same Id.
     */
    public static String UploadData(String Ip,String ext) {
        String SOAP_ACTION ="http://namespace.example/ISE";
        String response="";
        try {
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            Long CurrentId = System.currentTimeMillis();
            SoapObject Request = new SoapObject("http://namespace.example/", "ISE");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            Request.addProperty("IP",Ip);
            Request.addProperty("Id",CurrentId +"");
            Request.addProperty("ext",ext);
            Request.addProperty("pw", "YOUR_PASSWORD");
            Request.addProperty("s10B","YOUR_SERVICE_KEY");
            envelope.dotNet = true;


            envelope.setOutputSoapObject(Request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URLString.serviceUrl(), 600000);
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
            response=resultsRequestSOAP.toString();

        } catch (Exception e) {
            response = "";
        }
        return response;
    }
}
