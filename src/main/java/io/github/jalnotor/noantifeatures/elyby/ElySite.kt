/*
 * A logged-in Ely.by site session as its users see it: who is logged in, and requests sent with
 * that login, with a form or multipart body and the response's status, body and headers.
 */
package io.github.jalnotor.noantifeatures.elyby

/** The Ely.by site, logged in as [nickname] (user [userId]). */
interface ElySite {
    val nickname: String
    val userId: Long

    fun send(method: String, path: String, body: SiteBody? = null): SiteResponse
}

sealed interface SiteBody {
    class Form(val fields: Map<String, String>) : SiteBody

    class Multipart(val fields: Map<String, String>, val files: List<FilePart>) : SiteBody
}

/** One file of a multipart body. */
class FilePart(val field: String, val filename: String, val contentType: String, val bytes: ByteArray)

class SiteResponse(val status: Int, val body: String, val headers: Map<String, List<String>>)
