/*
 * Reads and writes clone-app rows in the table built by AppDatabaseHelper, turning them into the
 * list items the UI shows. Every method holds this object's monitor, so calls from different
 * threads run one at a time on one shared writable connection. getAllApps rebuilds a flat list of
 * top-level apps and groups from the stored sort order. insertApp, findAppId and
 * findFirstGapVersion together add a clone with a free clone number and return its row key. The
 * update and delete methods change one row by key or all rows of a package.
 */
package com.elrerel.multiple.service.MultiService.skapps.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.BaseItem
import com.elrerel.multiple.service.MultiService.skapps.items.GroupItem
import com.elrerel.multiple.service.MultiService.skapps.items.WhiteListItem

object AppInfoDao {

    /**
     * Opened on first use and not closed here; the writable handle also serves every read.
     */
    private val db: SQLiteDatabase by lazy {
        AppDatabaseHelper.instance.writableDatabase
    }

    /**
     * Walks rows in sort order and builds the list in one pass; group rows are folded into the
     * GroupItem opened just before them, so the returned list holds AppItems and GroupItems side
     * by side.
     */
    fun getAllApps() = synchronized(this) {

        val sqlApps =
                "SELECT * FROM ${AppTable.TABLE_NAME} ORDER BY ${AppTable.C_SORT_INDEX}, ${AppTable.C_INDENT} "
        val cursor = db.rawQuery(sqlApps, null)

        val dataList = mutableListOf<BaseItem>()
        // Holds the group id of the group being filled; starting at -1 means the first row with a
        // positive group id opens a new group.
        var currentDepth = -1
        var currentGroupItem: GroupItem? = null


        while (cursor.moveToNext()) {
            // The row id goes into AppItem.id; updateSelected later uses it.
            val index = cursor.getInt(cursor.getColumnIndex(AppTable.C_INDEX_ORDER))
            val version = cursor.getInt(cursor.getColumnIndex(AppTable.C_CLONE_VERSION))
            val appName = cursor.getString(cursor.getColumnIndex(AppTable.C_APP_NAME))
            val rawName = cursor.getString(cursor.getColumnIndex(AppTable.C_RAW_NAME))
            val icon = cursor.getString(cursor.getColumnIndex(AppTable.C_ICON))
            val position = cursor.getInt(cursor.getColumnIndex(AppTable.C_SORT_INDEX))
            val indent = cursor.getInt(cursor.getColumnIndex(AppTable.C_INDENT))
            val apkPath = cursor.getString(cursor.getColumnIndex(AppTable.C_APK_PATH))
            val packageName = cursor.getString(cursor.getColumnIndex(AppTable.C_PACKAGE_NAME))
            val groupId = cursor.getInt(cursor.getColumnIndex(AppTable.C_GROUP_ID))
            val groupName = cursor.getString(cursor.getColumnIndex(AppTable.C_GROUP_NAME))
            val versionCode = cursor.getInt(cursor.getColumnIndex(AppTable.C_VERSION_CODE))
            val versionName = cursor.getString(cursor.getColumnIndex(AppTable.C_VERSION_NAME))

            var isSelected = false
            //判断是否有选择一键清理列-->应该不会出现拿不到下标的问题
            if (cursor.getColumnIndex(AppTable.C_SELECT) != -1) {
                isSelected = cursor.getInt(cursor.getColumnIndex(AppTable.C_SELECT)) == 1
            }

            // Group id 0 marks a top-level app, which keeps its sort index as its position.
            if (groupId == 0) {
                val appInfo = AppItem()
                appInfo.id = index
                appInfo.name = appName
                appInfo.rawName = rawName
                appInfo.position = position
                appInfo.iconPath = icon
                appInfo.packageName = packageName
                appInfo.apkPath = apkPath
                appInfo.cloneCount = version
                appInfo.versionCode = versionCode
                appInfo.versionName = versionName
                appInfo.isSelected = isSelected

                dataList.add(appInfo)
            } else {
                // A row joins the open group only when its group id equals the last one seen, so
                // group members must follow the group's first row in sort order; their position is
                // their indent inside the group.
                if (currentDepth == groupId) {
                    val appInfo = AppItem()
                    appInfo.id = index
                    appInfo.name = appName
                    appInfo.rawName = rawName
                    appInfo.position = indent
                    appInfo.iconPath = icon
                    appInfo.packageName = packageName
                    appInfo.apkPath = apkPath
                    appInfo.cloneCount = version
                    appInfo.isSelected = isSelected
                    // Not null here, because currentDepth only matches a group id after the branch
                    // below has opened that group.
                    currentGroupItem!!.apps.add(appInfo)
                } else {
                    // The row that opens a group yields only the GroupItem, with that row's sort
                    // index and group name. Example: rows (sort 0, group 0), (sort 1, group 3,
                    // indent 0), (sort 1, group 3, indent 1) give [app, group 3 holding one app].
                    val groupItem = GroupItem()
                    groupItem.position = position
                    groupItem.depth = groupId
                    groupItem.groupName = groupName
                    dataList.add(groupItem)

                    currentDepth = groupId
                    currentGroupItem = groupItem
                }
            }
        }

        cursor.close()
        dataList
    }

