package app.fragments

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.ObservableLiveData
import app.billing.BillingService
import billing.ProductType

/**
 * The app's billing stand-in: no store is reached, so nothing is bought. Each product's details
 * answer null (no offer, shown as not available), a purchase request is only noted and leaves the
 * user unpaid, and no purchase state or bought product is ever reported by the app itself. The
 * `report` and `offer` calls are for tests, which play the store's part; the app never calls them.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingService {

    private val purchaseState = MutableLiveData<BillingService.PurchaseState?>()
    private val purchasedProduct = ObservableLiveData<ProductType?>()
    private val skuDetails = mutableMapOf<String, MutableLiveData<BillingService.SkuDetails?>>()

    /** The SKUs whose purchase was asked for, in order. */
    val requestedPurchases = mutableListOf<String>()

    override val purchases: LiveData<BillingService.PurchaseState?>
        get() = purchaseState

    override fun getSkuDetails(skuId: String, skuType: BillingService.SkuType): LiveData<BillingService.SkuDetails?> {
        return skuDetails.getOrPut(skuId) { MutableLiveData(null) }
    }

    override fun getConnectionState(): LiveData<ProductType?> {
        return purchasedProduct
    }

    override fun launchPurchaseFlow(
        activity: Activity,
        skuId: String,
        oldSkuId: String,
        skuType: BillingService.SkuType,
        id: String
    ) {
        requestedPurchases.add(skuId)
    }

    override fun consumePurchase(activity: Activity, skuId: String, skuType: BillingService.SkuType, id: String) {
        requestedPurchases.add(skuId)
    }

    override fun refresh() {
        // The stand-in has no purchases to restore.
    }

    /** For a test: the store offers the product as [details] say. */
    fun offer(details: BillingService.SkuDetails) {
        (getSkuDetails(details.skuId, BillingService.SkuType.SUBSCRIPTION) as MutableLiveData).value = details
    }

    /** For a test: the store reports the state of a running purchase. */
    fun reportPurchaseState(state: BillingService.PurchaseState) {
        purchaseState.value = state
    }

    /** For a test: the store reports a finished purchase of [product]. */
    fun reportPurchased(product: ProductType) {
        purchasedProduct.value = product
    }
}
