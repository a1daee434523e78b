/*
 * Keeps the home grid of added apps in one process-wide list, appItems, where each page holds
 * AppPagerAdapter.SIZE slots and empty slots are spacer wrappers. The list is built lazily from
 * AppInfoDao rows: refreshRawItems first drops packages no longer installed and records newer
 * versions, then padToGridItems fills the gaps. addModels, removeItem, swapItems, moveItem and
 * loadInstalledApps change the in-memory list on the calling thread first. Icon files, inserts and
 * sort indices then reach the database through ThreadUtils jobs, so the list can run ahead of the
 * stored rows. addModels and removeItem report to dataListener, which must be assigned before they
 * run. The lazy appsInstalledOutside scan lists candidate apps from the package manager, and
 * whiteList falls back to it.
 */
package com.elrerel.multiple.service.MultiService.skapps.business

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.AdapterView
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppPagerAdapter
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.BaseItem
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo
import com.elrerel.multiple.service.MultiService.skapps.items.SpacerItem
import com.elrerel.multiple.service.MultiService.skapps.util.DrawableToBitmap
import com.elrerel.multiple.service.MultiService.skapps.util.Md5Hasher
import com.elrerel.multiple.service.MultiService.skapps.util.PathManager
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.util.ThreadUtils
import com.elrerel.multiple.service.MultiService.skapps.util.AppInfoHolder
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.ListHelper
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.Position
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

object AppListManager {

    interface EventListener {
        fun onItemLongClick(
            page: Int,
            parent: AdapterView<*>,
            itemView: View,
            position: Int
        )

        fun onCreateShortcut(item: AppItem)
        fun onRename(item: AppItem, page: Int)

        fun onItemClick(
            page: Int,
            parent: AdapterView<*>,
            itemView: View,
            position: Int
        )
    }

    /**
     * Receives grid changes: addModels calls onDataChanged once after all models are placed, and
     * removeItem calls onItemUpdated with the app that left and whether the trailing page was
     * dropped.
     */
    interface DataListener {
        fun onDataChanged()

        fun onItemUpdated(item: AppItem, lastPageRemoved: Boolean)
    }

    /**
     * Both are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException; addModels and removeItem both read dataListener.
     */
    lateinit var eventListener: EventListener
    lateinit var dataListener: DataListener

    /** Set by a launch; the home screen asks for one more interstitial when it restarts. */
    var pendingRefresh = false

    /**
     * Changed only through setInitialized; inside this object it is read only by isInitialized.
     */
    private var initialized = false

    val isInitialized: Boolean
        get() = initialized

    fun setInitialized(value: Boolean) {
        initialized = value
    }


    /**
     * The saved choice, an empty one included, once one was saved; else every outside app starts
     * as false. Reading this list then forces the package scan in appsInstalledOutside.
     */
    val whiteList: HashMap<String, Boolean> by lazy {
        (PreferenceStore.getAll("white_list").takeIf { it.isNotEmpty() || PreferenceStore.getBoolean("white_list_saved", false) } as HashMap<String, Boolean>?) ?: appsInstalledOutside.associate { it.packageName to false } as HashMap<String, Boolean>
    }

    /**
     * Computed once on first read, so apps installed or removed later are not seen for the rest of
     * the process. A package qualifies when it is installed, is not the package held by
     * AppInfoHolder.PackageNameHolder, and either is in the fixed list below or has a non-system
     * launcher activity.
     */
    val appsInstalledOutside: List<LocalAppInfo> by lazy {
        val pm = App.instance.packageManager

        val excludePackages = listOf(AppInfoHolder.PackageNameHolder.packageName)


        val mainIntent = Intent()
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        mainIntent.setAction(Intent.ACTION_MAIN)

        val resolveInfo = pm.queryIntentActivities(
            mainIntent,
            PackageManager.GET_RESOLVED_FILTER
        )

        // launchable packages that are not system apps
        val nonSystemApps = resolveInfo
            .filterNot { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM }
            .map { it.activityInfo.packageName }

        // The fixed names get no system-flag check, so one of them qualifies even as a system app;
        // the set also merges duplicates from packages with several launcher activities.
        val targetPackageNames: HashSet<String> = HashSet<String>().also {
            it.addAll(
                arrayListOf(
                    "com.whatsapp",
                    "com.facebook.katana",
                    "com.facebook.mlite",
                    "com.instagram.android",
                    "com.snapchat.android",
                    "com.facebook.orca",
                    "com.tumblr"
                )
            )
            it.addAll(nonSystemApps)
        }

        val installedPackages = pm.getInstalledPackages(0)

        // Filtering the installed list drops fixed names that are not installed and yields one
        // entry per package.
        installedPackages
            .filter { (!excludePackages.contains(it.packageName)) && targetPackageNames.contains(it.packageName) }
            .map {
                LocalAppInfo(
                    it.packageName, it.applicationInfo.loadIcon(pm),
                    it.applicationInfo.publicSourceDir,
                    it.applicationInfo.loadLabel(pm).toString(),
                    it.versionCode, it.versionName)
            }
    }

