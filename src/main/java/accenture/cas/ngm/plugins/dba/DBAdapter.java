/*
 * Exposes a native library to Java as a flat set of static methods covering database setup,
 * deployment and replication, queries, files and attachments, encryption, logging and printing.
 * The class has no fields, so whatever state connects one call to the next lives on the native
 * side. Callers pass plain Strings, booleans and ints and mostly get back a String or a boolean.
 * The library is loaded once, when the class is first initialized, before any of these methods can
 * run.
 */
package accenture.cas.ngm.plugins.dba;

/**
 * JNI links each native method by the class's package and name, the method name and its parameter
 * types, so renaming or moving the class or changing any signature breaks the link unless the
 * native library changes to match.
 */
public class DBAdapter {

	static
	{
		// System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found or loaded;
		// that fails class initialization, and later uses of the class then fail with
		// NoClassDefFoundError.
		System.loadLibrary("NGMClientLib");
	}	
	
	static public native void casTraceLog(String message);
	static public native void nativeInit(Class HostActivityClass);
	/**
	 * Eight String parameters come before the single trailing boolean, so arguments are matched
	 * only by position and a swapped pair of Strings still compiles.
	 */
	static public native boolean init(String szFilesPath, String szDataPath, String szDbName, String szLogPath, String szLogFileName, String szSecureKey, String szEncryptionEnabled, String szEncryptionKey, boolean noCipherVersion);
	static public native boolean open();
	static public native boolean isCreated();
	static public native boolean isValid();
	static public native boolean close();
        static public native boolean doDemoDeployment(String PackagePath, String DataPath, String EncryptPassword);
	/**
	 * The same positional risk applies here: most parameters are Strings, with isEncrypted sitting
	 * between them.
	 */
	static public native boolean doDeployment(String szFilesPath, String szDataPath, String szDbName, String szServerAddress, String szUserDomain, boolean isEncrypted, String szUserName, String szPassword, String szAttachmentsPath);
	static public native String selectTable(String tableName);
	static public native String selectObject(String objectName);
	static public native boolean endTransaction();
	static public native boolean inTransaction();
	static public native String universalHESABatch(String searchBatch, String hesaParameter, String DatePanelFormat);
	static public native String universalExecuteBatch(String executeBatch, String executionParameter);
	static public native String loadLogFile(String szLogLevel);
	static public native String loadFile(String szFilePath);
	static public native void fileAvailableForDelete(String str);
	/**
	 * These two return a CryptoReturnInfoStruct instance created by the native side instead of a
	 * String, so that class is tied to the native binding too.
	 */
	static public native CryptoReturnInfoStruct DecryptString(String szPassPhrase, String szObfuscatedEncryptedString);
	static public native CryptoReturnInfoStruct EncryptString(String szPassPhrase, String szStringToEncrypt);
	static public native boolean encrypt();
	static public native boolean setSettings(String szContext);
	static public native boolean setEncryption(String strEncKey);
	static public native String getLastError();
	static public native String requestLogSettings();
	static public native String getDnsFromHostName(String szServerName);
	static public native String transferLogData(String szLogFile);
	static public native boolean flushLogData(String szLogFile);
	static public native String readSFFile(String szURI, String fileName, boolean Offset);
	static public native String saveSFFile(String szURI, String FileName, String FileData, boolean VFS);
	static public native boolean deleteSFFile(String szURI, String FileName);
	static public native boolean renameSFFile(String szURI, String szOldFileName, String szNewFileName);
	static public native String getPKeyBucket(int maxEntries);
	static public native String createAttachment(String szName, String szType, String szData, boolean makeCopy, String szAttachmentsPath, boolean copyToTemp);
	/**
	 * The decode flag is an int. The type is part of the native binding, so keep it unless the
	 * native side changes too.
	 */
	static public native boolean saveAttachment(String szHeader, String szFileName, String szData, int nDecodeFlag, String szAttachmentsPath);
	static public native String copyAttachment(String szSrcDnUUID, String szDestDnUUID, String szSrcFileName);
	static public native void deleteAttachment(String szDnUUID, String szFileName);
	static public native void updateAttachment(String szDnUUID, String szImageCopies);
	static public native String getSysNumber(String szSysNum, boolean isFormatted);
	static public native String getMediaPath(String szFileName, String szUUID, String szAttachmentsPath, String szTempPath, String szMediaType);
	static public native String getSupportedPrinters();
	static public native boolean setPrinter(String szPrinter);
	static public native String printerPrint(String szDocument, String szPrinter, int nType);
	static public native String printerGetPrintStatus();
	static public native String printerCancelPrint();
	static public native String printerEnableQueue(boolean enable);
	static public native String printerUpdateQueue(String szID, String szImportance, int nRemove);
	static public native String printerReprint(boolean isReprint);
	static public native String printerClearQueue();
	static public native String printerGetPrintPreview();
	static public native String printerGetQueueStatus();
	/**
	 * Despite their callback names these are native methods, so Java code calls them to pass web
	 * service results, errors and progress percentages into the native library.
	 */
	static public native boolean WebServiceErrorCallback(String szErrorMsg);
	static public native boolean WebServiceCallback(String szServiceResult);
	static public native boolean WebServicePercentageCallback(String szFile, int percentage);
	static public native String conditionSearch(String szCondition);
	static public native String rptPrint(String szDocument, String szPrinter, int nType);	
	static public native String rptPreview(String szDocument, String szPrinter);
	static public native boolean isFilePendingForCompression(String szFileName);	
	static public native String validateThemeZip(String szSource, String szDest);
	static public native String extractThemeZip(String szSource, String szDest);
	static public native void updateConnection();
	static public native boolean isFileDecryptionSuccess(String szType, String szUUID);
	/**
	 * These four take no table or query, so they can only report on state the native library kept
	 * from an earlier call.
	 */
	static public native int getColumnCount();
	static public native String getColumnNames();
	static public native String getColumnTypes();
	static public native int getRecordCount();
	static public native String merge(String szRecords, String szTableName, boolean returnResult, String szDefaults);
	static public native boolean verifyImgIntegrity(String szUUID);
	static public native boolean openDatabase(String szDatabasePath);
	static public native boolean closeDatabase(String szDatabasePath);
	static public native boolean execute(String SQL);
	/**
	 * Transaction calls carry no handle or database path, so the transaction they start, commit or
	 * query is tracked on the native side.
	 */
	static public native boolean beginTransaction();
	static public native boolean commit();
	static public native boolean analyze();
	static public native boolean analyzeDatabase(String szDatabasePath);
	static public native boolean forwardLogSettings(String SQL);
	static public native boolean clearLogs();
	static public native boolean deleteDatabase(String szDatabasePath);
	static public native String getContextValue(String szContext, String szParameter);
	static public native boolean setContextValue(String szContext, String szParameter);
	static public native String saveFile(String szFilePath, String szData, boolean isBinary);
	static public native boolean saveBinaryFileAsString(String szHeader, String szData, String szFileName, String szDestFileName);
	static public native String getPictureProperties(String szFilePath);
	static public native void sendJSONConnectionsHandlerResult(String lID, String result);
    static public native void sendRemoteSupportConnectionsHandlerResult(String lID, String result);
    static public native boolean doUnzipDeployment(String dataPath, String packagePath, String password);
    static public native void setBackendVersion(String szVersion);
    /**
     * sendEvent takes a Java object, so AndroidEvent joins CryptoReturnInfoStruct as a Java type
     * the native binding depends on.
     */
    static public native boolean sendEvent(AndroidEvent ae);
    /**
     * All eight parameters are Strings, so order is the only thing that tells them apart.
     */
    static public native boolean doReplication(String szFilesPath, String szDataPath, String szDbName, String szServerAddress, String szUserDomain, String szUserName, String szAttachmentsPath, String szPassword);
    static public native String getReplicationWorkState();
    /**
     * cancelAction takes no arguments and returns nothing, so a caller cannot tell from it what,
     * if anything, was cancelled.
     */
    static public native void cancelAction();
	
}
