// Stand-in for Huawei HMS's HmsInstanceId (not served here). There is no HMS Core on this host,
// so no token is ever issued.
package com.huawei.hms.aaid

import android.content.Context

/**
 * getToken always returns null and never throws, unlike HMS, whose getToken can throw
 * ApiException.
 */
class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String? = null

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId()
    }
}
