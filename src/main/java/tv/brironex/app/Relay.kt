/*
 * Runs a small HTTP server on the loopback address that serves the web interface bundled in the
 * APK assets and relays that interface's calls to remote Xtream portals, M3U playlists, XMLTV
 * guides, images and video streams. serve picks one handler per path, and each handler returns a
 * NanoHTTPD Response. Most responses are JSON built by hand, with text escaped through jsonStr.
 * Any exception a handler throws becomes a 500 JSON error. The chat list and its id counter are
 * shared state guarded by @Synchronized, while the image cache directory, the decode semaphore and
 * the trim timestamp are shared by concurrent /img requests.
 */
package tv.brironex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Micro-serveur local (127.0.0.1:<port>) : sert l'interface web embarquée
 * (index.html) et relaie Xtream, M3U, XMLTV, images et flux HLS/TS.
 */
class Relay(private val ctx: Context, port: Int) : NanoHTTPD("127.0.0.1", port) {

    private val http: OkHttpClient = Net.http
    /**
     * Sent as User-Agent on every outbound request made by the handlers below.
     */
    private val ua = "Brironex TV/5.8 (Android)"
    // Messages du chat, en mémoire (40 au plus) : clés "id" et "json".
    private val messages = ArrayList<Map<String, Any>>()
    /**
     * Last chat id handed out; messagePost keeps ids strictly increasing.
     */
    private var msgSeq = 0L
    /**
     * Reported by /api/ping, passed through jsonStr so quotes or control characters cannot break
     * the JSON.
     */
    var tmdbKey: String = ""

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri
        // Parameters with no value list are dropped, and a repeated parameter keeps only its first
        // value, so ?a=1&a=2 yields a=1.
        val q = session.parameters.filterValues { it.isNotEmpty() }.mapValues { it.value[0] }
        return try {
            when {
                path == "/" || path == "/index.html" || path == "/m"
                        -> asset("index.html", "text/html; charset=utf-8")
                path == "/api/ping" -> json("{\"ok\":true,\"version\":\"5.8-android\",\"tmdb\":${jsonStr(tmdbKey)},\"native\":true}")
                path == "/api/xtream" -> xtream(q)
                path == "/api/m3u"    -> m3u(q)
                path == "/api/xmltv"  -> xmltv(q)
                path == "/api/probe"  -> probe(q)
                path == "/img"        -> img(q)
                path == "/stream"     -> stream(session, q)
                path == "/api/messages" -> messagesList(q)
                // Only a POST reaches messagePost; a GET to /api/message matches no branch and
                // ends in the JSON 404.
                path == "/api/message" && session.method == Method.POST -> messagePost(session)
                path == "/api/code"   -> json("{\"error\":\"La connexion par code Brironex arrive avec le serveur Brironex.\"}", Response.Status.NOT_FOUND)
                // substring(1) strips the leading slash, so /avatars/x.svg opens the asset
                // avatars/x.svg; a missing asset gives an empty 404 rather than a 500.
                path.startsWith("/avatars/") -> assetOr404(path.substring(1), "image/svg+xml")
                // Librairies JS et polices embarquées dans l'APK.
                path.startsWith("/vendor/") -> assetOr404(path.substring(1), "application/javascript; charset=utf-8")
                path.startsWith("/fonts/") -> assetOr404(path.substring(1),
                    if (path.endsWith(".css")) "text/css; charset=utf-8" else "font/woff2")
                path == "/logo.png"   -> assetOr404("logo.png", "image/png")
                // Only the four listed icon names match; any other icon path falls through to the
                // 404.
                Regex("^/icon-(180|192|512|n)\\.png$").matches(path) -> assetOr404(path.substring(1), "image/png")
                path.endsWith(".webmanifest")
                        -> assetOr404(path.substring(1), "application/manifest+json")
                else -> json("{\"error\":\"not found\"}", Response.Status.NOT_FOUND)
            }
        } catch (e: Exception) {
            // Network failures and other handler exceptions land here; the message is escaped so
            // the error body stays valid JSON.
            json("{\"error\":${jsonStr(e.message ?: "erreur")}}", Response.Status.INTERNAL_ERROR)
        }
    }

    // ── Chat natif : en mémoire ; un message à la fois, les requêtes ayant chacune leur fil ──
    @Synchronized private fun messagesList(q: Map<String, String>): Response {
        // A missing or non-numeric since becomes 0, and because ids are at least the current
        // millisecond clock, every stored message is returned.
        val since = q["since"]?.toLongOrNull() ?: 0L
        // Renvoie les messages strictement plus récents que since.
        val out = messages.filter { (it["id"] as Long) > since }
        val arr = StringBuilder("{\"msgs\":[")
        // Each stored json entry is already a complete object, so entries are joined with commas
        // without re-encoding.
        out.forEachIndexed { i, m -> if (i > 0) arr.append(","); arr.append(m["json"]) }
        arr.append("],\"now\":").append(System.currentTimeMillis()).append("}")
        return json(arr.toString())
    }

    @Synchronized private fun messagePost(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        // For a body that is not form-encoded, NanoHTTPD places the raw text under the postData
        // key.
        session.parseBody(files)
        val body = files["postData"] ?: "{}"
        val now = System.currentTimeMillis()
        // With a previous id of 1000 and a clock of 990, id becomes 1001; with a clock of 2000 it
        // becomes 2000. Ids therefore increase even when two posts share a millisecond or the
        // clock moves back.
        val id = maxOf(msgSeq + 1, now) // toujours plus grand que tout ce qu'on a vu
        msgSeq = id
        // Ajoute id et at en tête des champs envoyés par le client.
        val payload = body.trim().removePrefix("{").removeSuffix("}")
        val msg = if (payload.isBlank()) "{\"id\":$id,\"at\":$id}" else "{\"id\":$id,\"at\":$id,$payload}"
        messages.add(mapOf("id" to id, "json" to msg))
        // Once a 41st message arrives, the oldest is dropped, which keeps the list at 40.
        if (messages.size > 40) messages.removeAt(0)
        return json("{\"ok\":true,\"id\":$id}")
    }

    // ── Relais Xtream (player_api.php) ─────────────────────────────────────
    private fun xtream(q: Map<String, String>): Response {
        val server = normServer(q["server"] ?: "")
        val user = q["user"] ?: ""
        if (server.isEmpty() || user.isEmpty())
            return json("{\"error\":\"Serveur et identifiant requis\"}", Response.Status.BAD_REQUEST)
        // username and password are always sent (the password defaults to empty), and linkedMapOf
        // keeps them first in the query.
        val params = linkedMapOf("username" to user, "password" to (q["pass"] ?: ""))
        // Only these optional keys are forwarded; any other query parameter is left out of the
        // portal call.
        for (k in listOf("action", "category_id", "stream_id", "vod_id", "series_id", "limit"))
            q[k]?.let { params[k] = it }
        val url = "$server/player_api.php?" +
            params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // use closes the upstream response on every return path inside the block.
        http.newCall(Request.Builder().url(url).header("User-Agent", ua).build()).execute().use { r ->
            val body = r.body?.string() ?: ""
            if (!r.isSuccessful)
                // Statut non-2xx : erreur au format attendu par le front (error).
                return json("{\"error\":\"Le portail répond ${r.code}\"}", BAD_GATEWAY)
            // Réponse qui n'est pas du JSON (page HTML d'erreur, etc.) → erreur explicite.
            if (!body.trimStart().startsWith("{") && !body.trimStart().startsWith("[")) {
                return json("{\"error\":\"Réponse inattendue du portail (pas du JSON). Vérifie l'adresse : elle doit être celle de l'API Xtream, ex. http://serveur:8080\"}", BAD_GATEWAY)
            }
            return noCache(NanoHTTPD.newFixedLengthResponse(
                Response.Status.OK, "application/json; charset=utf-8", body))
        }
    }

    // ── Relais liste M3U : renvoie les chaînes (nom, logo, groupe, url) en JSON ──
    private fun m3u(q: Map<String, String>): Response {
        val url = q["url"] ?: return json("{\"error\":\"url requise\"}", Response.Status.BAD_REQUEST)
        http.newCall(Request.Builder().url(url).header("User-Agent", ua).build()).execute().use { r ->
            if (!r.isSuccessful)
                return json("{\"error\":\"La liste répond ${r.code}\"}", BAD_GATEWAY)
            val text = r.body?.string() ?: ""
            val arr = StringBuilder("{\"channels\":[")
            var pending: Map<String, String>? = null
            var n = 0
            // Each #EXTINF line sets pending, and the next non-empty line not starting with #
            // becomes its URL. URL lines with no pending entry are skipped, and a second #EXTINF
            // before a URL replaces the first.
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                when {
                    line.startsWith("#EXTINF") -> {
                        val attrs = HashMap<String, String>()
                        // A line with tvg-logo="a.png" group-title="News" yields attrs
                        // tvg-logo=a.png and group-title=News; attribute names may contain
                        // hyphens.
                        Regex("([\\w-]+)=\"([^\"]*)\"").findAll(line).forEach {
                            attrs[it.groupValues[1]] = it.groupValues[2]
                        }
                        // The name is the text after the last comma, so #EXTINF:-1
                        // tvg-id="x",Channel One gives Channel One; with no comma the name is
                        // empty.
                        pending = mapOf(
                            "name" to line.substringAfterLast(",", "").trim(),
                            "logo" to (attrs["tvg-logo"] ?: ""),
                            "group" to (attrs["group-title"] ?: "Autres"),
                            "tvg" to (attrs["tvg-id"] ?: ""),
                            "catchup" to (attrs["catchup"] ?: ""),
                        )
                    }
                    line.isNotEmpty() && !line.startsWith("#") -> {
                        val p = pending
                        if (p != null) {
                            // n++ > 0 places a comma before every entry but the first.
                            if (n++ > 0) arr.append(",")
                            arr.append("{\"name\":${jsonStr(p["name"])},\"url\":${jsonStr(line)},")
                               .append("\"logo\":${jsonStr(p["logo"])},\"group\":${jsonStr(p["group"])},")
                               .append("\"tvg\":${jsonStr(p["tvg"])},\"catchup\":${jsonStr(p["catchup"])}}")
                            // Cleared so one #EXTINF pairs with exactly one URL.
                            pending = null
                        }
                    }
                }
            }
            arr.append("]}")
            return json(arr.toString())
        }
    }

    // ── Relais XMLTV (EPG) : flux brut ──────
    private fun xmltv(q: Map<String, String>): Response {
        // An explicit url wins; otherwise the xmltv.php address is built from server and
        // credentials.
        val full = q["url"] ?: run {
            val server = normServer(q["server"] ?: "")
            val user = q["user"]
            if (server.isEmpty() || user.isNullOrEmpty())
                return json("{\"error\":\"Serveur et identifiant requis\"}", Response.Status.BAD_REQUEST)
            "$server/xmltv.php?username=${enc(user)}&password=${enc(q["pass"] ?: "")}"
        }
        // No use block here, because the body stream is handed to the chunked response and must
        // stay open while NanoHTTPD writes it out.
        val r = http.newCall(Request.Builder().url(full).header("User-Agent", ua).build()).execute()
        // On failure the response is closed at once, since nothing will read its body.
        if (!r.isSuccessful) { r.close(); return json("{\"error\":\"Le portail répond ${r.code} pour l'EPG\"}", BAD_GATEWAY) }
        val body = r.body ?: return json("{\"error\":\"EPG vide\"}", BAD_GATEWAY)
        val resp = NanoHTTPD.newChunkedResponse(
            Response.Status.OK, "application/xml; charset=utf-8", body.byteStream())
        return noCache(resp)
    }

    // ── /img : pochette mise en cache disque (JPEG ou PNG) au gabarit demandé ────
    private val imgDir by lazy { File(ctx.cacheDir, "img").apply { mkdirs() } }
    // Au plus 2 décodages à la fois, en basse priorité.
    private val imgGate = java.util.concurrent.Semaphore(2)

    private fun img(q: Map<String, String>): Response {
        val u = q["u"] ?: return json("{\"error\":\"u manquant\"}", Response.Status.BAD_REQUEST)
        // The width defaults to 300 and is clamped, so w=5000 becomes 1920 and w=10 becomes 32.
        val w = (q["w"]?.toIntOrNull() ?: 300).coerceIn(32, 1920)
        if (!u.startsWith("http")) return json("{\"error\":\"url\"}", Response.Status.BAD_REQUEST)
        // The key hashes url and width together, so each requested width of one image is cached as
        // its own file.
        val key = MessageDigest.getInstance("MD5").digest("$u|$w".toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(imgDir, key)
        // Écrit à part puis renommé : une requête parallèle ne sert jamais un fichier à moitié écrit.
        val part = File(imgDir, "$key.${Thread.currentThread().id}")
        // A cache hit refreshes the modification time, which trimImgCache uses to evict the least
        // recently used files first.
        if (file.exists() && file.length() > 0) { file.setLastModified(System.currentTimeMillis()); return okFile(file) }
        return try {
            http.newCall(Request.Builder().url(u).header("User-Agent", ua).build()).execute().use { r ->
                val bytes = r.body?.bytes() ?: return json("{\"error\":\"vide\"}", Response.Status.INTERNAL_ERROR)
                if (!r.isSuccessful) return json("{\"error\":\"${r.code}\"}", Response.Status.INTERNAL_ERROR)
                // ── Priorité BASSE pendant le décodage image.
                imgGate.acquire()
                val prevPrio = try { android.os.Process.getThreadPriority(android.os.Process.myTid()) } catch (e: Exception) { 0 }
                try {
                    try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
                    // Another request may have produced the same file while this one waited for a
                    // permit.
                    if (file.exists() && file.length() > 0) return okFile(file)  // déjà traité entre-temps
                    // Sous-échantillonnage (puissance de 2) tant que la largeur reste ≥ w.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // Bytes that BitmapFactory cannot size are cached unchanged, and okFile sniffs
                    // their type when serving.
                    if (bounds.outWidth <= 0) { part.writeBytes(bytes); part.renameTo(file); return okFile(file) }
                    var sample = 1
                    // For a 1280-wide source and w=300: 1280/2=640 ≥ 300 gives 2, 1280/4=320 ≥ 300
                    // gives 4, and 1280/8=160 stops the loop, so decoding at sample 4 yields width
                    // 320.
                    while (bounds.outWidth / (sample * 2) >= w) sample *= 2
                    val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
                    val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: run { part.writeBytes(bytes); part.renameTo(file); return okFile(file) }
                    // Continuing the example, 320×180 scales to 300×168 (180·300/320 = 168.75,
                    // truncated). The Long product avoids Int overflow, and the height is at least
                    // 1.
                    val scaled = if (raw.width > w) Bitmap.createScaledBitmap(raw, w, (raw.height.toLong() * w / raw.width).toInt().coerceAtLeast(1), true) else raw
                    // PNG keeps transparency; the quality of 82 applies to JPEG.
                    val fmt = if (scaled.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    part.outputStream().use { scaled.compress(fmt, 82, it) }; part.renameTo(file)
                    if (scaled !== raw) raw.recycle()
                    scaled.recycle()
                    // Runs after every write, but the 60-second throttle makes most of these calls
                    // return at once.
                    trimImgCache()
                    return okFile(file)
                } finally {
                    try { android.os.Process.setThreadPriority(prevPrio) } catch (e: Exception) {}
                    imgGate.release()
                }
            }
        } catch (e: Exception) {
            json("{\"error\":${jsonStr(e.message ?: "image")}}", Response.Status.INTERNAL_ERROR)
        }
    }

    private fun okFile(f: File): Response {
        // Reads up to 8 header bytes; for a shorter file the rest stay zero, and it falls through
        // to image/jpeg.
        val hdr = ByteArray(8).also { f.inputStream().use { s -> s.read(it) } }
        val mime = when {
            hdr[0] == 0x89.toByte() && hdr[1] == 'P'.code.toByte() -> "image/png"
            // Any RIFF container is labelled image/webp.
            hdr[0] == 'R'.code.toByte() && hdr[1] == 'I'.code.toByte() && hdr[2] == 'F'.code.toByte() -> "image/webp"
            hdr[0] == '<'.code.toByte() -> "image/svg+xml"
            else -> "image/jpeg"
        }
        // 604800 seconds is seven days of client caching.
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, f.inputStream(), f.length())
            .apply { addHeader("Cache-Control", "max-age=604800") }
    }

    private var trimAt = 0L
    fun trimImgCache(force: Boolean = false) {
        // Unforced calls do work at most once every 60 seconds.
        if (!force && System.currentTimeMillis() - trimAt < 60_000) return
        trimAt = System.currentTimeMillis()
        val files = imgDir.listFiles() ?: return
        var total = files.sumOf { it.length() }
        // Caps are in MiB: 120 normally, 40 when forced. Once the total reaches the cap, the
        // oldest-modified files are deleted until the total is under cap minus 30, so 125 MiB
        // drops below 90 MiB and a forced 45 MiB drops below 10 MiB.
        val cap = if (force) 40L else 120L
        if (total < cap * 1024 * 1024) return
        for (f in files.sortedBy { it.lastModified() }) {
            total -= f.length(); f.delete()
            if (total < (cap - 30) * 1024 * 1024) break
        }
    }

    // ── Sonde de flux : HLS, TS ou inconnu ─────
    private fun probe(q: Map<String, String>): Response {
        // Probe errors use status 200 with kind error, so the caller reads the outcome only from
        // the JSON.
        val u = q["u"] ?: return json("{\"kind\":\"error\",\"error\":\"u requis\"}")
        return try {
            val r = http.newCall(Request.Builder().url(u).header("User-Agent", ua).build()).execute()
            if (!r.isSuccessful) { r.close(); return json("{\"kind\":\"error\",\"status\":${r.code}}") }
            val buf = ByteArray(2048)
            // A single read of at most 2048 bytes; a -1 end-of-stream result becomes 0.
            val n = r.body!!.byteStream().use { it.read(buf) }.coerceAtLeast(0)
            r.close()
            // ISO-8859-1 maps each byte to one character, and only the first 400 bytes are
            // searched for the playlist marker.
            val head = String(buf, 0, minOf(n, 400), Charsets.ISO_8859_1)
            val ctype = (r.header("Content-Type") ?: "").lowercase()
            // Order matters: the #EXTM3U marker wins; then TS is chosen for a leading 0x47 sync
            // byte, an mp2t or video content type, or at least 1024 bytes from the first read.
            when {
                head.contains("#EXTM3U") -> json("{\"kind\":\"hls\",\"ctype\":${jsonStr(ctype)}}")
                (n > 0 && buf[0] == 0x47.toByte()) || ctype.contains("mp2t") || ctype.contains("video") || n >= 1024
                        -> json("{\"kind\":\"ts\",\"ctype\":${jsonStr(ctype)}}")
                else -> json("{\"kind\":\"unknown\",\"ctype\":${jsonStr(ctype)}}")
            }
        } catch (e: Exception) {
            json("{\"kind\":\"error\",\"error\":${jsonStr(e.message ?: "")}}")
        }
    }

    // ── Proxy CORS/capturé : playlist HLS réécrite OU voie directe pour le TS ──
    private fun stream(session: IHTTPSession, q: Map<String, String>): Response {
        val u = q["u"] ?: return json("{\"error\":\"u requis\"}", Response.Status.BAD_REQUEST)
        if (!u.startsWith("http://") && !u.startsWith("https://"))
            return json("{\"error\":\"url invalide\"}", Response.Status.BAD_REQUEST)
        val b = Request.Builder().url(u).header("User-Agent", ua)
        // Forwarding the client Range lets players seek; NanoHTTPD stores incoming header names in
        // lower case.
        session.headers["range"]?.let { b.header("Range", it) }
        val r = http.newCall(b.build()).execute()
        if (!r.isSuccessful && r.code != 206) {
            r.close()
            // Relaye le statut amont (502 s'il est inconnu).
            val status = Response.Status.lookup(r.code) ?: BAD_GATEWAY
            return newFixedLengthResponse(status, "text/plain", "")
        }
        val ctype = r.header("Content-Type") ?: "application/octet-stream"
        val body = r.body!!
        val isPlaylist = u.contains(".m3u8") || ctype.contains("mpegurl")
        if (!isPlaylist) {
            // Voie directe : transfert du flux à la volée (pas de cache disque).
            val resp = NanoHTTPD.newChunkedResponse(
                if (r.code == 206) Response.Status.PARTIAL_CONTENT else Response.Status.OK,
                ctype, body.byteStream())
            r.header("Content-Range")?.let { resp.addHeader("Content-Range", it) }
            r.header("Accept-Ranges")?.let { resp.addHeader("Accept-Ranges", it) }
            return noCache(resp)
        }
        // Playlist HLS : on réécrit chaque segment/clé pour repasser par /stream.
        val text = body.use { it.string() }
        // The final request URL, after any redirects, is the base, so relative entries resolve
        // against the address the playlist actually came from.
        val base = r.request.url.toString()
        val out = text.lineSequence().map { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> raw
                // On tag lines only URI="…" attributes, such as keys and maps, are rewritten;
                // other tags pass through unchanged.
                line.startsWith("#") -> Regex("URI=\"([^\"]+)\"").replace(raw) { m ->
                    "URI=\"/stream?u=${enc(resolve(base, m.groupValues[1]))}\""
                }
                else -> "/stream?u=${enc(resolve(base, line))}"
            }
        }.joinToString("\n")
        return noCache(NanoHTTPD.newFixedLengthResponse(
            Response.Status.OK, "application/vnd.apple.mpegurl", out))
    }

    // ── Fichiers d'interface embarqués dans l'APK ──────────────────────────
    private fun asset(name: String, mime: String): Response {
        // assets.open throws when the asset is missing. assetOr404 turns that into a 404, while
        // the index.html route lets it reach serve's 500 handler.
        val resp = NanoHTTPD.newChunkedResponse(Response.Status.OK, mime, ctx.assets.open(name))
        return resp.apply { addHeader("Cache-Control", "no-store") }
    }

    private fun assetOr404(name: String, mime: String): Response = try {
        asset(name, mime)
    } catch (e: Exception) {
        NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
    }

    private fun json(s: String, st: Response.IStatus = Response.Status.OK): Response =
        noCache(NanoHTTPD.newFixedLengthResponse(st, "application/json; charset=utf-8", s))

    /**
     * A 502 status object used for every upstream failure reported by the handlers.
     */
    private val BAD_GATEWAY = object : Response.IStatus {
        override fun getDescription() = "502 Bad Gateway"
        override fun getRequestStatus() = 502
    }

    private fun noCache(r: Response): Response {
        r.addHeader("Cache-Control", "no-store")
        return r
    }

    companion object {
        fun normServer(s: String): String {
            var v = s.trim().trimEnd('/')
            if (v.isNotEmpty() && !v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
            return v
        }
        /**
         * URLEncoder writes spaces as + and a literal + as %2B, so the replacement changes only
         * the spaces, turning "a b" into a%20b.
         */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
        fun jsonStr(s: String?): String {
            val sb = StringBuilder("\"")
            for (c in s ?: "") when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
            return sb.append("\"").toString()
        }
        fun resolve(base: String, rel: String): String = try {
            java.net.URL(java.net.URL(base), rel).toString()
        } catch (e: Exception) { rel }
    }
}
