/*
 * Bridges JavaScript requests from the Cordova web view to native database, file, printer,
 * secure-storage and Bluetooth helpers. execute wraps each request's JSON in a workload and
 * answers at once with an empty kept result. An "executeAsync" workload then joins a single queue
 * thread that handles requests strictly one after another, while an "executeBackground" workload
 * gets a thread of its own. Either thread runs NgmDBAdapterHandler, which dispatches on the
 * request's "operation", tags the reply with its "anchor_id" and timings, and answers the kept
 * callback for the last time. Database operations need a prior "init" that creates the shared dba
 * connection, which onDestroy closes while stopping the queue thread.
 */
package accenture.cas.ngm.plugins.dba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles sqlite queries.
 */
@SuppressLint("Wakelock")
public class NgmDBAdapterPlugin extends CordovaPlugin {

    /**
     * Set to the latest instance on every execute call. A null value on entry marks the first
     * call, which triggers the one Bluetooth service init.
     */
    public static NgmDBAdapterPlugin mInstance = null;

    CallbackContext mCallbackContext = null;

    public static final Handler mHandler = new BTShutDownHandler();

    private boolean bBluetoothDiscovering = false;

    private static final Object callBackLock = new Object();
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Shared by the queue thread and every background worker thread, created once by the "init"
     * operation and cleared by onDestroy. While it is null, every operation in the handler's final
     * branch answers with a not-connected message.
     */
    private NgmDBAdapter dba = null;

    /**
     * Building the sequencer starts its thread, so the queue thread runs from plugin construction
     * until onDestroy interrupts it.
     */
    private NgmDBAdapterSequencer seq = new NgmDBAdapterSequencer();

    /**
     * Created once in initialize and reused by every native-storage operation.
     */
    private CasNGMNativeStorageAdapter nativeStorageAdapter;

    @Override
    public void initialize (CordovaInterface cordova, CordovaWebView webView) {

        // Makes the web view drop touches that arrive while another visible window covers it.
        if ( (null != webView) && (null != webView.getView()) ) {
            webView.getView().setFilterTouchesWhenObscured(true);
        }

        super.initialize(cordova, webView);

        // The null guard lets a repeated initialize keep the existing adapter.
        if ( nativeStorageAdapter == null) {
            nativeStorageAdapter = new CasNGMNativeStorageAdapter();
        }

        //obtain custom activity
        m_Activity = cordova.getActivity();
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    private JSONObject _startThirdParty(JSONArray aData) throws JSONException {

        // Opens the URL at index 0 with an ACTION_VIEW intent, and each entry of the optional
        // object at index 1 becomes a string extra under its own key. Any exception, including a
        // missing URL or no app able to handle it, becomes an E_CODE_ERROR result instead of
        // propagating.
        try{

            String url = aData.getString(0);
            JSONObject data = aData.optJSONObject(1);

            // NO_HISTORY keeps the launched activity out of the back stack once the user leaves
            // it, and NEW_TASK together with MULTIPLE_TASK starts it in a new task on each launch.
            final int startFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(startFlags);

            if ( null != data ) {
                Iterator<String> keys = data.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    // optString turns any value type into text, so numbers or booleans in the
                    // extras object arrive as strings.
                    String val = data.optString(key);
                    intent.putExtra(key, val);
                }
            }

            // Request code 0 is used for every launch from this plugin, here and in the document
            // viewer.
            cordova.startActivityForResult(this, intent, 0);

        } catch(Exception e) {
            return NgmDBAdapter.createErrorResult(NgmDBAdapter.E_CODE_ERROR, "Unable to start third party", null, null);
        }
        return NgmDBAdapter.createOKResult();
    }

    private JSONObject _startDocumentViewer(String filePath) throws JSONException {

        if ( filePath.startsWith("file://") ){
            filePath = filePath.substring(7);
        }

        String Message = "";
        File src = new File(filePath);
        if( src.exists() ){
            try{

                // The suffix keeps its dot, e.g. ".PDF" for "/x/report.PDF". With no dot in the
                // path, lastIndexOf gives -1 and substring throws. That is not an
                // ActivityNotFoundException, so it reaches the handler's catch and comes back as
                // an exception result.
                String suffix = filePath.substring(filePath.lastIndexOf("."));
                String extension = MimeTypeMap.getFileExtensionFromUrl(suffix);
                String mimeType = null;
                if (extension != null) {
                    // Lowercasing lets ".PDF" and ".pdf" map to the same MIME type. An unknown
                    // extension leaves mimeType null, which is reported below as an unknown file
                    // type.
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
                }

                if (mimeType == null) {
                    Message = "unkown file type " + suffix;
                }
                else {

                    Uri contentUri = null;

                    Context context = cordova.getActivity().getApplicationContext();
                    // The file is handed over as a FileProvider content URI rather than a file
                    // path, and the read-permission flag set below lets the receiving app open it.
                    contentUri = FileProvider.getUriForFile(context, "accenture.cas.ngm.com.provider", src);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    PackageManager manager = context.getPackageManager();
                    // Counts the installed activities able to view this type, to choose between a
                    // chooser and a direct launch.
                    List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

                    // Remember the opened file
                    NgmMainAdapter.ExternalAppViewerOpenedFile = contentUri.getPath();

                    // With several candidates the user picks one, and with exactly one the intent
                    // goes straight to it. With none, startActivityForResult throws
                    // ActivityNotFoundException, which the catch below turns into an exception
                    // result.
                    if (infos.size() > 1) {

                        Intent chooser = Intent.createChooser(intent, "Open with");
                        cordova.startActivityForResult(this, chooser, 0);
                    }
                    else {
                        cordova.startActivityForResult(this, intent, 0);
                    }
                }

            } catch(ActivityNotFoundException e){
                return NgmDBAdapter.createExceptionResult(e);
            }
        } else {
            Message = "file not found";
        }

        // An unknown type and a missing file both end here as message results, not exceptions.
        if( Message.length() != 0 ){
            return NgmDBAdapter.createMessageResult(Message);
        }

        return NgmDBAdapter.createOKResult();
    }
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // EXECUTE CALL
    //--------------------------------------------------------------------------

    private static String sFilesPath = "";
    /**
     * Returns an empty string until a deployment or replication run stores the files directory
     * path.
     */
    public static String getFilesPath() {
        return sFilesPath;
    }

