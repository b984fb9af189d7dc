/*
 * Full form of a region's avalanche report, whose type is fixed and whose default category is
 * built from that type's raw value.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** The avalanche report of a region; its texts are the report's. */
public class AvalancheReport(
    override val id: String,
    override val title: String? = null,
    override val category: Category = Category(OoiType.AVALANCHE_REPORT.mRawValue),
    override val meta: Meta = Meta(),
    public val report: Report? = null
) : OoiDetailed() {

    override val type: OoiType
        get() = OoiType.AVALANCHE_REPORT

    /**
     * Derived on each read: null whenever report is null.
     */
    override val texts: Texts?
        get() = report?.texts
}
