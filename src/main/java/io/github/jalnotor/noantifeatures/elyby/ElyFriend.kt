/*
 * One entry of an Ely.by friend list, with where the friendship stands.
 */
package io.github.jalnotor.noantifeatures.elyby

data class ElyFriend(val nickname: String, val userId: Long, val status: FriendStatus)

/** INCOMING and OUTGOING are requests not yet confirmed. */
enum class FriendStatus { ONLINE, OFFLINE, INCOMING, OUTGOING }
