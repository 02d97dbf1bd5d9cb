/*
 * One upload in an Ely.by skin listing: its id, image URL, the MD5 the URL names (null when it names
 * none) and whether it is a slim model.
 */
package io.github.jalnotor.noantifeatures.advert

data class SkinEntry(val id: Long, val url: String, val md5: String?, val isSlim: Boolean)
