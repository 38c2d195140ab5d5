/*
 * Stand-in for the provider's billing service (https://billing.provider.example, a service that
 * can't be had here): config.json served from the file beside this one, and balances and rates
 * computed from accounts.json. Its certificate is made by build/res.sh.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Serves HTTPS on loopback port 443 with the PKCS12 key at target/stubs/billing.p12, answering
 * config.json from the file in dir and the balance, rate list and per-number rate queries from
 * accounts.json, which is read again on every request; any other path gets 404.
 */
object Billing {
    val dir = File("stubs/provider")
    private var server: HttpsServer? = null

    fun accounts() = JSONObject(File(dir, "accounts.json").readText())

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stubs/billing.p12").use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val body = answer(ex.requestURI.path, q)?.toByteArray()
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                ex.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }
    }

    private fun answer(path: String, q: Map<String, String>): String? {
        val customer = { key: String -> accounts().optJSONObject(q[key].orEmpty()) }
        return when (path) {
            "/config.json" -> File(dir, "config.json").readText()
            "/billing/api/clientBalance.jsp" ->
                customer("customerID")?.let { "<b> ${it.getDouble("balance")} </b>" } ?: "<b>Unknown customer</b>"
            "/billing/api/clientRate.jsp" -> customer("username")?.getJSONArray("rates")?.toString() ?: """[{"name":"not found"}]"""
            "/billing/api/checkClientRate.jsp" -> {
                // The rate of the longest code that the dialed number starts with.
                val number = q["dialedNumber"].orEmpty()
                val rates = customer("pinNO")?.getJSONArray("rates")
                val best = rates?.let { r -> (0 until r.length()).map(r::getJSONObject) }
                    ?.filter { number.startsWith(it.getString("code")) }?.maxByOrNull { it.getString("code").length }
                best?.getDouble("rate")?.toString() ?: "No rate"
            }
            else -> null
        }
    }
}
