// Stand-in for the update server at downloads.example, which can't be had here. It serves the
// files of one folder over HTTPS (GET, with HTTP Range for resumed downloads), so a folder laid out
// as updates/cyrink/{beta,stable}/latest.json and updates/cyrink/releases/cyrink-N.apk answers the
// paths that UpdateTrust.url accepts. Its TLS certificate, for downloads.example, is in
// update-server.p12 (password "update-server"); trust.p12 holds the same certificate for the
// client's javax.net.ssl.trustStore, and the file "hosts", given with -Djdk.net.hosts.file, points
// downloads.example at this machine. No manifest signing key is made: a manifest served here is
// refused as unverified.
// Start: UpdateServer.start(folder, port), or main with the arguments: folder [port] [keystore].
package updateserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateServer {
    private val password = "update-server".toCharArray()

    fun start(folder: File, port: Int = 443, keystore: File = File("stubs/update-server/update-server.p12")): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        val root = folder.canonicalFile
        server.createContext("/") { exchange -> exchange.use { serve(it, root) } }
        server.start()
        return server
    }

    private fun serve(exchange: HttpExchange, root: File) {
        val file = File(root, exchange.requestURI.path).canonicalFile
        if (exchange.requestMethod != "GET") return exchange.sendResponseHeaders(405, -1)
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val length = file.length()
        var start = 0L
        var end = length - 1
        val range = exchange.requestHeaders.getFirst("Range")
        if (range != null) {
            val match = Regex("bytes=([0-9]+)-([0-9]*)").matchEntire(range.trim())
            start = match?.groupValues?.get(1)?.toLongOrNull() ?: length
            match?.groupValues?.get(2)?.toLongOrNull()?.let { end = minOf(it, length - 1) }
            if (start >= length || start > end) {
                exchange.responseHeaders.add("Content-Range", "bytes */$length")
                return exchange.sendResponseHeaders(416, -1)
            }
            exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        }
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", if (file.name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive")
        val count = end - start + 1
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (count > 0) count else -1)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = UpdateServer.start(
        File(args.getOrElse(0) { "stubs/update-server/files" }),
        args.getOrNull(1)?.toInt() ?: 443,
        File(args.getOrElse(2) { "stubs/update-server/update-server.p12" }),
    )
    println("Update server stand-in on https://downloads.example:${server.address.port}/ (loopback)")
}
