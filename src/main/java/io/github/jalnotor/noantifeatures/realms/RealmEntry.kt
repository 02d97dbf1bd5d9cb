/*
 * One server as the Realms screens list it: a stable key, the address to join, what its status
 * answered, and the players seen online.
 */
package io.github.jalnotor.noantifeatures.realms

import java.util.UUID

/** A listed Realm; [compatible] when its protocol matches the client's. */
data class RealmEntry(
    val key: String,
    val address: String,
    val name: String,
    val motd: String,
    val owner: String,
    val version: String,
    val compatible: Boolean,
    val open: Boolean = true,
    val online: List<UUID> = emptyList(),
)
