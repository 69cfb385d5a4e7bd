// Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig (not served here). The app
// ships no agconnect configuration, so every value reads as null.
package com.huawei.agconnect.config

import android.content.Context

/**
 * Ignores the context and every key, unlike AppGallery Connect, whose getString reads values from
 * the app's bundled agconnect-services.json.
 */
class AGConnectServicesConfig private constructor() {
    fun getString(key: String): String? = null

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig = AGConnectServicesConfig()
    }
}
