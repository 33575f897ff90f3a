package accenture.cas.ngm.plugins.dba;

import accenture.cas.ngm.plugins.dba.webcall.CasWebCallHandler;
import accenture.cas.ngm.plugins.dba.webcall.CasWebCallRequest;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides JSONObject-based access and methods to the local database.
 * It delegates the database work to the native DBAdapter.
 */
public class NgmDBAdapter {
   // Database file and preference setting names

   public static final String DATABASE_NAME = "CasMobile.db";
   /** Default log file name passed to the native adapter. */
   public static final String LOGFILE_NAME = "Application.log";

   /** Secure storage key under which the database key is stored. */
   public static final String SQLITEKEY_NAME = "sqlite-key";
   
   /** Contains the key for querying the SQLCipher version */
   public static final String kSQLCIPHER_VERSION = "SQLCipherVersion";
   /** Contains the value of the version to be used as default when no database has been created */
   public static final String vSQLCIPHER_VERSION = "4.2.0";

   private String dbName;
   private boolean created;
   /**
    * Used by openAsset. The static methods take their own context.
    */
   private Context ctx;
   private DatabaseHelper dbHelper;

   /**
    * Cached value of the config.xml preference. An empty string means it has not been read yet.
    */
   private static String preferenceSet = "";


   /**
    * Constructs and initializes a new DBAdapter object using a custom database name.
    * @param context activity context
    * @param dbNameParam database name
    * @param encryptionEnabled database encryption flag
    * @param encryptionKey database encryption key
    */
   public NgmDBAdapter(Context context, String dbNameParam, String encryptionEnabled, String encryptionKey) {
      ctx = context;
      String dbNamePara = dbNameParam;
      // null selects CasMobile.db. An empty string is passed on as it is.
      if (dbNamePara == null)
         dbNamePara = DATABASE_NAME;
      // Stays "" when secure storage cannot be initialised or holds no value under SQLITEKEY_NAME.
      String secureKey = "";
      SecureStorage secureStorage = new SecureStorage();
      if (secureStorage.init(context))
         secureKey = secureStorage.getValue(SQLITEKEY_NAME, "");
      // The helper initialises the native adapter, so it must be built before created is read from
      // it.
      dbHelper = new DatabaseHelper(context, dbNamePara, secureKey, encryptionEnabled, encryptionKey);
      dbName = dbNamePara;
      created = dbHelper.isCreated();
   }

   
   // database properties


   /**
    * Returns the current database name.
    * @return database name
    */
   public String getDBName() {
      return dbName;
   }

   
   /**
    * Returns true if the current database has been created in this session.
    * @return true if database has been created
    */
   public boolean isCreated() {
      // Set at construction and refreshed by every open.
      return created;
   }


   /**
    * Returns true if the database is valid and therefore opened.
    * @return true if database is valid
    */
   public boolean isValid() {
      // Reflects the static native adapter, which all instances share.
      return DBAdapter.isValid();
   }


   // methods for database locations

   /**
    * Returns true if the specified file path is in a specific URL format
    * that implies that we should treat it as file system path, not an asset.
    * @param filePath path to check
    * @return true if URL file path
    */
   public static boolean isUrlFilePath(String filePath) {
      return filePath.toLowerCase(Locale.ENGLISH).startsWith("file://");
   }
   
   
   /**
    * Returns the file system path from the given URL file path.
    * @param urlFilePath path to convert
    * @return path in file system
    */
   public static String getPathFromUrlFilePath(String urlFilePath) {
      return urlFilePath.substring("file://".length());
   }
   
   
   /**
    * Returns true if the database file on the internal file storage above exists.
    * This check will not delete any files.
    * @param context activity context
    * @return true if database exists
    */
   public static boolean existsInternalDB(Context context) {
      // Only the default file name is checked, never a custom name given to the constructor.
      String dbPath = context.getFilesDir().getAbsolutePath() + "/" + NgmDBAdapter.DATABASE_NAME;
      return (new File(dbPath)).isFile(); 
   }


   /**
    * Returns true if the database file on the external file storage above exists.
    * This check will not delete any files.
    * @param context activity context
    * @return true if database exists
    */
   public static boolean existsExternalDB(Context context) {
      // Only the default file name is checked, as in existsInternalDB. Without external storage
      // there is no external files folder and so no database there.
      File externalFilesDir = context.getExternalFilesDir(null);
      if (externalFilesDir == null) {
         return false;
      }
      String dbPath = externalFilesDir.getAbsolutePath() + "/" + NgmDBAdapter.DATABASE_NAME;
      return (new File(dbPath)).isFile(); 
   }


   /**
    * Returns true if we should create and use a new database file on external storage,
    * false if we should use the internal file storage database. This is done by deciding whether
    * we already use a database file here, or if the external storage is mounted and no internal database is
    * existing. The result will be saved statically so that it will be decided once per app session.
    * This check will not delete any files.
    * @param context activity context
    * @return true if new database on external file storage should be used
    */
   private static boolean isDBLocationAlreadyChecked = false;
   private static boolean deployDBToExternal = false;
   /**
    * The first answer is kept for the whole process, so mounting or unmounting storage later does
    * not move the database. An existing external file wins. Otherwise external storage is chosen
    * only when it is mounted and no internal database exists yet.
    */
   public static boolean useExternalDB(Context context) {
      if (!isDBLocationAlreadyChecked) {
         if (existsExternalDB(context) || (isMediaMounted() && !existsInternalDB(context))) {
            deployDBToExternal = true;
         }
         else {
            deployDBToExternal = false;
         }
         isDBLocationAlreadyChecked = true; 
      }
      return deployDBToExternal;
   }

   
   /**
    * Returns the full external or internal storage database path including the database name.
    * @param context activity context
    * @return full database path including database file name
    */
   public static String getDatabasePath(Context context) {
      // Returns the directory only, without a trailing separator or file name.
      if (useExternalDB(context)) {
         return context.getExternalFilesDir(null).getAbsolutePath();
      }
      else {
         return context.getFilesDir().getAbsolutePath();
      }
   }

   
   /**
    * Get the internal files storage directory path.
    * @param context activity context
    * @return full internal storage path including $files folder
    */
   public static String getFilesPath(Context context) {
	 return context.getFilesDir().getAbsolutePath(); 
   } 
   

   /**
    * Get the path to the files storage directory.
    * Depending on Preference setting and available external storage, 
    * either returns one on external files media or uses the internal files storage.
    * @param context activity context
    * @return full files storage path including $files folder
    */
   public static String getDataPath(Context context) {
       String filesPath = "";
       // Only an explicit external preference with mounted storage gives the external folder.
       // CDV_CONFIG_NONE stays internal. Both results end with "/files/".
       if (isMediaMounted() && preferenceSet(context) == Preferences.CDV_CONFIG_EXTERNAL) {
   		  filesPath = context.getExternalFilesDir(null).getAbsolutePath() + "/files/";
       } else
       {
    	   filesPath = context.getFilesDir().getAbsolutePath() + "/files/";
       }
       return filesPath;
	}

   
   /**
    * Returns the path to the attachments on external storage or internal storage if external storage is not available.
    * @param context activity context
    * @return path to the attachment files
    */
   public static String getAttachmentsPath(Context context) {
      if (Environment.getExternalStorageState()
                     .equals(Environment.MEDIA_MOUNTED)) {
         // Ends with "/", so callers can append file names directly, unlike
         // getTempAttachmentsPath.
         return context.getExternalFilesDir(null).getAbsolutePath() + "/Attachments/";
      }
      else {
         return context.getFilesDir().getAbsolutePath() + "/Attachments/";
      }
   }


   /**
    * Returns the path to the temporary attachments on external storage or internal storage if external storage is not available.
    * @param context activity context
    * @return path to the temporary attachment files
    */
   public static String getTempAttachmentsPath(Context context) {
      if (Environment.getExternalStorageState()
                     .equals(Environment.MEDIA_MOUNTED)) {
         // No trailing separator here, unlike the attachments path.
         return context.getExternalCacheDir().getAbsolutePath();
      }
      else {
         return context.getCacheDir().getAbsolutePath();
      }
   }


   /**
    * Get the path to the temporary storage directory.
    * Depending on external storage, returns one on external or uses the internal files storage.
    * @param context activity context
    * @return full temporary storage path including $temp folder
    */
   public static String getExternalTempPath(Context context) {
       String ExternalTempPath = "";
       if (Environment.getExternalStorageState()
                      .equals(Environment.MEDIA_MOUNTED)) {
           ExternalTempPath = context.getExternalFilesDir(null).getAbsolutePath() + "/temp/";
       }
       else
       {
          // If external storage is not available, use internal storage
          ExternalTempPath = context.getFilesDir().getAbsolutePath() + "/temp/"; 
       }
       return ExternalTempPath;
   }


