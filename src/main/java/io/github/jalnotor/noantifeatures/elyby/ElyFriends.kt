/*
 * Reads and changes ely.by friend lists through the site's legacy friends endpoints. Reads page
 * through a list 100 entries at a time, using the linked account's site session when the list is
 * that account's own and a plain GET without credentials otherwise, and every entry seen is handed
 * to ElyUsers.remember. Changes first read the linked account's own list, let a caller-supplied
 * rule pick a verb from the friend's current status, and POST the user id to that verb. Every
 * public call except mine catches all failures and reports them as an empty list or false.
 */
package io.github.jalnotor.noantifeatures.elyby

import io.github.jalnotor.noantifeatures.config.ConfigManager
import java.io.IOException
import java.net.URI

/**
 * ely.by friend lists, read from and written to the ely.by site's legacy
 * friends API.
 */
object ElyFriends {
    /** The page size asked of the legacy list endpoint. */
    private const val PAGE = 100

    /**
     * The friends of [nickname]. Uses the linked account's session when it is
     * that player, the public endpoint otherwise. Empty when the player is
     * unknown or the read fails.
     */
    fun of(nickname: String): List<ElyFriend> =
        try {
            // The session is used only when its nickname matches case-insensitively; for anyone
            // else site is null and the id comes from ElyUsers, so an unknown player gives an
            // empty list.
            val site = ElyAccount.site()?.takeIf { it.nickname.equals(nickname, ignoreCase = true) }
            val id = site?.userId ?: ElyUsers.idOf(nickname)
            if (id == null) emptyList() else list(id, site)
        } catch (e: Exception) {
            ElyHttp.LOGGER.warn("Could not read the ely.by friends of {}", nickname, e)
            emptyList()
        }

    /** The linked account's friends. Throws when there is no site session. */
    fun mine(): List<ElyFriend> {
        val site =
            ElyAccount.site()
                ?: throw IOException("No ely.by site session (not linked, or ely.by unreachable)")
        return list(site.userId, site)
    }

    fun add(nickname: String): Boolean =
        change(nickname) { existing ->
            when (existing?.status) {
                // No current entry sends "add" and an incoming request is accepted with "confirm";
                // outgoing, online or offline friends need nothing, so change returns true.
                null -> "add"
                FriendStatus.INCOMING -> "confirm"
                else -> null
            }
        }

    /**
     * Only a listed friend is deleted; removing a name that is not on the list counts as success.
     */
    fun remove(nickname: String): Boolean =
        change(nickname) { existing -> if (existing == null) null else "delete" }

    /**
     * @param nickname the name being added or removed
     * @param action given the friend as currently known (null when not a
     *   friend), returns the verb to send; null means there is nothing to do.
     */
    private fun change(nickname: String, action: (ElyFriend?) -> String?): Boolean =
        try {
            val site = ElyAccount.site()
            if (site == null) {
                false
            } else {
                val existing =
                    list(site.userId, site).firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }
                val verb = action(existing)
                // The id comes from the list entry when present, saving a lookup; otherwise
                // ElyUsers resolves it by name.
                val id = existing?.userId ?: ElyUsers.idOf(nickname)
                when {
                    // A null verb means the state already matches, which is success even when the
                    // id cannot be resolved.
                    verb == null -> true
                    id == null -> false
                    else -> {
                        val response =
                            site.send(
                                "POST",
                                "/api/legacy/friends/$verb",
                                SiteBody.Form(mapOf("userId" to id.toString())),
                            )
                        val json = ElyHttp.jsonObject(response.body)
                        // The legacy endpoint reports the outcome in its "error" field.
                        val ok =
                            response.status == 200 &&
                                json?.let { ElyHttp.string(it, "error") }?.contains("success") == true
                        if (!ok) {
                            ElyHttp.LOGGER.warn("ely.by friends/{} {} failed: {}", verb, nickname, response.body)
                        }
                        ok
                    }
                }
            }
        } catch (e: Exception) {
            ElyHttp.LOGGER.warn("ely.by friend change for {} failed", nickname, e)
            false
        }

    /** Reads every page of [userId]'s list, through [site] when given. */
    private fun list(userId: Long, site: ElySite?): List<ElyFriend> {
        val friends = ArrayList<ElyFriend>()
        var offset = 0
        while (true) {
            val path = "/api/legacy/users/$userId/friends?limit=$PAGE&offset=$offset"
            // With a session the request is authenticated; otherwise it goes to the configured
            // site URL without credentials.
            val body = site?.send("GET", path)?.body ?: ElyHttp.get(siteUri(path)).body()
            val extra = ElyHttp.jsonObject(body)?.let { ElyHttp.obj(it, "extra") }
            if (extra == null) {
                // A missing "extra" on the first page is an error showing the first 200 characters
                // of the body; on a later page it ends paging with what was read.
                if (offset == 0) throw IOException("Unexpected ely.by friends answer: ${body.take(200)}")
                return friends
            }
            val data = extra.get("data")?.takeIf { it.isJsonArray }?.asJsonArray ?: return friends
            for (element in data) {
                // Non-object entries are skipped, entries without a nickname are remembered but
                // not listed, and a missing id becomes 0.
                val entry = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                ElyUsers.remember(entry)
                val nickname = ElyHttp.string(entry, "nickname") ?: continue
                friends +=
                    ElyFriend(
                        nickname,
                        ElyHttp.long(entry, "id") ?: 0L,
                        status(ElyHttp.string(entry, "status")),
                    )
            }
            // With totalCount 250, offsets 0, 100 and 200 are fetched, then 300 >= 250 stops; an
            // empty page or a missing paging block also stops, so a wrong total cannot loop
            // forever.
            val total = ElyHttp.obj(extra, "paging")?.let { ElyHttp.long(it, "totalCount") } ?: return friends
            offset += PAGE
            if (data.size() == 0 || offset >= total) return friends
        }
    }

    /**
     * Any status other than the three known strings, including null, counts as offline.
     */
    private fun status(value: String?): FriendStatus =
        when (value) {
            "wait-accept" -> FriendStatus.INCOMING
            "online" -> FriendStatus.ONLINE
            "wait" -> FriendStatus.OUTGOING
            else -> FriendStatus.OFFLINE
        }

    /**
     * Trailing slashes are trimmed because every path already starts with one.
     */
    private fun siteUri(path: String): URI =
        URI(ConfigManager.config.elyby.siteUrl.trimEnd('/') + path)
}
