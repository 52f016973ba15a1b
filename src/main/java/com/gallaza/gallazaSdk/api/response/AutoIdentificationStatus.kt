/*
 * PROCESSING is the only status that is not final, and APPROVED is the only one that counts as
 * verified.
 */
package com.gallaza.gallazaSdk.api.response

enum class AutoIdentificationStatus {
    PROCESSING,
    APPROVED,
    DENIED,
    UNVERIFIED
}
