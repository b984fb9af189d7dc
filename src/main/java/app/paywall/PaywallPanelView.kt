/*
 * Shows one carousel page as an image, title and short text inside a scroll view pushed below the
 * toolbar. Views are looked up once in init, and each bindPanel call overwrites the image, title
 * and text.
 */
package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.thueringerwald.R

/**
 * 付费墙轮播列表中的面板视图，显示图片、标题和简介。
 */
class PaywallPanelView(
    context: Context,
    attributeSet: AttributeSet?,
) : BasePanelView(context, attributeSet) {

    private val scrollView: NestedScrollView
    private val imageView: ImageView
    private val titleView: TextView
    private val descriptionView: TextView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_panel, this)
        titleView = view.findViewById(R.id.title)
        descriptionView = view.findViewById(R.id.description)
        imageView = view.findViewById(R.id.image)
        scrollView = view.findViewById(R.id.scrollView)

        /* 在视图顶端为工具栏留出空间 */
        val scrollViewLayoutParams = scrollView.layoutParams as FrameLayout.LayoutParams
        // The cast above requires the scroll view to sit in a FrameLayout; the top margin keeps
        // its content clear of the toolbar.
        scrollViewLayoutParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollViewLayoutParams

        /* 我们需要将视图设置为一个列表项，这样它就能适应其高度。 */
        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun bindPanel(panel: KnowledgePage) {
        // Only the primary image is used; a page without one, or whose image has no id, takes the
        // else branch.
        val id = panel.primaryImage?.id

        // Without an image id the empty picture replaces what a recycled view showed or loads.
        if (id != null) {
            val imageOptions = OAImage
                .builder(id)
                .build()

            // The same empty picture is shown while loading and when loading fails.
            OAGlide.with(context)
                .load(imageOptions)
                .priority(Priority.NORMAL)
                .placeholder(R.drawable.images_empty)
                .error(R.drawable.images_empty)
                .into(imageView)
        } else {
            OAGlide.with(context).load(R.drawable.images_empty).into(imageView)
        }

        titleView.text = panel.title
        descriptionView.text = panel.texts.short
    }
}