    /**
     * With distinct set to true, rows that share package, raw name and icon collapse into one
     * WhiteListItem, so several clones of an app appear once; without an order clause, the row
     * order is not fixed.
     */
    fun getDistinctApps() = synchronized(this) {
        val packageInfoList = mutableListOf<WhiteListItem>()
        val cursor = db.query(
                true, AppTable.TABLE_NAME,
                arrayOf(
                        AppTable.C_PACKAGE_NAME, AppTable.C_RAW_NAME, AppTable.C_ICON
                ),
                null,
                null,
                null,
                null,
                null,
                null
        )

        while (cursor.moveToNext()) {
            val packageName = cursor.getString(cursor.getColumnIndex(AppTable.C_PACKAGE_NAME))
            val appName = cursor.getString(cursor.getColumnIndex(AppTable.C_RAW_NAME))
            val icon = cursor.getString(cursor.getColumnIndex(AppTable.C_ICON))

            packageInfoList.add(WhiteListItem(icon, appName, packageName))
        }

        cursor.close()

        packageInfoList
    }

    /**
     * Writes the item's fields as a new row and returns the new row's key, or -1 if it cannot be
     * found again.
     */
    fun insertApp(appInfo: AppItem) = synchronized(this) {

        val cv = ContentValues()
        cv.put(AppTable.C_APP_NAME, appInfo.name)
        // Raw name gets the same initial name, so it keeps it after updateNameById changes only
        // the display name.
        cv.put(AppTable.C_RAW_NAME, appInfo.name)
        cv.put(AppTable.C_PACKAGE_NAME, appInfo.packageName)
        cv.put(AppTable.C_SORT_INDEX, appInfo.position)
        cv.put(AppTable.C_APK_PATH, appInfo.apkPath)
        cv.put(AppTable.C_ICON, appInfo.iconPath)
        cv.put(AppTable.C_CLONE_VERSION, appInfo.cloneCount)
        cv.put(AppTable.C_VERSION_CODE, appInfo.versionCode)
        cv.put(AppTable.C_VERSION_NAME, appInfo.versionName)
        cv.put(AppTable.C_SELECT, if (appInfo.isSelected) 1 else 0)
        // The value returned by insert is not used; the key is read back by package and clone
        // version, and findAppId takes the same monitor again, which works because the lock is
        // reentrant.
        db.insert(AppTable.TABLE_NAME, null, cv)

        //获取刚插入的id
        findAppId(appInfo.packageName, appInfo.cloneCount)
    }

    /**
     * Returns the first column of the first row matching package and clone version, or -1 when
     * none match; if several rows match, which one comes first is not fixed.
     */
    fun findAppId(packageName: String, version: Int) = synchronized(this) {
        var id = -1
        // The Int version is written into the SQL text, while the package name is passed as a
        // bound argument.
        val cursor = db.rawQuery(
                "SELECT ${AppTable.C_INDEX_ORDER} FROM ${AppTable.TABLE_NAME} WHERE ${AppTable.C_PACKAGE_NAME} = ? AND ${AppTable.C_CLONE_VERSION} = $version",
                arrayOf(packageName)
        )
        if (cursor.moveToNext()) {
            id = cursor.getInt(0)
        }
        cursor.close()
        id
    }

