// Stand-in for the release API hosts named in UpdateSource (api.github.com and gitee.com): an HTTPS
// server on 127.0.0.1:443 that answers each source's release list request (the path of its
// releaseApi) with the list in release/<source>.json, or with the status set in `status` (404 …).
// The run maps both host names to this machine with -Djdk.net.hosts.file=stubs/resources/release/hosts
// and trusts the server's certificate (release/server.p12, SAN api.github.com and gitee.com) with
// -Djavax.net.ssl.trustStore=stubs/resources/release/truststore.p12 (password changeit).
package stubs.release

import com.baidu.carlife.xiaomi.update.UpdateSource
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

object ReleaseServer {
    private val password = "changeit".toCharArray()
    private var server: HttpsServer? = null

    /** 200 serves the data file; any other status is answered with a GitHub-style error body. */
    @Volatile var status: Int = 200

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { resource("server.p12").use { load(it, password) } }
        // The default TLS provider: Conscrypt inside Robolectric (where SunJSSE fails to start once
        // Conscrypt is installed), SunJSSE elsewhere. The key manager is ours for the same reason.
        val tls = SSLContext.getInstance("TLS").apply { init(arrayOf(SingleKey(keys)), null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            UpdateSource.entries.forEach { source ->
                val api = URI(source.releaseApi)
                createContext(api.path) { exchange -> answer(exchange, api, source) }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        status = 200
    }

    private fun answer(exchange: HttpExchange, api: URI, source: UpdateSource) {
        try {
            exchange.requestBody.readBytes()
            // Contexts match by prefix and both hosts share this port, so check path and host exactly.
            val code = when {
                exchange.requestMethod != "GET" -> 405
                exchange.requestURI.path != api.path -> 404
                exchange.requestHeaders.getFirst("Host")?.substringBefore(':') != api.host -> 404
                else -> status
            }
            val body = if (code == 200) {
                resource("${source.name.lowercase()}.json").use { it.readBytes() }
            } else {
                """{"message":"${if (code == 404) "Not Found" else "HTTP $code"}"}""".toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        } finally {
            exchange.close()
        }
    }

    /** Always offers the one key and certificate of server.p12. */
    private class SingleKey(keys: KeyStore) : X509ExtendedKeyManager() {
        private val key = keys.getKey(ALIAS, password) as PrivateKey
        private val chain = keys.getCertificateChain(ALIAS).map { it as X509Certificate }.toTypedArray()
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun getPrivateKey(alias: String?) = key
        override fun getCertificateChain(alias: String?) = chain
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = null
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = null
    }

    private const val ALIAS = "release"

    private fun resource(name: String) =
        checkNotNull(ReleaseServer::class.java.getResourceAsStream("/release/$name")) { "missing release/$name" }
}
