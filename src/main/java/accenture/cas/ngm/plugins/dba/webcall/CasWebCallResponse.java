/*
 * Holds the outcome of one web call (status code, body text and response headers) and turns it
 * into a JSON object. The keys are "status" and "content", plus "headers" when headers exist, with
 * each header's values joined into one string.
 */
package accenture.cas.ngm.plugins.dba.webcall;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CasWebCallResponse {
	private int mStatusCode = -1;
	private String mContent;
	private Map<String,List<String>> mHeaders;
	
	/**
	 * Constructor
	 * @param statusCode
	 * @param content
	 * @param headers
	 */
	public CasWebCallResponse(final int statusCode, final String content, final Map<String,List<String>>headers) {
		this.mStatusCode = statusCode;
		this.mContent = content;
		this.mHeaders = headers;
	}
	
	/**
	 * A JSONException while building is swallowed, so the returned object may lack the keys that
	 * would have been put after the failure.
	 */
	public JSONObject toJSON() {		
		JSONObject objResponse = new JSONObject();
		try {
			objResponse.put("status", this.mStatusCode);
			objResponse.put("content", this.mContent);
			if (this.mHeaders != null) {
				JSONObject objHeaders = new JSONObject();
				Object[] keys = mHeaders.keySet().toArray();
				for (int idx = 0; idx < keys.length; idx++) {
					// HttpURLConnection reports the status line under a null key, which is skipped
					// here.
					if (keys[idx] != null) {
						List<String> values = mHeaders.get(keys[idx]);
						StringBuilder builder = new StringBuilder();
						// Several values of one header are joined with ", ", e.g. ["a", "b"]
						// becomes "a, b".
						for (ListIterator<String> it = values.listIterator();it.hasNext();) {
							if (it.hasPrevious()) {
								builder.append(", ");
							}
							builder.append(it.next());
						}
						objHeaders.put(keys[idx].toString(), builder.toString());
					}
				}
				objResponse.put("headers", objHeaders);	
			}
		} catch (JSONException excep) {
		}
		return objResponse;
	}
}
