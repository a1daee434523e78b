/*
 * Creates and upgrades the single SQLite table that stores cloned app rows, and exposes one lazily
 * built helper for the whole process. Table and column names come from AppTable, and AppInfoDao
 * opens its database through instance.
 */
package com.elrerel.multiple.service.MultiService.skapps.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.elrerel.multiple.service.MultiService.skapps.App

class AppDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "db_app", null, 102) {

    private val dropTableSql = "DROP TABLE ${AppTable.TABLE_NAME};"
    private val createTableSql =
            "CREATE TABLE IF NOT EXISTS ${AppTable.TABLE_NAME}('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
                    "${AppTable.C_APP_NAME} VARCHAR, " +
                    "${AppTable.C_RAW_NAME} VARCHAR, " +
                    "${AppTable.C_ICON} VARCHAR, " +
                    "${AppTable.C_APK_PATH} VARCHAR, " +
                    "${AppTable.C_PACKAGE_NAME} VARCHAR, " +
                    "${AppTable.C_SORT_INDEX} INTEGER, " +
                    "${AppTable.C_INDENT} INTEGER, " +
                    "${AppTable.C_GROUP_ID} INTEGER, " +
                    "${AppTable.C_CLONE_VERSION} INTEGER, " +
                    "${AppTable.C_VERSION_CODE} INTEGER, " +
                    "${AppTable.C_VERSION_NAME} VARCHAR, " +
                    "${AppTable.C_SELECT} INTEGER, " +
                    "${AppTable.C_GROUP_NAME} VARCHAR);"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createTableSql)
    }

    /**
     * Any upgrade drops the table and rebuilds it empty, so every stored clone row, name, sort
     * index and selection is lost; onCreate stays the only place that builds the schema.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(dropTableSql)
        onCreate(db)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so threads racing on first use share one helper,
         * built from App.instance.
         */
        val instance: AppDatabaseHelper by lazy {
            AppDatabaseHelper(App.instance)
        }
    }
}
