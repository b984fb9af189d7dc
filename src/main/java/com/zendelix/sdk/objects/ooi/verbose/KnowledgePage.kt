package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ooi.Texts

/**
 * A page of know-how, e.g. one panel of the pro paywall: its title, texts and images.
 */
public class KnowledgePage(
    public val id: String,
    public val title: String? = null,
    public val texts: Texts = Texts(),
    public val primaryImage: Image? = null,
    public val images: List<Image>? = null
)
