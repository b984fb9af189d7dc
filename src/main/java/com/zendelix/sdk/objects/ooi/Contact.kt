/*
 * Groups the email, phone, web address and postal Address of a person or place. The builder starts
 * empty from builder() or from this contact via newBuilder(), swaps in a new copy on each setter
 * call, and build returns the copy it holds.
 */
package com.zendelix.sdk.objects.ooi

/**
 * How to reach a person or place.
 */
public data class Contact(
    val email: String? = null,
    val phone: String? = null,
    val url: String? = null,
    val address: Address? = null
) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var contact: Contact) {
        public fun email(email: String?): Builder = apply { contact = contact.copy(email = email) }
        public fun phone(phone: String?): Builder = apply { contact = contact.copy(phone = phone) }
        public fun url(url: String?): Builder = apply { contact = contact.copy(url = url) }
        public fun address(address: Address?): Builder = apply { contact = contact.copy(address = address) }
        public fun build(): Contact = contact
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Contact())
    }
}
