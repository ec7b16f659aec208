/*
 * Wraps SQLiteOpenHelper, passing every constructor argument straight through; both lifecycle
 * hooks are empty, so callers create their own tables.
 */
package com.elmemex.heart_rate.helper

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 数据库帮助类
 */
class DatabaseHelper(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int,
        errorHandler: DatabaseErrorHandler? = null
) : SQLiteOpenHelper(context, name, factory, version, errorHandler) {

    /**
     * Creates nothing; HeartRateDBManager issues its own CREATE TABLE IF NOT EXISTS after opening.
     */
    override fun onCreate(db: SQLiteDatabase?) {
    }

    /**
     * Does nothing, so a version bump leaves existing tables and rows untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
