/*
 * Performs one HTTP GET with HttpURLConnection and packs the status, body and headers into a
 * CasWebCallResponse. handle sets the process-wide redirect and authenticator settings and opens
 * the connection unless a subclass already did. It then applies the timeouts, caching and request
 * headers; handleResponse reads the status, and getContent reads the body. The connection lives in
 * mConnection, which is shared with the HTTPS subclass, and it is disconnected after a successful
 * read, so each instance serves one call.
 */
package accenture.cas.ngm.plugins.dba.webcall.internal;

import accenture.cas.ngm.plugins.dba.webcall.CasWebCallRequest;
import accenture.cas.ngm.plugins.dba.webcall.CasWebCallResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;

@SuppressWarnings("unused")
public class CasWebCallHandlerVanillaImp {
	/**
	 * Opened by handle, or set beforehand by CasWebCallHandlerSecureImp; it is not cleared after
	 * disconnect.
	 */
	protected HttpURLConnection mConnection;

	
	
	//*****************************************************************************************
	// Inner class: CasAuthenticator
	//*****************************************************************************************
	private class CasAuthenticator extends Authenticator {
		
		private String mUsername;
		private String mPassword;
		private boolean mAuthenticationInvoked = false;
		
		public CasAuthenticator(final String username, final String password) {
			this.mUsername = username;
			this.mPassword = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Gives credentials once only, so a rejected pair is not offered again on the next
			// challenge. With either value null, the server's challenge goes unanswered.
			if (!mAuthenticationInvoked && mUsername != null && mPassword != null) {
				mAuthenticationInvoked = true;
				return new PasswordAuthentication(mUsername, mPassword.toCharArray());
			} else {
				return null;
			}
		}
	}

	
	
	//*************************************************************************************************************
	// Instance methods / functions
	//*************************************************************************************************************
	public CasWebCallHandlerVanillaImp() {
	}
	
	
	public CasWebCallResponse handle(final CasWebCallRequest request) throws Exception {
		
		// set global values
		HttpURLConnection.setFollowRedirects(CasWebCallHandlerConstants.URLCONNECTION_FOLLOWREDIRECTS);
		
		// set the authenticator
		Authenticator.setDefault(new CasAuthenticator(request.getUsername(), request.getPassword()));
		
		// open the connection if and only if not already done
		if (mConnection == null) {
			String url = request.getUrl();
			mConnection = (HttpURLConnection)(new URL(url).openConnection());
		}

		// set some connection parameters
		mConnection.setConnectTimeout(CasWebCallHandlerConstants.CONNECT_TIMEOUT);			
		// 40000 ms is 40 seconds, twice the connect timeout.
		mConnection.setReadTimeout(40000);
		mConnection.setUseCaches(CasWebCallHandlerConstants.URLCONNECTION_USECACHE);		
		
		// set the request header values
		String contentType = request.getContentType();
		if (contentType != null) {
			// Request properties must be set before getResponseCode makes the connection, or
			// HttpURLConnection throws IllegalStateException.
			mConnection.addRequestProperty("Content-type", contentType);
		}
		
		Map<String, String> customHeaders = request.getCustomHeaders();
		if (customHeaders != null) {
			for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
				mConnection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		
		String method = request.getMethod();
		// Only GET is accepted, in any letter case; any other method throws before the request is
		// sent.
		if (method.equalsIgnoreCase("GET")) {
			prepareGETrequest(mConnection, request);
		} else {
			throw new Exception("http method \"" + method + "\" not supported");
		}

		// at this point, the connection is done. Get the content
		CasWebCallResponse webResponse = handleResponse(mConnection);
		
		// close the connection
		mConnection.disconnect();
		return webResponse;
	}

	
	private void prepareGETrequest(final HttpURLConnection connection, final CasWebCallRequest request) throws IOException {
		connection.setRequestMethod("GET");
	}
	
	
	
	
	private CasWebCallResponse handleResponse(final HttpURLConnection connection) throws IOException {
		// getResponseCode makes the connection and sends the request, so it has to come before the
		// body is read.
		int statusCode = connection.getResponseCode();
		// now open the stream
		String content = getContent(connection);
		return new CasWebCallResponse(statusCode, content, connection.getHeaderFields());
	}
	
	
	private String getContent(final HttpURLConnection connection) throws IOException {
		InputStream data;
		try {
			// getInputStream throws for error statuses such as 404, so the body is then read from
			// the error stream.
			data = connection.getInputStream();
		} catch (Exception e) {
			data = connection.getErrorStream();
		}
		// An error status with an empty body has no error stream.
		return data == null ? "" : convertInputStreamToString(data);
	}
	

	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		// Uses the platform default charset. The content is kept as sent, line breaks included.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		char[] buffer = new char[4096];
		int count;
		StringBuilder result = new StringBuilder();
		// Reads in 4096-char chunks until read returns -1 at the end of the stream.
		while((count = bufferedReader.read(buffer)) != -1) {
			result.append(buffer, 0, count);
		}
		inputStream.close();
	    return result.toString();
	}
}
