/*
 * Sends one request at a time to a replication server on a background thread and writes the
 * response to a file in the plugin's files directory, reporting the outcome through DBAdapter
 * callbacks. A single shared instance, created on first use, owns the worker thread, the watchdog
 * timer and a 100000-byte read buffer. While callWebServiceThread is non-null a call is in
 * progress, and RunCallWebService refuses to start another. The request arrives as a
 * pipe-separated string, and its method field together with a customizing-build flag picks a JSON
 * POST, a GET for a deployment package or a GET for encryption data. Bearer tokens are read from a
 * JSON array held in secure storage.
 */
package accenture.cas.ngm.plugins.dba;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSCall {

    /**
     * Shared read buffer, replaced by every constructor call; each read in the copy loop fills at
     * most its 100000 bytes.
     */
    static byte received_bytes[];

    /**
     * Instance used by the static CallWebService, created by GetWSCall on first use.
     */
    static WSCall wsCall = null;

    /**
     * Service URL of the latest call, stored before any rewrite for encryption methods.
     */
    String appServerUrl = null;

    /**
     * Non-null while a call runs; the worker clears it in finally, and RunCallWebService checks it
     * to reject overlapping calls.
     */
    Thread callWebServiceThread = null;
    
    /**
     * Copied from NgmDBAdapter when a call starts and read by the worker to choose file names,
     * HTTP method and headers.
     */
    private boolean isCustomizing = false;

    /**
     * Watchdog armed around opening the output stream, and null when not armed.
     */
    Timer connectionTimer = null;
    
    /**
     * Timer job that reports the error ending in (4) if it fires for type 0 while connectionTimer
     * is still set. It only reports; the connection it holds is left open.
     */
    class ConnectionTask extends TimerTask {

        HttpURLConnection connection;
        int type;

        ConnectionTask(HttpURLConnection connection, int type) {
            this.connection = connection;
            this.type = type;
        }

        public void run() {
            if (type == 0 && connectionTimer != null) {
                DBAdapter.WebServiceErrorCallback("<WebServiceParams><ErrorMessage value=\"Cannot connect to the Replication Server (4)\" /></WebServiceParams>");
            }
        }
    }

    public WSCall() {        	
        received_bytes = new byte[100000];
    }

    public static WSCall GetWSCall() {
        if (wsCall == null) {
            wsCall = new WSCall();
        }
        return wsCall;
    }

    public void Exit() {
        if (callWebServiceThread != null) {
            callWebServiceThread.interrupt();
        }
        StopTimer();
    }

    /**
     * Goes through the shared instance; returns true when a call was started and false when one
     * was still running.
     */
    public static boolean CallWebService(String urlParameters, boolean param) {
        return GetWSCall().RunCallWebService(urlParameters, param);
    }

    /**
     * Accepts a host only when the requested name equals the peer host recorded in the SSL
     * session.
     */
    private class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (hostname.equals(session.getPeerHost())) {
                return true;
              }
            return false;
        }

    }

    private class MyTrustManager implements X509TrustManager {
        TrustManager[] managers = new TrustManager[] { null };
        X509TrustManager defaultTrustMgr;

        /**
         * Keeps the first X509TrustManager from a factory set up with the AndroidCAStore keystore.
         * If the keystore or factory lookup throws, managers keeps its single null entry and
         * defaultTrustMgr stays null.
         */
        public MyTrustManager() {
            // create a "default" JSSE X509TrustManager.
            try {

               KeyStore ks = KeyStore.getInstance("AndroidCAStore");
               TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
               tmf.init(ks);

               managers = tmf.getTrustManagers();


            } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
            } catch (KeyStoreException e) {
               e.printStackTrace();
            }

            for(int i = 0; i < managers.length; i++){
                if (managers[i] instanceof X509TrustManager) {
                    defaultTrustMgr = (X509TrustManager)managers[i];
                    return;
                }
            }
        }

        /**
         * Server chains are judged by the delegated manager, and its CertificateException is
         * passed on unchanged.
         */
        public void checkServerTrusted(X509Certificate[] cert, String authType)
               throws CertificateException {
            try {
               defaultTrustMgr.checkServerTrusted(cert, authType);
            } catch (CertificateException ce) {
               throw ce;
            }
        }
        public void checkClientTrusted(X509Certificate[] cert, String authType)
               throws CertificateException {
            // no-op
        }
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustMgr.getAcceptedIssuers();
        }

     }

    /**
     * Reads the "authentications" entry, expected to be a JSON array whose first object has a
     * token field, and builds a Bearer header value. If the entry is missing (the empty default),
     * malformed or has no token, the exception is printed and null is returned, so the caller
     * sends no Authorization header.
     */
    public String getAccessTokenFromSecureStore(){
    	SecureStorage secureStorage = new SecureStorage();
    	secureStorage.init(NgmDBAdapterPlugin.m_Activity.getApplicationContext());
		String authToken = secureStorage.getValue("authentications", "");
      	String authorization = null;
      	try {
			JSONObject authObj = new JSONArray(authToken).getJSONObject(0);
			authorization = "Bearer " + authObj.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}        	
        
      return authorization;
    }
    
    /**
     * If a call is still running after a 100 ms wait, it returns false and starts nothing.
     * Otherwise it starts the worker and returns true at once, before any request is made, so
     * results arrive only through DBAdapter callbacks.
     */
    public boolean RunCallWebService(final String urlParameters, final boolean echo) {

        if (callWebServiceThread != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            if (callWebServiceThread != null) {
                return false;
            }
        }

        // The deployment that starts this call decides whether the build is customizing.
        isCustomizing = NgmDBAdapter.isCustomizingBuild();
        callWebServiceThread = new Thread(new Runnable() {
            public void run() {
                // set once the server has answered; failures before that are reported in finally
                boolean responseReceived = false;
                String title = "";
                String message = "";
                String method = "";
                HttpURLConnection con = null;                
                try {
                    File received;

                    if(isCustomizing){
                    	received = new File(NgmDBAdapterPlugin.getFilesPath(), "deployment.zip");
                    } else {
                    	received = new File(NgmDBAdapterPlugin.getFilesPath(), "received.dat");
                    }
                    // The old output is deleted first because the response is later appended to
                    // this file.
                    received.delete();

                    // Fields split on "|": 0 is the URL, 1 the method, 3 the request data, 4 the
                    // message id, and the optional 6 the device id. With fewer than five fields
                    // the worker returns, and finally reports an error with an empty title and
                    // message.
                    String[] params = urlParameters.split("\\|");
                    if (params.length < 5) {
                        return;
                    }

                    String serviceUrl = params[0];
                    method = params[1];
                    String requestStr = params[3];
                    String msgId = params[4];
                    String registeredDeviceId = null;
                    if (params.length >= 7) {
                        registeredDeviceId = params[6];
                    }

                    appServerUrl = serviceUrl;
                    
                    if(method.contains("MobileDbEncryption")){
                    	serviceUrl = serviceUrl.substring(0, serviceUrl.indexOf("SyncConnect"));
                    	serviceUrl = serviceUrl + method;                    	
                    }

                    URL url = new URL(serviceUrl);                    

                    if (serviceUrl.toLowerCase(Locale.ENGLISH).indexOf("https://") >= 0) {
                        con = (HttpsURLConnection) url.openConnection();
                    }
                    else {
                        con = (HttpURLConnection) url.openConnection();
                    }

                    // Connecting and reading may each wait up to 300000 ms, which is five minutes.
                    con.setConnectTimeout(300000);
                    con.setReadTimeout(300000);

                    con.setRequestProperty( "Content-Type", "application/json; charset=utf-8");

                    if(isCustomizing){
                    	con.setRequestProperty( "Content-Type", "application/octet-stream");
                    	con.setRequestMethod("GET");
                    }else if(method.contains("MobileDbEncryption")){
                    	con.setRequestMethod("GET");
                    }else{
                    	con.setRequestMethod("POST");
                    }                    
                        	
                    if(!isCustomizing && !method.contains("MobileDbEncryption")){                    	
                    	con.setUseCaches(false);
                    	con.setDoInput(true);
                    	con.setDoOutput(true);
                    }
                    
                    // The token is sent on every non-customizing call and on encryption calls in
                    // customizing builds; deployment package downloads go without it.
                    if(!isCustomizing || method.contains("MobileDbEncryption")){
                    	String auth = getAccessTokenFromSecureStore();
                    	if(auth != null){
                    		con.setRequestProperty("Authorization", auth);
                    	}
                    }

                    if (registeredDeviceId != null) {
                        con.setRequestProperty("DeviceID", registeredDeviceId);
                    }

                    // The body is built for every call but written only for the POST. It is also
                    // saved to urlParameters.dat when the server answers with an error status.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Message", msgId);
                    jsonObject.put("Data", requestStr);

                    if(!isCustomizing && !method.contains("MobileDbEncryption")) {
	                    // Send request
                    	StartTimer(con, 0, 300);
                    	DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    	StopTimer();
                                                          
	                    wr.writeBytes(jsonObject.toString());
	                    wr.flush();
	                    wr.close();
                    }
                    // Get Response
                    int statusCode = con.getResponseCode();
                    // From here on, failures count as after-response: the catch reports them
                    // itself and finally adds no further error.
                    responseReceived = true;
                    if (statusCode == 204) {

                    	String error = "<WebServiceParams><ErrorMessage value=\"No deployment package available \" /></WebServiceParams>";

                    	DBAdapter.WebServiceErrorCallback(error);

                    } else if (statusCode == 401) {
                        String error = "<WebServiceParams><ErrorMessage value=\"DeviceIDNotValid\" /></WebServiceParams>";

                        DBAdapter.WebServiceErrorCallback(error);


                    } else if (statusCode >= 400 || statusCode == 204) {
                        // Any other status from 400 up saves the sent body before the error is
                        // reported with the code in its message, e.g. 500 gives "(500)".
                        String error = "<WebServiceParams><ErrorMessage value=\"Cannot connect to the Replication Server (" + statusCode + ")\" /></WebServiceParams>";

                        try {
                            File f = new File(NgmDBAdapterPlugin.getFilesPath(), "urlParameters.dat");
                            FileWriter fw = new FileWriter(f);
                            fw.write(jsonObject.toString());
                            fw.close();
                        } catch(Exception e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }                        	

                        DBAdapter.WebServiceErrorCallback(error);

                    } else {

                        InputStream is = con.getInputStream();

                        if(isCustomizing){
                        	received = new File(NgmDBAdapterPlugin.getFilesPath(), "deployment.zip");
                        }else{
                        	received = new File(NgmDBAdapterPlugin.getFilesPath(), "received.dat");
                        }                                        	

                        // Appends to the file that was deleted at the start of the call.
                        FileOutputStream fos = new FileOutputStream(received, true);
                        int i = 0;
                        BufferedInputStream in = new BufferedInputStream(is);
                        // Normal responses are copied in chunks of up to 100000 bytes. Encryption
                        // calls ignore the body and write instead a JSON message holding the
                        // Encrypted header's value with a fixed Data field.
                        if(!method.contains("MobileDbEncryption")){
	                        while ((i = in.read(received_bytes)) > 0) {
	                            fos.write(received_bytes, 0, i);
	                        }
                        }else{
                        	String encrypted_length = con.getHeaderField("Encrypted");

                        	fos.write(("{\"Message\":\"<WebServiceParams><Encrypted value=\"" + encrypted_length + "\" /></WebServiceParams>\",\"Data\":\"AA==\"}").getBytes(Charset.forName("UTF-8")));
                        }

                        fos.close();

                        // i holds the read result that ended the loop, normally -1, or 0 on the
                        // encryption path; it is not the byte total.
                        if(!isCustomizing){
                        	DBAdapter.WebServicePercentageCallback("received.dat", i);
                        }

                        DBAdapter.WebServiceCallback("received.dat");
                    }
                } catch (Exception e) {
                    // Certificate failures arrive wrapped, so the cause is checked to give them a
                    // title.
                    if( e.getCause() instanceof CertificateException ){
                        title = "SSL Certificate error";
                        message = e.getMessage();
                    }

                    // After a response, a failure during Download or ResumeDownload still hands
                    // received.dat to the success callback; other methods get the (2) error.
                    if (responseReceived) {
                        if (method.equalsIgnoreCase("Download") || method.equalsIgnoreCase("ResumeDownload")) {
                            DBAdapter.WebServiceCallback("received.dat");
                        } else {
                            DBAdapter.WebServiceErrorCallback("<WebServiceParams><ErrorMessage value=\"Cannot connect to the Replication Server (2)\" /></WebServiceParams>");
                        }
                    } else {
                        message = e.getMessage();
                    }
                } finally {
                    // Before a response, one error carrying the title and exception message is
                    // reported, and the watchdog is cancelled in case getOutputStream threw while
                    // it was armed.
                    if (!responseReceived) {
                        DBAdapter.WebServiceErrorCallback("<WebServiceParams><ErrorMessage value=\" " + title +"("+ message +")\" /></WebServiceParams>");
                        StopTimer();
                    }
                    if (con != null) {
                        con.disconnect();
                        con = null;
                    }
                    // Cleared last, so the next RunCallWebService can start only after cleanup.
                    callWebServiceThread = null;
                }
            }
        });
        callWebServiceThread.start();

        return true;
    }

    /**
     * timeout is in seconds, e.g. 300 schedules the task 300000 ms later.
     */
    void StartTimer(HttpURLConnection connection, int type, int timeout) {
        connectionTimer = new Timer();
        connectionTimer.schedule(new ConnectionTask(connection, type), timeout * 1000);
    }
    /**
     * Cancelling drops the pending task. Nulling the field makes a task that fires at the same
     * moment skip its report, because run checks connectionTimer.
     */
    void StopTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }
}
