/*
 * Keeps a key/value preference store backed by one SQLite table, with the rows also held in an
 * in-memory HashMap. GetInstance returns the single manager. Init must then supply a Context so
 * the open helper exists, and Open must run before any read or write so that m_database is set and
 * the map is refilled from the table. Insert and Replace update the map first and then the table,
 * ReplaceIntoMap touches only the map, and Select answers from the map and queries the table only
 * on a miss. Database errors are caught and reported through FlurryUtil rather than thrown to the
 * caller.
 */
package com.evdarix.tq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.HashMap;

public class DatabaseManager
{

    /**
     * Created lazily by GetInstance; the constructor refuses to run once it is set.
     */
    private static DatabaseManager     m_instance;

    private static final String        DATABASE_NAME = "TQDataBase";
    private static final String        PREFERENCES_TABLE = "PreferencesTable";

    private DatabaseOpenHelper         m_dbOpenHelper;
    private SQLiteDatabase             m_database;

    /**
     * In-memory copy of the table's Key/Value rows, refilled by loadValues on each Open and
     * written by Insert, Replace and ReplaceIntoMap.
     */
    private HashMap<String, String>     m_valuesMap = new HashMap<String, String>();
    
    private DatabaseManager()
    {
        if (null != m_instance)
        {
            throw new IllegalStateException("Already instantiated");
        }
    }
    
    /**
     * Must precede Open, which dereferences the helper created here.
     */
    public void Init(Context context)
    {
        m_dbOpenHelper = new DatabaseOpenHelper(context);
    }

    public static DatabaseManager GetInstance()
    {
        if (null == m_instance)
        {
            m_instance = new DatabaseManager();
        }

        return m_instance;
    }
    
    public void Open()
    {
        try
        {
            // On first use of the database file this triggers DatabaseOpenHelper.onCreate, which
            // creates the table.
            m_database = m_dbOpenHelper.getWritableDatabase();
            // Clearing first drops any map-only entries added with ReplaceIntoMap, so after
            // opening the map mirrors the table's rows.
            m_valuesMap.clear();
            loadValues();
        }
        catch (SQLiteException exception)
        {
            FlurryUtil.OnError("Error.",
                    "Database Open(): " + ExceptionUtil.GetStackTraceString(exception), DATABASE_NAME);
        }
    }
    
    public void Close()
    {
        // Closing leaves m_valuesMap intact, so Select still answers keys that are already cached.
        if ( m_database!= null && m_database.isOpen())
        {
            m_database.close();
        }
    }
    
    public void Insert(String key, String value)
    {
        // The map is written before the database, so the cached value stands even if the write
        // below throws.
        m_valuesMap.put(key, value);
        
        ContentValues cv = new ContentValues();
        cv.put("Key", key);
        cv.put("Value", value);
        try
        {
            // Adds a new row; since Key is UNIQUE, overwriting a key that is already stored is
            // what Replace is for.
            m_database.insert(PREFERENCES_TABLE, null, cv);
        }
        catch (RuntimeException exception)
        {
            FlurryUtil.OnError("Error.",
                    "Database Insert exception " + ExceptionUtil.GetStackTraceString(exception), DATABASE_NAME);
        }
    }
    
    public void Replace(String key, String value)
    {
        m_valuesMap.put(key, value);
        
        ContentValues cv = new ContentValues();
        cv.put("Key", key);
        cv.put("Value", value);
        try
        {
            // replace performs INSERT OR REPLACE, so the UNIQUE constraint on Key makes the new
            // row supersede any existing row with the same key.
            m_database.replace(PREFERENCES_TABLE, null, cv);
        }
        catch (RuntimeException exception)
        {
            FlurryUtil.OnError("Error.",
                    "Database Replace exception " + ExceptionUtil.GetStackTraceString(exception), DATABASE_NAME);
        }
    }
    
    /**
     * Changes only the cached value; nothing reaches the table, and the next Open discards it.
     */
    public void ReplaceIntoMap(String key, String value)
    {
        m_valuesMap.put(key, value);
    }
    
    /**
     * Returns null when the key is neither cached nor stored, or when the query throws.
     */
    public String Select(String key)
    {
        String value = m_valuesMap.get(key);
        
        if(null == value)
        {
            Cursor cursor = null;
            try
            {
                // The key is bound as a selection argument rather than spliced into the SQL text.
                cursor = m_database.query(PREFERENCES_TABLE, new String[] { "Value" }, "Key=?", new String[] { key }, null, null, null);
            }
            catch (RuntimeException exception)
            {
                FlurryUtil.OnError("Error.",
                        "Database Select exception " + ExceptionUtil.GetStackTraceString(exception), DATABASE_NAME);
            }
            if ((cursor != null) && cursor.moveToFirst())
            {
                // A value read here is returned but not added to m_valuesMap, so later misses for
                // the same key query the table again.
                value = cursor.getString(0);
            }
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        
        return value;
    }

    private void loadValues()
    {
        Cursor cursor = null;
        try
        {
            // The single projection string expands to the two columns Key and Value, read below as
            // indexes 0 and 1.
            cursor = m_database.query(PREFERENCES_TABLE, new String[] { "Key,Value" }, null, null, null, null, null);
        }
        catch (RuntimeException exception)
        {
            FlurryUtil.OnError("Error.",
                    "Database loadValues() Select exception " + ExceptionUtil.GetStackTraceString(exception), DATABASE_NAME);
        }
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                m_valuesMap.put(cursor.getString(0), cursor.getString(1));
            }
        }
        
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper
    {

        public DatabaseOpenHelper(Context context)
        {
            // Schema version 1; SQLiteOpenHelper calls onUpgrade only when this number is raised
            // above the stored one.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase dataBase)
        {
            try
            {
                // Key is UNIQUE and both columns are NOT NULL, so the table cannot hold a null
                // value or two rows for one key.
                dataBase.execSQL("CREATE TABLE " + PREFERENCES_TABLE + " (Key TEXT NOT NULL UNIQUE, Value TEXT NOT NULL);");
            }
            catch (SQLException sqlException)
            {
                FlurryUtil.OnError("Error.",
                        "Database onCreate " + ExceptionUtil.GetStackTraceString(sqlException), DATABASE_NAME);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
