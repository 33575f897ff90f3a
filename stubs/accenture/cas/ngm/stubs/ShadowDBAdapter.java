/*
 * Stand-in: the native client library behind DBAdapter (System.loadLibrary("NGMClientLib")), which
 * cannot be had. A Robolectric shadow of DBAdapter: its static initializer loads nothing and each
 * native that the Java code calls is answered here, reading the arguments in the order their
 * callers pass them. Database work goes to SQLite through sqlite-jdbc (SQLite3 Multiple Ciphers
 * for keyed databases); files, zips, DNS and images use the JDK. Printers, the report renderer and
 * the replication engine are plain stand-ins that compute their answers from their inputs.
 *
 * Request shapes this stand-in reads:
 * - universalHESABatch(sql, p1, p2): a select whose "?" placeholders take p1, then p2; rows as a
 *   JSON array of objects.
 * - conditionSearch(json): {"table": name, "columns": [names] (optional, default all),
 *   "conditions": {column: value, ...} (optional, joined with AND)}; rows as a JSON array of objects.
 * - merge(rows, table, returnResult, defaults): rows is a JSON array of row objects, defaults a JSON
 *   object of column values for the keys a row lacks.
 * - loadLogFile(selector): a level ("TRACE"), or {"level": level}; "" or {} select all records.
 * - rptPrint / rptPreview(report, params): the report is a text in which {name} is replaced by the
 *   value of name in the params JSON object.
 */
package accenture.cas.ngm.stubs;

import accenture.cas.ngm.com.R;
import accenture.cas.ngm.plugins.dba.AndroidEvent;
import accenture.cas.ngm.plugins.dba.DBAdapter;
import accenture.cas.ngm.plugins.dba.NgmDBAdapter;
import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;
import accenture.cas.ngm.plugins.dba.WSCall;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every method shares the class's static fields, one session for the whole test process, which
 * reset() clears again between Robolectric tests; most of the database, file, log and printer
 * methods are synchronized on the class, and their failures are left in lastError for
 * getLastError. Deployment and replication run on a single worker thread: the worker calls the
 * static CallWebService of the class given to nativeInit, then waits up to five minutes on
 * webServiceAnswers. That queue is filled by WebServiceCallback or WebServiceErrorCallback, but
 * only while the calling thread is still the worker. getReplicationWorkState reports the work as
 * InProgress, Processed, 9 on failure, or Cancelled after cancelAction.
 */
@Implements(DBAdapter.class)
public class ShadowDBAdapter {

    /** The printer models this stand-in drives. */
    private static final List<String> PRINTERS = List.of("TEXT", "ESCPOS");

    // session
    private static Class<?> hostActivityClass;
    private static String filesPath = "";
    private static String dataPath = "";
    private static String databaseFile = null;
    private static String logPath = "";
    private static String logFileName = "Application.log";
    private static String key = "";
    private static String pendingKey = null;
    private static Connection connection = null;
    private static boolean created = false;
    private static final Map<String, String> settings = new HashMap<>();
    private static final Map<String, String> contextValues = new HashMap<>();
    private static JSONObject logSettings = new JSONObject();
    private static String attachmentsRoot = null;
    private static String backendVersion = null;
    private static final List<AndroidEvent> events = new ArrayList<>();

    // last statement
    private static volatile String lastError = "";
    private static JSONArray columnNames = new JSONArray();
    private static JSONArray columnTypes = new JSONArray();
    private static int recordCount = 0;

    // printing
    private static String printer = PRINTERS.get(0);
    private static boolean queueEnabled = false;
    private static final List<JSONObject> printJobs = new ArrayList<>();
    private static JSONObject lastPrinted = null;
    private static int nextJobId = 1;

    // replication engine
    private static volatile String workState = "Null";
    private static volatile Thread worker = null;
    private static final LinkedBlockingQueue<String[]> webServiceAnswers = new LinkedBlockingQueue<>();
    private static final Map<String, String> connectionsHandlerResults = new HashMap<>();
    private static final Map<String, String> remoteSupportResults = new HashMap<>();
    private static final Object calls = new Object();
    private static Thread caller = null;