    /**
     * The first read loads every stored row on the calling thread and queues the DB cleanup from
     * refreshRawItems. padToGridItems needs these rows in ascending position order.
     */
    val appItems: MutableList<ItemWrapper> by lazy {
        padToGridItems(refreshRawItems(AppInfoDao.getAllApps()))
    }

    /**
     * Expects items sorted by ascending position. Gaps are filled with spacers, a blank first
     * slot included. Example: positions 0 and 3 give item, spacer, spacer, item, and then 8 trailing
     * spacers bring the list to 12.
     */
    private fun padToGridItems(list: List<BaseItem>): MutableList<ItemWrapper> {
        // In the trailing padding, spacer numbers are offsets within the last page, not list
        // indices. With 14 items and SIZE 12, spacers 2 to 11 are added, for 24 entries.
        val items = ArrayList<ItemWrapper>()
        var prev = -1

        // If a position is not above the previous one, the gap range is empty and the item is
        // appended directly, so its list index no longer equals its position.
        for (curr in list) {

            // add empty items between
            (prev + 1 until curr.position).forEach { i ->
                items.add(ItemWrapper(SpacerItem(i)))
            }

            items.add(ItemWrapper(curr) )
            prev = curr.position
        }

        // a row has 12 columns, so add the remaining empty items
        if (items.size % AppPagerAdapter.SIZE != 0) {
            (items.size % AppPagerAdapter.SIZE until AppPagerAdapter.SIZE).forEach { i -> items.add(ItemWrapper(SpacerItem(i))) }
        }

        return items
    }

