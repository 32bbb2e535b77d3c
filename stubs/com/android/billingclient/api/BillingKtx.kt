// Stand-in for billing-ktx (com.android.billingclient:billing-ktx, not served here): the one
// suspend extension the app calls, handed on to the real BillingClient of billing 4.0.0.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCoroutine { continuation -> acknowledgePurchase(params) { continuation.resume(it) } }
