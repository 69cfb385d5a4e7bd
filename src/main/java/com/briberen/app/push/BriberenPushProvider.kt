/*
 * Lists the push services whose tokens onToken accepts.
 */
package com.briberen.app.push

enum class BriberenPushProvider { FCM, HMS, RUSTORE }
