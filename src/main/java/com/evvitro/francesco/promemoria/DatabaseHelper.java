/*
 * Stores reminders in one SQLite table (name, repeat, time and date as text, keyed by an integer
 * id) and offers insert, update, lookup, delete and wipe operations on it. The constructor opens
 * the database once, and every method then works on that single handle until close is called, so
 * the helper must be built before any other call and not used after close. Each insert also writes
 * a preference entry keyed by the new row id. Names may carry a prefix ending in "@#", and the
 * lookup methods match either the whole name or the text after that marker.
 */
package com.evvitro.francesco.promemoria;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"JavadocBlankLines", "JavadocBlankLines", "ConstantConditions", "WeakerAccess", "FieldCanBeLocal"})
/**
 * Database Helper class
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "sezione1.db";
    // Raising this number makes onUpgrade drop and recreate the table, so every stored reminder is
    // lost on that upgrade.
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "person_table";
    // As INTEGER PRIMARY KEY this column is the SQLite rowid, so insert assigns it when the values
    // leave it out; "_id" is also the column name Android cursor adapters require.
    private static final String ELEMENTO_ID = "_id";
    private static final String ELEMENTO_NOME = "person_name";
    private static final String ELEMENTO_RIPETI = "person_ripeti";
    private static final String ELEMENTO_DATA = "person_data";
    private static final String ELEMENTO_ORA = "person_ora";

    private final static String TAG = DatabaseHelper.class.getSimpleName();

    private SQLiteDatabase database;
    public Context context;

    public static class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order in the table is id, name, repeat, time, date, the positions that
            // CustomCursorAdapter reads; the insert and update methods address columns by name.
            final String createStatement = "CREATE TABLE "
                    + TABLE_NAME + "( "
                    + ELEMENTO_ID + " INTEGER PRIMARY KEY, "
                    + ELEMENTO_NOME + " TEXT,"
                    + ELEMENTO_RIPETI + " TEXT,"
                    + ELEMENTO_ORA + " TEXT," + ELEMENTO_DATA
                    + " TEXT )";

            db.execSQL(createStatement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public SharedPreferences prefs;

    public DatabaseHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(context);
        // getWritableDatabase opens the file and runs onCreate or onUpgrade first when the file is
        // new or its version differs; the handle returned by the following getReadableDatabase is
        // the one kept and used by the write methods too.
        database = databaseOpenHelper.getWritableDatabase();
        database = databaseOpenHelper.getReadableDatabase();
        this.context = context;
    }

    // After this every other method works on a closed handle and fails, so a new DatabaseHelper is
    // needed to go on.
    public void close() {
        database.close();
    }

    // Inserisce gli elementi

    long insertData(String nome, String ora, String data, String ripeti) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ELEMENTO_NOME, nome);
        contentValues.put(ELEMENTO_ORA, ora);
        contentValues.put(ELEMENTO_DATA, data);
        contentValues.put(ELEMENTO_RIPETI, ripeti);
        // insert returns the new row id, or -1 when the row could not be written, in which case
        // the key below becomes "nextalarm-1"; the first row in an empty table gets id 1 and key
        // "nextalarm1".
        long l =database.insert(TABLE_NAME, null, contentValues);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the value is readable right after insertData returns.
        prefs.edit().putLong("nextalarm"+String.valueOf(l),9000000000000000001L).apply();
        return l;
    }

    // Modifica gli elementi
    public boolean ordina(long _id, String nome) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ELEMENTO_NOME, nome);
        // The long id is joined straight into the where clause; true means at least one row had
        // that id, and a missing id gives false with nothing changed.
        return database.update(TABLE_NAME, initialValues, ELEMENTO_ID + "=" + _id, null) > 0;
    }

    // Modifica gli elementi
    public boolean modifica(long _id,String nome,String ora,String data,String ripeti) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ELEMENTO_NOME, nome);
        initialValues.put(ELEMENTO_ORA, ora);
        initialValues.put(ELEMENTO_DATA, data);
        initialValues.put(ELEMENTO_RIPETI, ripeti);
        // Every column but the id is overwritten, so a null argument stores SQL NULL in that
        // column.
        return database.update(TABLE_NAME, initialValues, ELEMENTO_ID + "=" + _id, null) > 0;
    }

    // Ricerca presenza dello stesso elemento, anche dopo che ordina ha scritto "<nextalarm>@#nome"
    public boolean Exists(String searchItem) {
        String[] columns = {ELEMENTO_NOME};
        // A negative substr start counts from the end: for "Gym" (length 3) it takes the last 5
        // characters, so "7@#Gym" yields "@#Gym", equal to '@#' || 'Gym', while a plain "Gym" row
        // matches the first test; || binds tighter than =, so the whole concatenation is compared.
        String selection = ELEMENTO_NOME + " =? OR substr(" + ELEMENTO_NOME + ", -length(?) - 2) = '@#' || ?";
        String[] selectionArgs = {searchItem, searchItem, searchItem};
        String limit = "1";

        Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, limit);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    // Cancella l'elemento
    public void cancella(int id) {
        String where = "_id=?";
        String[] whereArgs = { Integer.toString(id) };
        // An id with no row deletes nothing and raises no error; the deleted-row count is
        // discarded.
        database.delete(TABLE_NAME, where, whereArgs);
    }

    // Carica gli elementi
    public Cursor fetchRemindersByName(String inputText) throws SQLException {
        // String.valueOf, since Log.w with a null message would throw before the null branch below.
        Log.w(TAG, String.valueOf(inputText));
        Cursor mCursor;
        // An empty filter returns every row; otherwise names containing the text after the
        // "<nextalarm>@#" prefix that ordina writes (or anywhere, without one) match, and LIKE is
        // case-insensitive only for ASCII letters.
        if (inputText == null || inputText.length() == 0) {
            mCursor = database.query(TABLE_NAME,
                    new String[]{ELEMENTO_ID, ELEMENTO_NOME},
                    null, null, null, null, ELEMENTO_NOME + " COLLATE NOCASE ASC;",null);

        } else {
            // Example with filter "Gym": "Gym class" matches the first clause, "4@#Gym" is kept
            // out of the first by its marker but matches the second, and filter "4" finds neither,
            // since text before the marker is ignored.
            mCursor = database.query(true, TABLE_NAME,
                    new String[]{ELEMENTO_ID, ELEMENTO_NOME},
                    "(" + ELEMENTO_NOME + " like ? and " + ELEMENTO_NOME + " not like '%@#%') or " + ELEMENTO_NOME + " like ?",
                    new String[]{"%" + inputText + "%", "%@#%" + inputText + "%"},
                    null, null, ELEMENTO_NOME + " COLLATE NOCASE ASC;", null);
        }
        if (mCursor != null) {
            // The cursor comes back on its first row, or past the end when nothing matched, so
            // callers check getCount before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    Cursor caricatutto() {

        // Unlike fetchRemindersByName this returns every column, sorted by name with ASCII case
        // ignored.
        Cursor mCursor = database.query(TABLE_NAME, null, null, null, null, null,ELEMENTO_NOME + " COLLATE NOCASE",null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public void eliminatutteletabelle() {
        // Query to get all tables from the database
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor cursor = database.rawQuery(query, null);
        List<String> tables = new ArrayList<>();

        // Iterate through the cursor and add table names to the list
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            tables.add(tableName);
        }
        // Names are gathered and the cursor closed before any DROP runs, so the schema is not
        // changed while sqlite_master is still being read.
        cursor.close();

        // Drop all tables except specified table
        for (String tableName : tables) {
            // The reminder table is kept so its definition survives; only its rows are removed
            // afterwards.
            if (!tableName.equals(TABLE_NAME)) {
                String dropQuery = "DROP TABLE IF EXISTS " + tableName;
                database.execSQL(dropQuery);
            }
        }

        // Empty the preserved table
        eliminatutto();
    }

    private void eliminatutto(){
        // DELETE without a where clause empties the table but keeps its definition; the
        // "nextalarm" preference keys written by insertData are left in place.
        database.execSQL("delete from "+ TABLE_NAME);
    }

}
