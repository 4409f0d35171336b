/*
 * Bootstraps the SDK from a ContentProvider, whose onCreate the platform runs at process start
 * before Application.onCreate, so no data is ever served from it. It puts the application context
 * into shared holders, records install timestamps once, grants Firebase consent, then starts
 * remote config, messaging, analytics, ads and Facebook. Last, depending on a remote flag, it may
 * launch an IP lookup in the background. Other objects, such as NotificationPermissions, read the
 * application from the companion and depend on this onCreate having run first.
 */
package com.bravinex

import analytics.AnalyticsManager
import analytics.FacebookHelper
import ads.mediation.AdManager
import app.ads.FirebaseAdLogger
import app.ads.RemoteConfigHelper
import app.ipinfo.IpInfoFetcher
import app.ipinfo.IpInfoServices
import app.sdk.support.AdjustLifecycleTracker
import app.sdk.support.CocosUtilHolder
import app.sdk.support.ConfigReader
import app.sdk.support.ContextHolder
import app.sdk.support.setInstallTime
import app.sdk.support.SdkBaseUrl
import app.sdk.support.getInstallTime
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.google.firebase.analytics.FirebaseAnalytics
import com.bravinex.firebase.FcmService
import com.bravinex.util.LogUtil
import common.AnalyticsLogger
import common.LocalStorage
import events.SdkInitializer
import java.util.EnumMap
import kotlinx.coroutines.launch

class LayaInitProvider : ContentProvider() {
    /**
     * application is set only in onCreate and stays null before then; NotificationPermissions
     * dereferences it with !!, so using that object earlier throws.
     */
    companion object {
        // 全局持有 Application
        @JvmField
        var application: Application? = null
    }

    override fun onCreate(): Boolean {
        application = context!!.applicationContext as Application
        ContextHolder.context = context
        // Preferences are assigned before SdkInitializer and the timestamp checks below, since
        // those read LocalStorage.preferences.
        LocalStorage.preferences = context!!.getSharedPreferences("myevent", Context.MODE_PRIVATE)
        SdkInitializer.initialize()
        AdjustLifecycleTracker.register(context!!.applicationContext as Application)
        CocosUtilHolder.application = context!!.applicationContext as Application
        SdkBaseUrl.baseUrl = ConfigReader.getString(context!!.applicationContext, "LAYA_SDK_BASE_URL") ?: ""
        // Treats 0 as unset, so the time is written only when nothing was stored and later process
        // starts keep the first value.
        if (getInstallTime(0L) == 0L) {
            setInstallTime(System.currentTimeMillis())
        }
        // A second first-install stamp is kept directly in the "myevent" preferences under the
        // same write-once rule.
        if (LocalStorage.preferences.getLong("first_install_timestamp", 0L) == 0L) {
            LocalStorage.putLong("first_install_timestamp", System.currentTimeMillis())
        }
        AnalyticsLogger.start()
        FirebaseAdLogger.analytics = FirebaseAnalytics.getInstance(context!!.applicationContext)
        // All four consent types are set to GRANTED before setConsent, so none is left at
        // Firebase's default.
        val consentMap = EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(
            FirebaseAnalytics.ConsentType::class.java
        )
        val granted = FirebaseAnalytics.ConsentStatus.GRANTED
        consentMap[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = granted
        consentMap[FirebaseAnalytics.ConsentType.AD_STORAGE] = granted
        consentMap[FirebaseAnalytics.ConsentType.AD_USER_DATA] = granted
        consentMap[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = granted
        FirebaseAdLogger.analytics?.setConsent(consentMap)
        RemoteConfigHelper.init(context!!.applicationContext)
        FcmService.TopicHelper.subscribeTopic(context!!.applicationContext)
        // Analytics auto-init defaults to true when the config key is absent.
        if (ConfigReader.getBoolean(context!!, "LAYA_EVENT_AUTO_INIT", true)) {
            AnalyticsManager.init(context!!.applicationContext)
        }
        AdManager.init(context!!.applicationContext)
        FacebookHelper.initFacebook(context!!.applicationContext)

        // exclude for region
        if (!RemoteConfigHelper.getBooleanOrTrue("block_china_ip")) {
            LogUtil.d("layaSdk.ChinaIpBlocker", "China IP block disabled")
        } else {
            LogUtil.d("layaSdk.ChinaIpBlocker", "China IP block enabled, checking IP...")
            IpInfoServices.scope.launch { IpInfoFetcher.fetch() }
        }
        // Returning true reports that the provider loaded.
        return true
    }

    /**
     * The data methods are stubs: query, getType and insert return null, while delete and update
     * report 0 rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ) = 0
}
