/*
 * How an attempt to link an Ely.by account ended.
 */
package io.github.jalnotor.noantifeatures.elyby

sealed interface LinkResult {
    data object Success : LinkResult

    /** [message] is shown to the user as it is. */
    class Failure(val message: String) : LinkResult

    /** The account uses 2FA: log in again with the current code. */
    data object TotpRequired : LinkResult
}