    @Resetter
    public static synchronized void reset() {
        closeConnection();
        hostActivityClass = null;
        filesPath = dataPath = logPath = key = "";
        databaseFile = null;
        pendingKey = null;
        logFileName = "Application.log";
        created = false;
        settings.clear();
        contextValues.clear();
        logSettings = new JSONObject();
        attachmentsRoot = null;
        backendVersion = null;
        events.clear();
        lastError = "";
        columnNames = new JSONArray();
        columnTypes = new JSONArray();
        recordCount = 0;
        printer = PRINTERS.get(0);
        queueEnabled = false;
        printJobs.clear();
        lastPrinted = null;
        nextJobId = 1;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        workState = "Null";
        caller = null;
        webServiceAnswers.clear();
        synchronized (connectionsHandlerResults) {
            connectionsHandlerResults.clear();
            remoteSupportResults.clear();
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // the native library is this class
    }

    // ---------------------------------------------------------------------------------------
    // What the engine was handed, for the host program that reads it
    // ---------------------------------------------------------------------------------------

    public static Class<?> getHostActivityClass() { return hostActivityClass; }
    public static String getBackendVersion() { return backendVersion; }
    public static List<AndroidEvent> getEvents() { return events; }
    public static String getSetting(String name) { return settings.get(name); }

    public static String getConnectionsHandlerResult(String name) {
        synchronized (connectionsHandlerResults) { return connectionsHandlerResults.get(name); }
    }

    public static String getRemoteSupportResult(String name) {
        synchronized (connectionsHandlerResults) { return remoteSupportResults.get(name); }
    }

    // ---------------------------------------------------------------------------------------
    // Start and session
    // ---------------------------------------------------------------------------------------

    @Implementation
    protected static void nativeInit(Class<?> hostActivity) {
        hostActivityClass = hostActivity;
    }

    @Implementation
    protected static void setBackendVersion(String version) {
        backendVersion = version;
    }

    @Implementation
    protected static boolean sendEvent(AndroidEvent event) {
        synchronized (events) {
            events.add(event);
        }
        return true;
    }

    /** Reads a flat JSON object of session settings, such as {"tempPath": "..."}. */
    @Implementation
    protected static synchronized boolean setSettings(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                String name = it.next();
                settings.put(name, object.getString(name));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Database
    // ---------------------------------------------------------------------------------------

    /** As NgmDBAdapter's DatabaseHelper calls it. */
    @Implementation
    protected static synchronized boolean init(String files, String data, String dbName, String logDir, String logFile,
            String secureKey, String encryptionFlag, String encryptionKey, boolean noCipherVersion) {
        closeConnection();
        filesPath = files;
        dataPath = data;
        logPath = logDir;
        logFileName = logFile;
        databaseFile = new File(data, dbName).getAbsolutePath();
        boolean encrypted = encryptionFlag != null
                && List.of("yes", "true", "1").contains(encryptionFlag.trim().toLowerCase(Locale.ENGLISH));
        key = encrypted && encryptionKey != null ? encryptionKey : (secureKey == null ? "" : secureKey);
        return openConnection();
    }

    private static boolean openConnection() {
        if (databaseFile == null) {
            lastError = "The database was not initialised.";
            return false;
        }
        try {
            File file = new File(databaseFile);
            file.getParentFile().mkdirs();
            created = !file.exists();
            String url = "jdbc:sqlite:" + databaseFile;
            connection = key.isEmpty() ? new SQLiteConfig().createConnection(url)
                    : SQLiteMCSqlCipherConfig.getV4Defaults().withKey(key).build().createConnection(url);
            // a wrong key shows only at the first read
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("SELECT count(*) FROM sqlite_master").close();
            }
            lastError = "";
            return true;
        } catch (SQLException e) {
            closeConnection();
            lastError = e.getMessage();
            return false;
        }
    }

    private static void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                lastError = e.getMessage();
            }
            connection = null;
        }
    }

    @Implementation
    protected static synchronized boolean open() {
        if (connection != null) {
            created = false;
            return true;
        }
        return openConnection();
    }

    @Implementation
    protected static synchronized boolean isCreated() { return created; }

    @Implementation
    protected static synchronized boolean isValid() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized boolean close() {
        closeConnection();
        return true;
    }

    @Implementation
    protected static synchronized void updateConnection() {
        closeConnection();
        openConnection();
    }

    @Implementation
    protected static String getLastError() { return lastError; }

    private static boolean fail(Exception e) {
        lastError = e.getMessage() == null ? e.toString() : e.getMessage();
        return false;
    }

    private interface SqlWork {
        void run(Connection db) throws SQLException;
    }

    /** Runs the work on the open database: true with no last error, or false with SQLite's message. */
    private static synchronized boolean run(SqlWork work) {
        try {
            work.run(db());
            lastError = "";
            return true;
        } catch (SQLException e) {
            return fail(e);
        }
    }

    private static Connection db() throws SQLException {
        if (connection == null) {
            throw new SQLException("Database not connected.");
        }
        return connection;
    }

    /** Runs a query and keeps its metadata; rows as objects or as arrays. */
    private static String query(PreparedStatement statement, boolean asObjects) throws SQLException, JSONException {
        try (ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            int columns = meta.getColumnCount();
            JSONArray names = new JSONArray();
            JSONArray types = new JSONArray();
            for (int i = 1; i <= columns; i++) {
                names.put(meta.getColumnLabel(i));
                types.put(meta.getColumnTypeName(i));
            }
            JSONArray result = new JSONArray();
            while (rows.next()) {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                for (int i = 1; i <= columns; i++) {
                    Object value = rows.getObject(i);
                    value = value == null ? JSONObject.NULL : value instanceof byte[]
                            ? Base64.getEncoder().encodeToString((byte[]) value) : value;
                    object.put(meta.getColumnLabel(i), value);
                    array.put(value);
                }
                result.put(asObjects ? object : array);
            }
            columnNames = names;
            columnTypes = types;
            recordCount = result.length();
            lastError = "";
            return result.toString();
        }
    }

    private static synchronized String select(String sql, boolean asObjects, Object... values) {
        try (PreparedStatement statement = db().prepareStatement(sql)) {
            int count = statement.getParameterMetaData().getParameterCount();
            for (int i = 0; i < count && i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return query(statement, asObjects);
        } catch (SQLException | JSONException e) {
            fail(e);
            return "";
        }
    }

    @Implementation
    protected static String selectObject(String sql) { return select(sql, true); }

    @Implementation
    protected static String selectTable(String sql) { return select(sql, false); }

    @Implementation
    protected static synchronized String getColumnNames() { return columnNames.toString(); }

    @Implementation
    protected static synchronized String getColumnTypes() { return columnTypes.toString(); }

    @Implementation
    protected static synchronized int getColumnCount() { return columnNames.length(); }

    @Implementation
    protected static synchronized int getRecordCount() { return recordCount; }

    /** One or more statements, as SQLite's exec runs them. */
    @Implementation
    protected static boolean execute(String sql) {
        return run(db -> {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(sql);
            }
        });
    }

    @Implementation
    protected static boolean beginTransaction() {
        return run(db -> db.setAutoCommit(false));
    }

    @Implementation
    protected static boolean commit() {
        return run(db -> {
            db.commit();
            db.setAutoCommit(true);
        });
    }

    /** Rolls back what was not committed. */
    @Implementation
    protected static boolean endTransaction() {
        return run(db -> {
            if (!db.getAutoCommit()) {
                db.rollback();
                db.setAutoCommit(true);
            }
        });
    }

    @Implementation
    protected static synchronized boolean inTransaction() {
        try {
            return connection != null && !connection.getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean analyze() { return execute("ANALYZE"); }

    // attached databases: the file (beside the main database when relative) under its base name

    private static File attachedFile(String name) {
        String path = name.startsWith("file://") ? name.substring(7) : name;
        File file = new File(path);
        return file.isAbsolute() ? file : new File(dataPath, path);
    }

    private static String attachedName(String name) {
        String base = attachedFile(name).getName();
        int dot = base.indexOf('.');
        return "\"" + (dot > 0 ? base.substring(0, dot) : base).replace("\"", "\"\"") + "\"";
    }

    @Implementation
    protected static boolean openDatabase(String name) {
        return run(db -> {
            try (PreparedStatement statement = db.prepareStatement("ATTACH DATABASE ? AS " + attachedName(name))) {
                statement.setString(1, attachedFile(name).getAbsolutePath());
                statement.execute();
            }
        });
    }

    @Implementation
    protected static boolean closeDatabase(String name) { return execute("DETACH DATABASE " + attachedName(name)); }

    @Implementation
    protected static synchronized boolean deleteDatabase(String name) {
        closeDatabase(name);
        File file = attachedFile(name);
        return file.exists() && file.delete();
    }

    @Implementation
    protected static boolean analyzeDatabase(String name) { return execute("ANALYZE " + attachedName(name)); }

    // session values and keys

    @Implementation
    protected static synchronized boolean setContextValue(String name, String value) {
        contextValues.put(name, value);
        lastError = "";
        return true;
    }

    @Implementation
    protected static synchronized String getContextValue(String name, String defaultValue) {
        lastError = "";
        return contextValues.getOrDefault(name, defaultValue);
    }

    @Implementation
    protected static String getPKeyBucket(int count) {
        try {
            JSONArray keys = new JSONArray();
            for (int i = 0; i < count; i++) {
                keys.put(UUID.randomUUID().toString());
            }
            lastError = "";
            return new JSONObject().put("count", count).put("keys", keys).toString();
        } catch (JSONException e) {
            fail(e);
            return "";
        }
    }

    /** The named counter, kept in the table CasSysNumber of the database. */
    @Implementation
    protected static synchronized String getSysNumber(String name, boolean increment) {
        try {
            Connection db = db();
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS CasSysNumber (Name TEXT PRIMARY KEY, Value INTEGER NOT NULL)");
            }
            try (PreparedStatement insert = db.prepareStatement("INSERT OR IGNORE INTO CasSysNumber (Name, Value) VALUES (?, 0)")) {
                insert.setString(1, name);
                insert.executeUpdate();
            }
            if (increment) {
                try (PreparedStatement raise = db.prepareStatement("UPDATE CasSysNumber SET Value = Value + 1 WHERE Name = ?")) {
                    raise.setString(1, name);
                    raise.executeUpdate();
                }
            }
            try (PreparedStatement read = db.prepareStatement("SELECT Value FROM CasSysNumber WHERE Name = ?")) {
                read.setString(1, name);
                try (ResultSet row = read.executeQuery()) {
                    row.next();
                    lastError = "";
                    return Long.toString(row.getLong(1));
                }
            }
        } catch (SQLException e) {
            fail(e);
            return "";
        }
    }

    // batches, searches and merge

    @Implementation
    protected static synchronized String universalExecuteBatch(String sql, String valueSets) {
        try (PreparedStatement statement = db().prepareStatement(sql)) {
            JSONArray sets = new JSONArray(valueSets);
            for (int i = 0; i < sets.length(); i++) {
                JSONArray values = sets.getJSONArray(i);
                for (int j = 0; j < values.length(); j++) {
                    statement.setObject(j + 1, values.isNull(j) ? null : values.get(j));
                }
                statement.executeUpdate();
            }
            lastError = "";
            return Integer.toString(sets.length());
        } catch (SQLException | JSONException e) {
            fail(e);
            return "";
        }
    }

    @Implementation
    protected static String universalHESABatch(String sql, String parameter1, String parameter2) {
        return select(sql, true, parameter1, parameter2);
    }

    private static String quoted(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Implementation
    protected static String conditionSearch(String json) {
        try {
            JSONObject request = new JSONObject(json);
            StringBuilder sql = new StringBuilder("SELECT ");
            JSONArray columns = request.optJSONArray("columns");
            if (columns == null || columns.length() == 0) {
                sql.append('*');
            } else {
                for (int i = 0; i < columns.length(); i++) {
                    sql.append(i > 0 ? ", " : "").append(quoted(columns.getString(i)));
                }
            }
            sql.append(" FROM ").append(quoted(request.getString("table")));
            JSONObject conditions = request.optJSONObject("conditions");
            List<Object> values = new ArrayList<>();
            if (conditions != null && conditions.length() > 0) {
                String joiner = " WHERE ";
                for (Iterator<String> it = conditions.keys(); it.hasNext();) {
                    String column = it.next();
                    sql.append(joiner).append(quoted(column)).append(" = ?");
                    values.add(conditions.get(column));
                    joiner = " AND ";
                }
            }
            return select(sql.toString(), true, values.toArray());
        } catch (JSONException e) {
            fail(e);
            return "";
        }
    }

    @Implementation
    protected static synchronized String merge(String rows, String table, boolean returnResult, String defaults) {
        try {
            JSONArray records = new JSONArray(rows);
            JSONObject defaultValues = defaults == null || defaults.isEmpty() ? new JSONObject() : new JSONObject(defaults);
            JSONArray merged = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = new JSONObject(records.getJSONObject(i).toString());
                for (Iterator<String> it = defaultValues.keys(); it.hasNext();) {
                    String column = it.next();
                    if (!record.has(column)) {
                        record.put(column, defaultValues.get(column));
                    }
                }
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                List<Object> values = new ArrayList<>();
                for (Iterator<String> it = record.keys(); it.hasNext();) {
                    String column = it.next();
                    names.append(names.length() > 0 ? ", " : "").append(quoted(column));
                    marks.append(marks.length() > 0 ? ", " : "").append('?');
                    values.add(record.isNull(column) ? null : record.get(column));
                }
                try (PreparedStatement statement = db().prepareStatement("INSERT OR REPLACE INTO " + quoted(table)
                        + " (" + names + ") VALUES (" + marks + ")")) {
                    for (int j = 0; j < values.size(); j++) {
                        statement.setObject(j + 1, values.get(j));
                    }
                    statement.executeUpdate();
                }
                merged.put(record);
            }
            lastError = "";
            return returnResult ? merged.toString() : "";
        } catch (SQLException | JSONException e) {
            fail(e);
            return "";
        }
    }

    // encryption

    @Implementation
    protected static synchronized boolean setEncryption(String newKey) {
        pendingKey = newKey;
        return true;
    }

    /** Re-keys the open database with the key given to setEncryption; it then opens only with it. */
    @Implementation
    protected static synchronized boolean encrypt() {
        if (pendingKey == null || pendingKey.isEmpty()) {
            lastError = "No encryption key given.";
            return false;
        }
        return run(db -> {
            try (Statement statement = db.createStatement()) {
                // PRAGMA takes no bound parameters: the key goes in as a quoted literal
                String literal = "'" + pendingKey.replace("'", "''") + "'";
                if (key.isEmpty()) {
                    statement.execute("PRAGMA cipher='sqlcipher'");
                    statement.execute("PRAGMA legacy=4");
                }
                statement.execute("PRAGMA rekey=" + literal);
            }
            key = pendingKey;
            pendingKey = null;
        });
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    private static File file(String path) {
        return new File(path.startsWith("file://") ? path.substring(7) : path);
    }

    private static void write(File target, byte[] bytes) throws IOException {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.write(target.toPath(), bytes);
    }

    private static byte[] decodeBase64(String data) {
        int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
        return Base64.getMimeDecoder().decode(data.substring(comma + 1));
    }

    @Implementation
    protected static String loadFile(String path) {
        try {
            return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected static String saveFile(String path, String data, boolean isBinary) {
        try {
            File target = file(path);
            write(target, isBinary ? decodeBase64(data) : data.getBytes(StandardCharsets.UTF_8));
            return target.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /** As NgmDBAdapter.saveBinaryFile passes it: header, Base64 data, file name, destination. */
    @Implementation
    protected static boolean saveBinaryFileAsString(String header, String data, String fileName, String destination) {
        try {
            String name = destination == null || destination.isEmpty() ? fileName : destination;
            File target = file(name).isAbsolute() ? file(name) : new File(dataPath, name);
            write(target, decodeBase64(data));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Nothing is queued for compression here. */
    @Implementation
    protected static boolean isFilePendingForCompression(String fileName) { return false; }

    /**
     * A file path or file:// URL, or the path of a FileProvider URI (as startDocumentViewer
     * remembers it): its first segment names a root of res/xml/provider_paths.xml.
     */
    @Implementation
    protected static void fileAvailableForDelete(String path) {
        File target = file(path);
        String[] segments = path.split("/", 3);
        Context context = NgmDBAdapterPlugin.m_Activity;
        if (segments.length == 3 && segments[0].isEmpty() && context != null) {
            try (XmlResourceParser roots = context.getResources().getXml(R.xml.provider_paths)) {
                for (int event = roots.next(); event != XmlPullParser.END_DOCUMENT; event = roots.next()) {
                    if (event == XmlPullParser.START_TAG && segments[1].equals(roots.getAttributeValue(null, "name"))) {
                        File root = new File(providerRoot(context, roots.getName()), roots.getAttributeValue(null, "path"));
                        target = new File(root, segments[2]);
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                lastError = e.getMessage();
            }
        }
        target.delete();
    }

    private static File providerRoot(Context context, String tag) {
        switch (tag) {
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-files-path": return context.getExternalFilesDir(null);
            case "external-cache-path": return context.getExternalCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            default: return new File("/");
        }
    }

    @Implementation
    protected static String getPictureProperties(String path) {
        File picture = file(path);
        try {
            BufferedImage image = ImageIO.read(picture);
            if (image == null) {
                return "";
            }
            return new JSONObject().put("width", image.getWidth()).put("height", image.getHeight())
                    .put("size", picture.length()).toString();
        } catch (IOException | JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static boolean verifyImgIntegrity(String path) {
        try {
            return ImageIO.read(file(path)) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected static String getDnsFromHostName(String hostName) {
        try {
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    // attachments: <attachments>/<entity>/<file>

    private static File attachment(String entity, String fileName) {
        return new File(new File(attachmentsRoot == null ? new File(dataPath, "Attachments").getPath() : attachmentsRoot, entity), fileName);
    }

    /** As NgmDBAdapter.createAttachment passes it: entity, file name, Base64 data, flag, attachments path, flag. */
    @Implementation
    protected static String createAttachment(String entity, String fileName, String data, boolean makeCopy,
            String attachmentsPath, boolean copyToTemp) {
        attachmentsRoot = attachmentsPath;
        try {
            File target = attachment(entity, fileName);
            write(target, decodeBase64(data));
            return target.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /** As NgmDBAdapter.saveAttachment passes it: entity, file name, Base64 data, 0, attachments path. */
    @Implementation
    protected static boolean saveAttachment(String entity, String fileName, String data, int flag, String attachmentsPath) {
        return !createAttachment(entity, fileName, data, false, attachmentsPath, false).isEmpty();
    }

    /** The target's path, "" when the source is missing or cannot be copied. */
    private static String copy(File source, File target) {
        try {
            if (!source.isFile()) {
                return "";
            }
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected static String copyAttachment(String sourceEntity, String targetEntity, String fileName) {
        return copy(attachment(sourceEntity, fileName), attachment(targetEntity, fileName));
    }

    @Implementation
    protected static void deleteAttachment(String entity, String fileName) {
        attachment(entity, fileName).delete();
    }

    /** Copies the file at the first path over the second, each relative to the attachments folder unless absolute. */
    @Implementation
    protected static void updateAttachment(String source, String target) {
        copy(file(source).isAbsolute() ? file(source) : attachment("", source),
                file(target).isAbsolute() ? file(target) : attachment("", target));
    }

    /** As NgmDBAdapter.getMediaPath passes it: file name, entity, attachments path, temp path, type. */
    @Implementation
    protected static String getMediaPath(String fileName, String entity, String attachmentsPath, String tempPath, String type) {
        attachmentsRoot = attachmentsPath;
        return copy(attachment(entity, fileName), new File(tempPath, fileName));
    }

    /** Attachments are kept plain here, so decrypting is a copy. */
    @Implementation
    protected static boolean isFileDecryptionSuccess(String source, String target) {
        return !copy(file(source), new File(target)).isEmpty();
    }

    // SF files: <data path>/SFFiles/<folder>/<file>

    private static File sfFile(String folder, String fileName) {
        return new File(new File(new File(dataPath, "SFFiles"), folder), fileName);
    }

    @Implementation
    protected static String saveSFFile(String folder, String fileName, String content, boolean flag) {
        try {
            File target = sfFile(folder, fileName);
            write(target, content.getBytes(StandardCharsets.UTF_8));
            return target.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected static String readSFFile(String folder, String fileName, boolean flag) {
        return loadFile(sfFile(folder, fileName).getPath());
    }

    @Implementation
    protected static boolean renameSFFile(String folder, String oldName, String newName) {
        File target = sfFile(folder, newName);
        return !target.exists() && sfFile(folder, oldName).renameTo(target);
    }

    @Implementation
    protected static boolean deleteSFFile(String folder, String fileName) {
        return sfFile(folder, fileName).delete();
    }

    // theme zips and deployment packages

    @Implementation
    protected static String validateThemeZip(String zipPath, String destination) {
        try (ZipFile zip = new ZipFile(file(zipPath))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                if (!entries.nextElement().isDirectory()) {
                    return "";
                }
            }
            return "The theme zip holds no files.";
        } catch (IOException e) {
            return "Invalid theme zip: " + e.getMessage();
        }
    }

    /** Unpacks the zip below the destination and names the files written. */
    private static JSONArray unzip(File zipFile, File destination) throws IOException {
        JSONArray written = new JSONArray();
        String base = destination.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                written.put(entry.getName());
            }
        }
        return written;
    }

    @Implementation
    protected static String extractThemeZip(String zipPath, String destination) {
        try {
            JSONArray files = unzip(file(zipPath), file(destination));
            return new JSONObject().put("destination", destination).put("files", files).toString();
        } catch (IOException | JSONException e) {
            return "Cannot extract the theme zip: " + e.getMessage();
        }
    }

    /** As the plugin passes it: data path, zip path, pin. The package's database goes where init opens it. */
    @Implementation
    protected static boolean doUnzipDeployment(String data, String zipPath, String pin) {
        try {
            boolean unzipped = unzip(file(zipPath), file(data)).length() > 0;
            placeDatabase(file(data), databaseFile == null ? NgmDBAdapter.DATABASE_NAME : new File(databaseFile).getName());
            return unzipped;
        } catch (IOException e) {
            return fail(e);
        }
    }

    /** Moves a deployed database file to the file that init opens, and opens an open connection on it again. */
    private static synchronized void placeDatabase(File data, String dbName) throws IOException {
        File deployed = new File(data, dbName);
        File target = new File(NgmDBAdapter.getDatabasePath(NgmDBAdapterPlugin.m_Activity), dbName);
        if (!deployed.isFile() || deployed.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return;
        }
        boolean open = connection != null && target.getAbsolutePath().equals(databaseFile);
        closeConnection();
        Files.move(deployed.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (open) {
            openConnection();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Logs: one record a line, "time|level|message", in <log path>/<log file>
    // ---------------------------------------------------------------------------------------

    private static File logFile() {
        return new File(logPath, logFileName);
    }

    @Implementation
    protected static synchronized void casTraceLog(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        String line = time + "|TRACE|" + message.replace('\n', ' ') + "\n";
        try {
            logFile().getParentFile().mkdirs();
            Files.write(logFile().toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            lastError = e.getMessage();
        }
    }

    /** Records are written at once, so there is nothing to flush. */
    @Implementation
    protected static boolean flushLogData(String dummy) { return true; }

    @Implementation
    protected static synchronized String transferLogData(String target) {
        try {
            File to = file(target);
            write(to, logFile().isFile() ? Files.readAllBytes(logFile().toPath()) : new byte[0]);
            return to.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static synchronized boolean forwardLogSettings(String json) {
        try {
            logSettings = new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized String requestLogSettings() {
        try {
            return new JSONObject(logSettings.toString()).put("logDirectory", logPath).put("logFile", logFileName).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static synchronized String loadLogFile(String selector) {
        String level = selector == null ? "" : selector.trim();
        if (level.startsWith("{")) {
            try {
                level = new JSONObject(level).optString("level", "");
            } catch (JSONException e) {
                return "";
            }
        }
        JSONArray records = new JSONArray();
        try {
            if (logFile().isFile()) {
                for (String line : Files.readAllLines(logFile().toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\\|", 3);
                    if (parts.length == 3 && (level.isEmpty() || parts[1].equalsIgnoreCase(level))) {
                        records.put(new JSONObject().put("time", parts[0]).put("level", parts[1]).put("message", parts[2]));
                    }
                }
            }
            return records.toString();
        } catch (IOException | JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static synchronized boolean clearLogs() {
        File[] files = new File(logPath).listFiles();
        boolean deleted = true;
        if (files != null) {
            for (File file : files) {
                deleted &= !file.isFile() || file.delete();
            }
        }
        return deleted;
    }

    // ---------------------------------------------------------------------------------------
    // Printers and the report renderer
    // ---------------------------------------------------------------------------------------

    @Implementation
    protected static String getSupportedPrinters() { return new JSONArray(PRINTERS).toString(); }

    @Implementation
    protected static synchronized boolean setPrinter(String model) {
        if (!PRINTERS.contains(model)) {
            return false;
        }
        printer = model;
        return true;
    }

    /** The report with each {name} replaced by the params' value of name. */
    private static String render(String report, String params) {
        String text = report;
        try {
            JSONObject values = params == null || params.trim().isEmpty() ? new JSONObject() : new JSONObject(params);
            for (Iterator<String> it = values.keys(); it.hasNext();) {
                String name = it.next();
                text = text.replace("{" + name + "}", values.getString(name));
            }
        } catch (JSONException e) {
            // a report without parameters prints as it is
        }
        return text.endsWith("\n") ? text : text + "\n";
    }

    /** As NgmDBAdapter.printToPrint passes it: report, params, copies. */
    @Implementation
    protected static String rptPrint(String report, String params, int copies) {
        byte[] text = render(report, params).getBytes(StandardCharsets.UTF_8);
        byte[] bytes = text;
        if ("ESCPOS".equals(printer)) {
            bytes = new byte[text.length + 2];
            bytes[0] = 0x1B;
            bytes[1] = '@';
            System.arraycopy(text, 0, bytes, 2, text.length);
        }
        for (int i = 0; i < copies; i++) {
            if (!NgmDBAdapterPlugin.asyncWriteBT(bytes)) {
                return "";
            }
        }
        return "Printed " + copies + " " + (copies == 1 ? "copy" : "copies") + " on " + printer;
    }

    /** Draws each line of the rendered report as a bar of its length into a PNG file. */
    @Implementation
    protected static String rptPreview(String report, String params) {
        String[] lines = render(report, params).split("\n");
        int width = 8;
        for (String line : lines) {
            width = Math.max(width, line.length() * 8 + 16);
        }
        BufferedImage image = new BufferedImage(width, lines.length * 16 + 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int row = (y - 8) / 16;
                boolean ink = y >= 8 && row < lines.length && (y - 8) % 16 < 10 && x >= 8 && x < 8 + lines[row].length() * 8;
                image.setRGB(x, y, ink ? 0x000000 : 0xFFFFFF);
            }
        }
        String folder = settings.containsKey("tempPath") ? settings.get("tempPath") : dataPath;
        File target = new File(folder, "preview_" + UUID.randomUUID() + ".png");
        try {
            target.getParentFile().mkdirs();
            ImageIO.write(image, "png", target);
            return target.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    // the printer queue, in memory

    private static synchronized String queueStatus() {
        try {
            return new JSONObject().put("enabled", queueEnabled).put("printer", printer)
                    .put("jobs", new JSONArray(printJobs)).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static synchronized String printerEnableQueue(boolean enable) {
        queueEnabled = enable;
        return queueStatus();
    }

    @Implementation
    protected static String printerGetQueueStatus() { return queueStatus(); }

    /** As the plugin passes it: report, params, reprintable. */
    @Implementation
    protected static synchronized String printerPrint(String report, String params, int reprintable) {
        try {
            JSONObject job = new JSONObject().put("id", Integer.toString(nextJobId++)).put("report", report)
                    .put("params", params).put("reprintable", reprintable == 1).put("priority", 0).put("status", "queued");
            printJobs.add(job);
            return job.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static JSONObject job(String id) {
        for (JSONObject job : printJobs) {
            if (job.optString("id").equals(id)) {
                return job;
            }
        }
        return null;
    }

    /** As the plugin passes it: job id, priority, remove (1) or keep. */
    @Implementation
    protected static synchronized String printerUpdateQueue(String id, String priority, int remove) {
        JSONObject job = job(id);
        if (job != null) {
            if (remove == 1) {
                printJobs.remove(job);
            } else if (!priority.isEmpty()) {
                try {
                    job.put("priority", Integer.parseInt(priority));
                } catch (JSONException | NumberFormatException e) {
                    lastError = e.getMessage();
                }
            }
        }
        return queueStatus();
    }

    @Implementation
    protected static synchronized String printerClearQueue() {
        printJobs.clear();
        return queueStatus();
    }

    /** The last printed job, or idle. */
    @Implementation
    protected static synchronized String printerGetPrintStatus() {
        try {
            if (lastPrinted == null) {
                return new JSONObject().put("status", "idle").toString();
            }
            return lastPrinted.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static synchronized String printerCancelPrint() {
        if (!printJobs.isEmpty()) {
            try {
                printJobs.remove(0).put("status", "cancelled");
            } catch (JSONException e) {
                lastError = e.getMessage();
            }
        }
        return queueStatus();
    }

    @Implementation
    protected static synchronized String printerGetPrintPreview() {
        JSONObject job = printJobs.isEmpty() ? lastPrinted : printJobs.get(0);
        return job == null ? "" : rptPreview(job.optString("report"), job.optString("params"));
    }

    /** Prints the first queued job, or the last printed one again when asked to reprint. */
    @Implementation
    protected static synchronized String printerReprint(boolean reprint) {
        JSONObject job = reprint ? lastPrinted : printJobs.isEmpty() ? null : printJobs.remove(0);
        if (job == null) {
            return "";
        }
        String status = rptPrint(job.optString("report"), job.optString("params"), 1);
        try {
            job.put("status", status.isEmpty() ? "failed" : "printed");
        } catch (JSONException e) {
            lastError = e.getMessage();
        }
        lastPrinted = job;
        return job.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Deployment and replication: a worker that talks to the server through the host's CallWebService
    // ---------------------------------------------------------------------------------------

    /** Whether a callback comes from the web call of the running action; those of a cancelled one are dropped. */
    private static boolean fromCurrentCall() {
        synchronized (calls) {
            return caller != null && caller == worker;
        }
    }

    @Implementation
    protected static boolean WebServiceCallback(String file) {
        return fromCurrentCall() && webServiceAnswers.offer(new String[] { "ok", file });
    }

    @Implementation
    protected static boolean WebServiceErrorCallback(String message) {
        return fromCurrentCall() && webServiceAnswers.offer(new String[] { "error", message });
    }

    @Implementation
    protected static boolean WebServicePercentageCallback(String file, int percentage) {
        if (fromCurrentCall()) {
            workState = "InProgress:" + file + " " + percentage;
        }
        return true;
    }

    @Implementation
    protected static String getReplicationWorkState() { return workState; }

    @Implementation
    protected static synchronized void cancelAction() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
            WSCall.GetWSCall().Exit();
            synchronized (calls) {
                caller = null;
            }
            webServiceAnswers.clear();
            workState = "Cancelled:The action was cancelled.";
        }
    }

    @Implementation
    protected static synchronized void sendJSONConnectionsHandlerResult(String name, String result) {
        synchronized (connectionsHandlerResults) {
            connectionsHandlerResults.put(name, result);
        }
    }

    @Implementation
    protected static void sendRemoteSupportConnectionsHandlerResult(String name, String result) {
        synchronized (connectionsHandlerResults) {
            remoteSupportResults.put(name, result);
        }
    }

    private interface Work {
        String run() throws Exception;
    }

    private static synchronized boolean startWorker(final String step, final Work work) {
        if (worker != null && worker.isAlive()) {
            return false;
        }
        webServiceAnswers.clear();
        workState = "InProgress:" + step;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String state;
                try {
                    state = "Processed:" + work.run();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    state = "9:" + e.getMessage();
                }
                synchronized (ShadowDBAdapter.class) {
                    if (worker == Thread.currentThread()) {
                        workState = state;
                        worker = null;
                    }
                }
            }
        }, "ReplicationEngine_" + step);
        worker.start();
        return true;
    }

    private static final Pattern ERROR_MESSAGE = Pattern.compile("value=\"\\s*([^\"]*)\"");

    /**
     * Calls the server through the CallWebService of the class handed to nativeInit and waits for
     * its callback; the file that holds the answer.
     */
    private static File callServer(String url, String method, String data, String messageId) throws Exception {
        synchronized (calls) {
            Object started = hostActivityClass.getMethod("CallWebService", String.class, boolean.class)
                    .invoke(null, url + "|" + method + "||" + data + "|" + messageId, false);
            if (!Boolean.TRUE.equals(started)) {
                throw new Exception("A web service call is still running.");
            }
            caller = Thread.currentThread();
        }
        String[] answer = webServiceAnswers.poll(5, TimeUnit.MINUTES);
        synchronized (calls) {
            caller = null;
        }
        if (answer == null) {
            throw new Exception("The replication server did not answer.");
        }
        if (answer[0].equals("error")) {
            Matcher matcher = ERROR_MESSAGE.matcher(answer[1]);
            throw new Exception(matcher.find() ? matcher.group(1) : answer[1]);
        }
        return new File(NgmDBAdapterPlugin.getFilesPath(), answer[1]);
    }

    /**
     * As the plugin passes it: files path, data path, database name, server address, user domain,
     * encryption flag, user name, password, attachments path. A customizing build (a password is
     * given) fetches the deployment package and unpacks it into the data path; its database goes
     * where init opens it.
     */
    @Implementation
    protected static boolean doDeployment(final String files, final String data, final String dbName, final String address,
            final String domain, boolean encryption, final String userName, final String password, String attachments) {
        final boolean customizing = password != null && !password.trim().isEmpty();
        return startWorker("Deployment", new Work() {
            @Override
            public String run() throws Exception {
                String request = new JSONObject().put("Database", dbName).put("Domain", domain).put("User", userName).toString();
                File answer = callServer(address, "Deployment", request, "Deployment");
                if (customizing) {
                    File zip = new File(files, "deployment.zip");
                    JSONArray deployed = unzip(zip, new File(data));
                    placeDatabase(new File(data), dbName);
                    return "Deployed " + deployed.join(",");
                }
                return new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
            }
        });
    }

    /**
     * As the plugin passes it: files path, data path, database name, server address, user domain,
     * user name, attachments path, password. Posts a replication request and records the answer.
     */
    @Implementation
    protected static boolean doReplication(final String files, final String data, final String dbName, final String address,
            final String domain, final String userName, String attachments, String password) {
        return startWorker("Replication", new Work() {
            @Override
            public String run() throws Exception {
                String request = new JSONObject().put("Database", dbName).put("Domain", domain).put("User", userName).toString();
                File answer = callServer(address, "Replication", request, "Replication");
                return new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
            }
        });
    }
}
