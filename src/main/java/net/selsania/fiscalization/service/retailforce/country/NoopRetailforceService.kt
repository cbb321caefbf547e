/*
 * Overrides the Retailforce service's start, cancel and finish transaction calls, and its
 * validation and end-of-day calls, so that each one only logs and returns a failed Result without
 * calling the parent implementation. Init also only logs, but it reports success. A caller can
 * therefore set this service up like any other, but every later fiscal operation comes back as a
 * failure.
 */
package net.selsania.fiscalization.service.retailforce.country

import java.util.UUID

import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.DocumentValidationErrorSchema
import net.selsania.fiscal.retailforce.api.model.FiscalResponseSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscalization.service.retailforce.RetailforceFiscalizationService

/**
 * Implementation without fiscalization operations
 */
class NoopRetailforceService(
    apiKey: String, apiSecret: String, baseUrl: String = "http://localhost:7678"
) : RetailforceFiscalizationService(apiKey, apiSecret, baseUrl) {

    override suspend fun startTransaction(): Result<FiscalResponseSchema> {
        logger.info("No operation")

        // The failure is wrapped in a Result rather than thrown, and every operation here uses the
        // same exception type and message.
        return Result.failure(IllegalStateException("Noop Retailforce State"))
    }

    override suspend fun cancelTransaction(document: DocumentSchema): Result<FiscalResponseSchema> {
        logger.info("No operation")

        return Result.failure(IllegalStateException("Noop Retailforce State"))
    }

    override suspend fun finishTransaction(document: DocumentSchema): Result<FiscalResponseSchema> {
        logger.info("No operation")

        return Result.failure(IllegalStateException("Noop Retailforce State"))
    }

    override suspend fun validateDocument(document: DocumentSchema): Result<List<DocumentValidationErrorSchema>> {
        logger.info("No operation")

        // Validation also fails rather than returning an empty error list, so no document is ever
        // reported as valid by this service.
        return Result.failure(IllegalStateException("Noop Retailforce State"))
    }

    override suspend fun runEndOfDay(
        cashierId: String, cashierCaption: String?, payments: List<PaymentSchema>
    ): Result<FiscalResponseSchema> {
        logger.info("No operation")

        return Result.failure(IllegalStateException("Noop Retailforce State"))
    }

    override suspend fun init(
        organizationId: UUID, storeNumber: String, terminalNumber: String
    ): Result<Unit> {
        logger.info("No operation")

        // Init is the only call that succeeds, so setup completes and the failure shows up at the
        // first fiscal operation.
        return Result.success(Unit)
    }
}