    /**
     * Static and set by initialize, so every instance and thread sees the last activity given. The
     * native-storage, encryption and third-party operations pass it on.
     */
    public static Activity m_Activity = null;
    /**
     * Always returns true, so Cordova never treats the action as unknown. Failures while parsing
     * args reach JavaScript through callbackContext.error instead. args[0] must be JSON object
     * text. Action names other than the two handled below send nothing back.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");

        // The Bluetooth service init runs only while mInstance is still null, which is the first
        // call on any instance.
        if (mInstance == null){
            BluetoothService.getBTService().init();
        }
        mInstance = this;

        JSONObject request = null;

        try {
            // A missing or non-object first argument throws here and is answered with the
            // exception text.
            request = new JSONObject(args.getString(0));
            //create workload from current parameters
            NgmDBAdapterWorkload workload = new NgmDBAdapterWorkload(cordova.getActivity().getBaseContext(), callbackContext, request);

            // Both paths reply NO_RESULT first and finish later from another thread. They differ
            // only in which thread runs the handler.
            if (action.equals("executeAsync")) {

                //we need to keep the callback of the requesting webview for the async processing
                pluginResult.setKeepCallback(true); // Keep callback
                // The kept empty result goes out before the workload is queued, so it cannot
                // arrive after the queue thread's final answer. Keeping the callback leaves the
                // JavaScript side waiting for that answer.
                callbackContext.sendPluginResult(pluginResult);

                //start background sequencer thread
                this.seq.add(workload);

            } else if (action.equals("executeBackground")) {

                //we need to keep the callback of the requesting webview for the async processing
                pluginResult.setKeepCallback(true); // Keep callback
                // The worker thread starts inside its constructor, so the new expression alone
                // launches it. Requests sent this way run in parallel with each other and with the
                // queue thread, all sharing dba.
                callbackContext.sendPluginResult(pluginResult);

                //start background worker thread
                new NgmDBAdapterBackgroundWorker(workload);
            }

        } catch (Exception e) {
            callbackContext.error(e.toString());
        }

        return true;
    }

    @Override
    public void onDestroy(){
        // The interrupt makes the queue thread's blocking take throw InterruptedException, which
        // ends its loop.
        this.seq.sequencer.interrupt();
        // Closing and nulling the shared connection makes later handler runs answer not-connected
        // instead of using a closed adapter.
        if (this.dba != null) {
            this.dba.close();
            this.dba = null;
        }
    }

    public boolean sendNativeEvent(AndroidEvent event) {

        // Delegates directly and returns whatever NgmDBAdapter.sendEvent reports.
        return NgmDBAdapter.sendEvent(event);
    }



    //--------------------------------------------------------------------------
    // BLUETOOTHSERVICE
    //--------------------------------------------------------------------------
    public static String getBTBondedDevices(){
        // Returns the text from the Bluetooth service's bonded-device query unchanged.
        return BluetoothService.getBTService().getBondedDevices();
    }

    public static void doBTDiscovery(boolean doShowAllDevices){
        // true starts a discovery scan and false stops one.
        if (doShowAllDevices){
            BluetoothService.getBTService().doDiscovery();
        } else {
            BluetoothService.getBTService().stopDiscovery();
        }
    }
    public static void connectBT(String macaddress){
        // An empty address is ignored and no connection is attempted, while a null address would
        // throw at the length call.
        if (macaddress.length() > 0){
            BluetoothService.getBTService().connect(macaddress);
        }
    }

    public static boolean asyncWriteBT(byte[] bytes){
        // Only hands the bytes to the outgoing queue. The return value reports whether the queue
        // accepted them, not whether they were sent.
        return BluetoothService.getBTService().putOutgoingQueue(bytes);
    }

    //--------------------------------------------------------------------------
    // INNER CLASS THREAD
    //--------------------------------------------------------------------------
    class NgmDBAdapterBackgroundWorker implements Runnable  {

        /**
         * Runs exactly one workload on a dedicated thread named after the callback ID, so
         * concurrent requests can be told apart by thread name.
         */
        private Thread worker = null;
        private NgmDBAdapterWorkload workload = null;

        public NgmDBAdapterBackgroundWorker(NgmDBAdapterWorkload workload) {

            this.workload = workload;
            this.worker = new Thread(this,"worker_" + workload.callback.getCallbackId());
            this.worker.start();
        }

