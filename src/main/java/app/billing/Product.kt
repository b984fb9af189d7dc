package app.billing

import android.content.Context
import androidx.annotation.StringRes
import com.zendelix.thueringerwald.R

/**
 * The products sold in the app: the shop's SKU (a setting of the app), its type and the paid
 * content it unlocks.
 */
enum class Product(@param:StringRes private val skuResource: Int, private val skuType: BillingService.SkuType, private val payedContent: PayedContent?) {
    SUBSCRIPTION_PRO(R.string.billing__sku_pro, BillingService.SkuType.SUBSCRIPTION, PayedContent.PRO),
    SUBSCRIPTION_PRO_PLUS(R.string.billing__sku_pro_plus, BillingService.SkuType.SUBSCRIPTION, PayedContent.PRO_PLUS);

    fun sku(context: Context): String = context.getString(skuResource)

    fun skuType(context: Context): BillingService.SkuType = skuType

    fun payedContent(): PayedContent? = payedContent
}