    /**
     * 查找某个包名下从0开始的第一个空缺的副本版本号
     * 比如已有0,1,2,3的副本，第一个空缺的值是4
     *
     * @param packageName 包名
     * @return 缺省序号
     */
    fun findFirstGapVersion(packageName: String) = synchronized(this) {
        var version = 0
        val cursor = db.rawQuery(
                "select ${AppTable.C_CLONE_VERSION} from ${AppTable.TABLE_NAME} where ${AppTable.C_PACKAGE_NAME} = ? order by ${AppTable.C_CLONE_VERSION}",
                arrayOf(packageName)
        )

        val list = ArrayList<Int>()
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0))
        }
        cursor.close()

        if (list.isEmpty()) {
            version = 0
        } else {
            // The versions come back sorted ascending; if the largest equals the last index, as in
            // [0,1,2], they fill 0 to size-1 when none repeat, so size is the gap.
            if (list.last() == list.lastIndex) {
                // 版本从0开始连续，第一个空缺的值就是数量
                version = list.size
            } else {
                // Otherwise the first position whose value differs from its index is the gap:
                // [0,1,3] gives 2 and [2,5] gives 0.
                var count = -1
                for (index in list) {
                    count++
                    if (count != index) {
                        version = count;
                        break
                    }
                }
            }
        }
        version
    }

    fun deleteById(id: Int) {
        synchronized(this) {
            db.delete(AppTable.TABLE_NAME, "${AppTable.C_INDEX_ORDER} = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Removes every clone row of the package in one statement.
     */
    fun deleteByPackage(packageName: String) {
        synchronized(this) {
            db.delete(AppTable.TABLE_NAME, "${AppTable.C_PACKAGE_NAME} = ?", arrayOf(packageName))
        }
    }

    fun updateSortIndex(id: Int, sortIndex: Int) {
        synchronized(this) {
            val contentValues = ContentValues().apply {
                put(AppTable.C_SORT_INDEX, sortIndex)
            }
            db.update(AppTable.TABLE_NAME, contentValues, "${AppTable.C_INDEX_ORDER} = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Matches on package name, so every clone of the app gets the new apk path and version.
     */
    fun updateVersionByPackage(appInfo: AppItem) {
        synchronized(this) {
            val contentValues = ContentValues().apply {
                put(AppTable.C_APK_PATH, appInfo.apkPath)
                put(AppTable.C_VERSION_CODE, appInfo.versionCode)
                put(AppTable.C_VERSION_NAME, appInfo.versionName)
            }
            db.update(AppTable.TABLE_NAME, contentValues, "${AppTable.C_PACKAGE_NAME} = ?", arrayOf(appInfo.packageName))
        }
    }

    /**
     * Only the display name changes; the raw name keeps the name given at insert.
     */
    fun updateNameById(id: Int, name: String) {
        synchronized(this) {
            val contentValues = ContentValues().apply {
                put(AppTable.C_APP_NAME, name)
            }
            db.update(AppTable.TABLE_NAME, contentValues, "${AppTable.C_INDEX_ORDER} = ?", arrayOf(id.toString()))
        }
    }

    //更新一键清理展示数据
    fun updateSelected(data: AppItem) {
        // Stored as 1 or 0 to match getAllApps, which treats only 1 as selected.
        synchronized(this) {
            val contentValues = ContentValues().apply {
                put(AppTable.C_SELECT, if (data.isSelected) 1 else 0)
            }
            // id carries the row id, as loaded in getAllApps.
            db.update(AppTable.TABLE_NAME, contentValues, "${AppTable.C_INDEX_ORDER} = ?", arrayOf(data.id.toString()))
        }
    }

    /**
     * 计算一个包名的克隆个数
     */
    fun countByPackage(packageName: String) = synchronized(this) {
        var count = 0
        // count skips rows whose clone version is NULL; with no matching rows it yields 0, which
        // is also the default if the cursor has no row.
        db.rawQuery(
                "select count(${AppTable.C_CLONE_VERSION}) from ${AppTable.TABLE_NAME} where ${AppTable.C_PACKAGE_NAME} = ?",
                arrayOf(packageName)
        ).apply {
            if (moveToNext()) {
                count = getInt(0)
            }
            close()
        }
        count
    }
}
