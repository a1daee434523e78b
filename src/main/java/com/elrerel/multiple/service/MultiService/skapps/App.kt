/*
 * Sets up each process of a virtual app host: attachBaseContext starts VirtualCore, which runs
 * before onCreate, and onCreate then branches on the process kind VirtualCore reports. The main
 * process starts ServiceLauncher with MultiService and touches
 * AppListManager.appsInstalledOutside. Server and virtual app processes get a Crashlytics crash
 * handler and the server initializer. Every process then gets the virtual process initializer.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.service.MultiService
import com.elrerel.multiple.service.MultiService.skapps.util.ThreadUtils
import com.welen.service.ServiceLauncher
import com.welen.virtual.client.core.CrashHandler
import com.welen.virtual.client.core.VirtualCore
import com.welen.virtual.client.hook.proxies.am.HCallbackStub

class App : MultiDexApplication() {

    companion object {
        /**
         * Set at the start of onCreate, and the adapters read it for LayoutInflater and Glide, so
         * reading it before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance:Application
    }


    override fun onCreate() {
        super.onCreate()
        instance = this
        val core = VirtualCore.get()
        if (core.isMainProcess) {
            ServiceLauncher.init(this,MultiService::class.java.name,true,true)
            // Only reading the property matters here; the value it yields is discarded.
            ThreadUtils.executeBlock { AppListManager.appsInstalledOutside }
        }
        // One branch covers both server and virtual app processes, and the crash handler is set
        // before initialize is called.
        if(core.isServerProcess || VirtualCore.get().isVAppProcess){
            VirtualCore.get().setCrashHandler(CrashReportHandler)
            VirtualCore.get().initialize(ServerProcessInitializer())
        }
        VirtualCore.get().initialize(VirtualProcessInitializer())
    }



    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            VirtualCore.get().startup(base)
        } catch (e: Throwable) {
        }
    }

    /**
     * Hands each throwable VirtualCore reports straight to Crashlytics.logException.
     */
    object CrashReportHandler : CrashHandler {
        override fun handleUncaughtException(t: Thread?, e: Throwable?) {
            Crashlytics.logException(e)
        }
    }

    class ServerProcessInitializer : VirtualCore.VirtualInitializer() {


        /**
         * 设置虚拟应用可见的外部应用
         */
        override fun onServerProcess() {
            val vc = VirtualCore.get()
            vc.addVisibleOutsidePackage("com.tencent.mobileqq")
            vc.addVisibleOutsidePackage("com.tencent.mobileqqi")
            vc.addVisibleOutsidePackage("com.tencent.minihd.qq")
            vc.addVisibleOutsidePackage("com.tencent.qqlite")
            vc.addVisibleOutsidePackage("com.tencent.mm")
            vc.addVisibleOutsidePackage("com.tencent.tmgp.sgame")
        }
    }

    /**
     * 虚拟进程中 HCallbackStub 失效时重新注入
     */
    class VirtualProcessInitializer : VirtualCore.VirtualInitializer() {

        /**
         * Fetches the default stub and reinjects only when isEnvBad is true, leaving a healthy
         * stub alone.
         */
        override fun onVirtualProcess() {

            val stub = HCallbackStub.getDefault()
            if(stub.isEnvBad) {
                try {
                    HCallbackStub.getDefault().inject()
                }catch (e:Throwable){
                }
            }
        }
    }
}
