package com.zendelix.sdk.objects.project

/**
 * The phone numbers to call for help in the project's region.
 */
public data class EmergencyNumbers(val emergency: String? = null, val medical: String? = null)
