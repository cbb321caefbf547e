/*
 * Wraps a RetailForce API client to provide the fiscalization steps shared by every country:
 * client registration, receipts, cancellation, validation, end-of-day closing and VAT lookup. init
 * must run first. It looks up or creates the RetailForce client record and stores it in
 * retailforceClient. Every other operation checks that lateinit field and fails with
 * FiscalNotInitializedException while it is unset. Each transactional call first runs the
 * cloud-connect step, then sends its request, turning exceptions and empty 200 bodies into Result
 * failures. determineFiscalizationService asks the stored client for its fiscal country and builds
 * a matching subclass with the same credentials and base URL.
 */
package net.selsania.fiscalization.service.retailforce

import io.ktor.http.HttpStatusCode
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import net.selsania.fiscal.retailforce.RetailForceApiClient
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.DocumentTypeSchema
import net.selsania.fiscal.retailforce.api.model.DocumentValidationErrorSchema
import net.selsania.fiscal.retailforce.api.model.FiscalClientSchema
import net.selsania.fiscal.retailforce.api.model.FiscalCountrySchema
import net.selsania.fiscal.retailforce.api.model.FiscalResponseSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscal.retailforce.api.net.combase.korona.openapi.common.ApiClientException
import net.selsania.fiscalization.service.FiscalNotInitializedException
import net.selsania.fiscalization.service.FiscalizationService
import net.selsania.fiscalization.service.retailforce.country.AustriaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.BulgariaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.CroatiaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.DenmarkRetailforceService
import net.selsania.fiscalization.service.retailforce.country.FranceRetailforceService
import net.selsania.fiscalization.service.retailforce.country.HungaryRetailforceService
import net.selsania.fiscalization.service.retailforce.country.ItalyRetailforceService
import net.selsania.fiscalization.service.retailforce.country.LithuaniaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.NoopRetailforceService
import net.selsania.fiscalization.service.retailforce.country.PolandRetailforceService
import net.selsania.fiscalization.service.retailforce.country.RomaniaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.SerbiaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.SloveniaRetailforceService
import net.selsania.fiscalization.service.retailforce.country.SpainRetailforceService
import net.selsania.fiscalization.service.retailforce.country.SwedenRetailforceService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base for the country specific retailforce services.
 * This service simply runs the retailforce operations which are in such as a way, that they can be considered as country independent.
 */