    /**
     * Get the path to the Log files.
     * Determine Log path based on whether we are using internal or external storage AND if we have external storage available AND on the AndroidPersistentFileLocation preference.
     * Pattern: DB used | Mounted  | Preference |  LogPath                   
     *  INT           : NO         : INTERNAL   :  LogPath on Doc dir 
     *  INT           : YES        : INTERNAL   :  LogPath on Doc dir
     *  EXT           : YES        : INTERNAL   :  LogPath on ExDir  (no mechanism to log on internal store)
     *  INT           : NO         : EXTERNAL   :  LogPath on Doc dir
     *  INT           : YES        : EXTERNAL   :  LogPath on ExDir  
     *  EXT           : YES        : EXTERNAL   :  LogPath on ExDir  
     * @param context activity context
     * @return full log path
     */
    public static String getLogFilePath(Context context) {
       // The database location decides first: an external database always logs externally,
       // whatever the preference. With an internal database and mounted storage, only an explicit
       // internal preference keeps logs internal. CDV_CONFIG_NONE sends them to the external Logs
       // folder, while getDataPath stays internal for NONE.
       if (useExternalDB(context)) {
          // if we use external DB, then the logs should be written on external directory 
          return context.getExternalFilesDir(null).getAbsolutePath() + "/Logs";
       }
       else if (isMediaMounted() && preferenceSet(context) != Preferences.CDV_CONFIG_INTERNAL ) {
          // if the preference and the media are set to pick external store, use it
          return context.getExternalFilesDir(null).getAbsolutePath() + "/Logs";
       }
       else {
          // in all other instances, use internal directory
          return getDataPath(context) + "/Logs";
       }
   }


    /**
     * Determine if the media storage is mounted for use.
     * @return true if media is mounted and false if not mounted.
     */
    private static boolean isMediaMounted() {
          // The constant is compared first, so a null state gives false instead of throwing.
          return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    
    /**
     * Determine preferences setting. This might be null or not set up in the config.xml file.
     * As the database function is called very often repeatedly (and that is necessary),
     * the database location preferences have to be saved here to speed up parsing.
     * The preferences won't change for ongoing applications anyway.
     * @param context activity context, needs to be sent here (and not in constructor)
     * to be able to call static class methods
     */
    public static Preferences preferenceSet(Context context) {
       // Because empty means unread, a config without this preference is parsed again on every
       // call.
       if (NgmDBAdapter.preferenceSet.trim().equals("")) {
          // This will reside in the activity here and therefore not be accessible to static methods, fetch manually
          int parseConfig = getFileID(context, "config", "xml");
          // Zero means config.xml was not found. The cache then stays empty and the result is
          // CDV_CONFIG_NONE.
          if (parseConfig != 0) {
             NgmDBAdapter.preferenceSet = getConfigPreferenceValue(context, parseConfig, "AndroidPersistentFileLocation");
          }
       }
       if (NgmDBAdapter.preferenceSet == null || NgmDBAdapter.preferenceSet.trim().length() <= 0) {
          return Preferences.CDV_CONFIG_NONE;
       }
       else {
          // Case-sensitive substring test: "internal" gives INTERNAL, while "Internal" or
          // "compatibility" give EXTERNAL.
          if (NgmDBAdapter.preferenceSet.contains("internal")) {
             return Preferences.CDV_CONFIG_INTERNAL;
          }
          else {
             return Preferences.CDV_CONFIG_EXTERNAL;
          }
       }
    }


    /**
     * Fetches Resource XML id for a given file.
     * @param context activity context (to get ID from compiled resources via R.*)
     * @param fileName file name
     * @param fileType file type
     * @return resource ID of the given file
     */
    private static int getFileID(Context context, String fileName, String fileType) {

       // Looks up first under the package of the context's class, then under the application
       // package name. The two differ when the activity class lives in a Java package other than
       // the application id.
       int id = context.getResources()
                       .getIdentifier(fileName, fileType, context.getClass()
                                                                 .getPackage()
                                                                 .getName());
       if (id == 0) {
          id = context.getResources()
                      .getIdentifier(fileName, fileType, context.getPackageName());
          if (id == 0) {
             // Logged only when both lookups fail. The caller treats 0 as absent.
             Log.e("NgmDBAdapter.java", "res/xml/config.xml is missing!");
          }
       }

       return id;
    }


    /**
     * Fetches a preference value from the /res/xml/config.xml file (which is PhoneGap / Cordova here).
     * @param context activity context (to get ID from compiled resources via R.*))
     * @param id resource ID of the config file
     * @param key preference key
     * @return value for a certain preference key in the config file
     */
    private static String getConfigPreferenceValue(Context context, int id, String key) {

       ConfigXmlParser parser = new ConfigXmlParser();
       try {
          // A parse error is only logged. The lookup below still runs and yields "" when the key
          // was not read.
          parser.parse(context.getResources()
                              .getXml(id));
       }
       catch (Exception e) {
          Log.e("NgmDBAdapter.java", "Eror parsing config.xml file");
       }
       return parser.getPreferences().getString(key, "");
    }

    
   // JSON utility functions

   /**
    * Creates a successful result. Can optionally be extended with additional key-value pairs.
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject createOKResult() {
      // "success" and "results" are strings ("true", "OK"), not booleans, and every result in this
      // class follows that.
      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("success", "true");
         jsonObject.put("results", "OK");
         return jsonObject;
      }
      catch (JSONException e) {
         return null;
      }
   }


   /**
    * Creates a simple successful result. The result will return true and a results value.
    * @param results result value to return
    * @return JSONObject that represents a result: true, results
    */
   public static JSONObject createSimpleResult(String results) {
      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("success", "true");
         jsonObject.put("results", results);
         return jsonObject;
      }
      catch (JSONException e) {
         return null;
      }
   }


   /**
    * Creates an error result. The result will return false and provide the error information.
    * @param errorCode error code
    * @param errorMessage error message
    * @param errorDetail error detail
    * @param errorStack error stack
    * @return JSONObject that represents a result: false, error
    */
   public static JSONObject createErrorResult(String errorCode, String errorMessage, String errorDetail, String errorStack) {
      try {
         JSONObject jsonObject = new JSONObject();
         JSONObject jsonResults = new JSONObject();
         jsonResults.put("error_code", errorCode);
         jsonResults.put("error_message", errorMessage);
         // A null detail or stack becomes "". errorCode and errorMessage are stored as given, and
         // org.json drops a key whose value is null.
         jsonResults.put("error_detail", errorDetail == null ? "" : errorDetail);
         jsonResults.put("error_stack", errorStack == null ? "" : errorStack);
         jsonObject.put("success", "false");
         // anchor_id and operation are always present and empty in error results.
         jsonObject.put("anchor_id", "");
         jsonObject.put("operation", "");
         jsonObject.put("results", jsonResults);
         return jsonObject;
      }
      catch (JSONException e) {
         return null;
      }
   }


   /**
    * Creates an error result based on a specific message. The result will return false and provide the error information.
    * @param errorMessage error message
    * @return JSONObject that represents a result: false, error
    */
   public static JSONObject createMessageResult(String errorMessage) {
      // Plain messages carry code "8". Exceptions carry "9".
      return createErrorResult(E_CODE_ERROR, errorMessage, E_DETAIL_EMPTY, E_STACK_EMPTY);
   }


   /**
    * Creates an error result based on an exception. The result will return false and provide the error information.
    * @param exception exception
    * @return JSONObject that represents a result: false, error
    */
   public static JSONObject createExceptionResult(Exception exception) {
      // An exception without a message leaves error_message out, because putting null removes the
      // key.
      return createErrorResult(E_CODE_FATAL, exception.getMessage(), E_DETAIL_EMPTY, E_STACK_EMPTY);
   }


   // primary key generation

   /**
    * Returns a new primary key.
    * @return primary key
    */
   public static String getSingleID() {
      // A random UUID string of 36 characters with hyphens, e.g. in 8-4-4-4-12 groups.
      UUID uuid = UUID.randomUUID();
      return uuid.toString();
   }


