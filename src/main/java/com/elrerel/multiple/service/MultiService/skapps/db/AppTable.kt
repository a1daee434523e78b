package com.elrerel.multiple.service.MultiService.skapps.db

/**
 * Table and column names of the app table, shared by AppDatabaseHelper and AppInfoDao.
 */
object AppTable {
    const val TABLE_NAME = "app_info"
    /** The row id, the 'id' column of the CREATE statement. */
    const val C_INDEX_ORDER = "id"
    const val C_APP_NAME = "app_name"
    const val C_RAW_NAME = "raw_name"
    const val C_ICON = "icon"
    const val C_APK_PATH = "apk_path"
    const val C_PACKAGE_NAME = "package_name"
    const val C_SORT_INDEX = "sort_index"
    const val C_INDENT = "indent"
    const val C_GROUP_ID = "group_id"
    const val C_GROUP_NAME = "group_name"
    const val C_CLONE_VERSION = "clone_version"
    const val C_VERSION_CODE = "version_code"
    const val C_VERSION_NAME = "version_name"
    const val C_SELECT = "selected"
}