        @Override
        public void run() {
            //perform thread work
            PluginResult pluginResult = new NgmDBAdapterHandler(this.workload).run();

            // keepCallback false marks this as the last reply, which releases the callback kept
            // open by execute.
            pluginResult.setKeepCallback(false);
            this.workload.callback.sendPluginResult(pluginResult);
        }
    }


    //--------------------------------------------------------------------------
    // INNER CLASS BACKGROUND SEQUENCER
    //--------------------------------------------------------------------------
    class NgmDBAdapterSequencer implements Runnable {
        /**
         * Unbounded FIFO of executeAsync workloads. add does not block, and take waits while the
         * queue is empty.
         */
        private LinkedBlockingQueue<NgmDBAdapterWorkload> que;
        private Thread sequencer = null;

        public NgmDBAdapterSequencer() {
            this.que = new LinkedBlockingQueue<NgmDBAdapterWorkload>();
            this.sequencer = new Thread(this, "NgmDBAdapterSequencer");
            this.sequencer.start();
        }

        public void add(NgmDBAdapterWorkload workload) {
            try{
                // An unbounded LinkedBlockingQueue never refuses for lack of capacity. A null
                // workload would throw, and that is only logged.
                this.que.add(workload);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            //process queued workloads one after another
            while(true){
                // Reset on each pass, so the catch below answers only the workload taken in this
                // pass.
                NgmDBAdapterWorkload workload = null;
                try{
                    //blocking queue take
                    //wait for enqueued stuff ...
                    workload = this.que.take();

                    //handle stuff
                    PluginResult pluginResult = new NgmDBAdapterHandler(workload).run();
                    // Same final-reply rule as the background worker, so each queued request gets
                    // exactly one closing answer.
                    pluginResult.setKeepCallback(false);
                    workload.callback.sendPluginResult(pluginResult);

                }catch (InterruptedException e){
                    //the plugin is destroyed
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                    try {
                        //answer the kept callback; a callback already answered ignores this
                        if (workload != null) {
                            workload.callback.error(e.toString());
                        }
                    }catch (Exception answerError){
                        answerError.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Holder passed from execute to the handler: the base context used by file operations, the
     * callback to answer, and the parsed request object.
     */
    class NgmDBAdapterWorkload {

        public Context context;
        public CallbackContext callback;
        public JSONObject request;

        NgmDBAdapterWorkload(Context context, CallbackContext callback, JSONObject request) {
            this.context = context;
            this.callback = callback;
            this.request = request;
        }
    }

    /**
     * Turns one workload into one PluginResult. run reads the request and picks the operation, and
     * every return passes through createPluginResult, so all replies carry the same tags and
     * timings.
     */
    class NgmDBAdapterHandler {

        private NgmDBAdapterWorkload workload = null;

        public NgmDBAdapterHandler(NgmDBAdapterWorkload workload) {

            this.workload = workload;
        }


        /**
         * Case-insensitive check: "TRUE" and "1" give true, while "yes", "0" or "" give false.
         */
        private boolean toBoolean(String value) {
            boolean retValue = false;
            value = value.toLowerCase(Locale.ENGLISH);
            if ( value.equals("true") || value.equals("1") ) {
                retValue = true;
            }
            return retValue;
        }

        /**
         * Adds anchor_id and operation so JavaScript can match the reply to its request. Only a
         * "success" of "true" gives OK status with perf fields. perf_sql and perf_cursor default
         * to 0 unless the operation set them, and perf_handler is the elapsed handler time. Any
         * other value gives ERROR status with the same object, and a missing "success" key throws,
         * giving JSON_EXCEPTION with the exception text.
         */
        private PluginResult createPluginResult(JSONObject result, String id, String operation, long execution_time) {

            //return result
            try {
                result.put("anchor_id", id);
                result.put("operation", operation);
                if (result.getString("success").equals("true")) {
                    if ( !result.has("perf_sql") ){
                        result.put("perf_sql", 0);
                    }
                    if ( !result.has("perf_cursor") ){
                        result.put("perf_cursor", 0);
                    }
                    result.put("perf_handler", execution_time);
                    return new PluginResult(PluginResult.Status.OK, result);
                } else {
                    return new PluginResult(PluginResult.Status.ERROR, result);
                }
            } catch (Exception e) {
                return new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.toString());
            }
        }

        /**
         * A null result, a missing key or any value other than "true" counts as failure. Errors
         * are swallowed, so this check never throws.
         */
        private boolean isSuccessResult(JSONObject result) {

            boolean retVal = false;
            if ( null != result ) {
                try {
                    String sVal = result.getString("success");
                    retVal = sVal.equals("true");
                } catch (Exception e) { /* NOTHING */ }
            }
            return retVal;
        }


        public PluginResult run(){

            //debug timing
            Long start = System.currentTimeMillis();
            // Declared outside the try so the catch can still tag its reply. If reading anchor_id
            // fails, both stay empty.
            String id = "";
            String operation = "";
            // Becomes true only when a requested transaction actually began. The automatic commit
            // and endTransaction below therefore run only after a successful begin.
            boolean isTransactionActive = false;

            try {
                // anchor_id, operation and transaction are required, and a missing one throws into
                // the catch. workload is optional and read as text. It is the JSON text for an
                // array or object workload and stays empty when absent.
                id = this.workload.request.getString("anchor_id");
                operation = this.workload.request.getString("operation");
                String sWorkload = "";
                if ( this.workload.request.has("workload") ) {
                    sWorkload = this.workload.request.getString("workload");
                }
                String sTransaction = this.workload.request.getString("transaction");

                boolean isTransactionRequested = toBoolean(sTransaction);

                JSONObject result = null;

                //historically we need to treat these cases differently
                if (operation.equals("ping")) {
                    //return result
                    return createPluginResult(NgmDBAdapter.createOKResult(), id, operation, System.currentTimeMillis() - start);

                } else if (operation.equals("getVersion")) {
                    // Reports the app's own versionName from the package manager.
                    Context context = cordova.getActivity().getApplicationContext();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String sVersion = pInfo.versionName;
                    result = NgmDBAdapter.createSimpleResult(sVersion);
                    //return result
                    return createPluginResult(result, id, operation, System.currentTimeMillis() - start);
                }

                // INIT
                //@Method 'init' - Simple init
                //@Param $(database) - String - Former database
                else if (operation.equals("init")) {
                    // Workload array order is database name, encryption-enabled flag, then
                    // encryption key.
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
		            String dbName = workloadData.getString(0);
                    String enabled = workloadData.getString(1);
                    String enc_key = workloadData.getString(2);

                    SecureStorage secureStorage = new SecureStorage();
                    // When secure storage is usable, its stored values replace the passed ones,
                    // which then serve only as defaults for absent keys.
                    if (secureStorage.init(cordova.getActivity())) {
                        //If available, use values from secure storage
                        enabled = secureStorage.getValue("DbEncryptionEnabledFromServer", enabled);
                        enc_key = secureStorage.getValue("EncryptionKey", enc_key);
                    }

                    // This operation and every one up to verifyImgIntegrity run without the dba
                    // connection and without transaction wrapping.
                    result = _init(dbName, enabled, enc_key);
                }

                // APP SETTINGS
                else if (operation.equals("appsettings")) {
                    result = NgmDBAdapter.setSettings(sWorkload);
                }

                // COPY DATAFILE
                else if (operation.equals("copyDataFile")) {
	                JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.copyDataFile(this.workload.context, workloadData);
                }

                // ENABLE REPLICATION
                else if (operation.equals("enableReplication")) {
                    result = _enableReplication();
                }

                // DISABLE REPLICATION
                else if (operation.equals("disableReplication")) {
                    result = _disableReplication();
                }

                // START DEPLOYMENT
                else if (operation.equals("startDeployment")) {
                    // The keep-screen-on flag must be changed on the UI thread. It is posted
                    // before the blocking deployment wait and cleared after it, so the screen
                    // stays on for up to the 60-minute wait.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = _startDeployment(workloadData);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }

                // START REPLICATION
                else if (operation.equals("startReplication")) {
                    // Same screen handling as startDeployment, here around a wait that can last up
                    // to 480 minutes.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = _startReplication(workloadData);
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }

                // START UNZIP DEPLOYMENT
                else if (operation.equals("startUnzipDeployment")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = _startUnzipDeployment(workloadData);
                }

                // FLUSH LOGDATA
                else if (operation.equals("flushLogData")) {
                    result = NgmDBAdapter.flushLogData(sWorkload);
                }

                // TRANSFER LOGDATA
                else if (operation.equals("transferLogData")) {
                    result = NgmDBAdapter.transferLogData(this.workload.context, sWorkload);
                }

                // FORWARD LOG SETTINGS
                else if (operation.equals("forwardLogSettings")) {
                    result = NgmDBAdapter.forwardLogSettings(sWorkload);
                }

                // REQUEST LOG SETTINGS
                else if (operation.equals("requestLogSettings")) {
                    result = NgmDBAdapter.requestLogSettings();
                }

                // LOAD LOG FILE
                else if (operation.equals("loadLogFile")) {
                    result = NgmDBAdapter.loadLogFile(sWorkload);
                }

                else if (operation.equals("clearLogs")) {
                    result = NgmDBAdapter.clearLogs();
                }

                // GET DNS
                else if (operation.equals("getDns")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.getDnsFromHostName(workloadData);
                }

                // WEB CALL ASYNCHRONOUS
                else if (operation.equals("webCall")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.webCallAsync(workloadData);
                }

                // SecSet
                else if (operation.equals("secureSet")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    String key = workloadData.getString(0);
                    String val = workloadData.getString(1);
                    result = NgmDBAdapter.secureSet(this.workload.context, key, val);
                }

                // SecGet
                else if (operation.equals("secureGet")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    String key = workloadData.getString(0);
                    String val = workloadData.getString(1);
                    result = NgmDBAdapter.secureGet(this.workload.context, key, val);
                }

                // GET PICTURE PROPERTIES
                else if (operation.equals("getPictureProperties")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.getPictureProperties(workloadData);
                }

                // Save File
                else if (operation.equals("saveFile")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.saveFile(workloadData);
                }

                // isFilePendingForCompression
                else if (operation.equals("isFilePendingForCompression")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.isFilePendingForCompression(workloadData);
                }

                // Load File
                else if (operation.equals("loadFile")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.loadFile(workloadData);
                }

                // GET ATTACHMENTS PATH
                else if (operation.equals("getAttachmentsPathAsync")) {
                    String path = NgmDBAdapter.getAttachmentsPath(this.workload.context);
                    if (path != null && !path.isEmpty()){
                        // Success adds a path field and failure gives a message result. Either
                        // way, the internal-storage preference flag is added afterwards.
                        result = NgmDBAdapter.createOKResult();
                        result.put("path", path);
                    }
                    else{
                        result = NgmDBAdapter.createMessageResult("Cannot fetch attachments path");
                    }
                    // True only when the stored preference equals CDV_CONFIG_INTERNAL.
                    boolean internalDataPathSet = NgmDBAdapter.preferenceSet(this.workload.context) == NgmDBAdapter.Preferences.CDV_CONFIG_INTERNAL;
                    result.put("isSaveToInternal_PreferenceSet", internalDataPathSet);
                }

                else if (operation.equals("checkIfFileExists")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    String filePath = workloadData.getString(0);

                    // Starts as the failure reply and is replaced only when the file exists.
                    // Trimmed paths of 7 characters or fewer, such as "/a/b.c", are reported as
                    // not found without checking the disk.
                    result = NgmDBAdapter.createMessageResult("Cannot fetch attachments path");

                    if ( (null != filePath) &&
                         (filePath.trim().length() > 7) ) { // At least "file://x"

                        File file = new File(NgmDBAdapter.isUrlFilePath(filePath) ? NgmDBAdapter.getPathFromUrlFilePath(filePath) : filePath);
                        if ( file.exists() ){
                            result = NgmDBAdapter.createOKResult();
                        }
                    }
                }

                // DECRYPT
                else if (operation.equals("decryptFile")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    result = NgmDBAdapter.decryptFile(workloadData, this.workload.context);
                }

                else if (operation.equals("setFrameworkVersion")) {
                    JSONArray workloadData = this.workload.request.getJSONArray("workload");
                    String sVersion_Build = workloadData.getString(0);
                    String sBuild = "";

                    // Expected format: "Version: <version>, Build: <build>"
                    if ( (null != sVersion_Build) &&
                            (sVersion_Build.trim().length() > 1) &&
                            (sVersion_Build.contains("Build:")) ) {

                        // For "Version: 1.2, Build: 345" the split gives "Version: 1.2" and "
                        // Build: 345". The build part loses its label and spaces, leaving "345" to
                        // store. Input with no comma or more than one comma stores nothing.
                        String[] sParts = sVersion_Build.split("\\,", -1);
                        if ( (null != sParts) && (sParts.length == 2) ) {

                            // Extract build
                            sBuild = sParts[1];
                            if ( (null != sBuild) && (sBuild.trim().length() > 1) ) {
                                sBuild = sBuild.replace("Build:", "");
                                sBuild = sBuild.trim();
                                if ( (null != sBuild) && (sBuild.length() > 0) ) {

                                    // Store it securely
                                    SecureStorage secureStorage = new SecureStorage();
                                    if (secureStorage.init(this.workload.context)) {
                                        final String FRAMEWORK_VERSION = "FRAMEWORK_VERSION";
                                        secureStorage.setValue(FRAMEWORK_VERSION, sBuild.trim());
                                    }
                                }
                            }
                        }
                    }

                    // The reply is OK whether or not a build value was found and stored.
                    result = NgmDBAdapter.createOKResult();
                }

                //Set value in native storage
                else if (operation.equals("setSettingInNativeStorage")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    String key = workloadData.getString(0);
                    String val = workloadData.getString(1);

                    // The native-storage operations pass key, value, context and the shared
                    // activity on, and the adapter builds the result.
                    result = nativeStorageAdapter.setSettingInNativeStorage(key, val, this.workload.context, m_Activity);
                }

                //Remove value from native storage
                else if (operation.equals("removeSettingFromNativeStorage")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    String key = workloadData.getString(0);

                    result = nativeStorageAdapter.removeSettingFromNativeStorage(key, this.workload.context, m_Activity);
                }

                //Get value from native storage
                else if (operation.equals("getSettingFromNativeStorage")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    String key = workloadData.getString(0);

                    result = nativeStorageAdapter.getSettingFromNativeStorage(key, this.workload.context, m_Activity);
                }

                //Get values from native storage
                else if (operation.equals("batchGetSettingFromNativeStorage")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    // The batch operations get their entries as one JSON text at index 0, passed
                    // on unparsed.
                    String jsonObj = workloadData.getString(0);

                    result = nativeStorageAdapter.batchGetSettingFromNativeStorage(jsonObj, this.workload.context, m_Activity);
                }

                //Set values in native storage
                else if (operation.equals("batchSetSettingInNativeStorage")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    String jsonObj = workloadData.getString(0);

                    result = nativeStorageAdapter.batchSetSettingInNativeStorage(jsonObj, this.workload.context, m_Activity);
                }

                else if (operation.equals("verifyImgIntegrity")) {

                    JSONArray workloadData = this.workload.request.getJSONArray("workload");

                    result = NgmDBAdapter.verifyImgIntegrity(workloadData.getString(0));

                }

                else {

                    //assure connection is given
                    if (dba == null) {
                        //return result
                        result = NgmDBAdapter.createMessageResult(NgmDBAdapter.E_NOT_CONNECTED);
                        //@todo localise message!
                        return createPluginResult(result, id, operation, System.currentTimeMillis() - start);
                    }

                    // The transaction begins only after the connection check, so a not-connected
                    // reply never leaves one open. A failed begin leaves isTransactionActive
                    // false, and the operation runs without a transaction.
                    if (isTransactionRequested) {
                        isTransactionActive = isSuccessResult(dba.beginTransaction());
                    }

                    if (operation.equals("select")) {

                        // The boolean picks between the two select forms: false for select, true
                        // for selectTable.
                        result = dba.select(sWorkload, false);

                    } else if (operation.equals("selectTable")) {

                        result = dba.select(sWorkload, true);

                    } else if (operation.equals("execute")) {

                        result = dba.execute(sWorkload);

                    } else if (operation.equals("executeBatch")) {

                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        result = dba.executeBatch(workloadData);
                    } else if (operation.equals("selectBatch")) {

                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        result = dba.selectBatch(workloadData);
                    } else if (operation.equals("getIDs")) {

                        // Here the workload is a number, not an array.
                        int workloadData = this.workload.request.getInt("workload");
                        result = dba.getIDs(workloadData);
                    } else if (operation.equals("importSQL")) {

                        result = dba.importSQL(sWorkload);
                    } else if (operation.equals("open")) {

                        result = dba.open();
                    } else if (operation.equals("close")) {

                        result = dba.close();
                    } else if (operation.equals("analyze")) {

                        result = dba.analyze();
                    } else if (operation.equals("encrypt")) {

                        result = dba.encrypt(m_Activity, sWorkload);
                    } else if (operation.equals("beginTransaction")) {

                        result = dba.beginTransaction();
                    } else if (operation.equals("endTransaction")) {

                        result = dba.endTransaction();
                    } else if (operation.equals("commit")) {

                        result = dba.commit();
                    } else if (operation.equals("getSysNumber")) {

                        // Expects "name&&flag", so "ORDERS&&true" gives sysname ORDERS and inc
                        // true. Without the separator, params[1] throws and the catch reports it.
                        // Flag text other than true in any case means false.
                        String[] params = sWorkload.split("&&");
                        String sysname = params[0];
                        Boolean inc = Boolean.parseBoolean(params[1]);
                        result = dba.getSysNumber(sysname, inc);
                    } else if (operation.equals("setNetworkCredentials")) {
                        result = NgmDBAdapter.createOKResult();
                    } else if (operation.equals("startThirdParty")) {

                        result = _startThirdParty(this.workload.request.getJSONArray("workload"));
                    } else if (operation.equals("startDocumentViewer")) {
                        if (!sWorkload.startsWith("file://")) {

                            if (sWorkload.startsWith("/")) {
                                sWorkload = "file://" + sWorkload;
                            }
                            else {
                                String data = NgmDBAdapter.getDataPath(this.workload.context);
                                sWorkload = data + "/" + sWorkload;
                            }
                        }

                        result = _startDocumentViewer(sWorkload);

                    } else if (operation.equals("merge")) {

                        result = dba.merge(this.workload.request.getJSONObject("workload"));
                    } else if (operation.equals("openDatabase")) {

                        result = dba.openDatabase(sWorkload);
                    } else if (operation.equals("closeDatabase")) {

                        result = dba.closeDatabase(sWorkload);
                    } else if (operation.equals("deleteDatabase")) {

                        result = dba.deleteDatabase(sWorkload);
                    } else if (operation.equals("analyzeDatabase")) {

                        result = dba.analyzeDatabase(sWorkload);
                    } else if (operation.equals("universalExecuteBatch")) {

                        result = dba.universalExecuteBatch(this.workload.request.getJSONArray("workload"));
                    } else if (operation.equals("universalHESABatch")) {

                        result = dba.universalHESABatch(this.workload.request.getJSONArray("workload"));
                    } else if (operation.equals("getPKeyBucket")) {

                        result = dba.getPKeyBucket(this.workload.request.getInt("workload"));
                    } else if (operation.equals("setContextValue")) {

                        result = dba.setContextValue(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("getContextValue")) {

                        result = dba.getContextValue(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("isAppReady")) {
                        // Gives a single-column IsAppReadyToRun row set from the replication
                        // status table. AND binds tighter than OR, so each WHERE groups as (G001
                        // and S001) or (G002 and neither S003 nor S004), and the second query
                        // takes the rows failing that test. UNION removes duplicates, leaving at
                        // most one 'true' row and one 'false' row.
                        result = dba.select("SELECT 'true' as IsAppReadyToRun FROM CssRplStatus " +
                                            "WHERE Stage='G001' AND Status='S001' OR Stage='G002' AND Status<>'S003' AND Status<>'S004' " +
                                            "UNION " +
                                            "SELECT 'false' as IsAppReadyToRun FROM CssRplStatus " +
                                            "WHERE NOT (Stage='G001' AND Status='S001' OR Stage='G002' AND Status<>'S003' AND Status<>'S004')", false);

                    } else if (operation.equals("getSyncStatus")) {
                            result = dba.select("select * from CssRplStatus", false);

                    } else if (operation.equals("getSyncHistory")) {
                            result = dba.select("select * from CssRplStatusHist order by RplTime desc", false);

                    } else if (operation.equals("saveBinaryFile")) {
                        result = NgmDBAdapter.saveBinaryFile(this.workload.context, this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("saveAttachment")) {
                        result = NgmDBAdapter.saveAttachment(this.workload.context, this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("updateAttachment")) {
                        result = NgmDBAdapter.updateAttachment(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("copyAttachment")) {
                        result = NgmDBAdapter.copyAttachment(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("deleteAttachment")) {
                        // Answers OK without inspecting any outcome of the delete call.
                        NgmDBAdapter.deleteAttachment(this.workload.request.getJSONArray("workload"));
                        //return result
                        return createPluginResult(NgmDBAdapter.createOKResult(), id, operation, System.currentTimeMillis() - start);

                    } else if (operation.equals("conditionSearch")){
                         result = dba.conditionSearch(this.workload.request.getString("workload"));

                    } else if (operation.equals("printToPrint")){
                        result = NgmDBAdapter.printToPrint(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("printToImage")){
                        result = NgmDBAdapter.printToImage(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("discoverDevices")){
                        result = NgmDBAdapter.discoverDevices();

                    } else if (operation.equals("getSupportedPrinters")){
                        result = NgmDBAdapter.getSupportedPrinters();

                    } else if (operation.equals("setPrinter")){
                        result = NgmDBAdapter.setPrinter(this.workload.request.getJSONArray("workload"));

                    } else if (operation.equals("cancelAction")){
                        result = NgmDBAdapter.cancelAction();

                    } else if (operation.equals("getDbEncryptionEnabled")){
                        result = NgmDBAdapter.getDbEncryptionEnabled(m_Activity);

                    } else if (operation.equals("getMediaPath")){

                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        // Index order here is name, picture ID, then picture number.
                        String name       = workloadData.getString(0);
                        String pictureID  = workloadData.getString(1);
                        String pictureNum = workloadData.getString(2);


                        result = NgmDBAdapter.getMediaPath(this.workload.context, name, pictureID, pictureNum);

                    } else if (operation.equals("createAttachment")) {

                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        // Index order here is 0 name, 1 picture number, 2 picture ID, 3 copy flag,
                        // and an optional 4 copy-to-temp flag that defaults to false.
                        String name        = workloadData.getString(0);
                        String pictureID   = workloadData.getString(2);
                        String pictureNum  = workloadData.getString(1);
                        boolean makeCopy   = workloadData.getBoolean(3);
                        boolean copyToTemp = false;

                        if ( workloadData.length() > 4 ) {
                            copyToTemp = workloadData.getBoolean(4);
                        }

                        result = NgmDBAdapter.createAttachment(this.workload.context, name, pictureID, pictureNum, makeCopy, copyToTemp);
                    } else if(operation.equals("fileAvailableForDelete")) {
                        String filepath = this.workload.request.getJSONArray("workload").getString(0);
                        DBAdapter.fileAvailableForDelete(filepath);
                        result = NgmDBAdapter.createOKResult();
                    } else if (operation.equals("printerEnableQueue")) {
                        // 1 enables the printer queue, and any other integer disables it.
                        int workloadData = this.workload.request.getJSONArray("workload").getInt(0);
                        boolean enable = workloadData == 1;
                        result = NgmDBAdapter.printerEnableQueue(enable);
                    } else if (operation.equals("extractThemeZip")) {
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        result = NgmDBAdapter.extractThemeZip(this.workload.context, workloadData.getString(0));

                    } else if(operation.equals("validateThemeZip")) {
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        result = NgmDBAdapter.validateThemeZip(this.workload.context, workloadData.getString(0));

                    } else if (operation.equals("casTraceLog")) {
                        String logText = this.workload.request.getJSONArray("workload").getString(0);

                        DBAdapter.casTraceLog(logText);
                        result = NgmDBAdapter.createOKResult();

                    }else if (operation.equals("printerGetQueueStatus")) {
                        result = NgmDBAdapter.printerGetQueueStatus();
                    }else if (operation.equals("printerUpdateQueue")) {
                        //ID can be null
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        String id_print = "";
                        String id_importance = "";
                        int remove = 1;
                        // Three elements give ID, importance and remove. Two give ID and remove,
                        // with importance left empty. Any other length keeps the defaults of empty
                        // IDs and remove = 1.
                        if (workloadData.length() == 3){
                            id_print = workloadData.getString(0);
                            id_importance = workloadData.getString(1);
                            remove = workloadData.getInt(2);
                        }else if (workloadData.length() == 2){
                            id_print = workloadData.getString(0);
                            remove = workloadData.getInt(1);
                        }
                        result = NgmDBAdapter.printerUpdateQueue(id_print, id_importance,  remove);
                    } else if (operation.equals("printerClearQueue")) {
                        result = NgmDBAdapter.printerClearQueue();
                    }else if (operation.equals("printerGetPrintStatus")) {
                        result = NgmDBAdapter.printerGetPrintStatus();
                    }else if (operation.equals("printerPrint")) {
                        //ID can be null
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");
                        String id_print = "";
                        String id_importance = "";
                        int reprintable = 1;
                        // Same length rules as printerUpdateQueue, with reprintable defaulting to
                        // 1.
                        if (workloadData.length() == 3){
                            id_print = workloadData.getString(0);
                            id_importance = workloadData.getString(1);
                            reprintable = workloadData.getInt(2);
                        }else if (workloadData.length() == 2){
                            id_print = workloadData.getString(0);
                            reprintable = workloadData.getInt(1);
                        }
                        result = NgmDBAdapter.printerPrint(id_print, id_importance, reprintable);
                    }else if (operation.equals("printerCancelPrint")) {
                        result = NgmDBAdapter.printerCancelPrint();

                    }else if (operation.equals("printerGetPrintPreview")) {
                        result = NgmDBAdapter.printerGetPrintPreview();

                    }else if (operation.equals("printerReprint")) {
                        int workloadData = this.workload.request.getJSONArray("workload").getInt(0);
                        // 1 means true, and any other integer means false.
                        boolean id_importance = workloadData == 1;
                        result = NgmDBAdapter.printerReprint(id_importance);

                    } else if (operation.equals("saveSFFile")) {

                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        String isShortageFormId = workloadData.getString(0);
                        String isShortageId 	= workloadData.getString(1);
                        String stPrinterId		= workloadData.getString(2);
                        // The copy flag is read only when there are exactly four elements and the
                        // fourth is not JSON null. Otherwise it is false.
                        boolean isCopy          = (workloadData.length() == 4 && !workloadData.get(3).equals(null)) ? workloadData.getBoolean(3) : false;

                        result = NgmDBAdapter.saveSFFile(isShortageFormId, isShortageId, stPrinterId, isCopy);
                    }else if (operation.equals("readSFFile")) {
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        String FileId 	  = workloadData.getString(0);
                        String PrinterId  = workloadData.getString(1);
                        boolean openInMime= workloadData.getBoolean(2);

                        result =NgmDBAdapter.readSFFile(FileId, PrinterId, openInMime);

                    }else if (operation.equals("renameSFFile")) {
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        String FileName 	  = workloadData.getString(0);
                        String OldName 	  = workloadData.getString(1);
                        String NewName 	  = workloadData.getString(2);

                        result = NgmDBAdapter.renameSFFile(FileName, OldName, NewName);
                    }else if (operation.equals("deleteSFFile")) {
                        JSONArray workloadData = this.workload.request.getJSONArray("workload");

                        String FileId 	  = workloadData.getString(0);
                        String PrinterId  = workloadData.getString(1);
                        result = NgmDBAdapter.deleteSFFile(FileId, PrinterId);
                    }
                    else {
                        //return result
                        result = NgmDBAdapter.createMessageResult("Operation not implemented.");
                    }

                    // Commits only a successful result of a transaction this call began.
                    // endTransaction follows either way, so a failed result ends the transaction
                    // uncommitted.
                    if (isTransactionActive && isSuccessResult(result)) {
                        dba.commit();
                    }
                    if (isTransactionActive) {
                        dba.endTransaction();
                    }
                }

                //return result
                return createPluginResult(result, id, operation, System.currentTimeMillis() - start);

            } catch (Exception e) {

                //rollback on open transaction
                if (isTransactionActive) {
                    // The exception path ends an open transaction without committing.
                    dba.endTransaction();
                }

                //return result
                JSONObject result = NgmDBAdapter.createExceptionResult(e);

                // The exception result is tagged like any other, so a throwing operation still
                // answers the kept callback.
                return createPluginResult(result, id, operation, System.currentTimeMillis() - start);
            }
        }

        /**
         * A blank name becomes null before reaching the adapter constructor. The adapter is
         * created only once: later init calls keep the existing connection whatever name or key
         * they pass, yet still refresh the temp path setting and answer OK.
         */
        private JSONObject _init(String dbName, String enabled, String enc_key) {
            if (dbName.trim().isEmpty()) {
                dbName = null;
            }
            if (dba == null) {
                dba = new NgmDBAdapter(workload.context, dbName, enabled, enc_key);
            }

            // Builds one-key JSON text of the form {"tempPath": "<path>"} by concatenation and
            // passes it to the same settings entry point that appsettings uses.
            String tempPath = "{\"tempPath\": \"" + NgmDBAdapter.getTempAttachmentsPath(workload.context);
            tempPath += "\"}";
            NgmDBAdapter.setSettings(tempPath);

            return NgmDBAdapter.createOKResult();
        }

        private JSONObject _enableReplication() {
            // Only answers OK, and _disableReplication below does the same.
            return NgmDBAdapter.createOKResult();
        }

        private JSONObject _disableReplication() {
            return NgmDBAdapter.createOKResult();
        }

        private JSONObject _startDeployment(JSONArray aData) throws JSONException {

            // Workload order is database name, address, user domain, user name, password, then
            // encryption flag. The method starts the deployment thread, then polls its state until
            // a final state, an exception or the time limit.
            String dbName = aData.getString(0);
            String replAddress = aData.getString(1);
            String replUserDomain = aData.getString(2);
            String replUsername = aData.getString(3);
            String replPassword = aData.getString(4);
            boolean replEncryption = aData.getBoolean(5);

            // A non-blank password switches customizing-build mode on and a blank one switches it
            // off, before the deployment starts.
            if ( (null != replPassword) &&
                 (replPassword.trim().length() > 0) ){

                NgmDBAdapter.setCustomizingBuild(true);
            }
            else{

                NgmDBAdapter.setCustomizingBuild(false);
            }

            // An empty name falls back to the adapter's default database name.
            if ( dbName.isEmpty() ){
                dbName = NgmDBAdapter.DATABASE_NAME;
            }

            // Kept in the static field so getFilesPath reports it afterwards.
            sFilesPath = NgmDBAdapter.getFilesPath(this.workload.context);

            File dir = new File(sFilesPath);
            // Creates the files directory when it is missing, and marks it writable when creation
            // succeeds.
            if (!dir.isDirectory()) {
                if (dir.mkdirs()) {
                    dir.setWritable(true);
                }
            }

            String dataPath = NgmDBAdapter.getDataPath(this.workload.context);
            String attachmentsPath = NgmDBAdapter.getAttachmentsPath(this.workload.context);
            boolean depRet = DBAdapter.doDeployment(sFilesPath, dataPath, dbName, replAddress, replUserDomain, replEncryption, replUsername, replPassword,attachmentsPath);
            // false means the deployment thread could not start, which is reported as a fatal
            // error without polling.
            if (!depRet) {
                return NgmDBAdapter.createErrorResult(NgmDBAdapter.E_CODE_FATAL, "Unable to start deployment thread.", null, null);
            }

            long startAtMillis = System.currentTimeMillis();
            try{
                // A 3-second wait comes before the first poll.
                Thread.sleep(3000L);

                int timeout = 60; // minutes
                // 60 minutes at one poll every 5 seconds gives 60 * 60 / 5 = 720 polls, about 3600
                // seconds of waiting.
                for (int i = 0; i < (timeout * 60 / 5); i++) {
                    String threadResult = DBAdapter.getReplicationWorkState();
                    // The literal "Null" means no state yet, and a state starting with
                    // "InProgress" also keeps the loop waiting.
                    if (threadResult.equals("Null")) {
                        Thread.sleep(5000L);
                    } else {
                        // Limit 2 splits only at the first colon, so "Processed:a:b" gives
                        // "Processed" and "a:b". A final state without a colon makes split[1]
                        // throw, and the catch below reports that.
                        String[] split = threadResult.split(":", 2);
                        if (split[0].startsWith("InProgress")) {
                            Thread.sleep(5000L);
                        } else {
                            long finishedAtMillis = System.currentTimeMillis();

                            JSONObject result;
                            // A "Processed" state is success, with both parts returned as results.
                            // Any other final state becomes an error whose code is the state's
                            // first part and whose detail is the rest.
                            if(split[0].startsWith("Processed")) {
                                result = NgmDBAdapter.createOKResult();

                                JSONArray timings = new JSONArray();
                                timings.put(split[0]);
                                timings.put(split[1]);

                                result.put("results", timings);
                            } else {
                                result = NgmDBAdapter.createErrorResult(split[0], "Deployment failed.", split[1], null);
                            }

                            // perf_sql holds the elapsed time including the 3-second delay.
                            // createPluginResult keeps it because the key already exists.
                            result.put("perf_sql", finishedAtMillis - startAtMillis);
                            result.put("perf_cursor", 0);

                            return result;
                        }
                    }
                }
                // The minutes in the message are computed as 60 * 5 * 12 * 1000 / 60000 = 60.0,
                // matching the poll limit.
                return NgmDBAdapter.createErrorResult(NgmDBAdapter.E_CODE_FATAL, "Replication timeout after " + String.valueOf((double) 60 * 5 * 12 * 1000 / 60000) + " minutes.", null, null);

            } catch(Exception e){
                // An interrupt during a sleep also lands here and is reported as an exception
                // result.
                return NgmDBAdapter.createExceptionResult(e);
            }
        }

        private JSONObject _startReplication(JSONArray aData) throws JSONException {

            // Same flow as _startDeployment, but with five workload entries, no encryption flag,
            // no customizing-build switch and a longer wait.
            String dbName = aData.getString(0);
            String replAddress = aData.getString(1);
            String replUserDomain = aData.getString(2);
            String replUsername = aData.getString(3);
            String replPassword = aData.getString(4);

            if ( dbName.isEmpty() ){
                dbName = NgmDBAdapter.DATABASE_NAME;
            }

            sFilesPath = NgmDBAdapter.getFilesPath(this.workload.context);

            File dir = new File(sFilesPath);
            if (!dir.isDirectory()) {
                if (dir.mkdirs()) {
                    dir.setWritable(true);
                }
            }

            String dataPath = NgmDBAdapter.getDataPath(this.workload.context);
            String attachmentsPath = NgmDBAdapter.getAttachmentsPath(this.workload.context);
            boolean replRet = DBAdapter.doReplication(sFilesPath, dataPath, dbName, replAddress, replUserDomain, replUsername, attachmentsPath, replPassword);
            if (!replRet) {
                return NgmDBAdapter.createErrorResult(NgmDBAdapter.E_CODE_FATAL, "Unable to start replication thread.", null, null);
            }

            long startAtMillis = System.currentTimeMillis();
            try{

                Thread.sleep(3000L);

                int timeout = 8 * 60; // minutes
                // 480 minutes at one poll every 10 seconds gives 480 * 60 / 10 = 2880 polls.
                for (int i = 0; i < (timeout * 60 / 10); i++) {

                    String threadResult = DBAdapter.getReplicationWorkState();
                    if (threadResult.equals("Null")) {
                        Thread.sleep(10000L);
                    } else {

                        String[] split = threadResult.split(":", 2);
                        if (split[0].startsWith("InProgress")) {
                            Thread.sleep(10000L);
                        } else {
                            long finishedAtMillis = System.currentTimeMillis();

                            JSONObject result;
                            if(split[0].startsWith("Processed")) {
                                result = NgmDBAdapter.createOKResult();

                                JSONArray timings = new JSONArray();
                                timings.put(split[0]);
                                timings.put(split[1]);

                                result.put("results", timings);
                            } else {
                                result = NgmDBAdapter.createErrorResult(split[0], "Replication failed.", split[1], null);
                            }
                            result.put("perf_sql", finishedAtMillis - startAtMillis);
                            result.put("perf_cursor", 0);

                            return result;
                        }
                    }
                }

            } catch(Exception e){
                return NgmDBAdapter.createExceptionResult(e);
            }
            // Reached only after all polls. The minutes are 60 * 10 * 48 * 1000 / 60000 = 480.0,
            // matching the limit.
            return NgmDBAdapter.createErrorResult(NgmDBAdapter.E_CODE_FATAL, "Replication timeout after " + String.valueOf((double) 60 * 10 * 48 * 1000 / 60000) + " minutes. Please restart application manually if a retry is not possible.", null, null);
        }

        private JSONObject _startUnzipDeployment(JSONArray aData) throws JSONException {
            JSONObject result;
            // Workload order is the zip path, then the PIN passed to the unzip call.
            String pathToZip = aData.getString(0);
            String pinGPG = aData.getString(1);

            String dataPath = NgmDBAdapter.getDataPath(this.workload.context);
            File dataDir = new File(dataPath);
            // The data directory is created first when it is missing.
            if (!dataDir.isDirectory()) {
                if (dataDir.mkdirs()) {
                    dataDir.setWritable(true);
                }
            }

            long startAtMillis = System.currentTimeMillis();

            try {
                // Runs synchronously with no polling. true gives OK and false a message result,
                // each with perf_sql set to the elapsed time.
                if (DBAdapter.doUnzipDeployment(dataPath, pathToZip, pinGPG))
                    result = NgmDBAdapter.createOKResult();
                else
                    result = NgmDBAdapter.createMessageResult("Deployment failed.");

                long finishedAtMillis = System.currentTimeMillis();
                result.put("perf_sql", finishedAtMillis - startAtMillis);
                result.put("perf_cursor", 0);
            } catch (Exception exc) {
                result = NgmDBAdapter.createExceptionResult(exc);
            }
            return result;
        }
    }
}
