package app.billing

/**
 * The paid contents a subscription can unlock, by the id the server gives them.
 */
enum class PayedContent(private val rawValue: String) {
    PRO("pro"),
    PRO_PLUS("proPlus");

    fun id(): String = rawValue
}
