/*
 * Runs RetailforceFiscalizationService and its country services against RetailForceStandIn, an
 * in-memory HTTP server started on a free port for each test and stopped after it. The helpers
 * build a service from a FiscalUnit and initialise it for one fixed organization, store and
 * terminal, so repeated inits within a test present the same terminal. The assertions check both
 * the returned Results and the server's clients and openDocuments maps. Failed Results are
 * unwrapped to ApiClientException so their HTTP status can be checked.
 */
package net.selsania.fiscalization.service.retailforce

import cloud.apiv3.model.FiscalUnit
import extension.ResultJavaHelper
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpStatusCode
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.runBlocking
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscal.retailforce.api.net.combase.korona.openapi.common.ApiClientException
import net.selsania.fiscalization.service.FiscalNotInitializedException
import net.selsania.fiscalization.service.FiscalizationService
import net.selsania.fiscalization.service.retailforce.country.AustriaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.NoopRetailforceService
import net.selsania.fiscalization.service.retailforce.country.RetailforceDefaultService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.RetailForceStandIn

class RetailforceFiscalizationServiceTest {
    /**
     * JUnit creates a new instance per test method by default, so every test starts with a fresh
     * server and empty maps; start() with no port binds a free one.
     */
    private val standIn = RetailForceStandIn()
    private val server = standIn.start()
    private val baseUrl = "http://localhost:${server.address.port}"
    private val organizationId = UUID.randomUUID()
    /**
     * Validation in RetailForceStandIn needs a non-empty payment list, which this single line
     * satisfies.
     */
    private val cash = listOf(PaymentSchema("Cash", BigDecimal("12.50")))

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The cast throws ClassCastException, failing the test, if the lookup returns another type.
     * url lets a test point the service at another server.
     */
    private fun service(apiKey: String = "key", url: String = baseUrl) =
        FiscalizationService.findServiceForFiscalUnit(FiscalUnit(apiKey, "secret", url)) as RetailforceFiscalizationService

    private suspend fun initialised(apiKey: String = "key", url: String = baseUrl) =
        service(apiKey, url).also { assertTrue(it.init(organizationId, "store 1", "terminal 1").isSuccess) }

    /**
     * For a successful Result this gives null and the cast throws, so using it also asserts that
     * the call failed with ApiClientException.
     */
    private fun failure(result: Result<*>) = result.exceptionOrNull() as ApiClientException

    @Test
    fun `a fiscal unit gives the default service built from its key, secret and address`() {
        val service = service()
        assertInstanceOf(RetailforceDefaultService::class.java, service)
        assertEquals(listOf("key", "secret", baseUrl), listOf(service.apiKey, service.apiSecret, service.baseUrl))
    }

    @Test
    fun `init creates the client through the cloud, reads it, and a second init finds it`() = runBlocking {
        val service = initialised()
        // single() also asserts that the first init created exactly one client.
        val client = standIn.clients.values.single()
        assertEquals(client.id, service.retailforceUniqueClientId.getOrThrow())
        assertEquals(standIn.version, service.retailforceSoftwareVersion.getOrThrow())

        // A second service for the same organization, store and terminal must get the existing
        // client's ID. The count staying at 1 shows that no second client was registered.
        assertEquals(client.id, initialised().retailforceUniqueClientIdJava)
        assertEquals(1, standIn.clients.size)
    }

