/*
 * Where the Ely.by refresh token is kept between runs. None keeps nothing, for when no store is set.
 */
package io.github.jalnotor.noantifeatures.elyby

/** Holds at most one refresh token. */
interface TokenStore {
    fun load(): String?

    fun save(token: String)

    fun clear()

    /** Holds nothing: loads null and ignores saves. */
    object None : TokenStore {
        override fun load(): String? = null

        override fun save(token: String) {}

        override fun clear() {}
    }
}
