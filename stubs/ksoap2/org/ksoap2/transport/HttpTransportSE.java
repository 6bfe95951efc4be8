// Stands in for ksoap2; written for this project.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpTransportSE {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 0);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Values are written as plain text with no type attributes, unlike ksoap2's serializer.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		SoapObject request = envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><")
				.append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (Map.Entry<String, Object> p : request.properties.entrySet())
			xml.append('<').append(p.getKey()).append('>').append(escape(p.getValue())).append("</").append(p.getKey()).append('>');
		xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (timeout > 0) {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}

		int status = conn.getResponseCode();
		Element reply = null;
		try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			reply = firstElement(factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0));
		} catch (Exception e) {
			if (status < 400)
				throw e;
		}
		// A fault is thrown here as an IOException with its faultstring; ksoap2 instead stores a
		// SoapFault that getResponse throws.
		if (reply != null && ENV.equals(reply.getNamespaceURI()) && "Fault".equals(reply.getLocalName())) {
			NodeList fault = reply.getElementsByTagName("faultstring");
			throw new IOException(fault.getLength() > 0 ? fault.item(0).getTextContent() : reply.getTextContent());
		}
		if (status >= 400 || reply == null)
			throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
		Element result = firstElement(reply);
		// The response is a String, where ksoap2 gives a SoapPrimitive or SoapObject.
		envelope.response = result == null ? null : result.getTextContent();
	}

	static Element firstElement(Node node) {
		for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	static String escape(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
