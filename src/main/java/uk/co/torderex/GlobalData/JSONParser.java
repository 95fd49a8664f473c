package uk.co.torderex.GlobalData;

import com.torderex.common.XMLfunctions;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Requests a JSON reply: a form POST of params, or a GET when params is null.
 */
public class JSONParser {
	public static JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			String body = XMLfunctions.request(url, params);
			return body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject getJSONFromUrl(String url) {
		return getJSONFromUrl(url, null);
	}
}
