/*
 * Makes HTTPS calls by opening the connection as an HttpsURLConnection and then running the plain
 * handler's shared request steps. It also defines a host-name check and a trust manager built from
 * the platform CA keystore. That trust manager hands server certificate checks to the platform's
 * first X509 trust manager.
 */
package accenture.cas.ngm.plugins.dba.webcall.internal;

import accenture.cas.ngm.plugins.dba.webcall.CasWebCallRequest;
import accenture.cas.ngm.plugins.dba.webcall.CasWebCallResponse;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CasWebCallHandlerSecureImp extends CasWebCallHandlerVanillaImp implements HostnameVerifier {

	
	public CasWebCallHandlerSecureImp() {}

	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Passes only on an exact, case-sensitive match between the requested host name and the
		// peer host of the SSL session.
		if (hostname.equals(session.getPeerHost())) {
			return true;	
		} else {
			return false;
		}
	}


	@Override
	public CasWebCallResponse handle(CasWebCallRequest request) throws Exception {
		// Setting mConnection first makes the parent's handle skip opening its own connection. The
		// cast fails for a non-HTTPS URL, which CasWebCallHandler never sends here.
		mConnection = (HttpsURLConnection)(new URL(request.getUrl()).openConnection());
		return super.handle(request);
	}
	
	
	//*****************************************************************************************
	// Inner class: MyTrustManager
	//*****************************************************************************************
	private class MyTrustManager implements X509TrustManager {
		
		TrustManager[] managers = new TrustManager[]{null};
		X509TrustManager defaultTrustMgr;
		
		public MyTrustManager() {
			try {		
				// Get the platform keystore reference
				KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");		
				TrustManagerFactory tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmFact.init(keyStore);
				// If either lookup above throws, managers stays a one-element array holding null,
				// and no default manager is found.
				managers = tmFact.getTrustManagers();	
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
					
			// Keeps the first X509TrustManager. When there is none, defaultTrustMgr stays null and
			// the later calls throw NullPointerException.
			for (int i=0; i < managers.length; i++) {
				if (managers[i] instanceof X509TrustManager) {
					defaultTrustMgr = (X509TrustManager) managers[i];
					break;
				}
			}	
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] cert, String tag)	throws CertificateException {}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String tag) throws CertificateException {
			try {
				defaultTrustMgr.checkServerTrusted(cert, tag);
			} catch (CertificateException excep) {
				throw excep;
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustMgr.getAcceptedIssuers();
		}
	}
}
