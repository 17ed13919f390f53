// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SOAP 1.1 request for its SoapObject and reads
// the reply's one response element (.NET style: <XResponse><XResult>text</XResult></XResponse>).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * This stub never reads this field, whereas in ksoap2 it changes how the request is encoded.
     */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /**
     * This stub ignores the version, whereas ksoap2 keeps it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public String writeRequest() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        sb.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (Map.Entry<String, String> p : request.properties.entrySet()) {
            sb.append('<').append(p.getKey()).append('>').append(escape(p.getValue()))
                    .append("</").append(p.getKey()).append('>');
        }
        sb.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    public void readResponse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element answer = firstElement(body);
        // A fault raises a plain Exception here, whereas ksoap2 throws a SoapFault from
        // getResponse.
        if (answer == null || answer.getLocalName().equals("Fault")) {
            throw new Exception("SOAP fault: " + (answer == null ? "empty body" : answer.getTextContent()));
        }
        Element result = firstElement(answer);
        response = new SoapPrimitive(result == null ? "" : result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
