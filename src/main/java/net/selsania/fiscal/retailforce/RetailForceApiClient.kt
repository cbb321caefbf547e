/*
 * Wraps the RetailForce REST endpoints used here as suspend methods, grouped into
 * management.general, transactions, closing and information. Each method fixes an HTTP method, a
 * path, an optional body and a response type, then hands over to call. call builds the URL from
 * baseUrl, adds the query parameters set by the caller's lambda, sends the body as JSON and
 * decodes the answer with the shared Jackson mapper. The groups are inner classes so they can
 * reach call and its single HttpClient and mapper. An answer outside 2xx never becomes a Response,
 * because call throws ApiClientException first.
 */
package net.selsania.fiscal.retailforce

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.DocumentTypeSchema
import net.selsania.fiscal.retailforce.api.model.DocumentValidationErrorSchema
import net.selsania.fiscal.retailforce.api.model.FiscalClientSchema
import net.selsania.fiscal.retailforce.api.model.FiscalCountryPropertiesSchema
import net.selsania.fiscal.retailforce.api.model.FiscalResponseSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscal.retailforce.api.net.combase.korona.openapi.common.ApiClientException

/**
 * HTTP client of the RetailForce fiscal service at baseUrl. Every call throws ApiClientException for an
 * answer that is not 2xx; a failure to connect is thrown as it is.
 */
class RetailForceApiClient(private val baseUrl: String, val apiKey: String, apiSecret: String) {

    private val http = HttpClient(Java)
    private val mapper = jacksonObjectMapper()

    val management = Management()
    val transactions = Transactions()
    val closing = Closing()
    val information = Information()

    /**
     * Holds the decoded 2xx body. It is null whenever the call was made without a type, as for the
     * cloud connect and the cash point close.
     */
    class Response<T>(val response200Body: T?)

    /** The query parameters of a call; one left null is left out of the URL. */
    class QueryParameters {
        // The properties below are delegated to this map, so setting one stores it under the
        // property's own name, and that name becomes the query parameter name. Renaming a property
        // therefore renames the parameter. A property that is never set is absent from the map,
        // and the map keeps the order in which properties were set.
        val values = mutableMapOf<String, Any?>()
        var licenseConsumerId: UUID? by values
        var storeNumber: String? by values
        var terminalNumber: String? by values
        var cloudApiKey: String? by values
        var clientId: UUID? by values
        var uniqueClientId: UUID? by values
        // Goes into the URL as its number, not its constant name; see call.
        var documentType: DocumentTypeSchema? by values
        var closeMonth: Boolean? by values
        var raiseCashDifferenceException: Boolean? by values
        var userCaption: String? by values
        var userId: String? by values
        var vatPercent: BigDecimal? by values
        var requestDate: OffsetDateTime? by values
    }

    private suspend fun <T> call(
        method: HttpMethod,
        path: String,
        type: TypeReference<T>?,
        body: Any? = null,
        parameters: QueryParameters.() -> Unit = {},
    ): Response<T> {
        val response = http.request(baseUrl + path) {
            this.method = method
            // Each request gets a fresh QueryParameters filled by the caller's lambda, so no
            // parameter carries over between calls. For example, { storeNumber = "store 1";
            // vatPercent = BigDecimal("20.00") } adds both parameters in that order, and
            // vatPercent appears as 20.00 because BigDecimal keeps its scale in toString.
            for ((name, value) in QueryParameters().apply(parameters).values) {
                // Values are sent through toString, which for a DocumentTypeSchema would give the
                // constant's name, so its number is used instead. Null values are skipped,
                // including ones set to null on purpose.
                if (value != null) url.parameters.append(name, (if (value is DocumentTypeSchema) value.value else value).toString())
            }
            // Jackson serialises the body, so a String body such as the secret abc is sent as the
            // quoted JSON string "abc", and a payment list is sent as a JSON array.
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(mapper.writeValueAsString(body))
            }
        }
        // The body is read before the status check so that ApiClientException carries the server's
        // text as its message.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw ApiClientException(response.status, text)
        // Without a type the text is not parsed at all, so an empty body is fine for the Unit
        // calls.
        return Response(type?.let { mapper.readValue(text, it) })
    }

    inner class Management {
        val general = General()
    }

    inner class General {
        suspend fun getApiV1ManagementClientsId(parameters: QueryParameters.() -> Unit) =
            call(HttpMethod.Get, "/api/v1/management/clients/id", jacksonTypeRef<UUID>(), parameters = parameters)

        suspend fun putApiV1ManagementClientsByCloudId(secret: String, parameters: QueryParameters.() -> Unit) =
            call(HttpMethod.Put, "/api/v1/management/clients/byCloud/id", jacksonTypeRef<UUID>(), secret, parameters)

        suspend fun getApiV1ManagementClientsClientId(clientId: UUID) =
            call(HttpMethod.Get, "/api/v1/management/clients/$clientId", jacksonTypeRef<FiscalClientSchema>())

        /**
         * Success here means only a 2xx status; any body is discarded.
         */
        suspend fun postApiV1ManagementCloudConnect(secret: String, parameters: QueryParameters.() -> Unit) =
            call<Unit>(HttpMethod.Post, "/api/v1/management/cloud/connect", null, secret, parameters)
    }

    inner class Transactions {
        suspend fun putApiV1TransactionsCreateDocument(parameters: QueryParameters.() -> Unit) =
            call(HttpMethod.Put, "/api/v1/transactions/createDocument", jacksonTypeRef<FiscalResponseSchema>(), parameters = parameters)

        suspend fun postApiV1TransactionsValidateDocument(document: DocumentSchema) =
            call(HttpMethod.Post, "/api/v1/transactions/validateDocument", jacksonTypeRef<List<DocumentValidationErrorSchema>>(), document)

        suspend fun postApiV1TransactionsStoreDocument(document: DocumentSchema) =
            call(HttpMethod.Post, "/api/v1/transactions/storeDocument", jacksonTypeRef<FiscalResponseSchema>(), document)

        suspend fun postApiV1TransactionsCancelDocument(document: DocumentSchema) =
            call(HttpMethod.Post, "/api/v1/transactions/cancelDocument", jacksonTypeRef<FiscalResponseSchema>(), document)
    }

    inner class Closing {
        /**
         * payments is sent as the JSON array body, and the lambda's values go into the query.
         */
        suspend fun postApiV1ClosingClientIdCashpointClose(
            clientId: UUID, payments: List<PaymentSchema>, parameters: QueryParameters.() -> Unit,
        ) = call<Unit>(HttpMethod.Post, "/api/v1/closing/$clientId/cashpointClose", null, payments, parameters)

        suspend fun getApiV1ClosingClientIdEndofdayDocument(clientId: UUID, parameters: QueryParameters.() -> Unit) =
            call(HttpMethod.Get, "/api/v1/closing/$clientId/endofdayDocument", jacksonTypeRef<DocumentSchema>(), parameters = parameters)
    }

    inner class Information {
        suspend fun getApiV1InformationClientClientIdCountryProperties(clientId: UUID) =
            call(HttpMethod.Get, "/api/v1/information/client/$clientId/countryProperties", jacksonTypeRef<FiscalCountryPropertiesSchema>())

        suspend fun getApiV1InformationClientClientIdGetVatIdentification(clientId: UUID, parameters: QueryParameters.() -> Unit) =
            call(HttpMethod.Get, "/api/v1/information/client/$clientId/getVatIdentification", jacksonTypeRef<Int>(), parameters = parameters)
    }
}
