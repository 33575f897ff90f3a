/*
 * Sends HTTP or HTTPS requests on a background task and reports the outcome to DBAdapter as a JSON
 * string with a success flag. A caller builds a RequestObject, sets its context and JSON parameter
 * list (and optionally a zip file path), then passes it to execute, which starts a new
 * ConnectionHandler. The task checks connectivity, parses the parameters on first access, adds
 * authorization and device headers, and writes a zip file, device status JSON or an OTP JSON as
 * the body. It then maps the response code to a success or error result. When the task finishes,
 * the zip file and its companion .actual file are deleted, and a running-task counter on the
 * singleton is updated under its lock.
 */
package accenture.cas.ngm.plugins.dba;

import accenture.cas.ngm.com.R;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.networkinformation.NetworkManager;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConnectionsHandler {
	/**
	 * Reports storage sizes in whole megabytes, truncated by integer division; one lazily created
	 * instance is shared.
	 */
	public static class DiskUtils {
		private static DiskUtils _utilsInstance = null;
		private static final long MEGA_BYTE = 1024l * 1024l;

		private DiskUtils() {
		}

		public static DiskUtils getInstance() {
			if (_utilsInstance == null)
				_utilsInstance = new DiskUtils();
			return _utilsInstance;
		}

		public long totalSpace(boolean isSdcard) {
			StatFs stats = getStats(isSdcard);

			// Example: 1,000 blocks of 4,096 bytes is 4,096,000 bytes, and dividing by 1,048,576
			// truncates 3.9 to 3 MB.
			long total = stats.getBlockCountLong()
					* stats.getBlockSizeLong() / MEGA_BYTE;

			return total;
		}

		public long freeSpace(boolean isSdcard) {
			StatFs stats = getStats(isSdcard);

			// Counts only the blocks available to applications, not every free block.
			long free = stats.getAvailableBlocksLong()
					* stats.getBlockSizeLong() / MEGA_BYTE;

			return free;
		}

		public long busySpace(boolean isSdcard) {
			StatFs stats = getStats(isSdcard);

			// Subtracts in bytes before dividing so truncation happens once: 10 MB total minus 2.5
			// MB available is 7,864,320 bytes, which gives 7.
			long busy = stats.getBlockCountLong()
					* stats.getBlockSizeLong() - stats
					.getAvailableBlocksLong()
					* stats.getBlockSizeLong();
			busy = busy / MEGA_BYTE;

			return busy;
		}

		/**
		 * The SD card flag selects external storage; otherwise the system root directory from
		 * Environment.getRootDirectory is measured.
		 */
		private StatFs getStats(boolean isSdcard) {
			String path = null;
			if (isSdcard)
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			else
				path = Environment.getRootDirectory().getAbsolutePath();

			final StatFs stats = new StatFs(path);
			return stats;
		}

	}

	/**
	 * Request object
	 */
	public class RequestObject {
		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public boolean isInPool() {
			return isInPool;
		}

		public boolean isExecuting() {
			return isExecuting;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setParam_list(String param_list) {
			this.param_list = param_list;
		}

		private Context context;
		private boolean isInPool;
		private boolean isExecuting;
		private String name;
		private String param_list;
		/**
		 * Path of a .zip file sent as the request body, set by setZippedPath or by the zippedPath
		 * key in param_list; onPostExecute derives the .actual sibling from it.
		 */
		private String zippedPath;
		private final String REQUEST_NAME_REMOTE_REQUESTID = "Remote_Request_ID";
		private final String REQUEST_NAME_REMOTE_DEVICEID = "Remote_Device_ID";
		private final String REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS = "Deployment_Status";
		private final String ZIPPED_PATH = "zippedPath";
		private final String REQUEST_NAME_INIT_WITH_OTP = "INIT_DATA_MOBILITY_WITH_OTP";

		private final String PARAM_SERVER_URL = "serverUrl";
		private final String PARAM_REQUEST_METHOD = "httpMethod";
		private final String PARAM_REQUEST_ID = "requestId";
		private final String PARAM_LU = "lu";
		private final String PARAM_DB_SIZE = "dbSize";

		@Override
		public String toString() {
			return "RequestObject [context=" + context + ", isInPool="
					+ isInPool + ", isExecuting=" + isExecuting + ", name="
					+ name + ", param_list=" + param_list + ", zippedPath="
					+ zippedPath + ", isParamsProcessed=" + isParamsProcessed
					+ ", REQUEST_NAME_REMOTE_REQUESTID="
					+ REQUEST_NAME_REMOTE_REQUESTID
					+ ", REQUEST_NAME_REMOTE_DEVICEID="
					+ REQUEST_NAME_REMOTE_DEVICEID
					+ ", REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS="
					+ REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS
					+ ", PARAM_SERVER_URL=" + PARAM_SERVER_URL
					+ ", PARAM_REQUEST_METHOD=" + PARAM_REQUEST_METHOD
					+ ", PARAM_REQUEST_ID=" + PARAM_REQUEST_ID + ", PARAM_LU="
					+ PARAM_LU + ", PARAM_DB_SIZE=" + PARAM_DB_SIZE
					+ ", paramsValues=" + paramsValues + ", otp=" + OTP + "]";
		}

		private final String SERVICE_NAME = "serviceName";
		private final String DEVICE_ID = "deviceID";
		private final String OTP = "otp";

		/**
		 * Set only after a parse succeeds.
		 */
		private boolean isParamsProcessed;
		/**
		 * Created on the first getParamValue call; keys missing from param_list stay mapped to
		 * null.
		 */
		private HashMap<String, String> paramsValues;

		/**
		 * As an inner class, an instance needs an enclosing handler, e.g.
		 * JSONConnectionsHandler.getInstance().new RequestObject().
		 */
		public RequestObject() {
		}

		/**
		 * The first call builds the map and parses param_list. Later calls never parse again, so
		 * param_list must be set before the first call, and invalid JSON leaves every value null
		 * for the life of the object. Parsing also overwrites name when serviceName is present.
		 */
		public String getParamValue(final String key) {
			if (paramsValues == null) {
				paramsValues = new HashMap<String, String>();
				paramsValues.put(PARAM_SERVER_URL, null);
				paramsValues.put(PARAM_REQUEST_METHOD, null);
				paramsValues.put(PARAM_REQUEST_ID, null);
				paramsValues.put(PARAM_LU, null);
				paramsValues.put(PARAM_DB_SIZE, null);
				paramsValues.put(DEVICE_ID, null);
				paramsValues.put(OTP, null);

				doProcess();
			}
			return paramsValues.get(key);
		}

		/**
		 * Parses param_list into the request name, zipped path and parameter
		 * values
		 */
		private void doProcess() {
			if (isParamsProcessed)
				return;

			final JSONObject paramsJSON;
			try {
				// Invalid JSON throws here and returns before isParamsProcessed is set, keeping
				// any values put so far.
				paramsJSON = new JSONObject(this.param_list);
				if (paramsJSON.has(SERVICE_NAME)) {
					this.name = paramsJSON.getString(SERVICE_NAME);
				}
				if (paramsJSON.has(PARAM_REQUEST_METHOD)) {
					paramsValues.put(PARAM_REQUEST_METHOD,
							paramsJSON.getString(PARAM_REQUEST_METHOD));
				}
				if (paramsJSON.has(PARAM_SERVER_URL)) {
					paramsValues.put(PARAM_SERVER_URL,
							paramsJSON.getString(PARAM_SERVER_URL));
				}
				if (paramsJSON.has(PARAM_REQUEST_ID)) {
					paramsValues.put(PARAM_REQUEST_ID,
							paramsJSON.getString(PARAM_REQUEST_ID));
				}
				// A zippedPath key replaces a path given through setZippedPath; without the key
				// the earlier path is kept.
				if (paramsJSON.has(this.ZIPPED_PATH)) {
					zippedPath = paramsJSON.getString(this.ZIPPED_PATH);
				}
				if (paramsJSON.has(PARAM_DB_SIZE)) {
					paramsValues.put(PARAM_DB_SIZE,
							paramsJSON.getString(PARAM_DB_SIZE));
				}
				if (paramsJSON.has(PARAM_LU)) {
					paramsValues.put(PARAM_LU, paramsJSON.getString(PARAM_LU));
				}
				if (paramsJSON.has(this.DEVICE_ID)) {
					paramsValues.put(DEVICE_ID,
							paramsJSON.getString(DEVICE_ID));
				}
				if (paramsJSON.has(this.OTP)) {
					paramsValues.put(OTP, paramsJSON.getString(OTP));
				}
			} catch (JSONException e) {
				return;
			}
			isParamsProcessed = true;
		}

		public void setZippedPath(String zippedPath) {
			this.zippedPath = zippedPath;
		}
	}

	/**
	 * Runs a request in the background and reports the result to DBAdapter
	 */
	public class ConnectionHandler extends
			AsyncTask<RequestObject, Void, RequestObject> {

		@Override
		protected RequestObject doInBackground(RequestObject... arg0) {
			// Only the first request passed to execute is handled.
			RequestObject obj = arg0[0];
			final Context cont = obj.getContext();
			if (cont == null)
				return null;

			// if no network then return
			final String netStatus = getNetworkStatus(cont);

			// getNetworkStatus returns string literals, and identical literals are interned, so
			// the reference comparison matches its "none".
			if (netStatus == "none"
					|| netStatus == "unknown")
				return null;

			// Counts this task as running before the connection; onPostExecute applies the
			// decrement.
			handleThreadCount((byte) 1);
			obj.isExecuting = true;

			try {
				// makeConnection reports to DBAdapter itself. Exceptions that escape it come from
				// URL parsing, the plain openConnection call or closing the stream. Those return
				// null, which makes onPostExecute skip the file deletion.
				makeConnection(obj);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// Also returned when makeConnection exits early on invalid parameters, so the files
			// are still deleted.
			return obj;
		}

		/**
		 * Makes connection and gets data from server
		 * 
		 * @param obj
		 * @throws NoSuchAlgorithmException
		 * @throws KeyManagementException
		 * @throws IOException
		 */
		private void makeConnection(RequestObject obj)
				throws NoSuchAlgorithmException, KeyManagementException,
				IOException {
			// This first getParamValue call triggers the parse, which also fills obj.name used
			// further down.
			final String serverUrl = obj.getParamValue(obj.PARAM_SERVER_URL);
			final String httpMethod = obj
					.getParamValue(obj.PARAM_REQUEST_METHOD);
			final String requestId = obj.getParamValue(obj.PARAM_REQUEST_ID);
			final String lu = obj.getParamValue(obj.PARAM_LU);
			final String dbSize = obj.getParamValue(obj.PARAM_DB_SIZE);

			if (serverUrl == null || httpMethod == null
					|| serverUrl.trim().length() < 7
					|| httpMethod.trim().length() < 3)
				return;

			final URL url = new URL(serverUrl);
			HttpURLConnection urlConnection = null;
			InputStream in = null;

			// HTTP or HTTPS
			final int indexOfHTTPS = serverUrl.toLowerCase(Locale.ENGLISH)
					.indexOf("https://");
			// For https URLs openConnection yields an HttpsURLConnection, a subclass, so the cast
			// succeeds; the finally block retries only if the first attempt left the connection
			// null.
			if (indexOfHTTPS >= 0) {
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
				} catch (Exception e) {
					Log.d(getClass().getSimpleName(),
							"Exception in connecting as http!");
				} finally {
					if (urlConnection == null) {
						try {
							urlConnection = (HttpsURLConnection) url
									.openConnection();
						} catch (Exception e) {
							Log.d(getClass().getSimpleName(),
									"Exception in connecting as https!");
						}
					}
				}
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}

			try {
				urlConnection.setRequestProperty("Content-Type",
						"application/json; charset=utf-8");
				// Timeouts are in milliseconds: 10 s to read, 15 s to connect.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod(httpMethod);
				// The method must be exactly "POST" here. The body writes below depend on
				// doOutput, and without it getOutputStream throws, which the outer catch reports
				// with code 3.
				if (obj.getParamValue(obj.PARAM_REQUEST_METHOD).equals("POST")) {
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
				}

				// adding the header required for enterprise services
				String identifier = WSCall.GetWSCall()
						.getAccessTokenFromSecureStore();
				if (identifier != null)
					urlConnection.setRequestProperty(
							"Authorization", identifier);

				if (obj.getParamValue(obj.DEVICE_ID) != null)
					urlConnection.setRequestProperty("DeviceID",
							obj.getParamValue(obj.DEVICE_ID));

				// send the zipped file as request body
				if (obj.zippedPath != null && obj.zippedPath.trim().length() > 3) {
					File fileZip = new File(obj.zippedPath);
					if (!fileZip.exists() || !fileZip.isFile())
						throw new FileNotFoundException(obj.zippedPath);
					// Reads the whole zip into memory in 1 KB chunks before sending.
					byte[] buffer = new byte[1024];

					// READ ZIPPED FILE
					ByteArrayOutputStream baos = null;
					FileInputStream fis = null;

					int read = 0;
					try {
						baos = new ByteArrayOutputStream();
						fis = new FileInputStream(fileZip);

						while ((read = fis.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (fis != null)
							fis.close();
					}

					fileZip = null;

					// An empty file throws, and the outer catch turns that into an error response
					// with code 3.
					if (baos.size() < 1) {
						throw new IOException("Empty zipped file " + obj.zippedPath);
					}

					// WRITE
					if (baos != null) {
						try {
							final byte[] buff = baos.toByteArray();
							baos = null;
							// Content-Length must be set before the output stream opens; a
							// 2,048-byte zip sends "2048".
							urlConnection.setRequestProperty("Content-Length",
									"" + buff.length);

							// Opening the output stream connects implicitly, so the later connect
							// call has no further effect.
							DataOutputStream printout = new DataOutputStream(
									urlConnection.getOutputStream());

							printout.write(buff);
							printout.flush();
							printout.close();
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(),
									"" + e.getMessage());
							throw e;
						}
					}
				}

				// deployment status request: send device information as json
				if (obj.name
						.equalsIgnoreCase(obj.REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS)) {
					// The status builder can return null, and then no body is written.
					String data = getDataForDeploymentStatus(
							obj.getParamValue(obj.PARAM_LU),
							obj.getParamValue(obj.PARAM_DB_SIZE), obj);

					// WRITE
					if (data != null && data.trim().length() > 1) {
						try {
							final byte[] buffer = data.getBytes();
							data = null;

							DataOutputStream printout = new DataOutputStream(
									urlConnection.getOutputStream());

							printout.write(buffer);
							printout.flush();
							printout.close();
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(),
									"" + e.getMessage());
							throw e;
						}
					}
				}
				// init with otp: send the otp as json
				else if (obj.name
						.equalsIgnoreCase(obj.REQUEST_NAME_INIT_WITH_OTP)
						&& httpMethod.equalsIgnoreCase("POST")) {
					// Body is {"Password": otp}; a null OTP removes the key, leaving "{}", which
					// still passes the length check.
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("Password",
							obj.getParamValue(obj.OTP));
					String data = jsonObj.toString();

					// WRITE
					if (data != null && data.trim().length() > 1) {
						try {
							final byte[] buffer = data.getBytes();
							data = null;

							DataOutputStream printout = new DataOutputStream(
									urlConnection.getOutputStream());

							printout.write(buffer);
							printout.flush();
							printout.close();
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(),
									"" + e.getMessage());
							throw e;
						}
					}

				}

				urlConnection.connect();

				// Stays 0 if getResponseCode throws, so that error reports errorCode 0.
				int response = 0;
				try {
					response = urlConnection.getResponseCode();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(),
							"Unable to make connection/get response code.");
					// failure response
					DBAdapter.sendJSONConnectionsHandlerResult(obj.name,
							prepareErrorResponse(
									"Unable to make connection/get response code.",
									response));
					return;
				}
				String result = null;
				if (response == 200) {
					if (obj.name
							.equalsIgnoreCase(obj.REQUEST_NAME_REMOTE_REQUESTID)) {
						// A request-ID call echoes the requestId parameter instead of reading the
						// body; a blank value becomes null, so nothing is reported.
						result = obj.getParamValue(obj.PARAM_REQUEST_ID);
						if (result == null || result.trim().length() < 1)
							result = null;
					} else if (obj.name
							.equalsIgnoreCase(obj.REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS))
					{
						// success hence true
						result = "True";
					} else {
						// read response from stream
						in = urlConnection.getInputStream();
						// getContentLength is -1 when the length is unknown, which sends readIt
						// into its byte loop.
						result = readIt(in, urlConnection.getContentLength());

						if (result == null || result.trim().length() < 1)
							result = null;
					}
				} else if (response == 204) {
					// no deployment package available for the device
					DBAdapter.sendJSONConnectionsHandlerResult(obj.name,
							prepareErrorResponse(
									"No deployment package available", response));
				} else {
					// prepare failure response
					result = "Can\tnot connect to the Replication Server (" + response + ")";
					DBAdapter.sendJSONConnectionsHandlerResult(obj.name,
							prepareErrorResponse(result, response));
					result = null;
				}

				// Only a 200 response with a non-blank result reaches this success report.
				if (result != null) {
					DBAdapter.sendJSONConnectionsHandlerResult(
							obj.name, prepareSuccessResponse(result,
									obj.name));
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Exception in makeConnection:"
						+ e.getMessage());

				String errorMsg = null;

				// A certificate failure surfaces as the cause of the thrown exception; both
				// messages use errorCode 3.
				if (e.getCause() instanceof CertificateException) {
					errorMsg = "SSL Certificate error";
				}

				try {
					DBAdapter.sendJSONConnectionsHandlerResult(obj.name,
							prepareErrorResponse(
									(errorMsg != null)? errorMsg + "("+e.getMessage()+")" : "Cannot connect to the Replication Server (3" + e.getMessage() + ")",
									3));
				} catch (JSONException e1) {
				}
			} finally {
				// Disconnects first, then closes the response stream; an IOException from the
				// close escapes to doInBackground.
				if (urlConnection != null)
					urlConnection.disconnect();

				if (in != null)
					in.close();
			}

		}

		/**
		 * A length below 1 reads raw bytes until the end of the stream; otherwise it reads
		 * characters through the UTF-8 reader.
		 */
		private String readIt(InputStream stream, int len) throws IOException,
				UnsupportedEncodingException {
			if (stream == null)
				return null;

			Reader reader = new InputStreamReader(stream, "UTF-8");

			if (len < 1) {
				final byte[] b = new byte[2048];
				int read = -1;
				// unknown length: read bytes until end of stream
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((read = stream.read(b)) != -1) {
					baos.write(b, 0, read);
				}
				if (baos.size() > 0) {
					// ByteArrayOutputStream.toString decodes with the platform default charset,
					// not the reader's UTF-8.
					return baos.toString();
				}
				return null;
			}

			// len counts bytes, so the chars read may be fewer; read until len or the end.
			char[] buffer = new char[len];
			int total = 0, count;
			while (total < len && (count = reader.read(buffer, total, len - total)) != -1) {
				total += count;
			}

			// Example: "héllo" is 6 UTF-8 bytes, so len is 6, five chars are read, the next read
			// returns -1, and the string has 5 characters.
			return String.valueOf(buffer, 0, total);
		}

		/**
		 * Runs on the main thread after doInBackground and decrements the counter even for a null
		 * result.
		 */
		@Override
		protected void onPostExecute(RequestObject result) {
			// mark free
			handleThreadCount((byte) -1);
			// a null result means the request was not made
			if (result == null)
				return;
			result.isExecuting = false;

			// delete the zipped file and its source file
			if (result.zippedPath != null
					&& result.zippedPath.trim().length() > 3) {
				File actualZippedFile = new File(result.zippedPath);
				// The path must contain ".zip", or lastIndexOf gives -1 and substring throws;
				// "/d/report.zip" maps to "/d/report.actual".
				final int index = result.zippedPath.lastIndexOf(".zip");
				File actualFile = new File(result.zippedPath.substring(0,
						index) + ".actual");

				// delete
				if (actualZippedFile.exists() && actualZippedFile.isFile())
					actualZippedFile.delete();

				if (actualFile.exists() && actualFile.isFile())
					actualFile.delete();
			}

			super.onPostExecute(result);
		}

		/**
		 * Produces {"success":false,"response":{"errorCode":code,"errorMessage":msg}}, where code
		 * is an HTTP status, 0 or 3.
		 */
		private String prepareErrorResponse(String errorMsg, int response)
				throws JSONException {
			JSONObject output = new JSONObject();
			output.put("success", false);

			try {
				JSONObject object = new JSONObject();
				object.put("errorCode", response);
				object.put("errorMessage", errorMsg);
				output.put("response", object);
			} catch (JSONException e) {
			}

			return output.toString();
		}

		/**
		 * Wraps a request ID as {"requestId":id}; any other result is parsed as a JSON object.
		 */
		private String prepareSuccessResponse(String responseMsg, String reqName)
				throws JSONException {
			JSONObject output = new JSONObject();
			output.put("success", true);
			JSONObject object = null;
			try {
				if (reqName
						.equalsIgnoreCase("Remote_Request_ID")) {
					object = new JSONObject();
					object.put("requestId", responseMsg);
				} else {
					// Text that is not a JSON object, such as "True" from a deployment status
					// call, throws here and is stored as a plain string:
					// {"success":true,"response":"True"}.
					object = new JSONObject(responseMsg);
				}
				output.put("response", object);
			} catch (JSONException e) {
				// response msg prepare
				output.put("response", responseMsg);
			}

			return output.toString();
		}
	}

	private final boolean useThreadPooling = false;
	private static boolean is_tablet = false; // check for tablet
	private Vector<RequestObject> _pool;
	private final byte MAX_THREAD_POOL = 6;
	private byte NUM_THREADS = 0;

	/**
	 * Created lazily by getInstance; the counter lives on this one instance.
	 */
	private static JSONConnectionsHandler _instance = null;

	private JSONConnectionsHandler() {
	}

	public static JSONConnectionsHandler getInstance() {
		if (_instance == null)
			_instance = new JSONConnectionsHandler();

		return _instance;
	}

	/**
	 * Runs the request on a new ConnectionHandler.
	 * 
	 * @param obj
	 */
	public void execute(final RequestObject obj) {
		// An AsyncTask instance runs only once, so each request gets a new task; results reach
		// DBAdapter, not the caller.
		new ConnectionHandler().execute(obj);
	}

	private synchronized byte getNumThreads() {
		return NUM_THREADS;
	}

	/**
	 * Synchronized because the increment runs on the worker thread and the decrement runs on the
	 * main thread.
	 */
	private synchronized void handleThreadCount(final byte increment) {
		// ignore any parameter other than 1/-1
		if (increment != 1 && increment != -1)
			return;

		NUM_THREADS = (byte) (NUM_THREADS + increment);
	}

	/**
	 * Get network status
	 * 
	 * @param cont
	 *            : Context
	 * @return net status
	 */
	private String getNetworkStatus(final Context cont) {
		// Any active network that is connected yields "TYPE_WIFI"; no active network or a
		// disconnected one yields "none".
		final ConnectivityManager conMgr = (ConnectivityManager) cont
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = conMgr.getActiveNetworkInfo();

		if (info != null) {
			info.getExtraInfo();

			if (info.isConnected()) {
				new NetworkManager();
				return "TYPE_WIFI";
			} else {
				return "none";
			}
		}
		return "none";
	}

	/**
	 * Gets data set required for device to refresh deployment package infomation from servers
	 * @param lu
	 * @param dbSize
	 * @param obj : RequestObject instance
	 * @return data set
	 */
	private String getDataForDeploymentStatus(final String lu, final String dbSize, final RequestObject obj){
		final JSONObject retJsonObj = new JSONObject();
		String message = null;
		
		try {
			// prepare underlying json
			// sizes in MB; the free space is sent in whole GB, the percentage comes from the MB values
			long freeSpaceMB = DiskUtils.getInstance().freeSpace(true);
			long totalSpaceMB = DiskUtils.getInstance().totalSpace(true);
			long freeSpace = freeSpaceMB / 1024;
			// Multiplies before dividing to keep precision; a zero total throws
			// ArithmeticException, the generic catch logs it, and nothing is put.
			long freeSpacePercentage = freeSpaceMB * 100 / totalSpaceMB;
			String frameworkVersion = null, appVersion = null;
			SecureStorage secureStorage = new SecureStorage();
			
			// The framework version is read only when SecureStorage init reports success; put with
			// a null value removes the key, so missing versions are left out.
			if (secureStorage.init(obj.getContext()))
				frameworkVersion = secureStorage.getValue("FRAMEWORK_VERSION", "");
			
			try {
				PackageManager m = obj.getContext().getPackageManager();
				PackageInfo pinfo = m.getPackageInfo(obj.getContext().getPackageName(), 0);
				appVersion = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
			
			// The is_tablet resource value comes from the device configuration and selects the
			// reported device type.
			String device_type = obj.getContext().getResources().getBoolean(R.bool.is_tablet) ? "TABLET" : "MOBILE";
			String os_version = Build.VERSION.RELEASE;
			
			retJsonObj.put("LU", lu);
			retJsonObj.put("RemainingDiskSpaceInGB", ""+ freeSpace);
			retJsonObj.put("RemainingDiskSpacePercentage", ""+ freeSpacePercentage);
			retJsonObj.put("DatabaseSizeInGB", dbSize);
			retJsonObj.put("FrameworkVersion", frameworkVersion);
			retJsonObj.put("AppVersion", appVersion);
			retJsonObj.put("DeviceType", device_type);
			retJsonObj.put("OsVersion", os_version);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "" + e.getMessage());
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "" + e.getMessage());
		}

		// The object is returned only if more than one key was put; otherwise the result is null,
		// and the caller then writes no body.
		return (retJsonObj.length()>1)? retJsonObj.toString() : message;
	}
}
