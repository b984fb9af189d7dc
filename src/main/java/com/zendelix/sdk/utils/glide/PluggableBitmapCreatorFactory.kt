package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.zendelix.sdk.ResultListener

/**
 * Creates bitmaps from [PluggableBitmapData] through the loaders plugged into it.
 */
public class PluggableBitmapCreatorFactory private constructor() {

    /** Makes bitmaps for the data it can load. */
    public interface PluggableBitmapLoader {
        public fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean

        /** Reports the bitmap of the asked size, or null when it cannot be made. */
        public fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>)

        public fun cancel()
    }
}
