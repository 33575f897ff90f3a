/*
 * Parses a JSON request description into the fields the web-call handler reads. "url" and "method"
 * are required, and getString throws JSONException when either is missing. "content_type", "data",
 * the "authentication" object with "username" and "password", and "custom_headers" are optional,
 * and their fields stay null when absent. The setters are private, so every value is fixed at
 * construction.
 */
package accenture.cas.ngm.plugins.dba.webcall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CasWebCallRequest {
	private String mUrl;
	private String mMethod;
	private String mContentType;
	private String mDataToSend;
	private String mUsername;
	private String mPassword;
	private Map<String, String> mCustomHeaders;
	
	
	/**
	 * Constructor
	 * @param objRequest
	 * @throws JSONException
	 */
	public CasWebCallRequest(JSONObject objRequest) throws JSONException {
		
		/* get the mandatory parameters from the JSONObject */
		this.setUrl(objRequest.getString("url"));
		this.setMethod(objRequest.getString("method"));
		
		/* set the optional parameters if found */
		if (objRequest.has("content_type")) this.setContentType(objRequest.getString("content_type"));
		// The "data" value must be a JSON object; setDataToSend flattens it into one string.
		if (objRequest.has("data")) this.setDataToSend(objRequest.getJSONObject("data"));
		if (objRequest.has("authentication")) {
			JSONObject objAuthentication = objRequest.getJSONObject("authentication");
			// Either credential may be absent; the handler's authenticator answers a challenge
			// only when both are set.
			if (objAuthentication.has("username")) this.setUsername(objAuthentication.getString("username"));
			if (objAuthentication.has("password")) this.setPassword(objAuthentication.getString("password"));
		}
		if (objRequest.has("custom_headers")) { 
			// The map is created here because setCustomHeaders puts into the field directly.
			// Without "custom_headers" it stays null, which the handler checks before adding
			// headers.
			this.mCustomHeaders = new HashMap<String, String>();
			this.setCustomHeaders(objRequest.getJSONObject("custom_headers"));
		}
	}
	
	public String getUrl() { return this.mUrl; }
	
	public String getMethod() { return this.mMethod; }
	
	public String getContentType() { return this.mContentType; }
	
	public String getDataToSend() { return this.mDataToSend; }
	
	public String getUsername() { return this.mUsername; }

	public String getPassword() { return this.mPassword; }
	
	public Map<String, String> getCustomHeaders() { return this.mCustomHeaders; } 
	
	private void setUrl(final String value) { this.mUrl = value; }

	private void setMethod(final String value) { this.mMethod = value; }
	
	private void setContentType(final String value) { this.mContentType = value; }

	/**
	 * Pairs are joined with "&", each as key "=" value, so {"a":"1","b":"2"} becomes "a=1&b=2".
	 */
	private void setDataToSend(JSONObject objData) throws JSONException { 
		StringBuilder strBuilder = new StringBuilder();
		Iterator<String> it = objData.keys();
		while (it.hasNext()) {
			String fieldName = it.next();
			// No separator goes before the first pair, and an empty object yields an empty string.
			if (strBuilder.length() > 0) {
				strBuilder.append("&");
			}
			strBuilder.append(fieldName);
			strBuilder.append("=");
			strBuilder.append(objData.getString(fieldName));
		}
		this.mDataToSend = strBuilder.toString(); 	
	}

	private void setUsername(final String value) { this.mUsername = value; }

	private void setPassword(final String value) { this.mPassword = value; }
	
	/**
	 * Copies each header name and value. A JSONException ends the copy silently, and the headers
	 * already put are kept.
	 */
	private void setCustomHeaders(JSONObject objData) { 
		try { 
			Iterator<String> it = objData.keys();
			while (it.hasNext()) {
				String fieldName = it.next();
				mCustomHeaders.put(fieldName, objData.getString(fieldName));
			}
		} catch (JSONException excep) {}
	}
}
