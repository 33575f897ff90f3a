/*
 * Sends remote-support HTTP requests in the background and reports their results back through
 * DBAdapter. A caller fills a RequestObject with a context, a request name, a pipe-separated
 * parameter string and an optional zip path, then passes it to execute on the shared instance;
 * each call starts a new ConnectionHandler task. In the background the task checks connectivity,
 * raises the shared running count and calls makeConnection, which parses the parameters, uploads
 * the zip bytes or a deployment-status JSON body, and turns the response code into a result
 * string. On the UI thread onPostExecute lowers the count and deletes the zip and its matching
 * .actual file.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.networkinformation.NetworkManager;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSupportConnectionsHandler
{
    /**
     * Single shared handler, created on the first getInstance call and returned by every later
     * one.
     */
    private static RemoteSupportConnectionsHandler _instance = null;
    private Vector<RequestObject> _pool;

    private final boolean useThreadPooling = false;

    private final byte MAX_THREAD_POOL = 6;
    /**
     * Number of tasks that passed the network check and have not yet reached onPostExecute; it
     * changes only through handleThreadCount, which is synchronized on this instance so background
     * and UI threads update it consistently. As a byte it holds at most 127 before wrapping.
     */
    private byte NUM_THREADS = 0;


    private RemoteSupportConnectionsHandler()
    {
    }

    public static RemoteSupportConnectionsHandler getInstance()
    {
        if (_instance == null)
        {
            _instance = new RemoteSupportConnectionsHandler();

        }
        return _instance;
    }

    /**
     * Starts a fresh ConnectionHandler for each request because an AsyncTask instance can be
     * executed only once; passing the same RequestObject twice runs it twice.
     */
    public void execute(RequestObject ro)
    {
        new ConnectionHandler().execute(ro);
    }

    /**
     * Synchronized read, so the value matches the latest handleThreadCount update from any thread.
     */
    private synchronized byte getNumThreads()
    {
        return this.NUM_THREADS;
    }

    /**
     * Accepts only a step of +1 or -1 and ignores any other value. doInBackground adds 1 before
     * connecting and onPostExecute subtracts 1 for every non-null result, which keeps each
     * increment paired with one decrement.
     */
    private synchronized void handleThreadCount(byte increase)
    {
        if (increase == 1 || increase == -1)
        {
            this.NUM_THREADS += increase;
        }
    }


    /**
     * Takes one RequestObject, reports no progress, and hands the same RequestObject (or null) to
     * onPostExecute for cleanup. It is an inner class so it can use the outer instance's counter
     * and helpers.
     */
    public class ConnectionHandler extends AsyncTask<RequestObject, Void, RequestObject>
    {

        /**
         * Returns the request once an attempt has finished, even if it sent nothing or the
         * connection threw. Returns null, with nothing counted, when the request has no context or
         * there is no network.
         */
        @Override
        protected RequestObject doInBackground(final RequestObject... params)
        {
            // Only the first argument is used; any extra requests passed to the same execute call
            // are ignored.
            RequestObject running = params[0];
            Context cxt = running.getContext();
            if (cxt == null)
            {
                return null;
            }
            // getNetworkStatus returns only "none" or "TYPE_WIFI", so the request goes ahead
            // whenever the active network reports connected.
            String networkStatus = getNetworkStatus(cxt);
            if (networkStatus != "none" && networkStatus != "unknown")
            {//Should at least have connectivity to pass the request along
                // The request is counted and marked executing before connecting, so the decrement
                // in onPostExecute, which runs for every non-null return below, balances it even
                // when makeConnection throws.
                handleThreadCount((byte) 1);
                running.isExecuting = true;
                try
                {
                    // makeConnection may return early without sending anything; the request is
                    // still returned, so its count is released and its files are deleted.
                    makeConnection(running);
                    return running;
                }
                catch (KeyManagementException e)
                {
                    // Each checked failure is only printed; returning the request still lets
                    // onPostExecute release the count and delete the zip.
                    e.printStackTrace();
                    return running;
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                    return running;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return running;
                }
            }
            // With no connectivity nothing was counted, so the zip file stays on disk for a later
            // attempt.
            return null;
        }

        /**
         * Parses the parameters, opens the connection, writes an optional body and maps the
         * response to a result string that goes to DBAdapter. Most failures inside the main try
         * are logged and swallowed; URL creation, opening a non-https connection and closing the
         * response stream are the ones that reach doInBackground.
         */
        private void makeConnection(RequestObject ro) throws NoSuchAlgorithmException,
                KeyManagementException, IOException
        {
            URL url;
            HttpURLConnection httpURLConnection = null;
            int responseCode = -1;

            InputStream is = null;
            String response = null;

            // The first getParamValue call builds the parameter map from param_list; the later
            // calls only look values up.
            String server_url = ro.getParamValue(ro.PARAM_SERVER_URL);
            String request_method = ro.getParamValue(ro.PARAM_REQUEST_METHOD);
            String request_id = ro.getParamValue(ro.PARAM_REQUEST_ID);
            String lu = ro.getParamValue(ro.PARAM_LU);
            String db_size = ro.getParamValue(ro.PARAM_DB_SIZE);

            if (server_url == null
                || request_method == null
                || server_url.trim().length() < 7
                || request_method.trim().length() < 3)
                return;

            // A malformed URL throws MalformedURLException here, before any connection exists, and
            // doInBackground's IOException handler catches it.
            url = new URL(server_url);

            if (server_url.toLowerCase(Locale.ENGLISH).indexOf("https://") >= 0)
            {

                try
                {
                    httpURLConnection = (HttpURLConnection) url.openConnection();

                }
                catch (Exception e)
                {
                    Log.d(this.getClass().getSimpleName(),"Exception in connecting as http!");
                }
                finally
                {
                    if (httpURLConnection == null)
                    {

                        try
                        {
                            httpURLConnection = (HttpsURLConnection) url.openConnection();
                        }
                        catch (Exception exc)
                        {
                            Log.d(this.getClass().getSimpleName(),"Exception in connecting as https!");
                        }

                    }
                }

            }
            else
            {
                // An IOException from opening a plain connection propagates to doInBackground.
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }

            try
            {
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // A connect may take up to 15 s and each read up to 10 s before a timeout is
                // raised; a timeout while fetching the response code is logged by the catch
                // further down.
                httpURLConnection.setReadTimeout(10000 //milliseconds
                );
                httpURLConnection.setConnectTimeout(15000 //milliseconds
                );

                // The method arrives upper-cased from doProcess; a name that HttpURLConnection
                // does not support throws ProtocolException, which the outer catch logs.
                httpURLConnection.setRequestMethod(request_method);

                if (request_method.equals("POST"))
                {
                    httpURLConnection.setUseCaches(false); //don't use a cached copy

                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                }

                // The token from the secure store is sent as the raw Authorization header value;
                // without one, the request goes out with no Authorization header.
                String accessToken = WSCall.GetWSCall().getAccessTokenFromSecureStore();
                if (accessToken != null)
                    httpURLConnection.setRequestProperty("Authorization", accessToken);

                //Check if zip does exist and add as attachment if so
                if (ro.zippedPath != null && ro.zippedPath.trim().length() > 3)
                {
                    File zippedFile = new File(ro.zippedPath);
                    // A zip path of four or more non-blank characters that does not name an
                    // existing regular file closes the connection and ends the request without
                    // sending anything.
                    if (zippedFile.exists() && zippedFile.isFile())
                    {
                        int bytesRead;
                        // The whole file is read into memory in 1 KB chunks before upload, so the
                        // Content-Length below is exact; e.g. a 2500-byte zip is read as 1024,
                        // 1024 and 452 bytes.
                        int maxBufferSize = 1024;//1KB
                        byte[] buffer = new byte[maxBufferSize];
                        FileInputStream zippedFileInputStream = null;
                        ByteArrayOutputStream bos = null;
                        try
                        {
                            bos = new ByteArrayOutputStream();
                            zippedFileInputStream = new FileInputStream(zippedFile);
                            while ((bytesRead = zippedFileInputStream.read(buffer)) != -1)
                            {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }
                        catch (Exception e)
                        {
                            // After a read failure, whatever bytes were copied so far (possibly
                            // none) are still uploaded.
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (zippedFileInputStream != null)
                            {
                                zippedFileInputStream.close();
                            }
                        }
                        if (buffer.length < 1) //This should never happen
                        {
                            if (httpURLConnection != null)
                                httpURLConnection.disconnect();
                            return;
                        }

                        if (bos != null)
                        {
                            try
                            {

                                byte[] zippedBytes = bos.toByteArray();

                                // Content-Length is set before getOutputStream, because
                                // getOutputStream connects and request headers can no longer be
                                // set after that.
                                httpURLConnection.setRequestProperty("Content-Length", zippedBytes.length + "");
                                DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
                                dos.write(zippedBytes);

                                dos.flush();
                                dos.close();

                            }
                            catch (Exception e)
                            {
                                // Upload failures are only logged; the code still goes on to read
                                // the response code.
                                Log.e(this.getClass().getSimpleName(), "" + e.getMessage());
                            }
                        }
                    }
                    else
                    {
                        if (httpURLConnection != null)
                            httpURLConnection.disconnect();
                        return;
                    }

                }

                //The deployment status request also passes JSON data
                if (ro.name.equals(ro.REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS))
                {

                    // Deployment-status requests also write a JSON body built from the LU, the
                    // database size, disk statistics and version details.
                    String jsonAttValuesForDeployment = getDataForDeploymentStatus(ro.getParamValue(ro.PARAM_LU), ro.getParamValue(ro.PARAM_DB_SIZE), ro);
                    // getDataForDeploymentStatus returns null unless at least two keys were
                    // stored, so a failure early in building the JSON means no body is sent.
                    if (jsonAttValuesForDeployment != null && jsonAttValuesForDeployment.trim().length() > 1)
                    {
                        try
                        {
                            // On Android the default charset is UTF-8, which matches the
                            // Content-Type header.
                            byte[] bodyAsBytes = jsonAttValuesForDeployment.getBytes();

                            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
                            dos.write(bodyAsBytes);

                            dos.flush();
                            dos.close();

                        }
                        catch (Exception e)
                        {
                            Log.e(this.getClass().getSimpleName(), "" + e.getMessage());
                        }
                    }
                }

                try
                {

                    // If this throws, responseCode stays -1 and the request counts as failed below.
                    responseCode = httpURLConnection.getResponseCode();
                }
                catch (Exception e)
                {
                    Log.e(this.getClass().getSimpleName(), "Unable to make connection/get response code.");
                }

                // Only codes from 0 to 399, other than 204, reach the per-name handling below. For
                // example, 200 and 302 get there, while 204, 404, 500 and -1 leave the response
                // null, so nothing is reported.
                if (responseCode == 204 /*No Content*/)
                {

                }
                else
                {
                    if (responseCode >= 400 || responseCode == 204 || responseCode < 0)
                    {//Not Ok 200 (obv)
                        String errorMsg = "Can\tnot connect to the Replication Server (" + responseCode + ")";
                    }
                    else
                    {
                        // Device-id requests report the response body; an empty or blank body
                        // counts as no result.
                        if (ro.name.equals(ro.REQUEST_NAME_REMOTE_DEVICEID))
                        {
                            is = httpURLConnection.getInputStream();
                            // getContentLength is -1 when the server sends no length, which makes
                            // readIt read until the end of the stream.
                            int contentLength = httpURLConnection.getContentLength();
                            response = readIt(is, contentLength);
                            if (response == null || response.trim().length() < 1)
                                response = null;
                        }
                        else
                        {
                            if (ro.name.equals(ro.REQUEST_NAME_REMOTE_REQUESTID))
                            {
                                // Request-id requests report the id they were sent with, not the
                                // response body, once the server answers with a success code.
                                response = ro.getParamValue(ro.PARAM_REQUEST_ID);
                                if (response == null || response.trim().length() < 1)
                                {
                                    response = null;
                                }

                            }
                            else
                            {
                                if (ro.name.equals(ro.REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS))
                                {
                                    // Deployment status reports "True" only for exactly 200; other
                                    // success codes such as 201 report nothing.
                                    if (responseCode == 200)
                                    {
                                        response = "True";
                                    }
                                }
                                else
                                {
                                    // Request names other than the three known ones never produce
                                    // a result.
                                    response = null;
                                }
                            }
                        }

                    }
                }
                if (response != null)
                {
                    // The request name is passed along with the result so the receiver can tell
                    // which call finished.
                    DBAdapter.sendRemoteSupportConnectionsHandlerResult(ro.name, response);

                }

            }
            catch (Exception ex)
            {
                Log.e(this.getClass().getSimpleName(), "Exception in makeConnection:" + ex.getMessage());
            }
            finally
            {
                // Disconnect runs on every path after the connection is opened, including the
                // early returns inside the try. A failure while closing the stream propagates to
                // doInBackground.
                if (httpURLConnection != null)
                    httpURLConnection.disconnect(); //Close connection with server
                if (is != null)
                    is.close();
            }

        }

        /**
         * Returns null for a null stream or, when the length is unknown, for an empty body.
         */
        private String readIt(InputStream stream, int length) throws IOException, UnsupportedEncodingException
        {
            if (stream == null)
                return null;

            Reader reader = new InputStreamReader(stream, "UTF-8");

            // When the length is unknown (getContentLength gave -1 or 0), bytes are read straight
            // from the stream until it ends, bypassing the reader, and are decoded with the
            // platform default charset; e.g. a 4500-byte body arrives in chunks of at most 2000
            // bytes.
            if (length < 1)
            {
                byte[] buffer = new byte[2000];
                int readBytes;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                while ((readBytes = stream.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, readBytes);
                }

                if (bos.size() > 0)
                    return bos.toString();
                else
                    return null;
            }

            // When the length is known, chars are read until that many or the end; length counts
            // bytes, so there may be fewer chars.
            char[] buffer = new char[length];
            int total = 0, count;
            while (total < length && (count = reader.read(buffer, total, length - total)) != -1)
            {
                total += count;
            }

            // Only the filled part of the buffer becomes the string, so a short read leaves no
            // trailing NUL characters.
            return String.valueOf(buffer, 0, total);
        }

        @Override
        protected void onPostExecute(RequestObject result)
        {
            // a null result means the request was not counted or made
            if (result == null)
                return;
            // Balances the increment from doInBackground; only non-null results reach this point,
            // and exactly those were counted.
            handleThreadCount((byte) -1);

            result.isExecuting = false;

            //Delete the ZIP files that have been passed if still present
            if (result.zippedPath != null && result.zippedPath.trim().length() > 3)
            {
                File zippedFile = new File(result.zippedPath);
                // The zip path must contain ".zip": the sibling file is that path with its last
                // ".zip" and everything after it replaced by ".actual", e.g. logs/a.zip gives
                // logs/a.actual. Both files are removed after every finished attempt, whether or
                // not the upload succeeded.
                File actualFile = new File(result.zippedPath.substring(0, result.zippedPath.lastIndexOf(".zip")) + ".actual");
                if (zippedFile.exists() && zippedFile.isFile())
                {
                    zippedFile.delete();
                }
                if (actualFile.exists() && actualFile.isFile())
                {
                    actualFile.delete();
                }

            }

            super.onPostExecute(result);
        }


    }

    /**
     * E.g: <<String jsonAttValuesForDeployment = getDataForDeploymentStatus(ro.getParamValue(ro.PARAM_LU), ro.getParamValue(ro.PARAM_DB_SIZE), ro);>>
     */
    private String getDataForDeploymentStatus(String lu, String dbSize, RequestObject ro)
    {
        // Any exception stops filling the object, but the part already filled is still returned if
        // it holds at least two keys. org.json drops a key that is put with a null value, so a
        // missing framework or app version simply leaves that key out.
        JSONObject json = new JSONObject();
        String jsonASString = null;
        try
        {

            // Free and total space of external storage, in whole megabytes. If the total is 0, the
            // percentage division throws; the generic catch logs it and, since no keys are stored
            // yet, null is returned.
            long freeSpaceMB = DiskUtils.getInstance().freeSpace(true);
            long totalSpaceMB = DiskUtils.getInstance().totalSpace(true);
            // Integer division truncates the conversion to GB, e.g. 30720 MB gives 30 and 1500 MB
            // gives 1.
            long freeSpace = freeSpaceMB / 1024;

            // Integer percentage from the MB values: 30720 MB free of 65536 MB gives 46.
            long freeSpacePerc = (100 * freeSpaceMB) / totalSpaceMB;

            SecureStorage ss = new SecureStorage();
            // The framework version is read only when init returns true; otherwise it stays null
            // and the key is omitted.
            Boolean ssIsEnabled = ss.init(ro.getContext());
            String fwkVersion = ssIsEnabled ? ss.getValue("FRAMEWORK_VERSION", "") : null;
            String appVersion = null;
            try
            {
                // Version name of this app's own package; if the lookup fails, the AppVersion key
                // is left out.
                PackageInfo pInfo = ro.getContext().getPackageManager().getPackageInfo(ro.getContext().getPackageName(), 0);
                appVersion = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }

            // Read from a boolean resource, so the value can differ with the device configuration.
            String deviceType = ro.getContext().getResources().getBoolean(R.bool.is_tablet) ? "TABLET" : "MOBILE";

            String osVersion = Build.VERSION.RELEASE; // e.g. 5.1.1

            // LU and DatabaseSizeInGB pass through exactly as parsed from the parameter string;
            // the disk figures are sent as decimal strings.
            json.put("LU", lu);
            json.put("RemainingDiskSpaceInGB", freeSpace + "");
            json.put("RemainingDiskSpacePercentage", freeSpacePerc + "");

            json.put("DatabaseSizeInGB", dbSize);


            json.put("FrameworkVersion", fwkVersion);
            json.put("AppVersion", appVersion);
            json.put("DeviceType", deviceType);
            json.put("OsVersion", osVersion);
        }
        catch (JSONException jex)
        {
            Log.e(this.getClass().getSimpleName(), "" + jex.getMessage());
        }
        catch (Exception ex)
        {//i.e. from all around here
            Log.e(this.getClass().getSimpleName(), "" + ex.getMessage());
        }
        // Needs more than one key; for example, a JSON object holding only LU gives null, and no
        // body is sent.
        if (json.length() > 1)
        {
            jsonASString = json.toString();
        }
        return jsonASString;
    }


    /**
     * Holds one request: its context, its name, the raw pipe-separated parameters, an optional zip
     * path and the parsed parameter map. Callers set the name and param_list before the first
     * getParamValue call, because parsing happens only once and uses the name to place the third
     * and fourth fields.
     */
    class RequestObject
    {

        /**
         * Request names that decide how the third and fourth parameters are parsed and how the
         * response is reported.
         */
        private final String REQUEST_NAME_REMOTE_REQUESTID = "Remote_RequestID";
        private final String REQUEST_NAME_REMOTE_DEVICEID = "Remote_DeviceID";
        private final String REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS = "Deployment_Status";

        /**
         * Keys of the parsed parameter map.
         */
        private final String PARAM_SERVER_URL = "server_url";
        private final String PARAM_REQUEST_METHOD = "request_method";
        private final String PARAM_REQUEST_ID = "request_id";
        private final String PARAM_LU = "lu";
        private final String PARAM_DB_SIZE = "db_size";
        private Context context;
        private boolean isInPool;
        /**
         * True while ConnectionHandler is running a counted attempt for this request.
         */
        private boolean isExecuting;
        private String name;
        /**
         * Raw parameter string such as url|POST|id, split once by doProcess.
         */
        private String param_list;
        private String zippedPath;
        /**
         * Makes doProcess parse the string at most once per object.
         */
        private boolean isParamsProcessed;
        private HashMap<String, String> paramsValues;

        RequestObject()
        {

        }

        @Override
        public String toString()
        {
            return "RequestObject [context=" + context +
                ", isInPool=" + isInPool +
                ", isExecuting=" + isExecuting +
                ", name=" + name +
                ", param_list=" + param_list +
                ", zippedPath=" + zippedPath +
                ", isParamsProcessed=" + isParamsProcessed +
                ", REQUEST_NAME_REMOTE_REQUESTID=" + REQUEST_NAME_REMOTE_REQUESTID +
                ", REQUEST_NAME_REMOTE_DEVICEID=" + REQUEST_NAME_REMOTE_DEVICEID +
                ", REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS=" + REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS +
                ", PARAM_SERVER_URL=" + PARAM_SERVER_URL +
                ", PARAM_REQUEST_METHOD=" + PARAM_REQUEST_METHOD +
                ", PARAM_REQUEST_ID=" + PARAM_REQUEST_ID +
                ", PARAM_LU=" + PARAM_LU +
                ", PARAM_DB_SIZE=" + PARAM_DB_SIZE +
                ", paramsValues=" + paramsValues + "]";
        }

        public Context getContext()
        {
            return this.context;
        }

        public void setContext(Context cxt)
        {
            this.context = cxt;
        }

        public boolean isInPool()
        {
            return this.isInPool;
        }

        public boolean isExecuting()
        {
            return this.isExecuting;
        }

        public void setName(String val)
        {
            this.name = val;
        }

        public void setParam_list(String val)
        {
            this.param_list = val;
        }

        /**
         * The map is created and filled only on the first lookup, so changing the name or
         * param_list afterwards does not alter the parsed values. A key missing from the string,
         * or any name outside the five keys, returns null.
         */
        public String getParamValue(String paramName)
        {
            if (this.paramsValues == null)
            {
                //Get default value setup
                this.paramsValues = new HashMap<>();
                this.paramsValues.put(PARAM_SERVER_URL, null);
                this.paramsValues.put(PARAM_REQUEST_METHOD, null);
                this.paramsValues.put(PARAM_REQUEST_ID, null);
                this.paramsValues.put(PARAM_LU, null);
                this.paramsValues.put(PARAM_DB_SIZE, null);

                doProcess();
            }

            return this.paramsValues.get(paramName);
        }

        private void doProcess()
        {
            //Handle param list and make hashmap for them
            if (this.isParamsProcessed)
                return;

            String[] paramValueArray = null;

            // A null or blank string leaves all five values null.
            if (this.param_list != null && this.param_list.trim().length() > 0)
            {
                // Splits on a literal pipe; the -1 limit keeps trailing empty fields, so
                // "url|GET|" gives three fields with an empty third. For a request-id request that
                // makes the id empty, and makeConnection then reports no result.
                paramValueArray = this.param_list.split("\\" + "|" //Remember to escape the REGEX
                    , -1/*To handle trailing blanks*/);
            }

            //Expected layout: <<serverURL|requestmethod|requestid>> or <<serverURL|requestmethod|lu|dbsize>>
            if (paramValueArray != null)
            {
                for (int i = 0; i < paramValueArray.length; i++)
                {
                    switch (i)
                    {
                        case 0:
                            this.paramsValues.put(PARAM_SERVER_URL, paramValueArray[0]);
                            break;
                        case 1:
                            String rValue = paramValueArray[1];
                            // Upper-cased with the default locale, e.g. "post" becomes "POST",
                            // which the POST check in makeConnection compares against.
                            rValue = rValue == null ? null : rValue.toUpperCase();
                            this.paramsValues.put(PARAM_REQUEST_METHOD, rValue);
                            break;
                        case 2:
                            // The third field is the request id for request-id requests and the LU
                            // for deployment-status requests; it is ignored for other names.
                            if (this.name != null && this.name.equals(REQUEST_NAME_REMOTE_REQUESTID))
                            {
                                this.paramsValues.put(PARAM_REQUEST_ID, paramValueArray[2]);
                            }
                            else if (this.name != null && this.name.equals(REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS))
                            {
                                this.paramsValues.put(PARAM_LU, paramValueArray[2]);
                            }
                            break;
                        case 3:
                            // The fourth field is the database size, and only for deployment
                            // status; any field after the fourth is ignored.
                            if (this.name != null && this.name.equals(REQUEST_NAME_REMOTE_DEPLOYMENT_STATUS))
                            {
                                this.paramsValues.put(PARAM_DB_SIZE, paramValueArray[3]);
                            }
                        default://ignore
                            break;
                    }
                }
            }
            // Set even when there was nothing to parse, so an empty string is not processed again.
            this.isParamsProcessed = true;
        }

        public void setZippedPath(String val)
        {
            this.zippedPath = val;
        }
    }

    /**
     * Reports storage sizes in whole megabytes, using StatFs on either the external storage
     * directory or the system root directory.
     */
    public static class DiskUtils
    {

        /**
         * Bytes per megabyte; integer division truncates every result, e.g. 1.5 MB worth of bytes
         * gives 1.
         */
        private static final long MEGA_BYTE = 1024L * 1024L;

        private static DiskUtils _utilsInstance = null;


        private DiskUtils()
        {

        }

        /**
         * Created on first use and shared by every later call.
         */
        public static DiskUtils getInstance()
        {
            if (_utilsInstance == null)
                _utilsInstance = new DiskUtils();

            return _utilsInstance;

        }

        public long totalSpace(boolean isExternal)
        {

            StatFs statsData = getStats(isExternal);
            // The multiplication is done in long before dividing; e.g. 16,000,000 blocks of 4096
            // bytes is 65,536,000,000 bytes, which gives 62500 MB.
            long total = (statsData.getBlockCountLong() * statsData.getBlockSizeLong()) / MEGA_BYTE;
            return total;
        }

        public long freeSpace(boolean isExternal)
        {
            StatFs statsData = getStats(isExternal);
            // Counts the blocks available to apps, not every free block.
            long free = (statsData.getAvailableBlocksLong() * statsData.getBlockSizeLong()) / MEGA_BYTE;
            return free;
        }

        public long busySpace(boolean isExternal)
        {

            StatFs statsData = getStats(isExternal);
            long total = statsData.getBlockCountLong() * statsData.getBlockSizeLong();
            long available = statsData.getAvailableBlocksLong() * statsData.getBlockSizeLong();
            // Subtracts in bytes before converting, so truncation happens only once.
            return (total - available) / MEGA_BYTE;
        }


        //===================== Helper methods ===================

        private StatFs getStats(boolean isExternal)
        {

            // true selects the primary external storage directory; false selects the system
            // partition root.
            String path = isExternal ? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath();
            StatFs stat = new StatFs(path);
            return stat;
        }

    }

    /**
     * Looks only at the active network: returns "TYPE_WIFI" whenever it is connected, whatever its
     * transport, and "none" when there is no active network or it is not connected.
     */
    private String getNetworkStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null)
        {
            info.getExtraInfo();
            if (info.isConnected())
            {
                new NetworkManager();
                return "TYPE_WIFI";
            }
        }

        return "none";
    }
}
