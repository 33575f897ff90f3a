/*
 * Drives the database plugin end to end under Robolectric by sending named operations with JSON
 * arguments through the harness's call helper, then reading the reply's success, results or error.
 * Each test first launches the app and takes its plugin, and most then call init, because before
 * init a select is refused. The init, rows and execute helpers assert success and use the whole
 * reply as the failure message, so a broken setup statement stops the test with the database's own
 * error text. Tests create tables under the same names without IF NOT EXISTS, so each one relies
 * on the fresh database that its own launch provides.
 */
package accenture.cas.ngm.com;

import static accenture.cas.ngm.com.AppHarness.call;
import static accenture.cas.ngm.com.AppHarness.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import accenture.cas.ngm.plugins.dba.NgmDBAdapter;
import accenture.cas.ngm.plugins.dba.NgmDBAdapterPlugin;

import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android's Context, file system and SQLite on the plain JVM, so the plugin
 * runs here without a device or emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Both fields are reassigned before every test by startApp and shared by the helpers below.
     */
    private MainActivity activity;
    private NgmDBAdapterPlugin plugin;

    /**
     * Runs before each test, so every test starts from a newly launched activity and the plugin
     * taken from it.
     */
    @Before
    public void startApp() throws Exception {
        activity = AppHarness.launch().get();
        plugin = AppHarness.plugin(activity);
    }

    private void init() throws Exception {
        // Replies carry success as the string "true" rather than a boolean, so it is compared as
        // text; init takes three arguments, here empty, "no" and empty.
        assertEquals("true", call(plugin, "init", new JSONArray().put("").put("no").put("")).getString("success"));
    }

    private JSONArray rows(String sql) throws Exception {
        // A select reply holds one JSON object per row, keyed by column name or alias, as in
        // [{"Id":"a"}] below.
        JSONObject reply = call(plugin, "select", sql);
        assertEquals(reply.toString(), "true", reply.getString("success"));
        return reply.getJSONArray("results");
    }

    private void execute(String... statements) throws Exception {
        // Statements go one call at a time, and the assertion stops the loop at the first one that
        // fails, so later statements never run.
        for (String sql : statements) {
            JSONObject reply = call(plugin, "execute", sql);
            assertEquals(reply.toString(), "true", reply.getString("success"));
        }
    }

    @Test
    public void initConnectsTheDatabase() throws Exception {
        // Before init has run, a query is refused with this message instead of being executed.
        assertEquals("Database not connected.", error(call(plugin, "select", "SELECT 1")));
        init();
        // The column alias becomes the key of the row object, so "One" reads back the value 1.
        assertEquals(1, rows("SELECT 1 AS One").getJSONObject(0).getInt("One"));
        // An operation name the plugin does not know gives its own error rather than an exception.
        assertEquals("Operation not implemented.", error(call(plugin, "noSuchOperation", null)));
        // After init, the main database file exists under the adapter's database folder with the
        // adapter's fixed file name.
        assertTrue(new File(NgmDBAdapter.getDatabasePath(activity), NgmDBAdapter.DATABASE_NAME).isFile());
        // The anonymous wrapper changes only getExternalFilesDir, making it return null as it does
        // when no external storage is available; in that case the check must answer false.
        assertFalse(NgmDBAdapter.existsExternalDB(new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }));
    }

    @Test
    public void sqlStatementsSelectsAndTheirMetadata() throws Exception {
        init();
        execute("CREATE TABLE Customer (Id TEXT PRIMARY KEY, Name TEXT, Age INTEGER)",
                "INSERT INTO Customer VALUES ('c1', 'Ada', 36)");

        // Plain select returns row objects, so values are read by column name, and the integer
        // column stays a number.
        JSONObject row = rows("SELECT * FROM Customer").getJSONObject(0);
        assertEquals("Ada", row.getString("Name"));
        assertEquals(36, row.getInt("Age"));

        // selectTable instead returns each row as an array in the column order of the query,
        // together with the column names and the types as declared in CREATE TABLE.
        JSONObject table = call(plugin, "selectTable", "SELECT Id, Age FROM Customer");
        assertEquals("[[\"c1\",36]]", table.getJSONArray("results").toString());
        assertEquals("[\"Id\",\"Age\"]", table.getJSONArray("column_names").toString());
        assertEquals("[\"TEXT\",\"INTEGER\"]", table.getJSONArray("column_types").toString());
        // Counts for the example: one inserted row gives record_count 1, and the two selected
        // columns give column_count 2.
        assertEquals(1, table.getInt("record_count"));
        assertEquals(2, table.getInt("column_count"));

        // selectBatch takes a JSON array of queries and answers with one row list per query, in
        // the same order as the queries.
        JSONObject batch = call(plugin, "selectBatch", new JSONArray().put("SELECT Name FROM Customer").put("SELECT count(*) AS N FROM Customer"));
        assertEquals("[[{\"Name\":\"Ada\"}],[{\"N\":1}]]", batch.getJSONArray("results").toString());

        // The SQLite error text is passed through inside the error, so the test checks only that
        // it contains the missing table's name.
        assertTrue(error(call(plugin, "select", "SELECT * FROM Nowhere")).contains("no such table: Nowhere"));
    }

    @Test
    public void executeBatchStopsAtTheFailingStatement() throws Exception {
        init();
        execute("CREATE TABLE Item (Id TEXT PRIMARY KEY)");
        // Without the transaction flag, the batch runs statement by statement: 'a' is committed,
        // the insert into the missing table fails, and 'c' is never attempted.
        JSONObject reply = call(plugin, "executeBatch", new JSONArray().put("INSERT INTO Item VALUES ('a')")
                .put("INSERT INTO Nowhere VALUES ('b')").put("INSERT INTO Item VALUES ('c')"));
        assertTrue(error(reply).contains("no such table: Nowhere"));
        // Only 'a' remains, which shows that the batch stopped at the failure and that the earlier
        // insert was not undone.
        assertEquals("[{\"Id\":\"a\"}]", rows("SELECT Id FROM Item").toString());
    }

    @Test
    public void theTransactionFlagCommitsAGoodRequestAndRollsBackAFailedOne() throws Exception {
        init();
        execute("CREATE TABLE Item (Id TEXT PRIMARY KEY)");
        JSONArray good = new JSONArray().put("INSERT INTO Item VALUES ('a')").put("INSERT INTO Item VALUES ('b')");
        // With the extra true argument, the batch runs as one transaction, and results gives the
        // number of statements executed, as a string.
        assertEquals("2", call(plugin, "executeBatch", good, true).getString("results"));
        // 'c' is new but 'a' already exists, so the second insert breaks the primary key and the
        // transaction flag must roll back 'c' as well.
        JSONArray failing = new JSONArray().put("INSERT INTO Item VALUES ('c')").put("INSERT INTO Item VALUES ('a')");
        assertTrue(error(call(plugin, "executeBatch", failing, true)).contains("UNIQUE constraint failed"));

        // Only the rows from the good batch survive, which proves that 'c' was rolled back.
        assertEquals("[{\"Id\":\"a\"},{\"Id\":\"b\"}]", rows("SELECT Id FROM Item ORDER BY Id").toString());
        // commit is refused when no transaction was opened with beginTransaction.
        assertEquals("No transaction in process.", error(call(plugin, "commit", null)));
        assertEquals("true", call(plugin, "beginTransaction", null).getString("success"));
        // A second beginTransaction while one is open is rejected rather than nested.
        assertEquals("Transaction already in process.", error(call(plugin, "beginTransaction", null)));
        execute("INSERT INTO Item VALUES ('d')");
        assertEquals("true", call(plugin, "endTransaction", null).getString("success"));
        // The count stays 2 after 'd' was inserted inside the manual transaction, so
        // endTransaction without a commit discards the work done since beginTransaction.
        assertEquals(2, rows("SELECT Id FROM Item").length());
    }

    @Test
    public void syncStatusAnswersFromCssRplStatus() throws Exception {
        init();
        // isAppReady reads the single CssRplStatus row; with the pair 'G002'/'S003' it answers
        // "false", and after the update to 'G001'/'S001' it answers "true", as a string in
        // IsAppReadyToRun.
        execute("CREATE TABLE CssRplStatus (Stage TEXT, Status TEXT)", "INSERT INTO CssRplStatus VALUES ('G002', 'S003')");
        assertEquals("false", call(plugin, "isAppReady", null).getJSONArray("results").getJSONObject(0).getString("IsAppReadyToRun"));
        execute("UPDATE CssRplStatus SET Stage = 'G001', Status = 'S001'");
        assertEquals("true", call(plugin, "isAppReady", null).getJSONArray("results").getJSONObject(0).getString("IsAppReadyToRun"));
        // getSyncStatus returns the row itself, so the updated Stage is visible.
        assertEquals("G001", call(plugin, "getSyncStatus", null).getJSONArray("results").getJSONObject(0).getString("Stage"));
    }

    @Test
    public void universalExecuteBatchAndMergeWithDefaults() throws Exception {
        init();
        execute("CREATE TABLE Item (Id TEXT PRIMARY KEY, Name TEXT, Kind TEXT)");
        JSONArray values = new JSONArray().put(new JSONArray().put("a").put("Apple")).put(new JSONArray().put("b").put("O'Brien"));
        // universalExecuteBatch takes the SQL with ? placeholders and, as its second element, the
        // rows of values encoded as a JSON string, one inner array per execution; two rows give
        // results "2".
        JSONObject batch = call(plugin, "universalExecuteBatch", new JSONArray().put("INSERT INTO Item (Id, Name) VALUES (?, ?)").put(values.toString()));
        assertEquals("2", batch.getString("results"));
        // The stored name keeps its single quote unchanged.
        assertEquals("O'Brien", rows("SELECT Name FROM Item WHERE Id = 'b'").getJSONObject(0).getString("Name"));

        // merge gets row objects in datasourceMetaInfos, and the target table plus column defaults
        // in additionalParameters.
        JSONObject merge = new JSONObject()
                .put("datasourceMetaInfos", new JSONArray().put(new JSONObject().put("Id", "b").put("Name", "Banana"))
                        .put(new JSONObject().put("Id", "c").put("Name", "Cherry").put("Kind", "Stone")))
                .put("additionalParameters", new JSONObject().put("tableName", "Item")
                        .put("defaults", new JSONObject().put("Kind", "Fruit")));
        JSONArray merged = call(plugin, "merge", merge).getJSONArray("results");
        // The first merged result is row b, whose missing Kind was filled from defaults with
        // "Fruit".
        assertEquals("Fruit", merged.getJSONObject(0).getString("Kind"));
        // Row a, absent from the merge, is untouched and keeps a null Kind; b is updated in place;
        // c is inserted with its own Kind "Stone", which the default does not override.
        assertEquals("[{\"Id\":\"a\",\"Name\":\"Apple\",\"Kind\":null},{\"Id\":\"b\",\"Name\":\"Banana\",\"Kind\":\"Fruit\"},"
                + "{\"Id\":\"c\",\"Name\":\"Cherry\",\"Kind\":\"Stone\"}]", rows("SELECT * FROM Item ORDER BY Id").toString());
    }

    @Test
    public void attachedDatabasesAreQueriedDetachedAndDeleted() throws Exception {
        init();
        execute("CREATE TABLE Customer (Id TEXT, Name TEXT)", "INSERT INTO Customer VALUES ('c1', 'Ada')");
        // Opening "Orders.db" makes its tables reachable under the schema prefix Orders, which
        // allows the join across both files just below.
        assertEquals("true", call(plugin, "openDatabase", "Orders.db").getString("success"));
        execute("CREATE TABLE Orders.OrderItem (CustomerId TEXT, Item TEXT)", "INSERT INTO Orders.OrderItem VALUES ('c1', 'Tea')");
        assertEquals("[{\"Name\":\"Ada\",\"Item\":\"Tea\"}]",
                rows("SELECT Name, Item FROM Customer JOIN Orders.OrderItem ON CustomerId = Id").toString());
        assertEquals("true", call(plugin, "analyzeDatabase", "Orders.db").getString("success"));

        // Closing removes the Orders schema from the connection, so the query fails, but the file
        // stays in the database folder.
        assertEquals("true", call(plugin, "closeDatabase", "Orders.db").getString("success"));
        assertTrue(error(call(plugin, "select", "SELECT * FROM Orders.OrderItem")).contains("no such table"));
        File file = new File(NgmDBAdapter.getDatabasePath(activity), "Orders.db");
        assertTrue(file.isFile());
        // The file is opened again first, and this reply is not checked; deleteDatabase must then
        // remove it from disk.
        call(plugin, "openDatabase", "Orders.db");
        assertEquals("true", call(plugin, "deleteDatabase", "Orders.db").getString("success"));
        assertFalse(file.exists());
        // Deleting a file that no longer exists returns the adapter's E_CANNOT_DELETE message.
        assertEquals(NgmDBAdapter.E_CANNOT_DELETE, error(call(plugin, "deleteDatabase", "Orders.db")));
    }

    @Test
    public void keysAndSystemNumbers() throws Exception {
        init();
        // getIDs returns the requested number of keys; only the first two are compared to show
        // they differ.
        JSONObject ids = call(plugin, "getIDs", 3);
        assertEquals(3, ids.getJSONArray("results").length());
        assertNotEquals(ids.getJSONArray("results").get(0), ids.getJSONArray("results").get(1));
        // getPKeyBucket returns its keys inside a results object, one key per requested count.
        assertEquals(4, call(plugin, "getPKeyBucket", 4).getJSONObject("results").getJSONArray("keys").length());

        // getSysNumber takes "name&&flag": with true it raises the counter and returns the new
        // value, giving 1 and then 2 for Order; with false it only reads, giving 2 again, and an
        // unused counter reads "0".
        assertEquals("1", call(plugin, "getSysNumber", "Order&&true").getString("results"));
        assertEquals("2", call(plugin, "getSysNumber", "Order&&true").getString("results"));
        assertEquals("2", call(plugin, "getSysNumber", "Order&&false").getString("results"));
        assertEquals("0", call(plugin, "getSysNumber", "Invoice&&false").getString("results"));
    }

    @Test
    public void contextValuesAndTheirDefault() throws Exception {
        init();
        // The second array element is the default, which is returned while the key has never been
        // set.
        assertEquals("none", call(plugin, "getContextValue", new JSONArray().put("User").put("none")).getString("results"));
        call(plugin, "setContextValue", new JSONArray().put("User").put("ada"));
        assertEquals("ada", call(plugin, "getContextValue", new JSONArray().put("User").put("none")).getString("results"));
    }

    @Test
    public void importSqlRebuildsTablesAndKeepsRpsContext() throws Exception {
        init();
        execute("CREATE TABLE Customer (Old TEXT)", "CREATE TABLE RpsContext (Name TEXT)", "INSERT INTO RpsContext VALUES ('kept')");
        File script = new File(activity.getCacheDir(), "seed.sql");
        // The script starts with a UTF-8 byte order mark and a comment line, quotes names in
        // square brackets, and splits its blocks with GO lines; Customer already exists with a
        // different column, and RpsContext already holds a row.
        Files.write(script.toPath(), Arrays.asList("\uFEFF-- seed data",
                "CREATE TABLE [Customer] (", "[Id] TEXT PRIMARY KEY,", "[Name] TEXT", ")", "GO",
                "INSERT INTO [Customer] VALUES ('c1', 'Ada');", "INSERT INTO [Customer] VALUES ('c2', 'Bob');", "GO",
                "CREATE TABLE [RpsContext] (", "[Other] TEXT", ")", "GO",
                "CREATE INDEX [IX_Customer_Name] ON [Customer] ([Name])", "GO"), StandardCharsets.UTF_8);

        JSONObject statistics = call(plugin, "importSQL", "file://" + script.getAbsolutePath()).getJSONObject("results");
        // Only 1 table is counted although the script has two CREATE TABLE blocks, and
        // import_records is 1 although two rows arrive, both INSERTs sitting in one GO block.
        assertEquals(1, statistics.getInt("import_tables"));
        assertEquals(1, statistics.getInt("import_indexes"));
        assertEquals(1, statistics.getInt("import_records"));
        // Customer now has the script's columns, Id and Name, in place of Old.
        assertEquals("[{\"Id\":\"c1\",\"Name\":\"Ada\"},{\"Id\":\"c2\",\"Name\":\"Bob\"}]", rows("SELECT * FROM Customer ORDER BY Id").toString());
        // RpsContext keeps its old row and column, so the script's definition of that table was
        // not applied.
        assertEquals("[{\"Name\":\"kept\"}]", rows("SELECT * FROM RpsContext").toString());

        Files.write(script.toPath(), Arrays.asList("INSERT INTO [Customer] VALUES ('c3', 'Cy');", "GO",
                "INSERT INTO [NoSuchTable] VALUES (1);", "GO"), StandardCharsets.UTF_8);
        // The second script's first block is valid but its second names a missing table, so the
        // import reports failure.
        assertEquals("false", call(plugin, "importSQL", "file://" + script.getAbsolutePath()).getString("success"));
        // Customer still has two rows, so the valid insert of 'c3' was undone along with the
        // failing block.
        assertEquals(2, rows("SELECT * FROM Customer").length());
    }

    @Test
    public void copyDataFileCopiesIntoTheFilesFolderOnly() throws Exception {
        File source = new File(activity.getCacheDir(), "prices.csv");
        Files.write(source.toPath(), "a;1".getBytes(StandardCharsets.UTF_8));
        // Takes no init: the arguments are the source file URI and a subfolder below the app's
        // files folder, and the copy keeps the source file name.
        JSONObject copied = call(plugin, "copyDataFile", new JSONArray().put("file://" + source.getAbsolutePath()).put("master"));
        assertEquals("true", copied.getString("success"));
        assertEquals("a;1", new String(Files.readAllBytes(new File(activity.getFilesDir(), "master/prices.csv").toPath()), StandardCharsets.UTF_8));

        // A subfolder that climbs out of the files folder is refused with an error message.
        JSONObject refused = call(plugin, "copyDataFile", new JSONArray().put("file://" + source.getAbsolutePath()).put("../databases"));
        assertTrue(error(refused).startsWith("Target path is outside of the target folder"));
        // Nothing is written into the sibling databases folder when the copy is refused.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "databases/prices.csv").exists());
    }

    @Test
    public void encryptKeysTheDatabaseFile() throws Exception {
        init();
        execute("CREATE TABLE Item (Id TEXT)", "INSERT INTO Item VALUES ('a')");
        assertEquals("false", call(plugin, "getDbEncryptionEnabled", null).getString("results"));
        // The key contains a single quote, and encryption must still succeed with it.
        assertEquals("true", call(plugin, "encrypt", "s3cret'key").getString("success"));

        assertEquals("true", call(plugin, "getDbEncryptionEnabled", null).getString("results"));
        // The same connection can still read the data after encryption.
        assertEquals("[{\"Id\":\"a\"}]", rows("SELECT Id FROM Item").toString());
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(NgmDBAdapter.getDatabasePath(activity), NgmDBAdapter.DATABASE_NAME).toPath()), 15);
        // A plain SQLite file begins with the 15 ASCII bytes "SQLite format 3", so a different
        // header shows that the file on disk is now encrypted.
        assertNotEquals("SQLite format 3", new String(header, StandardCharsets.US_ASCII));
    }
}
