/*
 * Sends requests to the server and reads its XML replies. open sets up an HttpURLConnection, and
 * when pairs are given it writes them as a UTF-8 form-encoded POST body. request reads the whole
 * reply as UTF-8 text through MyClass.copy, disconnects, and turns any failure into null. getXML
 * makes the same call with its arguments swapped. XMLfromString parses that text into a DOM
 * Document, and getValue reads the text of the first matching element.
 */
package com.torderex.common;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Form POSTs to the server and DOM access to its XML replies.
 */
public class XMLfunctions {
	Context context;

	public XMLfunctions(Context context) {
		this.context = context;
	}

	/** Opens url; the pairs, when given, are POSTed form-encoded, otherwise it is a GET. */
	public static HttpURLConnection open(String url, List<NameValuePair> nvps, int timeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		if (nvps != null) {
			StringBuilder sb = new StringBuilder();
			for (NameValuePair p : nvps) {
				// '&' goes only between pairs, so a single pair gives name=value.
				if (sb.length() > 0)
					sb.append('&');
				// A null value is sent as an empty string.
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			byte[] body = sb.toString().getBytes("UTF-8");
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The exact byte count becomes the Content-Length, so the body is neither buffered nor
			// chunked.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		return con;
	}

	/** The reply body as text, or null on any failure. */
	public static String request(String url, List<NameValuePair> nvps) {
		try {
			HttpURLConnection con = open(url, nvps, 60000);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				MyClass.copy(con.getInputStream(), bos);
				return bos.toString("UTF-8");
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getXML(List<NameValuePair> nvps, String url) {
		return request(url, nvps);
	}

	public static Document XMLfromString(String xml) {
		try {
			// A null xml throws here, and the catch turns it into null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Text of the first tag element under e, "" when there is none. */
	public static String getValue(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}
}
