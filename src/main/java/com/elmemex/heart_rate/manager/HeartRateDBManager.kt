/*
 * Stores and reads heart-rate measurements in one SQLite table through a lazily created singleton.
 * Construction opens the database and then creates the table, so every public call runs after the
 * schema exists. Writes build SQL from a HeartRateBean, with dateTime as epoch milliseconds and
 * the state and feel enums stored by name. Reads take cursors from private query helpers and map
 * each row back to a bean through getHeartRate. They close the cursor in finally and log any
 * exception, keeping the rows read before it.
 */
package com.elmemex.heart_rate.manager

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.eLog
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.helper.DatabaseHelper
import java.util.Date

/**
 * 心率数据管理
 */
class HeartRateDBManager private constructor() {
    companion object {
        private const val databaseName = "heart_rate"
        private const val tabName = "heart_rate_data"

        /**
         * Built on first access; by lazy is synchronized by default, so concurrent first callers
         * share one instance.
         */
        val instance by lazy {
            HeartRateDBManager()
        }
    }

    /**
     * Version 1 with no cursor factory; because onUpgrade is empty, raising this number changes no
     * schema.
     */
    private val databaseHelper = DatabaseHelper(BaseConstant.application, databaseName, null, 1)
    val readDb: SQLiteDatabase? = databaseHelper.readableDatabase
    val writDb: SQLiteDatabase? = databaseHelper.writableDatabase

    init {
        createTable()
    }

    /**
     * 表数据结构
     *
     * dateTime  测量时间
     * heartbeat 心率
     * state     测量状态
     * feel      体感
     */
    private fun createTable() {
        // Column names match HeartRateBean property names because getHeartRate looks each column
        // up by property name.
        writDb?.execSQL("CREATE TABLE IF NOT EXISTS $tabName(dateTime DATETIME PRIMARY KEY,heartbeat INT,state CHAR(20),feel CHAR(20),minPulse INT,maxPulse INT,minHeartbeat INT,maxHeartbeat INT)")
    }

    /**
     * 插入
     */
    fun insert(heartRateBean: HeartRateBean) {
        // No column list is given, so the value order must follow createTable. State and feel are
        // inserted as quoted enum names. A duplicate dateTime breaks the primary key, and the
        // resulting execSQL exception is not caught here.
        writDb?.execSQL("INSERT INTO $tabName VALUES(${heartRateBean.dateTime.time},${heartRateBean.heartbeat},'${heartRateBean.state.name}','${heartRateBean.feel.name}',${heartRateBean.minPulse},${heartRateBean.maxPulse},${heartRateBean.minHeartbeat},${heartRateBean.maxHeartbeat})")
    }

    /**
     * 全查询
     */
    private fun queryAll(): Cursor? {
        return readDb?.rawQuery("SELECT * FROM $tabName", null)
    }

    /**
     * 按状态查询
     */
    private fun whereQuery(state: String): Cursor? {
        return readDb?.rawQuery("SELECT * FROM $tabName WHERE state='$state'", null)
    }

    /**
     * 按状态查询最后几条数据
     */
    private fun whereQueryLimit(state: String, limit: Int): Cursor? {
        // Returns the newest rows first; getLastItemsHeartRate reverses them into oldest-first
        // order.
        return readDb?.rawQuery("SELECT * FROM $tabName WHERE state='$state' ORDER BY dateTime DESC LIMIT $limit", null)
    }

    /**
     * 查询最后几条数据
     */
    private fun queryLastData(limit: Int): Cursor? {
        return readDb?.rawQuery("SELECT * FROM $tabName ORDER BY dateTime DESC LIMIT $limit", null)
    }

    /**
     * 删除
     */
    fun delete(heartRateBean: HeartRateBean) {
        // Matches on the bean's timestamp in milliseconds, which is the primary key, so at most
        // one row is removed.
        writDb?.execSQL("DELETE FROM $tabName WHERE ${heartRateBean.dateTime.time}==dateTime")
    }

    /**
     * 获取最后一组数据
     */
    fun getLastHeartRate(): HeartRateBean? {
        val cursor = queryLastData(1)
        try {
            // The query is limited to one row, so this loop body runs at most once; finally still
            // closes the cursor after the return.
            while (cursor != null && cursor.moveToNext()) {
                return getHeartRate(cursor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.message ?: "数据库")
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * 获取最后几组数据
     * 传空为全部
     */
    fun getLastItemsHeartRate(count: Int, state: HeartRateBean.State?): ArrayList<HeartRateBean> {
        // A null state searches all states, so count 3 with state null yields the three newest
        // rows of any state.
        val cursor = state?.let { whereQueryLimit(it.name, count) } ?: queryLastData(count)
        val list = arrayListOf<HeartRateBean>()
        try {
            while (cursor != null && cursor.moveToNext()) {
                list.add(getHeartRate(cursor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.message ?: "数据库")
        } finally {
            cursor?.close()
        }
        // Rows arrive newest first, and reversing them gives oldest first: timestamps 30, 20, 10
        // become 10, 20, 30.
        if (list.isNotEmpty()) {
            val reversed = list.reversed()
            list.clear()
            for (item in reversed) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * 所有数据
     */
    fun getAllHeartRate(): List<HeartRateBean> {
        val cursor = queryAll()
        val list = arrayListOf<HeartRateBean>()
        try {
            while (cursor != null && cursor.moveToNext()) {
                list.add(getHeartRate(cursor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.message ?: "数据库")
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * 心率测量数据
     */
    fun getStateHeartRate(state: HeartRateBean.State): List<HeartRateBean> {
        val cursor = whereQuery(state.name)
        val list = arrayListOf<HeartRateBean>()
        try {
            while (cursor != null && cursor.moveToNext()) {
                list.add(getHeartRate(cursor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.message ?: "数据库")
        } finally {
            cursor?.close()
        }
        return list
    }

    private fun getHeartRate(cursor: Cursor): HeartRateBean {
        val bean = HeartRateBean()
        // Each column index comes from a bean property name, so renaming a property breaks the
        // lookup unless the table column is renamed too.
        val heartbeat = cursor.getInt(cursor.getColumnIndex(HeartRateBean::heartbeat.name))
        val minPulse = cursor.getInt(cursor.getColumnIndex(HeartRateBean::minPulse.name))
        val maxPulse = cursor.getInt(cursor.getColumnIndex(HeartRateBean::maxPulse.name))
        val minHeartbeat = cursor.getInt(cursor.getColumnIndex(HeartRateBean::minHeartbeat.name))
        val maxHeartbeat = cursor.getInt(cursor.getColumnIndex(HeartRateBean::maxHeartbeat.name))
        val state = cursor.getString(cursor.getColumnIndex(HeartRateBean::state.name))
        val feel = cursor.getString(cursor.getColumnIndex(HeartRateBean::feel.name))
        // dateTime was inserted as epoch milliseconds, so getLong passed to Date restores the
        // original instant.
        val dateTime = cursor.getLong(cursor.getColumnIndex(HeartRateBean::dateTime.name))
        bean.heartbeat = heartbeat
        bean.minPulse = minPulse
        bean.maxPulse = maxPulse
        bean.minHeartbeat = minHeartbeat
        bean.maxHeartbeat = maxHeartbeat
        // valueOf throws for an unknown name; the caller's catch ends the loop and returns only
        // the rows read so far.
        bean.state = HeartRateBean.State.valueOf(state)
        bean.feel = HeartRateBean.Feel.valueOf(feel)
        bean.dateTime = Date(dateTime)
        return bean
    }
}