    // put each model into the first empty slot, or append it
    fun addModels(models: List<LocalAppInfo>) {
        models.forEach { app ->
            // find first empty
            val items = appItems
            // The search covers the whole list, so a gap on an earlier page is filled before
            // anything is appended. Two models in one call take the first two spacers in list
            // order.
            var targetIdx = items.indexOfFirst { it.isSpacer }

            val item = AppItem(app)
            item.cloneCount = VirtualInstaller.prepareUserId(item.packageName)

            if (targetIdx == -1) {
                items.add(ItemWrapper(item))
                targetIdx = items.size - 1
            } else {
                items[targetIdx] = ItemWrapper(item)
            }

            // position is the global list index, so an appended item gets the list size minus one.
            item.position = targetIdx
            // The position is set now, but the icon file and the DB insert run later in the
            // background. id is therefore not yet assigned when onDataChanged fires.
            ThreadUtils.executeBlock {
                // The file is named by the MD5 of the package name, so an icon already written for
                // the package is reused and never rewritten, even after the app's icon changes.
                val iconPath: String =
                    PathManager.tmpDir + Md5Hasher.md5(app.packageName)

                val iconFile = File(iconPath)
                if (!iconFile.exists()) {
                    val drawable = app.drawable
                    if (drawable is BitmapDrawable) {
                        FileOutputStream(iconFile).use { drawable.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    } else {
                        FileOutputStream(iconFile).use { DrawableToBitmap.toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
                item.iconPath = iconPath
                // The returned row id is what swapItems and moveItem later pass to
                // updateSortIndex.
                item.id = AppInfoDao.insertApp(item)
            }
        }

        // maybe all items full, no empty spacer item in list
        // add remain empty items
        if (appItems.size % AppPagerAdapter.SIZE != 0) {
            (appItems.size % AppPagerAdapter.SIZE until AppPagerAdapter.SIZE).forEach { i -> appItems.add(ItemWrapper(SpacerItem(i))) }
        }

        // Fired once for the whole batch, after padding. With SIZE 12, 13 entries after appending
        // get spacers 1 to 11, for 24.
        dataListener.onDataChanged()
    }

    fun removeItem(appItemWrapper: ItemWrapper) {

        // Read before convertToSpacer, so the listener is handed the app that held the slot.
        val app = appItemWrapper.appItem
        appItemWrapper.convertToSpacer()

        var lastPageRemoved = false
        // With only one page nothing is trimmed, so the grid keeps at least one page. Only the
        // final SIZE entries are checked, so at most one empty page is removed per call.
        if (appItems.size > AppPagerAdapter.SIZE) {
            val lastRow = appItems.subList(appItems.size-AppPagerAdapter.SIZE, appItems.size)
            lastPageRemoved = lastRow.none { it.isAppItem }


            if (lastPageRemoved) {
                // A copy is passed because lastRow is a view of appItems, and changing the backing
                // list while removeAll reads that view would throw
                // ConcurrentModificationException.
                appItems.removeAll(ArrayList(lastRow))
            }
        }

        dataListener.onItemUpdated(app, lastPageRemoved)

    }

    /**
     * srcPos and targetPos index the page list appInfos; the global index is pageId times SIZE
     * plus that index. With SIZE 12, pageId 1 and a swap of 2 and 5, src.position becomes 17 and
     * target.position becomes 14, and appItems entries 14 and 17 are swapped. The target's sort
     * index is stored only when it is an app, since spacers have no row.
     */
    fun swapItems(srcPos: Int,
                  targetPos: Int,
                  appInfos: MutableList<ItemWrapper>,
                  pageId: Int) {

        val src = appInfos[srcPos]
        val target = appInfos[targetPos]

        src.position = (pageId * AppPagerAdapter.SIZE) + targetPos
        target.position = (pageId * AppPagerAdapter.SIZE) + srcPos

        ListHelper.swapItems(appInfos, srcPos, targetPos)
        ListHelper.swapItems(appItems, (pageId*AppPagerAdapter.SIZE) + srcPos, (pageId * AppPagerAdapter.SIZE) + targetPos)

        ThreadUtils.executeOn(true, Runnable {
            AppInfoDao.updateSortIndex(src.id, src.position)
            if (target.isAppItem) AppInfoDao.updateSortIndex(target.id, target.position)
        })
    }

    /**
     * If no spacer lies strictly between startPos and desPos, ListHelper.moveItem does the shift
     * and null is returned. Otherwise the spacer nearest desPos moves to startPos, and only items
     * between that spacer and desPos shift by one, so the move stops at the gap.
     */
    fun moveItem(startPos: Int,
                    desPos: Int,
                 appInfos: MutableList<ItemWrapper>,
                    pageId: Int): Position? {

        // drop from left to right
        val downRight = desPos > startPos
        var retVal: Position? = null

        // get empty spacer items between start and destination
        val targetList = appInfos.filterIndexed{
            pos, it ->
                it.isSpacer && if (downRight) {
                        pos in (startPos + 1) until desPos
                    } else {
                        pos in (desPos + 1) until startPos
                    }
        }

        if (targetList.isEmpty()) {
            ListHelper.moveItem(appInfos, startPos, desPos)
        } else {

            // Example: page [A,B,S,C,D], startPos 0, desPos 4 gives [S,B,C,D,A] and Position(2,4);
            // B stays, while C and D shift left.
            if (downRight) {
                val src = appInfos[startPos]
                val last = targetList.last()
                val lastPos = appInfos.indexOf(targetList.last())

                appInfos.remove(last)
                appInfos.remove(src)

                appInfos.add(startPos, last)
                appInfos.add(desPos, src)

                // src item is now at desPos
                retVal = Position(lastPos, desPos)
            } else {
                // Example: page [A,S,B,C,X], startPos 4, desPos 0 gives [X,A,B,C,S] and
                // Position(1,0); only A shifts right, and B and C stay.
                val src = appInfos[startPos]
                val first = targetList.first()
                val firstPos = appInfos.indexOf(first)

                appInfos.remove(src)
                appInfos.add(desPos, src)
                appInfos.remove(first)
                appInfos.add(startPos, first)

                retVal = Position(firstPos, desPos)
            }
        }

        // Maps the DB id to the new global position. Only app items are stored; spacers
        // have no row.
        val idList = HashMap<Int, Int>()
        // Every index either branch changes lies between startPos and desPos inclusive, because
        // the spacer lands on startPos. Renumbering this range and copying it into appItems at
        // pageId times SIZE plus the index keeps both lists in step.
        IntProgression.fromClosedRange(
            /*start = */min(startPos, desPos),
            /*endInclusive = */max(startPos, desPos),
            /*step = */1
        ).forEach { pos ->
            appInfos[pos].position = (pageId * AppPagerAdapter.SIZE) + pos
            if (appInfos[pos].isAppItem) {
                idList[appInfos[pos].id] = appInfos[pos].position
            }

            appItems[(pageId * AppPagerAdapter.SIZE) + pos] = appInfos[pos]
        }

        // Only app ids collected above are written, after the in-memory lists already show the
        // move.
        ThreadUtils.executeOn(true, Runnable { idList.forEach { (id, pos) -> AppInfoDao.updateSortIndex(id, pos) } })

        return retVal
    }

    /**
     * Only the stored name changes; this method touches no AppItem held in appItems.
     */
    fun updateAppName(id: Int, name: String) {
        AppInfoDao.updateNameById(id, name)
    }

    /**
     * Every element is cast to AppItem. The installed versionCode replaces the stored one only
     * when it is higher, so a downgrade leaves version, name and apk path unchanged. Packages the
     * package manager cannot find are left out of the returned list, which keeps the input order.
     * Their rows are deleted in a background job that may finish after this returns.
     */
    fun refreshRawItems(rawAppInfo: List<BaseItem>): List<BaseItem> {
        val pm = App.instance.packageManager
        val updateData = HashMap<String, AppItem>()
        val uninstalledApps = HashSet<String>()

        rawAppInfo.forEach { c ->
            val item = c as AppItem
            try {
                val info = pm.getPackageInfo(item.packageName, 0)
                val versionCode = info.versionCode
                if (versionCode > item.versionCode) {
                    item.versionCode = versionCode
                    item.versionName = info.versionName
                    item.apkPath = info.applicationInfo.publicSourceDir
                    updateData[item.packageName] = item
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                uninstalledApps.add(item.packageName)
            }
        }

        ThreadUtils.executeOn(true, Runnable {
            uninstalledApps.forEach { AppInfoDao.deleteByPackage(it) }
            updateData.values.forEach { AppInfoDao.updateVersionByPackage(it) }
        })
        return rawAppInfo.filterNot { uninstalledApps.contains((it as AppItem).packageName) }
    }

    /**
     * Reading appItems here triggers the lazy DB load, so seeding happens only when no stored app
     * survived refreshRawItems. An empty load yields no spacers, since 0 is a multiple of SIZE.
     * Returns true when it seeded; unlike addModels, it does not notify dataListener.
     */
    fun loadInstalledApps(): Boolean {

        // first scan: add the installed social apps when the list is empty
        if (appItems.size == 0) {
            val pm = App.instance.packageManager
            val list = pm.getInstalledPackages(0)
            val favApps = list.filter { socialAppPackages.contains(it.packageName) }
                .map {
                    val pkgInfo = pm.getPackageInfo(it.packageName, 0)

                    // 应用名称
                    val appName =
                        pkgInfo.applicationInfo.loadLabel(pm).toString()
                    // 版本码
                    val versionCode = pkgInfo.versionCode
                    // 版本名
                    val versionName = pkgInfo.versionName
                    val sourceDir = pkgInfo.applicationInfo.publicSourceDir
                    val drawable = pkgInfo.applicationInfo.loadIcon(pm)

                    LocalAppInfo(it.packageName, drawable, sourceDir, appName, versionCode, versionName)
                }

            // Seeded apps take positions 0, 1, 2 and so on, in getInstalledPackages order, and
            // start with isSelected true, which saveItem later clears.
            var count = 0
            for (m in favApps) {
                val item = AppItem(m)
                item.isSelected = true
                item.cloneCount = 0
                item.position = count++

                ThreadUtils.executeOn(true, Runnable {
                    val iconPath: String =
                        PathManager.tmpDir + Md5Hasher.md5(m.packageName)

                    val iconFile = File(iconPath)
                    if (!iconFile.exists()) {
                        val drawable = m.drawable
                        if (drawable is BitmapDrawable) {
                            FileOutputStream(iconFile).use { drawable.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        } else {
                            FileOutputStream(iconFile).use { DrawableToBitmap.toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, it) }
                        }
                    }
                    item.iconPath = iconPath
                    item.id = AppInfoDao.insertApp(item)
                })
                // The wrapper is added right away while the icon and insert run in the background,
                // so id is set only after that job runs.
                appItems.add(ItemWrapper(item))
            }

            if (appItems.size % AppPagerAdapter.SIZE != 0) {
                (appItems.size % AppPagerAdapter.SIZE until AppPagerAdapter.SIZE).forEach { i ->
                    appItems.add(ItemWrapper(SpacerItem(i)))
                }
            }

            return true
        }

        return false
    }

    /**
     * Same packages as the fixed list in appsInstalledOutside, except com.facebook.mlite.
     */
    private val socialAppPackages = arrayListOf<String>(
        "com.whatsapp",
        "com.facebook.katana",
        "com.instagram.android",
        "com.snapchat.android",
        "com.facebook.orca",
        "com.tumblr"
    )


    fun saveItem(data: AppItem) {
        // Cleared in memory first so that AppInfoDao.updateSelected stores false.
        data.isSelected = false
        AppInfoDao.updateSelected(data)
    }
}