    @Test
    fun `init with the service unreachable or failing the lookup reports success and later calls fail`() = runBlocking<Unit> {
        // With the server stopped, every request fails to connect. init must still report success,
        // and the problem only shows as FiscalNotInitializedException from the next operation.
        server.stop(0)
        val service = initialised()
        assertInstanceOf(FiscalNotInitializedException::class.java, service.startTransaction().exceptionOrNull())

        // This server answers 500 with no body on every path, covering a service that is reachable
        // but fails the client lookup.
        val failing = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            val lookupFailed = initialised(url = "http://localhost:${failing.address.port}")
            assertInstanceOf(FiscalNotInitializedException::class.java, lookupFailed.startTransaction().exceptionOrNull())
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun `the client's fiscal country gives its service, Germany the no-op one, a country without a branch null`() = runBlocking {
        // RetailForceStandIn reports fiscal country 1 unless told otherwise, and
        // FiscalCountrySchema names 1 Austria.
        val austria = initialised().determineFiscalizationService()
        assertInstanceOf(AustriaRetailforceService::class.java, austria)
        // The country service is a separate object whose client ID is still a failure, so it needs
        // its own init.
        assertTrue(austria!!.retailforceUniqueClientId.isFailure)

        // Country 0 is Germany and is expected to give the no-op service; 11 has no
        // FiscalCountrySchema entry and is expected to give null. Each country runs on its own
        // server, stopped in finally even when an assertion fails.
        for ((country, expected) in listOf(0 to NoopRetailforceService::class.java, 11 to null)) {
            val other = RetailForceStandIn(country).start()
            try {
                val service = initialised(url = "http://localhost:${other.address.port}").determineFiscalizationService()
                assertEquals(expected, service?.javaClass)
            } finally {
                other.stop(0)
            }
        }
    }

    @Test
    fun `startTransaction opens a receipt`() = runBlocking {
        val started = initialised().startTransaction().getOrThrow()
        assertNull(started.fiscalDocumentNumber)
        assertTrue(started.documentGuid in standIn.openDocuments)
    }

    @Test
    fun `a blank API key fails the cloud connect and the operation without its request`() = runBlocking {
        // The keyed init registers the terminal's client so that the blank-key service can find
        // it. In RetailForceStandIn only the cloud connect answers 401, so the Unauthorized status
        // comes from there.
        initialised()
        val service = initialised(apiKey = "")
        assertEquals(HttpStatusCode.Unauthorized, failure(service.startTransaction()).responseCode)
        assertTrue(standIn.openDocuments.isEmpty())
    }

    @Test
    fun `validateDocument gives the document's errors`() = runBlocking {
        val service = initialised()
        val guid = service.startTransaction().getOrThrow().documentGuid
        // The GUID is open, so the empty payment list is the only error reported.
        val errors = service.validateDocument(DocumentSchema(guid, emptyList())).getOrThrow()
        assertEquals(listOf("Document has no payments"), errors.map { it.errorText })
    }

    @Test
    fun `finishTransaction stores a started document under its fiscal number, and fails for one never started`() = runBlocking {
        val service = initialised()
        val guid = service.startTransaction().getOrThrow().documentGuid
        assertEquals(1L, service.finishTransaction(DocumentSchema(guid, cash)).getOrThrow().fiscalDocumentNumber)

        // A random GUID was never opened, so validation fails and storeDocument answers 400.
        val notStarted = service.finishTransaction(DocumentSchema(UUID.randomUUID(), cash))
        assertEquals(HttpStatusCode.BadRequest, failure(notStarted).responseCode)
    }

    @Test
    fun `cancelTransaction cancels an open document`() = runBlocking {
        val service = initialised()
        val guid = service.startTransaction().getOrThrow().documentGuid
        val cancelled = service.cancelTransaction(DocumentSchema(guid, cash)).getOrThrow()
        assertEquals(guid, cancelled.documentGuid)
        assertNull(cancelled.fiscalDocumentNumber)
        assertTrue(standIn.openDocuments.isEmpty())
    }

    @Test
    fun `runEndOfDay closes the cash point and stores the end-of-day document`() = runBlocking {
        val service = initialised()
        val guid = service.startTransaction().getOrThrow().documentGuid
        service.finishTransaction(DocumentSchema(guid, cash)).getOrThrow()

        val endOfDay = service.runEndOfDay("7", "Anna", cash).getOrThrow()
        // The receipt above took number 1, so the end-of-day document, as the client's second
        // stored document, gets 2.
        assertEquals(2L, endOfDay.fiscalDocumentNumber)
        val client = standIn.clients.values.single()
        // Storing an end-of-day document in RetailForceStandIn clears the day totals and reopens
        // the cash point.
        assertTrue(client.dayTotals.isEmpty() && !client.cashPointClosed)
    }

    @Test
    fun `retrieveVatIdentification gives a rate's identification and fails for an unknown rate`() = runBlocking {
        val service = initialised()
        // RetailForceStandIn numbers the rates 20, 10, 13, 19 and 0 as 1 to 5 and matches with
        // compareTo. So 20.00 matches 20 despite its scale, while 7 is not listed and gives 404.
        assertEquals(1, service.retrieveVatIdentification(BigDecimal("20.00")).getOrThrow())
        assertEquals(HttpStatusCode.NotFound, failure(service.retrieveVatIdentification(BigDecimal("7"))).responseCode)
    }

    @Test
    fun `the no-op service inits and fails every fiscal operation`() = runBlocking {
        val service = NoopRetailforceService("key", "secret", baseUrl)
        assertTrue(service.init(organizationId, "store 1", "terminal 1").isSuccess)
        val document = DocumentSchema(UUID.randomUUID(), cash)
        val results = listOf(
            service.startTransaction(), service.validateDocument(document), service.finishTransaction(document),
            service.cancelTransaction(document), service.runEndOfDay("7", null, cash),
        )
        // Each listed operation must fail with exactly this message.
        results.forEach { assertEquals("Noop Retailforce State", it.exceptionOrNull()?.message) }
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun `Java callers get the same Results from the Async methods and the Java getters throw before init`() {
        val service = service()
        // Before init, the Java getter throws instead of returning a failed Result.
        assertThrows(FiscalNotInitializedException::class.java) { service.retailforceSoftwareVersionJava }

        // Each Async method's value is read with get(), which blocks this plain test function
        // until the Result is available.
        assertTrue(ResultJavaHelper.isSuccess(service.initAsync(organizationId, "store 1", "terminal 1").get()))
        val guid = ResultJavaHelper.getOrNull(service.startTransactionAsync().get())!!.documentGuid
        val stored = service.finishTransactionAsync(DocumentSchema(guid, cash)).get()
        assertEquals(1L, ResultJavaHelper.getOrThrow(stored, AssertionError()).fiscalDocumentNumber)
        // Rate 10 is second in the table, so its identification is 2.
        assertEquals(2, ResultJavaHelper.getOrNull(service.retrieveVatIdentificationAsync(BigDecimal("10")).get()))
    }
}
