// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentSkipListMap
import javax.imageio.ImageIO

/**
 * Share: Twitter's API as the share dialog uses it (the Twitter Kit stand-in is pointed here):
 * the signed-in account (verify_credentials, with its profile image), media upload (initialize,
 * append by segment, finalize, status: a video is processing until its status is asked), and
 * tweets. Every call but the profile image needs an OAuth token the login routes issued.
 */
internal fun StubServer.shareRoutes() {
    val twitterTokens = table<Pair<String, Long>>("twitter.tokens")
    val uploads = table<Media>("twitter.media")
    val tweets = table<String>("twitter.tweets")

    fun answer(status: Int, body: Any) = StubServer.Response(status, StubServer.gson.toJson(body))
    fun refuse(status: Int, detail: String) = answer(status, mapOf("errors" to listOf(mapOf("status" to status, "detail" to detail))))
    fun signedIn(request: StubServer.Request, block: (Long) -> StubServer.Response): StubServer.Response {
        // Only the oauth_token value is read from the Authorization header and looked up among the
        // tokens the login routes issued. The OAuth 1.0a signature, nonce and timestamp are never
        // checked, whereas Twitter rejects a request whose signature does not verify.
        val token = Regex("oauth_token=\"([^\"]+)\"").find(request.header("Authorization").orEmpty())?.groupValues?.get(1)
        return twitterTokens[token.orEmpty()]?.second?.let(block) ?: refuse(401, "Unauthorized")
    }
    fun upload(user: Long, id: String, block: (Media) -> StubServer.Response) =
        uploads[id]?.takeIf { it.owner == user }?.let(block) ?: refuse(400, "unknown media id $id")

    route("GET", "/1\\.1/account/verify_credentials\\.json") { request, _ ->
        signedIn(request) { user ->
            answer(200, mapOf(
                "name" to "User ${user % 10000}",
                "screen_name" to "user$user",
                "profile_image_url_https" to "http://${request.header("Host")}/profile_images/${user}_normal.png",
            ))
        }
    }
    // a square of the user's own colour
    route("GET", "/profile_images/(\\d+)_\\w+\\.png") { _, match ->
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        // Twitter serves the account's uploaded profile picture at such a URL. This stub instead
        // draws a plain 48x48 square coloured from the hash of the user id in the path, so each
        // user always gets the same colour.
        image.createGraphics().apply { color = Color(match.groupValues[1].hashCode() and 0xffffff); fillRect(0, 0, 48, 48); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        StubServer.Response(200, "", mapOf("Content-Type" to "image/png"), png)
    }

    route("POST", "/2/media/upload/initialize") { request, _ ->
        signedIn(request) { user ->
            val type = request.json["media_type"]?.asString.orEmpty()
            val total = request.json["total_bytes"]?.asLong ?: 0
            val category = request.json["media_category"]?.asString.orEmpty()
            if (type.isEmpty() || total <= 0) return@signedIn refuse(400, "media_type and total_bytes are required")
            val id = StubServer.sha256("$user/$type/$total/$category/${System.nanoTime()}").take(15).toLong(16).toString()
            uploads[id] = Media(user, type, category, total)
            answer(200, mapOf("data" to mapOf("id" to id, "media_key" to "3_$id", "expires_after_secs" to 86400)))
        }
    }
    route("POST", "/2/media/upload/(\\d+)/append") { request, match ->
        signedIn(request) { user ->
            upload(user, match.groupValues[1]) { media ->
                val parts = multipart(request)
                val index = parts["segment_index"]?.toString(Charsets.ISO_8859_1)?.toIntOrNull()
                val bytes = parts["media"]
                if (index == null || bytes == null) return@upload refuse(400, "media and segment_index are required")
                media.segments[index] = bytes
                StubServer.Response(204, "")
            }
        }
    }
    route("POST", "/2/media/upload/(\\d+)/finalize") { request, match ->
        signedIn(request) { user ->
            upload(user, match.groupValues[1]) { media ->
                val received = media.segments.values.sumOf { it.size.toLong() }
                if (received != media.total) return@upload refuse(400, "received $received of ${media.total} bytes")
                // a video is processed before it can be posted
                media.state = if (media.category == "tweet_video") "in_progress" else "succeeded"
                answer(200, mapOf("data" to media.data(match.groupValues[1])))
            }
        }
    }
    route("GET", "/2/media/upload") { request, _ ->
        signedIn(request) { user ->
            val id = request.query["media_id"].orEmpty()
            if (request.query["command"] != "STATUS") return@signedIn refuse(400, "unknown command")
            upload(user, id) { media ->
                if (media.state == "in_progress") media.state = "succeeded"
                answer(200, mapOf("data" to media.data(id)))
            }
        }
    }

    route("POST", "/2/tweets") { request, _ ->
        signedIn(request) { user ->
            val text = request.json["text"]?.asString.orEmpty()
            val mediaIds = request.json.getAsJsonObject("media")?.getAsJsonArray("media_ids")?.map { it.asString }.orEmpty()
            if (text.isEmpty() && mediaIds.isEmpty()) return@signedIn refuse(400, "text or media is required")
            mediaIds.firstOrNull { uploads[it]?.owner != user || uploads[it]?.state != "succeeded" }
                ?.let { return@signedIn refuse(400, "media $it is not ready") }
            val id = StubServer.sha256("$user/$text/$mediaIds").take(15).toLong(16).toString()
            if (tweets.putIfAbsent(id, "$text $mediaIds") != null) return@signedIn refuse(403, "duplicate content")
            answer(201, mapOf("data" to mapOf("id" to id, "text" to text)))
        }
    }
}

/**
 * An upload: what INIT declared, the segments appended (by index), and its processing state.
 */
internal class Media(val owner: Long, val type: String, val category: String, val total: Long) {
    val segments = ConcurrentSkipListMap<Int, ByteArray>()
    var state: String? = null

    fun data(id: String): Map<String, Any?> = mapOf(
        "id" to id,
        "size" to total,
        "processing_info" to state?.takeIf { category == "tweet_video" }?.let {
            mapOf("state" to it, "check_after_secs" to 1, "progress_percent" to if (it == "succeeded") 100 else 0)
        },
    )

    override fun toString() = "$type, ${segments.size} segment(s) of ${segments.values.map { it.size }} bytes, ${state ?: "uploading"}"
}

/**
 * The parts of a multipart/form-data body, by name.
 */
private fun multipart(request: StubServer.Request): Map<String, ByteArray> {
    val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
    if (boundary.isEmpty()) return emptyMap()
    // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split
    return request.bytes.toString(Charsets.ISO_8859_1).split("--$boundary")
        .filter { "\r\n\r\n" in it }
        .associate { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty()
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
}
