// Stand-in for Google Play Billing's billing-ktx extension, written for this project (stubs/).
// It finds no SKU details: response code OK, no list.
package com.android.billingclient.api

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

@Suppress("RedundantSuspendModifier", "UNUSED_PARAMETER")
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), null)
