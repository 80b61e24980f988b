/*
 * Drives the token-authentication endpoint end to end and checks the ApiResult it hands back in
 * three cases: a real success, a refusal from the server, and a reply that cannot be parsed. The
 * authenticate helper blocks on the endpoint's callback through awaitCallback, so each assertion
 * sees a finished result. For the unparsable case the test starts a local JDK HttpServer that
 * answers every path with status 502 and points ServerPreferences at it before authenticating
 * again; the finally block stops it.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.Authenticate
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.models.request.AuthenticateDriverReq
import com.lantetor.sprinthub.driverapp.models.response.AccessTokenRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.awaitCallback
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** How an endpoint maps the reply into the ApiResult its callers branch on. */
class ApiResultRulesTest : AppTest() {
    /**
     * Blocks until Authenticate.execute invokes its callback, waiting under the label "reply"; the
     * request passes null first and a fixed user name, so only the password varies between calls.
     */
    private fun authenticate(password: String) = awaitCallback<ApiResult<ApiResponse<AccessTokenRes>>>("reply") {
        Authenticate.execute(app, AuthenticateDriverReq(null, password, "lab.driver"), it)
    }

    @Test
    fun successServerRefusalAndUnparsableBodyMapToOkKoAndTheGenericError() {
        val ok = authenticate("LabDriver#1")
        // Pairing type with errorMessage checks both in one assertion; a success carries an empty
        // message, not null.
        assertEquals(ApiResultType.OK to "", ok.type to ok.errorMessage)
        assertTrue(ok.data!!.result.accessToken.isNotBlank())

        val refused = authenticate("wrong")
        // A refusal still parses: the type is KO, the message is the server's own text, and data
        // is kept with success false.
        assertEquals(ApiResultType.KO to "Invalid user name or password", refused.type to refused.errorMessage)
        assertFalse(refused.data!!.success)

        // a gateway in front of the server answers with its own HTML page, then with no body at all
        var page = "<html>502 Bad Gateway</html>".toByteArray()
        // Port 0 on the loopback address lets the system pick a free port, read back later from
        // gateway.address.port.
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A content length of -1 tells HttpServer to send no body, which happens once page has
            // been emptied; writing the empty array then adds nothing.
            createContext("/") { e -> e.sendResponseHeaders(502, if (page.isEmpty()) -1 else page.size.toLong()); e.responseBody.use { it.write(page) } }
            start()
        }
        try {
            ServerPreferences.getInstance(app).data = ServerAccess(host = "http://127.0.0.1:${gateway.address.port}/", type = "DEVELOPMENT")
            val unparsable = authenticate("LabDriver#1")
            // An HTML page cannot be read as the expected reply, so the endpoint falls back to the
            // generic network_error string and leaves data null.
            assertEquals(ApiResultType.KO to app.getString(R.string.network_error), unparsable.type to unparsable.errorMessage)
            assertNull(unparsable.data)
            // The handler lambda reads page on every request, so emptying it changes the next
            // reply without restarting the server.
            page = ByteArray(0)
            val empty = authenticate("LabDriver#1")
            assertEquals(ApiResultType.KO to app.getString(R.string.network_error), empty.type to empty.errorMessage)
        } finally { gateway.stop(0) }
    }
}
