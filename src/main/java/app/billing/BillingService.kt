package app.billing

import android.app.Activity
import androidx.lifecycle.LiveData
import billing.ProductType

/**
 * In-app purchases: the state of a running purchase, the products bought, and the shop's offers.
 */
interface BillingService {

    /** The state of the purchase flow. */
    val purchases: LiveData<PurchaseState?>

    fun getSkuDetails(skuId: String, skuType: SkuType): LiveData<SkuDetails?>

    /** The product that a finished purchase bought. */
    fun getConnectionState(): LiveData<ProductType?>

    fun launchPurchaseFlow(activity: Activity, skuId: String, oldSkuId: String, skuType: SkuType, id: String)

    fun consumePurchase(activity: Activity, skuId: String, skuType: SkuType, id: String)

    fun refresh()

    enum class PurchaseState {
        IDLE,
        PREPARING_PURCHASE,
        FINISHING_PURCHASE
    }

    enum class SkuType {
        IN_APP,
        SUBSCRIPTION
    }

    /** Whether a product can be bought now. */
    enum class Availability {
        AVAILABLE,
        USER_NOT_LOGGED_IN,
        CURRENTLY_NOT_AVAILABLE,
        NOT_SUPPORTED
    }

    /** What the shop says about a product: whether it can be bought, and its price. */
    interface BillingState {
        fun availability(): Availability?

        fun price(): String?
    }

    /** A product as the shop offers it. */
    class SkuDetails(val skuId: String, private val availability: Availability, private val price: String?) : BillingState {
        override fun availability(): Availability = availability

        override fun price(): String? = price
    }
}
