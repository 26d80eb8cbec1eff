/*
 * Tests two refusal paths in Api. First, the app's server answers a bad token with 401 and the
 * error word "unauthorized". Second, a bare local server answers 502 with an HTML page, and Api
 * falls back to "http_" plus the status.
 */
package za.co.telnoto.photos

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.ApiException

/** How Api turns a server's refusal into an ApiException. */
class ApiTest : AppTest() {
    @Test
    fun refusalsCarryTheServersWordOrTheStatus() {
        startServer()
        // "not-a-token" was never claimed, so the server refuses it before returning any album.
        val wrongToken = assertThrows(ApiException::class.java) { Api(server.url, "not-a-token").albums() }
        assertEquals(401, wrongToken.status)
        assertEquals("unauthorized", wrongToken.error)

        // A proxy's HTML error page has no error word.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system choose a free port. The handler answers every path with the same
        // page.
        proxy.createContext("/") { ex ->
            val page = "<html>Bad gateway</html>".toByteArray()
            ex.sendResponseHeaders(502, page.size.toLong()); ex.responseBody.use { it.write(page) }
        }
        proxy.start()
        try {
            // Any call fails the same way; libraries() is simply one that goes through the proxy.
            val e = assertThrows(ApiException::class.java) { Api("http://127.0.0.1:${proxy.address.port}", "t").libraries() }
            assertEquals("http_502", e.error)
        } finally {
            // The server is stopped in finally, so its port is freed even when the assertion
            // fails.
            proxy.stop(0)
        }
    }
}
