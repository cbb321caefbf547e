/*
 * Stand-in for the RetailForce fiscal service, which cannot be had here. It serves the calls of
 * RetailForceApiClient on localhost with the JDK's HttpServer and keeps everything in memory.
 * Start it with: main [port, 7678 unless told] [fiscal country number, 1 unless told].
 */
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import net.selsania.fiscal.retailforce.api.model.CashRegisterSchema
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.DocumentValidationErrorSchema
import net.selsania.fiscal.retailforce.api.model.FiscalClientSchema
import net.selsania.fiscal.retailforce.api.model.FiscalResponseSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscal.retailforce.api.model.SoftwareSchema

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 7678
    RetailForceStandIn(args.getOrNull(1)?.toInt() ?: 1).start(port)
    println("RetailForce stand-in listening on http://localhost:$port")
}

class RetailForceStandIn(private val fiscalCountry: Int = 1) {

    class Client(val id: UUID) {
        var lastFiscalDocumentNumber = 0L
        val dayTotals = linkedMapOf<String, BigDecimal>()
        var cashPointClosed = false
    }

    class OpenDocument(val client: Client, val endOfDay: Boolean)

    private class Answer(val status: Int, message: String) : Exception(message)

    /**
     * Every client here reports this one fixed software version, unlike the RetailForce service,
     * which reports the version of the software actually running.
     */
    val version = "stand-in 1.0"
    val clients = mutableMapOf<UUID, Client>()
    private val clientIds = mutableMapOf<List<String?>, UUID>()
    val openDocuments = mutableMapOf<UUID, OpenDocument>()
    private val vatIdentifications = listOf(20, 10, 13, 19, 0).mapIndexed { index, rate -> BigDecimal(rate) to index + 1 }
    private val mapper = jacksonObjectMapper()

    /** Starts serving on localhost at port, 0 for a free one; the server's address tells which. */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to answer(exchange)?.let { mapper.writeValueAsString(it) }.orEmpty()
        } catch (e: Exception) {
            ((e as? Answer)?.status ?: 400) to e.message.orEmpty()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun answer(exchange: HttpExchange): Any? {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path.removePrefix("/api/v1/").split("/")
        fun client(id: String?) = id?.let { runCatching { UUID.fromString(it) }.getOrNull() }?.let { clients[it] }
            ?: throw Answer(404, "Unknown client $id")
        // The secret comes as a JSON string, wrapped in single quotes.
        fun secret() = mapper.readValue<String>(body).removeSurrounding("'")
        fun document() = mapper.readValue<DocumentSchema>(body)
        fun requireCredentials(status: Int) {
            if (query["cloudApiKey"].isNullOrBlank() || secret().isBlank()) throw Answer(status, "Cloud API key and secret are required")
        }

        return when ("${exchange.requestMethod} ${path.joinToString("/")}") {
            "GET management/clients/id" ->
                clientIds[clientKey(query)] ?: throw Answer(404, "No client for this terminal")
            "PUT management/clients/byCloud/id" -> {
                requireCredentials(400)
                val client = Client(UUID.randomUUID())
                clients[client.id] = client
                clientIds[clientKey(query)] = client.id
                client.id
            }
            "POST management/cloud/connect" -> {
                client(query["clientId"])
                requireCredentials(401)
                null
            }
            "PUT transactions/createDocument" -> {
                val client = client(query["uniqueClientId"])
                val guid = UUID.randomUUID()
                openDocuments[guid] = OpenDocument(client, endOfDay = false)
                FiscalResponseSchema(guid, null)
            }
            "POST transactions/validateDocument" -> validate(document())
            "POST transactions/storeDocument" -> {
                val document = document()
                val errors = validate(document)
                if (errors.isNotEmpty()) throw Answer(400, errors.joinToString { it.errorText })
                val open = openDocuments.remove(document.documentGuid)!!
                val client = open.client
                if (open.endOfDay) {
                    client.dayTotals.clear()
                    client.cashPointClosed = false
                } else {
                    document.payments.forEach { client.dayTotals.merge(it.caption, it.amount, BigDecimal::add) }
                }
                FiscalResponseSchema(document.documentGuid, ++client.lastFiscalDocumentNumber)
            }
            "POST transactions/cancelDocument" -> {
                val document = document()
                openDocuments.remove(document.documentGuid) ?: throw Answer(400, "Document ${document.documentGuid} is not open")
                FiscalResponseSchema(document.documentGuid, null)
            }
            else -> when {
                path.size == 3 && path[0] == "management" && path[1] == "clients" && exchange.requestMethod == "GET" -> {
                    val client = client(path[2])
                    FiscalClientSchema(client.id, CashRegisterSchema(SoftwareSchema(version)))
                }
                path.size == 3 && path[0] == "closing" -> {
                    val client = client(path[1])
                    when ("${exchange.requestMethod} ${path[2]}") {
                        "POST cashpointClose" -> {
                            client.cashPointClosed = true
                            null
                        }
                        "GET endofdayDocument" -> {
                            if (!client.cashPointClosed) throw Answer(400, "The cash point is not closed")
                            val guid = UUID.randomUUID()
                            openDocuments[guid] = OpenDocument(client, endOfDay = true)
                            DocumentSchema(guid, client.dayTotals.map { (caption, amount) -> PaymentSchema(caption, amount) })
                        }
                        else -> throw Answer(404, "Not found")
                    }
                }
                path.size == 4 && path[0] == "information" && path[1] == "client" && exchange.requestMethod == "GET" -> {
                    client(path[2])
                    when (path[3]) {
                        "countryProperties" -> mapOf("fiscalCountry" to fiscalCountry)
                        "getVatIdentification" -> {
                            val rate = query["vatPercent"]?.toBigDecimalOrNull() ?: throw Answer(400, "vatPercent is required")
                            vatIdentifications.firstOrNull { it.first.compareTo(rate) == 0 }?.second
                                ?: throw Answer(404, "No VAT identification for $rate %")
                        }
                        else -> throw Answer(404, "Not found")
                    }
                }
                else -> throw Answer(404, "Not found")
            }
        }
    }

    private fun clientKey(query: Map<String, String>) =
        listOf(query["licenseConsumerId"], query["storeNumber"], query["terminalNumber"])

    private fun validate(document: DocumentSchema): List<DocumentValidationErrorSchema> = listOfNotNull(
        if (document.documentGuid in openDocuments) null else DocumentValidationErrorSchema("Document ${document.documentGuid} is not open"),
        if (document.payments.isNotEmpty()) null else DocumentValidationErrorSchema("Document has no payments"),
    )
}
