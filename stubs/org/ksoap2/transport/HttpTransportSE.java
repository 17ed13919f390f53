// Stand-in for ksoap2's HttpTransportSE: POSTs the envelope's SOAP 1.1 request over HttpURLConnection and
// hands the reply back to the envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The action is sent wrapped in double quotes here, whereas ksoap2 sends the given
            // string unchanged.
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(envelope.writeRequest().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(reply);
                }
            }
            envelope.readResponse(reply.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
