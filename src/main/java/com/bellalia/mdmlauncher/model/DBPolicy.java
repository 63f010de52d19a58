/*
 * Stores policies as JSON text in one SQLite table keyed by policy id, with JsonTools converting
 * between Policy objects and strings on every write and read. savePolicy and savePolicies write
 * rows, and savePolicies empties the table first. getPolicy, getAll and getPoliciesAsString each
 * read the JSON column through a cursor, skip empty values and parse the rest. The read methods
 * log and swallow exceptions and close the cursor in finally, so callers get null, an empty string
 * or partial text instead of an exception.
 */
package com.bellalia.mdmlauncher.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellalia.kiosk.commons.entities.policies.Policy;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.JsonTools;

/**
 * Each access goes through getReadableDatabase or getWritableDatabase on this helper, which
 * creates the table on first use and calls onUpgrade when DATABASE_VERSION is higher than the
 * stored version.
 */
public class DBPolicy extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION  = 1;

    // Database Name
    private static final String DATABASE_NAME = "policy_db";


    /**
     * These names are used by onCreate, the queries and the ContentValues keys; changing one only
     * affects a newly created database, since an existing file keeps its columns until
     * DATABASE_VERSION is raised.
     */
    private static final String TABLE_NAME   = "policies";
    private static final String POLICY_JSON_STR   = "POLICY_JSON_STR";
    private static final String POLICY_ID   = "POLICY_ID";

    static Logger log = LoggerFactory.getLogger(DBPolicy.class);

    public DBPolicy(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // POLICY_ID as primary key is what lets savePolicy's CONFLICT_REPLACE overwrite a policy
        // with the same id rather than add a second row.
        String CREATE_TABLE = "CREATE TABLE " +  TABLE_NAME + "( "
                + POLICY_ID + " TEXT PRIMARY KEY,"
                + POLICY_JSON_STR + " TEXT"
                + " )";

        db.execSQL(CREATE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        log.debug("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Any version change drops and recreates the table, so every stored policy is discarded;
        // nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create tables again
        onCreate(db);

    }


    /**
     * Returns the parsed policy, or null when no row has non-empty JSON or when the query or the
     * parse throws.
     */
    public Policy getPolicy(String policyId) {
        Policy policy = null;
        Cursor c = null;

        try {
            List<String> targetObjects = new ArrayList<String>();

            String selectQuery = MessageFormat.format("SELECT {0} FROM {1} WHERE {2}=?",POLICY_JSON_STR,TABLE_NAME,POLICY_ID );
            String[] selectionArgs = new String[] { policyId };


            // the local policy is whatever is stored, regardless of its id
            if(policyId.equalsIgnoreCase("local")) {
                // With no WHERE clause and null arguments every row is collected, and only the
                // first row the cursor returns is parsed, so with several stored policies the
                // result follows SQLite's row order.
                selectQuery = MessageFormat.format("SELECT {0} FROM {1} ",POLICY_JSON_STR, TABLE_NAME );
                selectionArgs = null;
            }

            c = this.getReadableDatabase().rawQuery(selectQuery, selectionArgs);


            // Null or empty JSON values are skipped, so such a row is treated like a missing one.
            if (c.moveToFirst()) {
                do {
                    String value = c.getString(c.getColumnIndex(POLICY_JSON_STR));
                    if (StringUtils.isNotEmpty(value)) {
                        targetObjects.add(value);
                    }
                } while (c.moveToNext());
            }



            if (targetObjects.size() == 0) {
                return null;
            }
            // For a specific id at most one row can match, because POLICY_ID is the primary key.
            String targetStr = targetObjects.get(0);

            policy = (Policy)JsonTools.get().StrToObj(targetStr,Policy.class);

            return policy;

        } catch (Exception ex) {
            log.error("",ex);

        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                    log.error("",ex);
                }
            }

        }
        return null;
    }

    /**
     * Serializes the policy and inserts it under getPolicyId(), replacing any row with that id;
     * serialization and database exceptions reach the caller.
     */
    public void savePolicy(Policy policy) throws  Exception {
        String valueStr = JsonTools.get().ObjToString(policy);
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();



        values.put(POLICY_ID, policy.getPolicyId());
        values.put(DBPolicy.POLICY_JSON_STR, valueStr);
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds a pretty-printed dump of every stored policy for logging, each preceded by a newline,
     * so two policies give "\n{...}\n{...}"; an empty table gives "" and an exception gives
     * whatever text was built before it.
     */
    public String getPoliciesAsString() {
        Cursor c = null;
        String response = "";
        try {
            List<String> targetObjects = new ArrayList<String>();


            String selectQuery = MessageFormat.format("SELECT {0} FROM {1}",POLICY_JSON_STR,TABLE_NAME);

            c = this.getReadableDatabase().rawQuery(selectQuery, null);


            if (c.moveToFirst()) {
                do {
                    String value = c.getString(c.getColumnIndex(POLICY_JSON_STR));
                    if (StringUtils.isNotEmpty(value)) {
                        targetObjects.add(value);
                    }
                } while (c.moveToNext());
            }


            if (targetObjects.size() == 0) {
                return "";
            }

            for(String item: targetObjects)
            {
                Policy policy = (Policy)JsonTools.get().StrToObj(item,Policy.class);


                //shorten the background bitmap hash in the output
                String temp=policy.getKioskGeneral().getBkBmpHash();
                // A blank hash is left as is; otherwise only its first 10 characters are kept,
                // e.g. "abcdefghijklmnop" becomes "abcdefghij...", and a shorter hash keeps all
                // its characters plus "...".
                if(StringUtils.isNotBlank(temp))
                    policy.getKioskGeneral().setBkBmpHash(StringUtils.substring(temp,0,10)+"..." );

                // The shortened hash exists only in this parsed copy; the stored JSON is not
                // changed.
                String policyStr = JsonTools.get().getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(policy);


                response += "\n" + policyStr;

            }

            return response;

        } catch (Exception ex) {
            log.error("",ex);

        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                    log.error("",ex);
                }
            }

        }
        return response;
    }


    public void printPolicies() {
        String policies = getPoliciesAsString();

        log.debug(policies);
    }

    /**
     * Replaces the stored set: all rows are deleted first, then each policy is saved in turn, and
     * one that fails to serialize or insert is logged and skipped while the rest are still
     * written.
     */
    public void savePolicies(List<Policy> policies) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);

        for (final Policy item : policies)
        {
            try {
                savePolicy(item);
            } catch (Exception e) {
                log.error("",e);
            }
        }
    }

    /**
     * Returns every stored policy with non-empty JSON, an empty list for an empty table, and null
     * if the query or any single parse throws, so one bad row discards the whole result.
     */
    public List<Policy> getAll() {
        Cursor cursor = null;
        List<Policy> entries = null;
        try {
            List<String> targetObjects = new ArrayList<String>();
            entries = new ArrayList<Policy>();

            String selectQuery = "SELECT POLICY_JSON_STR FROM "  + TABLE_NAME;

            cursor = this.getReadableDatabase().rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(cursor.getColumnIndex(POLICY_JSON_STR));
                    if(StringUtils.isNotEmpty(value)) {
                        targetObjects.add(value);
                    }
                } while (cursor.moveToNext());
            }

            for(String str: targetObjects) {
                Policy policy = (Policy)JsonTools.get().StrToObj(str,Policy.class);

                entries.add(policy);
            }


        } catch (Exception ex) {
            log.error("",ex);
            entries = null;
        } finally {

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    log.error("",ex);
                }
            }
        }

        return entries;
    }
}
