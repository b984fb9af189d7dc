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
 * Every member returns empty LiveData or does nothing, so observers never get a value and no
 * purchase is started.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingService {

    /**
     * The getter builds a new instance on each read, so two reads never return the same object.
     */
    override val purchases: LiveData<BillingService.PurchaseState?>
        get() = MutableLiveData()

    override fun getSkuDetails(skuId: String, skuType: BillingService.SkuType): LiveData<BillingService.SkuDetails?> {
        return MutableLiveData()
    }

    override fun getConnectionState(): LiveData<ProductType?> {
        return ObservableLiveData()
    }

    override fun launchPurchaseFlow(
        activity: Activity,
        skuId: String,
        oldSkuId: String,
        skuType: BillingService.SkuType,
        id: String
    ) {
        // do nothing
    }

    override fun consumePurchase(activity: Activity, skuId: String, skuType: BillingService.SkuType, id: String) {
        // do nothing
    }

    override fun refresh() {
        // do nothing
    }
}
