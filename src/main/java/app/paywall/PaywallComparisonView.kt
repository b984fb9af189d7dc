/*
 * Builds a fixed comparison table over a banner background: a header table with a bold title and
 * two captioned badges, and a body table with one row per feature showing a labeled icon and two
 * check marks. Everything is created in init from a hard-coded feature list, so bindPanel receives
 * page data but does not use it. Both tables let column 0 shrink while badge cells keep a fixed 64
 * dp width, which keeps the check columns aligned under their headers. The bottom placeholder
 * height sizes a dedicated placeholder view instead of padding.
 */
package app.paywall

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * 比较型付费墙视图，用于显示 Pro 和 Pro+ 的功能对比列表。
 */
class PaywallComparisonView(
    context: Context,
    attributeSet: AttributeSet?,
) : BasePanelView(context, attributeSet) {

    /**
     * Each reference is looked up once in init and is null if the layout lacks the id; later code
     * guards them with ?. except the top container cast.
     */
    private var backgroundView: ImageView? = null
    private var topContainer: LinearLayout? = null
    private var placeholderView: View? = null
    private var headerTable: TableLayout? = null
    private var bodyTable: TableLayout? = null

    init {

        /* 加载布局 */
        val view = inflate(context, R.layout.list_item_paywall_carousel_compare, this)

        // The banner background is a local drawable, loaded through OAGlide into the background
        // view only when that view exists.
        backgroundView = view.findViewById(R.id.background)
        backgroundView?.let {
            OAGlide.with(context)
                .load(R.drawable.pro_banner_image_background)
                .into(it)
        }

        topContainer = view.findViewById(R.id.topView_container)
        placeholderView = view.findViewById(R.id.placeholder)
        headerTable = view.findViewById(R.id.table_header)
        // Letting column 0 shrink makes a long title or feature label wrap instead of pushing the
        // fixed-width badge columns off screen.
        headerTable?.setColumnShrinkable(0, true)
        // The header row lives in its own table and lines up with the body only because both use
        // 64 dp badge cells after a weighted first column.
        headerTable?.let(::addHeaderRow)

        bodyTable = view.findViewById(R.id.table_body)
        bodyTable?.setColumnShrinkable(0, true)

        // Array order is row order. The first seven entries are flagged false and get both check
        // marks; the last five are Pro+ only and show just the Pro+ check.
        val features = arrayOf(
            PaywallFeature(
                R.string.paywall_comparison_ofline_maps, R.drawable.ic_download_24dp, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_topo_maps, R.drawable.ic_map, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_skyline, R.drawable.ic_skyline_24dp, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_buddybeacon, R.drawable.ic_buddybeacon_24dp, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_coordinates, R.drawable.ic_coordinates, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_discounts, R.drawable.ic_star_outline_32dp, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_3dvideo, R.drawable.ic_3d, false
            ),
            PaywallFeature(
                R.string.paywall_comparison_3dvideo_proplus, R.drawable.ic_flight_video_creation, true
            ),
            PaywallFeature(
                R.string.paywall_comparison_extra_maps, R.drawable.ic_menu_layers_24dp, true
            ),
            PaywallFeature(
                R.string.paywall_comparison_curated_routes, R.drawable.ic_tour_planner_32dp, true
            ),
            PaywallFeature(
                R.string.paywall_comparison_weather_map, R.drawable.ic_weather, true
            ),
            PaywallFeature(
                R.string.paywall_comparison_3d_preview, R.drawable.ic_video_white_16dp, true
            ),
        )
        bodyTable?.let {
            addFeatureRows(features, it)
        }

        /* 在顶部容器上方为工具栏留出空间 */
        val topViewLayoutParams = topContainer?.layoutParams as FrameLayout.LayoutParams
        // The cast above throws if the top container is missing or its params are not FrameLayout
        // ones, so the layout must keep it inside a FrameLayout.
        topViewLayoutParams.topMargin = toolBarPlaceholderHeight
        // Reassigning the params object makes the container request a new layout with the toolbar
        // margin applied.
        topContainer?.layoutParams = topViewLayoutParams

        /* 设置视图的布局参数 */
        view.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Rather than padding the whole view, this sets the placeholder's height: a value of 120 px
     * leaves a 120 px blank strip where the layout places that view. Without a placeholder view
     * nothing changes.
     */
    override fun applyBottomPadding() {
        val layoutParams = placeholderView?.layoutParams
        layoutParams?.height = bottomPlaceholderHeight
        placeholderView?.layoutParams = layoutParams
    }

    /**
     * Each feature becomes one TableRow with 2 dp margins above and below. It holds a label cell
     * weighted 1.0, then a Pro check cell and a Pro+ check cell, each 64 by 48 dp.
     */
    private fun addFeatureRows(
        features: Array<PaywallFeature>,
        tableLayout: TableLayout,
    ) {
        features.forEach { paywallFeature ->
            val tableRow = TableRow(context).apply {
                gravity = Gravity.CENTER
                layoutParams = TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(
                        0,
                        DimensionUtils.dpToPx(context, 2.0f),
                        0,
                        DimensionUtils.dpToPx(context, 2.0f),
                    )
                }
            }

            val param = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT,
                1.0f,
            )
            // The same params object is given to both badge cells, so a change to it affects both
            // columns.
            val paramIcon = TableRow.LayoutParams(
                DimensionUtils.dpToPx(context, 64.0f),
                DimensionUtils.dpToPx(context, 48.0f),
            )

            tableRow.addView(createFeatureLabel(paywallFeature), param)

            tableRow.addView(
                createProBadge(R.drawable.ic_checked_round).apply {
                    // INVISIBLE rather than GONE keeps the empty 64 dp cell, so the Pro+ check
                    // stays under its header in Pro+ only rows.
                    visibility = if (paywallFeature.isProPlusOnly) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                },
                paramIcon,
            )
            // The Pro+ column shows a check in every row, whatever the flag.
            tableRow.addView(
                createProBadge(R.drawable.ic_checked_round),
                paramIcon,
            )
            tableLayout.addView(tableRow)
        }
    }

    private fun createFeatureLabel(feature: PaywallFeature) = createFeatureCell(
        label = feature.nameRes,
        icon = feature.iconRes,
        headerText = false,
    )

    /**
     * The header row mirrors the body columns: an icon-less bold title cell weighted 1.0, then Pro
     * and Pro+ badges with captions. The badges sit in 64 by 64 dp cells and their icons are sized
     * to 44 dp. Unlike body rows, it has no vertical margins.
     */
    private fun addHeaderRow(tableLayout: TableLayout) {
        val tableRow = TableRow(context).apply {
            gravity = Gravity.CENTER
            layoutParams = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        val iconSize = DimensionUtils.dpToPx(context, 44.0f)
        val paramText = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT,
            1.0f,
        )
        val paramIcon = TableRow.LayoutParams(
            DimensionUtils.dpToPx(context, 64.0f),
            DimensionUtils.dpToPx(context, 64.0f),
        )
        tableRow.addView(
            createFeatureCell(R.string.paywal_comparison_title, null, true),
            paramText,
        )
        tableRow.addView(
            createProBadge(
                R.drawable.ic_pro_white_24dp,
                R.string.landingpage_pro_box2_title,
                iconSize,
            ),
            paramIcon,
        )
        tableRow.addView(
            createProBadge(
                R.drawable.ic_pro_plus_white_24dp,
                R.string.landingpage_pro_box3_title,
                iconSize,
            ),
            paramIcon,
        )
        tableLayout.addView(tableRow)
    }

    /**
     * Builds a vertical column with 16 dp left padding that holds an icon and, for header badges,
     * a caption. Without iconSize the icon gets default wrap-content params and shows at its
     * drawable size, as body check marks do.
     */
    private fun createProBadge(
        @DrawableRes icon: Int,
        @StringRes text: Int? = null,
        iconSize: Int? = null,
    ): View {
        val paddingLeft = DimensionUtils.dpToPx(context, 16.0f)

        /* 列布局 */
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingLeft, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        /* 图标 */
        val iconView = ImageView(context).apply {
            if (iconSize != null) {
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            setImageDrawable(ContextCompat.getDrawable(context, icon))
        }
        layout.addView(iconView)

        if (text != null) {
            val caption = TextView(context).apply {
                this.text = resources.getString(text)
                this.gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                // The dimension is already in pixels, so the PX unit keeps it from being scaled a
                // second time.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.text_small).toFloat(),
                )
                setPadding(
                    0,
                    DimensionUtils.dpToPx(context, 4.0f),
                    0,
                    0,
                )
            }
            layout.addView(caption)
        }
        return layout
    }

    /**
     * Builds a horizontal cell with 16 dp right padding: an optional 24 dp white-tinted icon with
     * a 16 dp gap, then white text at the subtext size, bold only when headerText is true.
     */
    private fun createFeatureCell(
        @StringRes label: Int,
        @DrawableRes icon: Int? = null,
        headerText: Boolean = false,
    ): View {
        val rowPadding = DimensionUtils.dpToPx(context, 16.0f)

        val featureCellLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, rowPadding, 0)
        }

        if (icon != null) {
            val iconSize = DimensionUtils.dpToPx(context, 24.0f)
            val iconView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    rightMargin = DimensionUtils.dpToPx(context, 16.0f)
                    gravity = Gravity.CENTER_VERTICAL
                }
                setImageDrawable(ContextCompat.getDrawable(context, icon))
                // The tint recolors the icon white whatever colors the drawable itself uses.
                imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.oa_white,
                    ),
                )
            }
            featureCellLayout.addView(iconView)
        }

        val textView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            if (headerText) {
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            }
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat(),
            )
            text = resources.getString(label)
            gravity = Gravity.CENTER_VERTICAL
        }
        featureCellLayout.addView(textView)
        return featureCellLayout
    }

    /**
     * Holds one comparison row; isProPlusOnly only decides whether the Pro check is visible.
     */
    private class PaywallFeature(
        @StringRes val nameRes: Int,
        @DrawableRes val iconRes: Int,
        val isProPlusOnly: Boolean,
    )

    /**
     * The table is fixed at construction, so the page given here changes nothing.
     */
    override fun bindPanel(panel: KnowledgePage) {

    }
}