abstract class RetailforceFiscalizationService(
    val apiKey: String,
    val apiSecret: String,
    val baseUrl: String = "http://localhost:7678"
) : FiscalizationService {

    /**
     * Built once at construction from baseUrl, apiKey and apiSecret, and every request goes
     * through it. Its apiKey is also sent as cloudApiKey when a client is created or connected to
     * the cloud.
     */
    val apiClient = RetailForceApiClient(baseUrl, apiKey, apiSecret)

    /**
     * Assigned only when init fetches a full client record with a body. Whether it is initialized
     * is the gate that every operation checks before doing any work.
     */
    lateinit var retailforceClient: FiscalClientSchema

    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /** Retailforce unique client Id. */
    val retailforceUniqueClientId: Result<UUID>
        get() = if (!this::retailforceClient.isInitialized)
            /**
             * The Result form lets Kotlin callers branch on the missing connection. The Java
             * variant above unwraps it with getOrThrow, so it throws this same exception instead.
             */
            Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))
        else
            Result.success(retailforceClient.uniqueClientId)

    /** Retailforce unique client Id. */
    val retailforceUniqueClientIdJava: UUID
        get() = retailforceUniqueClientId.getOrThrow()

    /** Retailforce software version string. */
    val retailforceSoftwareVersion: Result<String>
        get() = if (!this::retailforceClient.isInitialized)
            Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))
        else
            Result.success(retailforceClient.cashRegister.software.version)

    /**
     * getOrThrow rethrows the FiscalNotInitializedException held in the Result when init has not
     * stored a client yet.
     */
    val retailforceSoftwareVersionJava: String
        get() = retailforceSoftwareVersion.getOrThrow()


    /**
     * Resolves the client in three steps: look up its id by organization, store and terminal; on a
     * NotFound response, create it; then fetch the full record by id. A null body at any step
     * returns a failure with IllegalStateException. Thrown errors are logged and reported as
     * success, which leaves retailforceClient unset.
     */
    override suspend fun init(organizationId: UUID, storeNumber: String, terminalNumber: String): Result<Unit> {
        // Declared lateinit so that either the lookup or the create branch can assign it. Both
        // paths assign it or return before the fetch below reads it.
        lateinit var clientUid: UUID
        try {
            clientUid = apiClient.management.general.getApiV1ManagementClientsId {
                licenseConsumerId = organizationId
                this.storeNumber = storeNumber
                this.terminalNumber = terminalNumber
            }.response200Body
                    ?: return Result.failure(IllegalStateException("No response"))
        } catch (e: Exception) {
            // Errors other than a not-found ApiClientException, such as an unreachable local service
            // or a failed lookup, are logged and reported as success. The client stays uninitialized,
            // so later calls fail with FiscalNotInitializedException.
            if (e !is ApiClientException || e.responseCode != HttpStatusCode.NotFound) {
                logger.error("${e.message}", e)
                return Result.success(Unit)
            }

            // No client found - so we have  to create it
            if (e.responseCode == HttpStatusCode.NotFound) {
                // Reached only for a NotFound ApiClientException, because every other error has
                // already returned above. The enclosing check is therefore always true at this
                // point.
                try {
                    // The same quote-wrapped apiSecret argument is also sent by
                    // runRetailforceCloudConnect, so change both calls together.
                    clientUid = apiClient.management.general.putApiV1ManagementClientsByCloudId("'$apiSecret'") {
                        licenseConsumerId = organizationId
                        this.storeNumber = storeNumber
                        this.terminalNumber = terminalNumber
                        cloudApiKey = apiClient.apiKey
                    }.response200Body
                            ?: return Result.failure(IllegalStateException("No response"))
                } catch (e: Exception) {
                    logger.error("${e.message}", e)
                    return Result.success(Unit)
                }
            }
        }

        // Runs for both a found and a newly created client id.
        try {
            val response = apiClient.management.general.getApiV1ManagementClientsClientId(clientUid)
            // This assignment is what enables all the other operations on this instance.
            retailforceClient = response.response200Body
                ?: return Result.failure(IllegalStateException("No response"))
        } catch (e: Exception) {
            // The client id is appended so the log shows which record failed to load.
            logger.error("${e.message} $clientUid", e)
            return Result.success(Unit)
        }

        return Result.success(Unit)
    }

    /**
     * Creates a new receipt-type document for the stored client and returns the service's response
     * body.
     */
    override suspend fun startTransaction(): Result<FiscalResponseSchema> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        // The return inside onFailure is a non-local return from startTransaction, so no document
        // is created when the cloud connect fails.
        runRetailforceCloudConnect().onFailure { return Result.failure(it) }

        try {
            val response = apiClient.transactions.putApiV1TransactionsCreateDocument {
                documentType = DocumentTypeSchema._0____Receipt
                uniqueClientId = retailforceClient.uniqueClientId
            }

            // The elvis return inside the argument exits the function before Result.success is
            // built whenever the body is null.
            return Result.success(
                response.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Posts the caller's document unchanged to the cancel endpoint, after the same init check and
     * cloud connect as the other calls.
     */
    override suspend fun cancelTransaction(document: DocumentSchema): Result<FiscalResponseSchema> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        runRetailforceCloudConnect().onFailure { return Result.failure(it) }

        try {
            val response = apiClient.transactions.postApiV1TransactionsCancelDocument(
                document,
            )
            return Result.success(
                response.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Makes three calls in order: close the cash point with the given payments, fetch the
     * end-of-day document, then store that document as a transaction. The first failure is
     * returned, and earlier steps are not undone. For example, if the fetch fails, the cash point
     * has already been closed.
     */
    override suspend fun runEndOfDay(
        cashierId: String,
        cashierCaption: String?,
        payments: List<PaymentSchema>
    ): Result<FiscalResponseSchema> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        runRetailforceCloudConnect().onFailure { return Result.failure(it) }

        // Close the cash point before fetching the end-of-day document
        try {
            // The close response is discarded; only a thrown exception counts as failure here.
            apiClient.closing.postApiV1ClosingClientIdCashpointClose(
                retailforceClient.uniqueClientId,
                payments,
            ) {
                // closeMonth is false both here and in the document fetch below, so keep the two
                // settings in step when changing them.
                this.closeMonth = false
                this.raiseCashDifferenceException = false
                this.userCaption = cashierCaption
                this.userId = cashierId
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }

        val endOfDay = try {
            apiClient.closing.getApiV1ClosingClientIdEndofdayDocument(
                retailforceClient.uniqueClientId,
            ) {
                this.closeMonth = false
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }

        try {
            // The fetched end-of-day document is stored as it is. A null fetch body fails before
            // any store request is sent.
            val resEndOfDay = apiClient.transactions.postApiV1TransactionsStoreDocument(
                endOfDay.response200Body ?: return Result.failure(IllegalStateException("No response")),
            )

            return Result.success(
                resEndOfDay.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Stores the caller's document as a transaction and returns the service's fiscal response.
     */
    override suspend fun finishTransaction(document: DocumentSchema): Result<FiscalResponseSchema> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        runRetailforceCloudConnect().onFailure { return Result.failure(it) }

        try {
            val response = apiClient.transactions.postApiV1TransactionsStoreDocument(
                document,
            )
            return Result.success(
                response.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Success carries the service's list of validation errors, so an empty list means the document
     * passed. A failure means the check itself could not be run.
     */
    override suspend fun validateDocument(document: DocumentSchema): Result<List<DocumentValidationErrorSchema>> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        // Validation also requires the cloud connect to succeed first, like the transactional
        // calls.
        runRetailforceCloudConnect().onFailure { return Result.failure(it) }

        try {
            val response = apiClient.transactions.postApiV1TransactionsValidateDocument(
                document,
            )
            return Result.success(
                response.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Connects the stored client to the RetailForce cloud and is called before each transactional
     * operation. It requires retailforceClient to be initialized, since both the request and the
     * error log read it; every caller checks this first.
     */
    private suspend fun runRetailforceCloudConnect(): Result<Unit> {
        // Connect the client to the Retailforce cloud.
        try {
            apiClient.management.general.postApiV1ManagementCloudConnect(
                "'$apiSecret'",
            ) {
                clientId = retailforceClient.uniqueClientId
                cloudApiKey = apiClient.apiKey
            }
        } catch (e: Exception) {
            // Both the log and the returned failure carry the exception, so the calling operation
            // reports the connect error itself.
            logger.error("${e.message} ${retailforceClient.uniqueClientId}", e)
            return Result.failure(e)
        }
        return Result.success(Unit)
    }

    /**
     * Returns a newly constructed subclass instance whose own retailforceClient is unset, so the
     * caller must run init on it before use. Returns null when the request throws, when the body
     * is null, or when the country is not listed.
     */
    suspend fun determineFiscalizationService(): RetailforceFiscalizationService? {

        var service: RetailforceFiscalizationService? = null
        try {
            // This branch only warns and does not return. The read of retailforceClient below then
            // throws UninitializedPropertyAccessException, which the catch logs, so the method
            // returns null.
            if (!this::retailforceClient.isInitialized) {
                logger.warn("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system.")
            }
            val response = apiClient.information.getApiV1InformationClientClientIdCountryProperties(
                retailforceClient.uniqueClientId,
            )
            // A null body makes the subject null, which falls through to the else branch.
            service = when (response.response200Body?.fiscalCountry) {
                // Germany maps to the same no-op service as the NoFiscalisation value at the end
                // of this list.
                FiscalCountrySchema._0____Germany -> NoopRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._1____Austria -> AustriaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._2____France -> FranceRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._3____Bulgaria -> BulgariaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._4____Denmark -> DenmarkRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._5____Sweden -> SwedenRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._6____Slovenia -> SloveniaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._7____Poland -> PolandRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._8____Serbia -> SerbiaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._9____Italy -> ItalyRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._10____Croatia -> CroatiaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._12____Romania -> RomaniaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._15____Lithuania -> LithuaniaRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._16____Hungary -> HungaryRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._18____Spain -> SpainRetailforceService(apiKey, apiSecret, baseUrl)
                FiscalCountrySchema._99999____NoFiscalisation -> NoopRetailforceService(apiKey, apiSecret, baseUrl)
                else -> null
            }
        } catch (e: Exception) {
            // Any exception, including one from an uninitialized client, leaves service null.
            logger.error("Samsing went rong", e)
        }
        return service
    }


    /**
     * Wraps the suspend lookup in a CompletableFuture for Java callers. It runs in GlobalScope, so
     * it is not cancelled together with the caller.
     */
    fun retrieveVatIdentificationAsync(vatPercent: BigDecimal) = GlobalScope.future {
        retrieveVatIdentification(vatPercent)
    }

    /**
     * Retrieves the VAT identification for the given VAT rate from Retailforce.
     * @param vatPercent The VAT rate in percent.
     */
    suspend fun retrieveVatIdentification(vatPercent: BigDecimal): Result<Int> {
        if (!this::retailforceClient.isInitialized)
            return Result.failure(FiscalNotInitializedException("No connection to retailforce. Make sure that the Retailforce Application is running and restart the system."))

        try {
            // The service resolves the rate to an Int identification for the stored client. A null
            // body returns an IllegalStateException failure.
            val response = apiClient.information.getApiV1InformationClientClientIdGetVatIdentification(
                retailforceClient.uniqueClientId,
            ) {
                this.vatPercent = vatPercent
                // The lookup is dated at the moment of the call, so identical rates queried at
                // different times may resolve against different dates.
                requestDate = OffsetDateTime.now()
            }

            return Result.success(
                response.response200Body ?: return Result.failure(IllegalStateException("No response"))
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}
