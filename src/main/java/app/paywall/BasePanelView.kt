/*
 * Serves as the LinearLayout base for carousel panels. Subclasses inflate their own layout, fill
 * it from a KnowledgePage in bindPanel and offset content by the toolbar height. They react to
 * visibility and to the bottom placeholder height through overridable hooks.
 */
package app.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import utils.DimensionUtils

/**
 *  基本面板视图，用于显示轮播列表中的面板数据。
 *
 *  子类通过 [bindPanel] 方法绑定知识页面的内容。
 */
open class BasePanelView(
    context: Context,
    attributeSet: AttributeSet?,
) : LinearLayout(context, attributeSet) {

    /**
     *  底部占位高度。
     *  值改变时通过 [applyBottomPadding] 重新应用到视图底部。
     */
    var bottomPlaceholderHeight: Int = 0
        set(height) {
            // Only a changed height reaches applyBottomPadding, so the setter never applies the
            // initial 0 and setting the same value twice does no layout work.
            if (height != field) {
                field = height
                applyBottomPadding()
            }
        }

    /**
     *  面板当前是否可见。
     */
    var visible: Boolean = false

    /**
     *  更新面板的可见状态。
     *
     *  子类可覆盖此方法以处理可见性的变化，例如开始/停止视频的播放。
     */
    open fun updateVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     *  绑定面板数据
     *
     *  该方法用于将面板数据绑定到视图，例如填充文本视图和图像视图。
     */
    open fun bindPanel(panel: KnowledgePage) {}

    /**
     *  填充视图的底部
     *
     *  将底部占位高度应用为视图的底部填充。
     */
    open fun applyBottomPadding() {
        setPadding(
            0,
            0,
            0,
            bottomPlaceholderHeight,
        )
    }

    /**
     *  获取工具栏高度的占位符。
     */
    val toolBarPlaceholderHeight: Int
        get() = DimensionUtils.getToolbarHeight(context)
}
