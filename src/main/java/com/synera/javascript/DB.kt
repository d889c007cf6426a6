/*
 * Keeps string values under unique string keys in one SQLite table: add writes or overwrites, get
 * reads one value, and delete removes a key.
 */
package com.synera.javascript

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The page's key-value store (addStorage, getStorage, deleteStorage).
 */
class DB(context: Context) : SQLiteOpenHelper(context, "synera.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE storage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun add(key: String, value: String) {
        // CONFLICT_REPLACE makes a second add of the same key replace its row, since key is the
        // primary key.
        writableDatabase.insertWithOnConflict(
            "storage",
            null,
            ContentValues().apply {
                put("key", key)
                put("value", value)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun get(key: String): String? =
        readableDatabase.rawQuery("SELECT value FROM storage WHERE key = ?", arrayOf(key)).use {
            // No matching row gives null; use closes the cursor either way.
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun delete(key: String) {
        writableDatabase.delete("storage", "key = ?", arrayOf(key))
    }
}