   /**
    * Returns a JSONObject with new primary keys.
    * @param count number of primary keys to generate
    * @return JSONObject that represents a result, with new primary keys
    */
   public JSONObject getIDs(int count) {
      try {
         long timeSQL = System.currentTimeMillis();
         JSONObject jsonResults = createOKResult();
         JSONArray values = new JSONArray();
         // A count of 0 or less yields an empty array, while record_count still echoes the given
         // count.
         for (int labelIdx = 0; labelIdx < count; labelIdx++) {
            UUID uuid = UUID.randomUUID();
            values.put(uuid.toString());
         }
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("record_count", count);
         jsonResults.put("results", values);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   // new primary multi key generation

   /**
    * Returns a JSONObject with new primary keys.
    * @param count number of primary keys to generate
    * @return JSONObject that represents a result, with new primary keys
    */
   public JSONObject getPKeyBucket(int count) {
      try {
         long timeSQL = System.currentTimeMillis();
         // A negative count is raised to 1. Zero is passed on unchanged.
         String results = DBAdapter.getPKeyBucket(count < 0 ? 1 : count);
         String exception = DBAdapter.getLastError();
         // The adapter reports failures through getLastError. A non-empty text means the call
         // failed, whatever it returned.
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }
         JSONObject jsonResults = createOKResult();
         JSONObject values = new JSONObject(results);
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("results", values);
         return jsonResults;

      }
      catch (Exception e) {
         endTransaction();
         return createExceptionResult(e);
      }
   }


   /**
    * Returns a JSONObject with new System numbers.
    * @param sysNumberType number type
    * @param bIncrement if true, increment
    * @return JSONObject that represents a result, with new primary keys
    */
   public JSONObject getSysNumber(String sysNumberType, boolean bIncrement) {
      try {
         long timeSQL = System.currentTimeMillis();
         String results = DBAdapter.getSysNumber(sysNumberType, bIncrement);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         endTransaction();
         return createExceptionResult(e);
      }
   }


   // transaction handling

   /**
    * Ends a running transaction. Must be paired with a preceding call to beginTransaction.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @return JSONObject that represents a result: true, OK
    */
   public JSONObject endTransaction() {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         // Without a running transaction an error result is returned and the adapter is not
         // called.
         if (!DBAdapter.inTransaction()) {
            return createMessageResult(E_NO_TRANSACTION);
         }
         if (DBAdapter.inTransaction()) {
            DBAdapter.endTransaction();
         }
         return createOKResult();

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Sets a temporary context value to the database for the lifetime of current app session.
    * @param params context name, context value, must be non-null
    * @return JSONObject that represents a result: true, OK
    */
   public JSONObject setContextValue(JSONArray params) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      try {
         String contextName = params.getString(0);
         String contextValue = params.getString(1);
         // A false return with an empty last error still counts as success.
         if (!DBAdapter.setContextValue(contextName, contextValue)) {
            String exception = DBAdapter.getLastError();
            if (!exception.isEmpty()) {
               return createMessageResult(exception);
            }
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         // results is the number of parameters given, normally "2".
         jsonResults.put("results", Integer.toString(params.length()));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Returns a temporary context value from the database for the lifetime of current app session.
    * @param params context name, default value, must be non-null
    * @return JSONObject that represents a result: context value
    */
   public JSONObject getContextValue(JSONArray params) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         long timeSQL = System.currentTimeMillis();
         // The second parameter is the default returned when the name has not been set.
         String results = DBAdapter.getContextValue(params.getString(0), params.getString(1));
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }

         // if we are here, no error has occurred
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   // database methods

   /**
    * Opens the current database.
    * The function will always try to open (or create) the database no matter if the database had been closed before.
    * This is done to guarantee compatibility to native adapters. Be aware that this is not performance-friendly.
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject open() {
      long timeSQL = System.currentTimeMillis();
      try {
         // created is refreshed from the native adapter on every open, and is_created is sent as a
         // string.
         if (!DBAdapter.open()) {
            throw new Exception(E_CANNOT_OPEN);
         }
         created = DBAdapter.isCreated();
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("is_created", created ? "true" : "false");
         jsonResults.put("results", dbName);
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Closes the current database. The function will always try to close the database no matter if
    * the database had been closed before. This is done to guarantee compatibility to native adapters.
    * Be aware that this is not performance-friendly.
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject close() {
      try {
         // this will close the current database of the native adapter
         DBAdapter.close();
         return createOKResult();
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Updates database statistics.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject analyze() {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      try {
        if (!DBAdapter.analyze()) {
        	String exception = DBAdapter.getLastError();
        	 if (!exception.isEmpty()) {
                return createMessageResult(exception);
             }
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", Integer.toString(1));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Encrypts the open Database taking care of the secure storage
    * @param ctx - Context
    * @param secureKey - the key used to encrypt the Database
    * @return JSONObject 
    */
   public JSONObject encrypt(Context ctx, String secureKey) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      try {
         SecureStorage secureStorage = new SecureStorage();
         if (!secureStorage.init(ctx)) {
            return createMessageResult(E_CANNOT_SECURE);
         }
         // Both secure storage values are written before the native encryption runs, so they
         // remain set even when encryption fails below.
         secureStorage.setValue("DbEncryptionEnabledFromServer", "yes");
         secureStorage.setValue("EncryptionKey", secureKey);
         DBAdapter.setEncryption(secureKey);

         if (!DBAdapter.encrypt()) {
            String exception = DBAdapter.getLastError();
            if (!exception.isEmpty()) {
               return createMessageResult(exception);
            }
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", Integer.toString(1));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Starts a new transaction. Must be paired with a terminating call to either commit or rollback.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @return JSONObject that represents a result: true, OK
    */
   public JSONObject beginTransaction() {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         // Nested transactions are refused rather than stacked.
         if (DBAdapter.inTransaction()) {
            return createMessageResult(E_IN_TRANSACTION);
         }
         DBAdapter.beginTransaction();
         return createOKResult();

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Commits a running transaction. Must be paired with a preceding call to beginTransaction.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @return JSONObject that represents a result: true, OK
    */
   public JSONObject commit() {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         // Without a running transaction an error result is returned and the adapter is not
         // called.
         if (!DBAdapter.inTransaction()) {
            return createMessageResult(E_NO_TRANSACTION);
         }
         DBAdapter.commit();
         return createOKResult();

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes a single dynamic SQL statement.
    * May contain placeholders and use setSettings
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @param sql SQL statement
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject execute(String sql) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      try {
         // A false return with an empty last error is reported as success with results "1".
         if (!DBAdapter.execute(sql)) {
            String exception = DBAdapter.getLastError();
			 if (!exception.isEmpty()) {
                return createMessageResult(exception);
             }
         }

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", Integer.toString(1));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes batched dynamic SQL select statements from a JSONArray. The results will
    * aggregated in a new JSONArray in exactly the same order as the statement array.
    * @param statements SQL statements
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject selectBatch(JSONArray statements) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      JSONArray innerRowsResults = new JSONArray();
      try {
         for (int i = 0; i < statements.length(); i++) {
            // Each statement is checked right after it runs. The first failure returns only its
            // message, and rows already collected are discarded.
            String results = DBAdapter.selectObject(statements.getString(i));
            String exception = DBAdapter.getLastError();
            if (!exception.isEmpty()) {
               return createMessageResult(exception);
            }			
				// Each entry of results is the row array of one statement in input order, e.g. two
				// selects give [[...],[...]].
				JSONArray innerRows = new JSONArray(results);
	            innerRowsResults.put(innerRows);
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", innerRowsResults);
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes batched dynamic SQL statements from a JSONArray.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * @param statements SQL statements
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject executeBatch(JSONArray statements) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      long timeSQL = System.currentTimeMillis();
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      try {
         for (int i = 0; i < statements.length(); i++) {
            // No transaction is opened here. A failure stops the loop, and the statements before
            // it have already been executed.
            if (!DBAdapter.execute(statements.getString(i))) {
               String exception = DBAdapter.getLastError();
               if (!exception.isEmpty()) {
                  return createMessageResult(exception);
               }
            }
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      // DO NOT MAKE TIME MEASUREMENTS (or anything else) BEFORE THIS BLOCK!!!
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         // results is the number of statements given, including statements that returned false
         // with an empty error.
         jsonResults.put("results", Integer.toString(statements.length()));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes a dynamic SQL select statement and returns a JSONObject with the results.
    * Cursor wrapping allows execution of huge SQL select statements.
    * Returns immediately if no database is currently open. May cause runtime exceptions later.
    * Returns the full resultset as a JSONObject with additional performance information in JSON format.
    * This function must be careful how much result data goes into the full JSON string.
    * @param sql SQL statement
    * @param includeMetaData if true, include column names and types, and column and record count
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject select(String sql, boolean includeMetaData) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         long timeSQL = System.currentTimeMillis();
         // With metadata the adapter's table form is used, otherwise its object form. Either way
         // the text must parse as a JSON array.
         String results = includeMetaData ? DBAdapter.selectTable(sql) : DBAdapter.selectObject(sql);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }

         // if we are here, no error has occurred
         JSONObject jsonResults = createOKResult();
         JSONArray values = new JSONArray(results);
         // Both timestamps are taken back to back, so perf_cursor is close to 0 and perf_sql
         // includes parsing the result text.
         long timeCursor = System.currentTimeMillis();
         long timeCursorEnd = System.currentTimeMillis();
         jsonResults.put("perf_sql", timeCursor - timeSQL);
         jsonResults.put("perf_cursor", timeCursorEnd - timeCursor);
         jsonResults.put("record_count", DBAdapter.getRecordCount());
         jsonResults.put("column_count", DBAdapter.getColumnCount());
         if (includeMetaData) {
            jsonResults.put("column_names", new JSONArray(DBAdapter.getColumnNames()));
            jsonResults.put("column_types", new JSONArray(DBAdapter.getColumnTypes()));
         }
         jsonResults.put("results", values);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Sets the database settings that are valid for the current session. Only pass the settings here.
    * A fast key-value mechanism that works closely to the PhoneGap preferences is preferred here.
    * @param settingsObject JSONObject with settings values that have to be valid for the current session
    * @return JSONObject that represents the success of the operation with results
    */
   public static JSONObject setSettings(String settingsObject) {
      // No isValid check, and the result is always OK.
      DBAdapter.setSettings(settingsObject);
      return createOKResult();
   }


   /**
    * Merges a JSONArray into the database. Only use this if you know what you are doing.
    * @param mergeObject JSONObject with list of merges to perform
    * @return JSONObject that represents the success of the operation, with additional return values if requested
    */
   public JSONObject merge(JSONObject mergeObject) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         long timeSQL = System.currentTimeMillis();
         // extract parameters from mergeObject
         JSONArray datasourceMetaInfos = mergeObject.getJSONArray("datasourceMetaInfos");
         String tablename = "";
         JSONObject additionalParameters = null;
         String defaults = "";
         boolean returnResult = true;
         if (mergeObject.has("additionalParameters")) {
            additionalParameters = mergeObject.getJSONObject("additionalParameters");
            // Every parameter is optional: tableName defaults to "", returnResult to true and
            // defaults to "". defaults must be a JSON object and is sent as text.
            if (additionalParameters.has("tableName")) tablename = additionalParameters.getString("tableName");
            if (additionalParameters.has("returnResult")) returnResult = additionalParameters.getBoolean("returnResult");
            if (additionalParameters.has("defaults")) defaults = additionalParameters.getJSONObject("defaults").toString();
         }
         String results = DBAdapter.merge(datasourceMetaInfos.toString(), tablename, returnResult, defaults);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }
         // if we are here, no error has occurred
         timeSQL = System.currentTimeMillis() - timeSQL;
         // The flag is read again from the same parameters, so it equals the value given to the
         // adapter.
         returnResult = true; // default setting return what we have
         JSONObject jsonResults = createOKResult();
         if (mergeObject.has("additionalParameters")) {
            if (additionalParameters.has("returnResult")) returnResult = additionalParameters.getBoolean("returnResult");
         }
         // With returnResult false the response carries only success and "OK", without timing
         // fields.
         if (returnResult) {
            JSONArray values = new JSONArray(results);
            jsonResults.put("perf_sql", timeSQL);
            jsonResults.put("perf_cursor", 0);
            jsonResults.put("results", values);
         }
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Opens an additional database with the given name.
    * @param databaseName database name
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject openDatabase(String databaseName) {

      long timeSQL = System.currentTimeMillis();
      try {
         if (!DBAdapter.openDatabase(databaseName)) {
            throw new Exception(E_CANNOT_OPEN);
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", databaseName);
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Close an ATTACHED database identified by a dbName
    * @param dbName database name
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject closeDatabase(String dbName) {
      try {
         if (DBAdapter.closeDatabase(dbName)) {
            return createOKResult();
         }
         else {
            return createMessageResult(E_CANNOT_CLOSE);
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Close an ATTACHED database identified by a dbName and delete it from hard disk
    * @param dbName database name
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject deleteDatabase(String dbName) {
      try {
         if (DBAdapter.deleteDatabase(dbName)) {
            return createOKResult();
         }
         else {
            return createMessageResult(E_CANNOT_DELETE);
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Update database statistics for the given databaseName
    * This name has to match with the one given by openDatabase e.g.
    * @param databaseName database name
    * @return JSONObject that represents the success of the operation
    */
   public JSONObject analyzeDatabase(String databaseName) {
      long timeSQL = System.currentTimeMillis();

      try {
         if (!DBAdapter.analyzeDatabase(databaseName)) {
            throw new Exception(E_CANNOT_ANALYZE);
         }
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
      timeSQL = System.currentTimeMillis() - timeSQL;
      try {
         JSONObject jsonResults = createOKResult();
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", Integer.toString(1));
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes a batch of dynamic SQL statements and returns a JSONObject with the results.
    * This version takes a prepared statement and an array of parameter sets to enable true batches.
    * Returns the full resultset as a JSONObject with additional performance information in JSON format.
    * This function must be careful how much result data goes into the full JSON string.
    * @param params statement and values
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject universalExecuteBatch(JSONArray params) {
      try {
         String sql = params.getString(0);
         String values = params.getString(1);
         long timeSQL = System.currentTimeMillis();
         String results = DBAdapter.universalExecuteBatch(sql, values);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }

         // if we are here, no error has occurred
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Executes a HESA batch in the native adapter and returns a JSONObject with the results.
    * @param params statement and two parameters
    * @return JSONObject that represents the success of the operation with results
    */
   public JSONObject universalHESABatch(JSONArray params) {
      try {
         String sql = params.getString(0);
         String parameter1 = params.getString(1);
         String parameter2 = params.getString(2);
         long timeSQL = System.currentTimeMillis();
         String results = DBAdapter.universalHESABatch(sql, parameter1, parameter2);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }

         // if we are here, no error has occurred
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }

   
   // asset file utility functions

   /**
    * Returns an input stream with the content given by the specified filename.
    * Filename must exist in the Android assets/data folder.
    * @param filename filename to fetch
    * @return InputStream including content
    * @throws IOException if the asset cannot be opened
    */
   public InputStream openAsset(String filename) throws IOException {
      // Asset names are relative to assets/data: "seed.sql" opens "data/seed.sql".
      return ctx.getAssets()
               .open("data/" + filename);
   }


   // import utility functions

   /**
    * Imports the given SQL file into the database. The SQL file
    * is using SQL Server syntax internally and is actually assembled at Java runtime
    * into statements that SQLite accepts.
    * @param sqlFilename SQL file to import, placed in the assets/data folder or given as file:// URL
    * @return JSONObject containing results statistics
    */
   public JSONObject importSQL(String sqlFilename) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      BufferedReader reader = null;
      StringBuilder sb = new StringBuilder();
      // Collected lines are joined with the platform separator, so statements reach the database
      // in multi-line form.
      String newLine = System.getProperty("line.separator");
      // U+FEFF is the byte order mark. UTF-8 decoding leaves it as the first character of the
      // first line when the file starts with one.
      final String byteOrderMark = String.valueOf('\uFEFF');
      String tableName = "";
      int logTables = 0;
      int logIndexes = 0;
      int logRecords = 0;
      
      FileInputStream importStream = null;
      InputStream assetInputStream = null;
      //
      // we will use line-based parsing to generate exact SQL scripts which work with SQLite.
      // GO is used to separate the parts.
      //
      try {
         long timeSQL = System.currentTimeMillis();

         if (NgmDBAdapter.isUrlFilePath(sqlFilename)) {
            importStream = new FileInputStream(getPathFromUrlFilePath(sqlFilename));
            assetInputStream = importStream;
         } else {
            assetInputStream = openAsset(sqlFilename);
         }
         
		reader = new BufferedReader(new InputStreamReader(assetInputStream, "UTF8"));
         
         String sCurrentLine = "";
         String sStatement = "";
         //
         // we need at least one transaction
         //
         DBAdapter.beginTransaction();
         // Every DROP and every collected block runs inside the single transaction begun just
         // before this loop. It is committed only after the last line has been read.
         while ((sCurrentLine = reader.readLine()) != null) {
            // remove BOM character if available
            if (sCurrentLine.startsWith(byteOrderMark)) {
               // Only lines that start with the mark are touched, but then every occurrence of it
               // in that line is removed.
               sCurrentLine = sCurrentLine.replace(byteOrderMark, "");
            }
            // ignore empty lines and comment lines
            if (sCurrentLine.length() < 1) {
               continue;
            }
            // Only whole-line "--" comments are skipped. A "--" comment after SQL text on the same
            // line is kept and sent with the statement.
            if (sCurrentLine.startsWith("--")) {
               continue;
            }
            // Any kept line containing "INDEX" in upper case is counted, including data lines that
            // merely contain the word. The number only feeds the statistics.
            if (sCurrentLine.contains("INDEX")) {
               logIndexes++;
            }
            // Matched case-sensitively and at the start of the line. Indented or lower-case CREATE
            // TABLE lines fall through to the plain collector, and their table is not dropped.
            if (sCurrentLine.startsWith("CREATE TABLE")) {
               // collect the following commands
               sb.append(sCurrentLine)
                 .append(newLine);
               //
               // check if we should replace the printerTemplates
               //
               tableName = sCurrentLine.substring(sCurrentLine.indexOf("["), sCurrentLine.indexOf("]") + 1);
               // Tables other than [NGM_SYS_PRINT_SETTING] and [RpsContext] are dropped at once,
               // outside the collected statement, so the script rebuilds them from scratch. These
               // two tables keep their existing structure and rows.
               if (!(tableName.equals("[NGM_SYS_PRINT_SETTING]") || tableName.equals("[RpsContext]"))) {
                  //
                  // in case we installed in the meantime.
                  //
                  DBAdapter.execute("DROP TABLE IF EXISTS " + tableName);
                  logTables++;
               }
            } else if (sCurrentLine.startsWith("GO")) {
               // transform entire SQL statement into a suitable script format with newlines

               sStatement = sb.toString();
               // Any line beginning with "GO" ends a block, and the rest of that line is dropped.
               // The buffer is emptied here so the next block starts fresh, whether or not this
               // one is executed.
               sb.setLength(0);
               // check if we should ignore the printerTemplates
               if (!(tableName.equals("[NGM_SYS_PRINT_SETTING]") || tableName.equals("[RpsContext]"))) {
                  // Runs only while tableName is not one of the two kept tables, so the CREATE
                  // block of a kept table is discarded. tableName is cleared after every GO, so
                  // only the first block after such a CREATE TABLE is skipped. Later INSERT blocks
                  // for the same table still run.
                  // As in execute, a false return counts as a failure when it leaves an error.
                  if (!DBAdapter.execute(sStatement) && !DBAdapter.getLastError().isEmpty()) {
                     throw new Exception(DBAdapter.getLastError());
                  }
               }
               // Counts GO blocks that start with INSERT, not rows. A block of 500 INSERT lines
               // followed by one GO counts as 1.
               if (sStatement.startsWith("INSERT")) {
                  logRecords++;
               }
               // reset actual table
               tableName = "";
            } else {
               // collect following SQL statements
               sb.append(sCurrentLine)
                 .append(newLine);
            }
         }
         // Text collected after the last GO is never executed. A failed block ends the import
         // through the catch below, with nothing committed. Commit comes before endTransaction,
         // and ANALYZE runs only after the transaction has been closed.
         DBAdapter.commit();
         DBAdapter.endTransaction();
         reader.close();
         if (importStream != null) {
 			importStream.close();
 		} else {
 			assetInputStream.close();
 		}
         //
         // recreate all statistics
         //
         DBAdapter.execute("ANALYZE");
         long timeEnd = System.currentTimeMillis();
         
         JSONObject jsonResults = NgmDBAdapter.createOKResult();
         JSONObject jsonStatistics = new JSONObject();
         jsonStatistics.put("import_file", sqlFilename);
         jsonStatistics.put("import_tables", logTables);
         jsonStatistics.put("import_indexes", logIndexes);
         jsonStatistics.put("import_records", logRecords);
         // Milliseconds become seconds as text: 2350 ms gives "2.35".
         jsonStatistics.put("import_duration", String.valueOf((timeEnd - timeSQL) / 1000.0));
         jsonResults.put("results", jsonStatistics);
         return jsonResults;
      }

      catch (Exception e) {
         // Ends a transaction left open by a failure at any point after it began, including a
         // CREATE TABLE line without brackets.
         if (DBAdapter.inTransaction()) {
            DBAdapter.endTransaction();
         }
         try {
            if (assetInputStream != null) {
               assetInputStream.close();
            }
         } catch (IOException closeError) {
         }
         return createExceptionResult(e);
      }
   }


   /**
    * Allows to copy any data file from the assets/data folder (or a file:// URL) to a private location
    * and will create directories if not available.
    * If no target folder is given, the file will be copied to the internal files folder.
    * @param context activity context
    * @param params source file and optional target folder
    * @return JSONObject containing results statistics
    */
   public static JSONObject copyDataFile(Context context, JSONArray params) {
      JSONObject jsonResults = null;
      InputStream importStream = null;
      FileInputStream fileInputStream = null;
      OutputStream exportStream = null;
      try {

         String sourceFilename = params.getString(0);
         // The second element is optional. A missing element and an empty string both select the
         // internal files folder.
         String copyFilename = params.length() > 1 ? params.getString(1) : "";

         long timeSQL = System.currentTimeMillis();

         String targetFilename = sourceFilename;
         if (NgmDBAdapter.isUrlFilePath(sourceFilename)) {
			 fileInputStream = new FileInputStream(getPathFromUrlFilePath(sourceFilename));
			 importStream = fileInputStream;
			 targetFilename = (new File(sourceFilename)).getName();
		 } else {
			 importStream = context.getAssets().open("data/" + sourceFilename);
		 }
         
		String exportPath = copyFilename.isEmpty() ? getFilesPath(context) : (isUrlFilePath(copyFilename) ? getPathFromUrlFilePath(copyFilename) : getFilesPath(context) + "/" + copyFilename);
         String exportBasePath = (!copyFilename.isEmpty() && isUrlFilePath(copyFilename)) ? exportPath : getFilesPath(context);
         File exportFile = new File(exportPath, targetFilename);
         if (!isInsideDirectory(new File(exportBasePath), exportFile)) {
            throw new IOException("Target path is outside of the target folder: " + exportFile.getPath());
         }
         // create directories, if not available
         File exportDirectory = new File(exportFile.getParent());
         // mkdirs creates every missing parent. Its result is not checked here, so a folder that
         // could not be made shows up as an exception from FileOutputStream.
         if (!exportDirectory.isDirectory()) {
            if (exportDirectory.mkdirs()) {
               exportDirectory.setWritable(true);
            }
         }
         // An existing file with the same name is overwritten.
         exportStream = new FileOutputStream(exportFile);

         byte[] buffer = new byte[1024];
         int length;
         // read returns -1 at the end of the stream, which ends the loop. A read of 0 bytes also
         // ends it.
         while ((length = importStream.read(buffer)) > 0) {
            exportStream.write(buffer, 0, length);
         }
         if (fileInputStream != null) {
			 fileInputStream.close();
		 } else {
			 importStream.close();
		 }
         exportStream.close();
         long duration = System.currentTimeMillis() - timeSQL;

         jsonResults = NgmDBAdapter.createOKResult();
         JSONObject jsonStatistics = new JSONObject();
         jsonStatistics.put("source_file", sourceFilename);
         // copy_file reports the target folder, not the full file path.
         jsonStatistics.put("copy_file", exportPath);
         // Milliseconds as seconds text, e.g. 80 ms gives "0.08".
         jsonStatistics.put("copy_duration", String.valueOf(duration / 1000.0));
         jsonResults.put("results", jsonStatistics);

      }
      catch (Exception e) {
         try {
            if (importStream != null) {
               importStream.close();
            }
            if (exportStream != null) {
               exportStream.close();
            }
         } catch (IOException closeError) {
         }
         return createExceptionResult(e);
      }

      return jsonResults;
   }


   /**
    * Returns true if the given file resolves to a location inside the given directory.
    * @param baseDir directory that has to contain the file
    * @param file file to check
    * @return true if the file lies inside the directory
    * @throws IOException if a path cannot be resolved
    */
   private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
      // Canonical paths resolve ".", ".." and symbolic links, so "files/../databases/x" is
      // compared as ".../databases/x". That path lies outside "files". A path that cannot be
      // resolved throws IOException, which the caller turns into an error result.
      String basePath = baseDir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The added separator keeps sibling folders with a common prefix out: base "/data/files"
      // accepts "/data/files/a" but not "/data/files2/a".
      String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      // The base directory itself also counts as inside.
      return filePath.equals(basePath) || filePath.startsWith(basePrefix);
   }


   /**
    * Flushes the in-memory log buffer to disk.
    * @param dummyParameter dummy parameter because JSON handling always requires a parameter
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject flushLogData(String dummyParameter) {
      try {
         long timeSQL = System.currentTimeMillis();
         if (!DBAdapter.flushLogData(dummyParameter)) {
            return createMessageResult("Error flushing log data.");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Fetches the in-memory log buffer from disk
    * @param context - Context
    * @param csvFilename string containing the csv filename
    * @return Json object with log json string
    */
   public static JSONObject transferLogData(Context context, String csvFilename) {
      try {
         long timeSQL = System.currentTimeMillis();

         // Always the internal files folder plus "files/", whatever the storage preference, e.g.
         // "<files>/files/log.csv".
         String logFilePath = context.getFilesDir().getAbsolutePath() + "/files/";
         String results = DBAdapter.transferLogData(logFilePath + csvFilename);
         // Only null counts as failure. An empty string is returned as success.
         boolean bSuccess = results != null;

         if (!bSuccess) {
            return createMessageResult("Error initiating log file transfer.");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Notifies native moudule about a change of the log settings
    * @param jsonLogSettings json string of the new log settings
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject forwardLogSettings(String jsonLogSettings) {
      try {
         long timeSQL = System.currentTimeMillis();
         boolean bSuccess = DBAdapter.forwardLogSettings(jsonLogSettings);
         if (!bSuccess) {
            return createMessageResult("Error forwarding log settings to native modules.");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Requests the log settings and the logDirectory from native
    * @return JSONObject expression of native log settings
    */
   public static JSONObject requestLogSettings() {
      String results;
      try {
         long timeSQL = System.currentTimeMillis();
         results = DBAdapter.requestLogSettings();
         boolean bSuccess = results != null;
         // An empty settings text counts as failure. Any other text must parse as a JSON object.
         bSuccess = results.isEmpty() ? false : bSuccess;
         if (!bSuccess) {
            return createMessageResult("Error reading log settings from external file.");
         }

         JSONObject jsonResults = createOKResult();
         JSONObject jsonSettings = new JSONObject(results);
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", jsonSettings);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Reads and returns the content of a log file
    * @param jsonLogfileSelector log file selector constraints
    * @return JSONObject expressgion of logs
    */
   public static JSONObject loadLogFile(String jsonLogfileSelector) {
      String results;
      try {
         long timeSQL = System.currentTimeMillis();
         results = DBAdapter.loadLogFile(jsonLogfileSelector);
         boolean bSuccess = results != null;
         // An empty answer counts as failure. Any other text must parse as a JSON array.
         bSuccess = results.isEmpty() ? false : bSuccess;
         if (!bSuccess) {
            return createMessageResult("Error reading log file by given log file selector constraints.");
         }

         JSONObject jsonResults = createOKResult();
         JSONArray jsonRecords = new JSONArray(results);
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", jsonRecords);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Deletes all existing logs
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject clearLogs() {
      try {
         long timeSQL = System.currentTimeMillis();
         boolean bSuccess = DBAdapter.clearLogs();
         if (!bSuccess) {
            return createMessageResult("Error deleting files");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Saves data to Secure Storage
    * @param context Activity context
    * @param key String name of the key to be saved
    * @param value String value to be saved
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject secureSet(Context context, String key, String value) {
      try {
         long timeSQL = System.currentTimeMillis();
         SecureStorage secureStorage = new SecureStorage();
         // False when storage cannot be initialised or the value cannot be stored. On success,
         // results is the boolean true.
         boolean bSuccess = secureStorage.init(context) ? secureStorage.setValue(key, value) : false;
         if (!bSuccess) {
            return createMessageResult("failed to save the key");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", bSuccess);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Fetches data from Secure Storage
    * @param context Activity context
    * @param key String name of the key to be fetched
    * @param defaultValue Default value of the key, if not set
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject secureGet(Context context, String key, String defaultValue) {
      try {
         long timeSQL = System.currentTimeMillis();
         boolean bSuccess = false;
         String secureValue = null;
         SecureStorage secureStorage = new SecureStorage();
         if (secureStorage.init(context)) {
            // The default comes back when the key is not set. A null value removes "results" from
            // the response, since org.json drops null values.
            secureValue = secureStorage.getValue(key, defaultValue);
            bSuccess = true;
         }
         if (!bSuccess) {
            return createMessageResult("failed to retrieve the key");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", secureValue);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Gets DNS for the given hostname
    * @param params JSONString containg the hostname
    * @return JSONObject that represents a result: true, OK
    */
   public static JSONObject getDnsFromHostName(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         String hostName = params.getString(0);
         String results = DBAdapter.getDnsFromHostName(hostName);
         // An empty answer from the adapter means the host could not be resolved.
         if (results.equals("")) {
            return createMessageResult("dns not resolved");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Get the properties of a picure
    * @param params the string with the filename of the picture
    * @return aJSONObject that represents the picture properties or an error
    */
   public static JSONObject getPictureProperties(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         JSONObject jsonResults = createOKResult();

         String fileName = params.getString(0);

         String results = DBAdapter.getPictureProperties(fileName);

         timeSQL = System.currentTimeMillis() - timeSQL;
         // The answer must be a JSON object, otherwise the catch returns an exception result.
         JSONObject jsonRecords = new JSONObject(results);
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", jsonRecords);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Saves a binary object as image.
    * @param context activity context
    * @param params header, image data, filename and destination filename
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject saveBinaryFile(Context context, JSONArray params) {
      try {
         JSONObject jsonResults = createOKResult();

         boolean bFileStored = DBAdapter.saveBinaryFileAsString(params.getString(0), // header
               params.getString(1), // image data
               params.getString(2), // filename
               params.getString(3) // destination filename
         );

         if (!bFileStored) {
            return createMessageResult("Error save binary file.");
         }
         return jsonResults;

      }

      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Saves a binary object to filesystem
    * @param context - Activity context
    * @param args - JsonArray containing header, filename and data
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject saveAttachment(Context context, JSONArray args) {
      try {
         JSONObject jsonResults = createOKResult();
         String attachmentsPath = getAttachmentsPath(context);
         boolean bFileStored = DBAdapter.saveAttachment(args.getString(0), // header
               args.getString(1), // filename
               args.getString(2), // image data as base64
               0, // base64 decode flag
               attachmentsPath // filesystem destination
         );

         if (!bFileStored) {
            return createMessageResult("Error save attachment.");
         }
         return jsonResults;

      }

      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Update a binary object in filesystem
    * @param args - JsonArray containing filename and destination 
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject updateAttachment(JSONArray args) {

      try {
         DBAdapter.updateAttachment(args.getString(0), args.getString(1));
         return createOKResult();
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Copies a binary object to Entity folder.
    * @param params copy parameters
    */
   public static JSONObject copyAttachment(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();
         JSONObject jsonResults = createOKResult();
         String results = DBAdapter.copyAttachment(params.getString(0), 
                                            params.getString(1), 
                                            params.getString(2));
         // An empty answer means the copy failed.
         if (results.isEmpty()) {
            return createMessageResult("Error copy attachment");
         }
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }

      catch (Exception e) {
         return createExceptionResult(e);
      }
   }
   
   /**
    * Deletes a binary object from storage.
    * @param params delete parameters
    */
	public static void deleteAttachment(JSONArray params)
	{
		try {
			// Every failure, including missing parameters, is swallowed, and the caller gets no
			// result.
			DBAdapter.deleteAttachment(params.getString(0), params.getString(1));
		} catch (Exception ex) {
		}
	}
   /**
    * Conditionally searches the database
    * @param conditionString json string having all the conditions
    */
   public JSONObject conditionSearch(String conditionString) {
      if (!isValid()) {
         return createMessageResult(E_NOT_CONNECTED);
      }
      try {
         long timeSQL = System.currentTimeMillis();
         String results = DBAdapter.conditionSearch(conditionString);
         String exception = DBAdapter.getLastError();
         if (!exception.isEmpty()) {
            return createMessageResult(exception);
         }

         // if we are here, no error has occurred
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Copies a master data file to Entity folder.
    * @param params save parameters
    */
   public static JSONObject saveFile(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         String results = DBAdapter.saveFile(params.getString(0), params.getString(1), params.getBoolean(2));
         // An empty answer means failure. Any non-empty text is passed through unchanged.
         if (results.length() <= 0) {
            return createMessageResult("Cannot open file");
         }

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Checks if the file is locked for compression 
    * @param params - contains the filename
    */
   
   public static JSONObject isFilePendingForCompression (JSONArray params) {
      try {
          boolean results = DBAdapter.isFilePendingForCompression( params.getString(0) );
          JSONObject jsonResults = createOKResult();
          jsonResults.put( "results", results);
          return jsonResults;
      } catch (Exception e) {
         return createExceptionResult(e);
      }
   }
   

   /**
    * Loads the content of file as string
    * @param params contains the filename
    */
   public static JSONObject loadFile(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         final String results = DBAdapter.loadFile(params.getString(0));
         if (results.length() <= 0) {
            return createMessageResult("Cannot open the file");
         }
         final JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * prints the report to printer
    * @param params report parameters and optional number of copies
    */
   public static JSONObject printToPrint(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();
         // A copy count is read only when exactly three parameters are given and the third is not
         // null. Otherwise one copy is printed.
         int nrCopies = params.length() == 3 && (! params.isNull( 2 )) ? params.getInt(2) : 1;
         final String results = DBAdapter.rptPrint(params.getString(0), params.getString(1), nrCopies);
         if (results.length() <= 0) {
            return createMessageResult("print error");
         }

         final JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * prints the report to image
    * @param params report parameters
    */
   public static JSONObject printToImage(JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         String results = "";
         // An empty preview answer means failure.
         if ((results = DBAdapter.rptPreview(params.getString(0), params.getString(1))).length() <= 0) {
            return createMessageResult("print error");
         }

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", results);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Cancel action
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject cancelAction() {
      try {
         long timeSQL = System.currentTimeMillis();

         DBAdapter.cancelAction();

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);

         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Discover the Bluetooth Devices bonded to a Host
    * without scanning them and return them to the Native
    * @return JSONObject with the list of bonded devices
    */
   public static JSONObject discoverDevices() {

      try {
         String btDevices = "";
         long timeSQL = System.currentTimeMillis();

         btDevices = NgmDBAdapterPlugin.getBTBondedDevices();
         // The list must be a JSON array of objects. An empty string means no bonded devices.
         if (btDevices.length() <= 0) return createMessageResult("No devices detected");

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         JSONArray jsonRecords = new JSONArray(btDevices); // list of JSON objects
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", jsonRecords);
         return jsonResults;

      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Fetches a list with the printer supported by the app
    * @return list of supported printers
    */
   public static JSONObject getSupportedPrinters() {
      try {
         long timeSQL = System.currentTimeMillis();

         String supportedPrinters = DBAdapter.getSupportedPrinters();
         // Returned as raw text, not parsed.
         if (supportedPrinters.length() <= 0) return createMessageResult("No devices detected");

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", supportedPrinters);
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Sets the printer
    * @param params contains the printer name
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject setPrinter(final JSONArray params) {
      try {
         long timeSQL = System.currentTimeMillis();

         if (!DBAdapter.setPrinter(params.getString(0))) return createMessageResult("setPrinter error");

         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);

         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }

   }


   /**
    * Send the event to native
    * @param errorEvent event to send
    * @return true if the event was sent
    */
   public static boolean sendEvent(final AndroidEvent errorEvent) {
      return DBAdapter.sendEvent(errorEvent);
   }


   /**
    * Sends an asynchronous http or https call.
    */
   public static JSONObject webCallAsync(JSONArray params) {
      try {
         CasWebCallRequest request = new CasWebCallRequest(params.getJSONObject(0));
         CasWebCallHandler handler = new CasWebCallHandler();
         JSONObject json = handler.handle(request).toJSON();
         JSONObject result = createOKResult();
         result.put("results", json);
         // The test ignores case and looks at the whole URL, so any URL containing
         // "identityservermetadata" gets the version handling below.
         String url = request.getUrl().toLowerCase(Locale.ENGLISH);
         if(url.contains("identityservermetadata")){
        	 //As per the logic if we got a valid response then it is a success scenario 
        	 JSONObject content = null;
        	 // content may arrive as a nested JSON object or as a JSON-encoded string, and the
        	 // string form is parsed when the object form is absent. When neither exists,
        	 // getString throws and the outer catch maps the error.
        	 try {
        		 content = json.getJSONObject("content");
        	 }catch(Exception ex){
        		 String contStr = json.getString("content");
        		 if(contStr != null && contStr.length() > 0) {
        			content = new JSONObject(contStr);
        		 }
        	 }
        	// The backend version goes to both the native adapter and secure storage. Content
        	// without DllVersion still counts as success. Null content throws an exception with an
        	// empty message, so the exception mapper substitutes "Error connecting to the server".
        	if (content != null && content.has("DllVersion")) {
        		DBAdapter.setBackendVersion(content.getString("DllVersion"));
        		NgmMainAdapter.secureSetBackendVersion(content.getString("DllVersion"));
        	} else if (content == null) {
        		//This is a error scenario 
              throw new Exception("");
        	}
         }
            // Reached only after the metadata handling, so a metadata response without content
            // never comes back as success.
            return result;
      }
      catch (Exception e) {
    	 return getWebCallAsyncExceptionResult(e ,params);
      }
   }
   
   /**
    * Maps a web call failure to an error result. SSL and certificate errors keep their own
    * message when they have one. JSON errors, unknown hosts and malformed URLs get fixed texts, and an empty or
    * missing message gets a generic one.
    */
   private static JSONObject getWebCallAsyncExceptionResult(Exception e , JSONArray params) {
	   String contentStr = null;
	   JSONObject content = null;
	   
	   try {
		   // The request is read only to recognise identity metadata calls. A missing or
		   // non-object first element just leaves contentStr null.
		   content = params.getJSONObject(0);
		   if(content != null ) {
			   contentStr = content.toString();
		   }
	   }catch(Exception ex) {
		   ex.printStackTrace();
	   }

	   String errorMsg = e.getMessage();
	   if (errorMsg == null || errorMsg.isEmpty()) {
		   errorMsg =  "Error connecting to the server";
	   }

	   // Matching by package name covers every class in javax.net.ssl and java.security.cert, e.g.
	   // SSLHandshakeException or CertificateExpiredException.
	   if ( e.getClass().getPackage().getName().toLowerCase().contains("javax.net.ssl") ||
			   e.getClass().getPackage().getName().toLowerCase().contains("java.security.cert")) {
		   if (e.getMessage() != null && !e.getMessage().isEmpty()) {
			   errorMsg = e.getMessage();
		   }
	   } else if (e.getClass().getName().equals("org.json.JSONException")) {

		   errorMsg = "Error connecting to the server";
	   } else if (e.getClass().getName().equals("java.net.UnknownHostException")) {

		   errorMsg = "Server address is not valid";
	   } else if (e.getClass().getName().toLowerCase().contains("java.net.malformedurl")) {
		   // The lower-cased name of java.net.MalformedURLException contains
		   // "java.net.malformedurl".
		   errorMsg = "Invalid URL";
	   }
	   // When the text was replaced, error_message is empty, the user text goes to error_detail,
	   // and the full exception result, as a JSON string, goes to error_stack. For example, an
	   // UnknownHostException gives error_detail "Server address is not valid".
	   if(!errorMsg.equals(e.getMessage())) {
		   return createErrorResult(E_CODE_FATAL, "", errorMsg, createExceptionResult(e).toString());
	   }		   
	   // Identity metadata requests always get this detailed shape, even when the message was
	   // kept.
	   if (contentStr != null && contentStr.toLowerCase(Locale.ENGLISH).contains("identityservermetadata")) {
		   return createErrorResult(E_CODE_FATAL, "", errorMsg, createExceptionResult(e).toString());
	   }		   		   
	   // All other failures fall back to the plain fatal result carrying the exception message.
	   return createExceptionResult(e);
   }

   public static boolean isCustomizingBuild() {
      return isCustomizingBuild;
   }


   public static void setCustomizingBuild(boolean isCustomizingBuild) {
      NgmDBAdapter.isCustomizingBuild = isCustomizingBuild;
   }


   public static JSONObject getDbEncryptionEnabled(Context context) {
      try {
         JSONObject jsonResults = createOKResult();
         SecureStorage secureStorage = new SecureStorage();
         secureStorage.init(context);
         String status = secureStorage.getValue("DbEncryptionEnabledFromServer", null);
         // Compared with "yes" ignoring case, the value written by encrypt. The adapter connection
         // is refreshed only when encryption is enabled.
         if (status != null && status.equalsIgnoreCase("yes")) {
            jsonResults.put("results", "true");
            DBAdapter.updateConnection();
         } else {
            jsonResults.put("results", "false");
         }
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }

   }


   /**
    * Decrypts the first given file into the cache directory.
    * @param params JSONArray with a JSONArray of file paths, or a single file path
    * @param context activity context
    * @return JSONObject with the path of the decrypted file or an error
    */
   public static JSONObject decryptFile(JSONArray params, Context context) throws Exception {
      if (params != null && params.length() >= 1) {
         JSONArray fileNames;
         try {
            // The first element may be an array of paths or a single path string. Either way only
            // the first path is decrypted.
            fileNames = params.getJSONArray(0);
         }
         catch (Exception e) {
            fileNames = new JSONArray();
            fileNames.put(params.getString(0));
         }
         if (fileNames != null && fileNames.length() >= 1) {
            // The external cache is used only while storage is mounted.
            File cacheDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                  ? context.getExternalCacheDir() : context.getCacheDir();
            String sourcePath = fileNames.getString(0);
            // The target keeps the source name inside the cache folder: "/sdcard/docs/a.pdf" gives
            // "<cache>/a.pdf". The source path must contain "/", and the slash kept by substring
            // separates folder and name.
            String targetPath = cacheDir.getAbsolutePath() + sourcePath.substring(sourcePath.lastIndexOf("/"));
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);
            JSONObject jsonResults;
            // Existence is checked before decryption so that a missing file gets its own error.
            if (!sourceFile.exists()) {
               jsonResults = createErrorResult("404", "File Not Found", null, null);
            }
            else if (DBAdapter.isFileDecryptionSuccess(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath())) {
               jsonResults = createOKResult();
               jsonResults.put("filePath", targetFile.getAbsolutePath());
            }
            else {
               jsonResults = createErrorResult("911", "Error decrypting the file or saving the file.", null, null);
            }
            return jsonResults;
         }
         return createErrorResult("404", "Not received any filenames to decrypt!", null, null);
      }
      return createErrorResult("404", "Not received any filenames to decrypt!", null, null);
   }


   /**
    * Returns the path of a media file resolved by the native adapter.
    * @param context activity context
    * @param mediaKey first media parameter
    * @param mediaName second media parameter
    * @param mediaType third media parameter
    * @return JSONObject with the file path or an error
    */
   public static JSONObject getMediaPath(Context context, String mediaKey, String mediaName, String mediaType) throws Exception {
      JSONObject jsonResults;
      try {
         String mediaPath = DBAdapter.getMediaPath(mediaKey, mediaName, getAttachmentsPath(context),
               getTempAttachmentsPath(context), mediaType);
         // A null, empty or blank path means the adapter could not provide the file. Error texts
         // are repeated under errorMessage at the top level.
         if (mediaPath != null && !mediaPath.trim().equals("")) {
            // A returned path is still checked on disk before it counts as success.
            if (!new File(mediaPath).exists()) {
               jsonResults = createErrorResult("911", "File not found.", null, null);
               jsonResults.put("errorMessage", "File not found.");
            }
            else {
               jsonResults = createOKResult();
               jsonResults.put("filePath", mediaPath);
            }
         }
         else {
            jsonResults = createErrorResult("911", "Cannot decrypt the file.", null, null);
            jsonResults.put("errorMessage", "Cannot decrypt the file.");
         }
      }
      catch (Exception e) {
         // Exceptions become error results here, so the throws clause covers only the put calls in
         // this block.
         jsonResults = createErrorResult("911", "Exception occured while getting media path.", null, null);
         jsonResults.put("errorMessage", "Exception occured while getting media path.");
      }
      return jsonResults;
   }


   /**
    * Creates an attachment in the attachments folder.
    * @param context activity context
    * @param entityName first attachment parameter
    * @param fileName second attachment parameter
    * @param fileData third attachment parameter
    * @param makeCopy whether to make a copy
    * @param copyToTemp whether to copy to the temporary folder
    * @return JSONObject with the attachment path or an error
    */
   public static JSONObject createAttachment(Context context, String entityName, String fileName, String fileData,
         boolean makeCopy, boolean copyToTemp) throws Exception {
      JSONObject jsonResults;
      try {
         String attachmentPath = DBAdapter.createAttachment(entityName, fileName, fileData, makeCopy,
               getAttachmentsPath(context), copyToTemp);
         // A null, empty or blank path means the attachment was not created.
         if (attachmentPath != null && !attachmentPath.trim().equals("")) {
            new File(attachmentPath).exists();
            jsonResults = createOKResult();
            jsonResults.put("attachmentPath", attachmentPath);
         }
         else {
            jsonResults = createErrorResult("911", "Cannot create attachment.", null, null);
            jsonResults.put("errorMessage", "Cannot create attachment.");
         }
      }
      catch (Exception e) {
         jsonResults = createErrorResult("911", "Exception occured while create attachment.", null, null);
         jsonResults.put("errorMessage", "Exception occured while create attachment.");
      }
      return jsonResults;
   }


   // printer queue functions

   public static JSONObject printerEnableQueue(boolean enable) throws Exception {
      // These queue helpers put the adapter's answer into results as it is. Exceptions propagate
      // to the caller instead of becoming error results.
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerEnableQueue(enable));
      return jsonResults;
   }


   public static JSONObject printerGetQueueStatus() throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerGetQueueStatus());
      return jsonResults;
   }


   public static JSONObject printerUpdateQueue(String jobId, String jobData, int jobStatus) throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerUpdateQueue(jobId, jobData, jobStatus));
      return jsonResults;
   }


   public static JSONObject printerGetPrintStatus() throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerGetPrintStatus());
      return jsonResults;
   }


   public static JSONObject printerPrint(String reportName, String reportParams, int nrCopies) throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerPrint(reportName, reportParams, nrCopies));
      return jsonResults;
   }


   public static JSONObject printerCancelPrint() throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerCancelPrint());
      return jsonResults;
   }


   public static JSONObject printerGetPrintPreview() throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerGetPrintPreview());
      return jsonResults;
   }


   public static JSONObject printerReprint(boolean reprintFlag) throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerReprint(reprintFlag));
      return jsonResults;
   }


   public static JSONObject printerClearQueue() throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.printerClearQueue());
      return jsonResults;
   }


   // SF file functions

   public static JSONObject saveSFFile(String folderName, String fileName, String content, boolean fileFlag) throws Exception {
      // Like the queue helpers, exceptions propagate to the caller here.
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.saveSFFile(folderName, fileName, content, fileFlag));
      return jsonResults;
   }


   public static JSONObject readSFFile(String folderName, String fileName, boolean fileFlag) throws Exception {
      JSONObject jsonResults = createOKResult();
      jsonResults.put("results", DBAdapter.readSFFile(folderName, fileName, fileFlag));
      return jsonResults;
   }


   public static JSONObject renameSFFile(String folderName, String oldFileName, String newFileName) throws Exception {
      try {
         JSONObject jsonResults = createOKResult();
         // A false answer becomes a message result. Exceptions are caught despite the throws
         // clause.
         if (!DBAdapter.renameSFFile(folderName, oldFileName, newFileName)) {
            return createMessageResult("Error renaming attachment.");
         }
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   public static JSONObject deleteSFFile(String folderName, String fileName) throws Exception {
      try {
         JSONObject jsonResults = createOKResult();
         if (!DBAdapter.deleteSFFile(folderName, fileName)) {
            return createMessageResult("Error deleting attachment.");
         }
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Verifies the integrity of an image file.
    * @param imagePath image path, optionally with file:// prefix
    * @return JSONObject that represents the success of the operation
    */
   public static JSONObject verifyImgIntegrity(String imagePath) {
      try {
         long timeSQL = System.currentTimeMillis();
         if (!DBAdapter.verifyImgIntegrity(imagePath.replace("file://", ""))) {
            return createMessageResult("image integrity could not be verified");
         }
         JSONObject jsonResults = createOKResult();
         timeSQL = System.currentTimeMillis() - timeSQL;
         jsonResults.put("perf_sql", timeSQL);
         jsonResults.put("perf_cursor", 0);
         jsonResults.put("results", imagePath);
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Extracts a theme zip into the attachments folder.
    * @param context activity context
    * @param zipPath path of the theme zip
    * @return JSONObject with the extraction result or an error message
    */
   public static JSONObject extractThemeZip(Context context, String zipPath) throws Exception {
      try {
         String results = DBAdapter.extractThemeZip(zipPath, getAttachmentsPath(context));
         JSONObject jsonResults;
         // a JSON answer means success, anything else is an error message
         if (results.substring(0, 1).contains("{")) {
            jsonResults = createOKResult();
            jsonResults.put("results", results);
         }
         else {
            jsonResults = createMessageResult(results);
         }
         return jsonResults;
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   /**
    * Validates a theme zip.
    * @param context activity context
    * @param zipPath path of the theme zip
    * @return JSONObject that represents the success of the operation or an error message
    */
   public static JSONObject validateThemeZip(Context context, String zipPath) throws Exception {
      try {
         String results = DBAdapter.validateThemeZip(zipPath, getAttachmentsPath(context));
         // An empty answer means the zip is valid. Anything else is the error text.
         return results.isEmpty() ? createOKResult() : createMessageResult(results);
      }
      catch (Exception e) {
         return createExceptionResult(e);
      }
   }


   // helper class for parameters
   /**
    * This class defines the parameters to open database files.
    * This can be done a single time or multiple times
    */
   private static class DatabaseHelper {

      private static boolean created;


      /**
       * Prepares the folders and the SQLCipher version, then initialises the static native
       * adapter. Every NgmDBAdapter instance builds one of these.
       */
      DatabaseHelper(Context context, String dbName, String secureKey, String encryptionEnabled, String encryptionKey) {
         
         // try to create database and logging path if not existing
         String filesPath = getFilesPath(context) + "/files";
         // Computing these paths also fixes the useExternalDB decision for the rest of the
         // process.
         String dataPath = getDatabasePath(context);
         String logPath = getLogFilePath(context);
         
         File dataDir = new File(dataPath);
         // mkdirs also creates missing parents, e.g. the files folder on a fresh install.
         if (!dataDir.isDirectory() && dataDir.mkdirs()) {
            dataDir.setWritable(true);
         }
         
         File logDirectory = new File(logPath);
         if (!logDirectory.isDirectory() && logDirectory.mkdirs()) {
            logDirectory.setWritable(true);
         }
         
         String sqlCipherVersion = "";
         SecureStorage secureStorage = new SecureStorage();
         if ( secureStorage.init(context) ) {
        	 // The default version is recorded only on a fresh install, with no default-named
        	 // database in either location. An existing install keeps whatever value is stored, or
        	 // stays without one.
        	 if ( !NgmDBAdapter.existsInternalDB(context) && !NgmDBAdapter.existsExternalDB(context) ) {
            	 secureStorage.setValue( NgmDBAdapter.kSQLCIPHER_VERSION, NgmDBAdapter.vSQLCIPHER_VERSION );
            }
        	 
        	 // Empty when no version is stored or secure storage cannot be initialised. The last
        	 // argument to init is true exactly in that case.
        	 sqlCipherVersion = secureStorage.getValue(NgmDBAdapter.kSQLCIPHER_VERSION, "" );
         }
         
         // now prepare the database
         DBAdapter.init(filesPath, dataPath, dbName, logPath, LOGFILE_NAME, secureKey, encryptionEnabled, encryptionKey, sqlCipherVersion.isEmpty());
         created = DBAdapter.isCreated();
      }


      public boolean isCreated() {
         return created;
      }
   }

   /** Name of this class used for logging. */
   private static final String TAG = "accenture.cas.ngm.plugins.dba.NgmDBAdapter.java";
   
   /** Directory location constant. */
   public enum Preferences {
	           /** use internal storage. */
      CDV_CONFIG_INTERNAL,
			  /** use external storage. */
      CDV_CONFIG_EXTERNAL,
              /** No preferences set */
      CDV_CONFIG_NONE
   };
   
   // common error messages
   public static final String E_CANNOT_OPEN = "Cannot open the database.";
   public static final String E_CANNOT_CLOSE = "Cannot close the database.";
   public static final String E_CANNOT_ANALYZE = "Unable to update database statistics.";
   public static final String E_CANNOT_DELETE = "Cannot delete the database.";
   public static final String E_CANNOT_SECURE = "Unable to access the secure storage.";
   /**
    * Code for exception results. E_CODE_ERROR is used for plain messages.
    */
   public static final String E_CODE_FATAL = "9";
   public static final String E_CODE_ERROR = "8";
   public static final String E_STACK_EMPTY = "";
   public static final String E_DETAIL_EMPTY = "";
   public static final String E_NOT_CONNECTED = "Database not connected.";
   public static final String E_IN_TRANSACTION = "Transaction already in process.";
   public static final String E_NO_TRANSACTION = "No transaction in process.";
    
   private static boolean isCustomizingBuild = false;

}
