package com.zendelix.sdk.objects.search

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** A text to search for. */
public class SearchSuggestion(public val title: String) : Suggestion()

/** A place, e.g. a town, at its location. */
public class LocationSuggestion(public val title: String, public val location: ApiLocation) : Suggestion()

/** A content object; its location is its point. */
public class OoiSuggestion(public val id: String, public val type: OoiType?, public val title: String, public val location: ApiLocation?) : Suggestion()

/** Coordinates that the text names. */
public class CoordinateSuggestion(public val location: ApiLocation) : Suggestion() {
    public companion object {
        private val COORDINATES = Regex("""\s*(-?\d{1,2}(?:\.\d+)?)\s*[,;\s]\s*(-?\d{1,3}(?:\.\d+)?)\s*""")

        /** The coordinates of a text such as "50.68, 10.91" (latitude first); null for any other text. */
        @JvmStatic
        public fun parse(text: String): CoordinateSuggestion? = COORDINATES.matchEntire(text)?.let { match ->
            ApiLocation(match.groupValues[1].toDouble(), match.groupValues[2].toDouble()).takeIf { it.isValid }?.let(::CoordinateSuggestion)
        }
    }
}

/** The offer to enter coordinates. */
public class EnterCoordinatesSuggestion : Suggestion()
