/*
 * Declares a fiscalization backend whose suspend operations each return their outcome wrapped in
 * Result. The companion builds a backend from a FiscalUnit. The Async variants run the matching
 * suspend call in a coroutine and hand back a CompletableFuture for callers that cannot suspend.
 */
package net.selsania.fiscalization.service

import cloud.apiv3.model.FiscalUnit
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.DocumentValidationErrorSchema
import net.selsania.fiscal.retailforce.api.model.FiscalResponseSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscalization.service.retailforce.country.RetailforceDefaultService

interface FiscalizationService {
    companion object {
        fun findServiceForFiscalUnit(unit: FiscalUnit): FiscalizationService {
            // Every unit maps to a RetailforceDefaultService, whatever its other fields, built
            // from the unit's key, secret and service address.
            return RetailforceDefaultService(unit.apiKey, unit.apiSecret, unit.serviceAddress)
        }

        /**
         * True for any successful Result, even one holding null or Unit.
         */
        fun isSuccess(result: Result<*>): Boolean {
            return result.isSuccess
        }
    }

    suspend fun init(organizationId: UUID, storeNumber: String, terminalNumber: String): Result<Unit>

    @DelicateCoroutinesApi
    fun initAsync(organizationId: UUID, storeNumber: String, terminalNumber: String): CompletableFuture<Result<Unit>> {
        // GlobalScope gives the coroutine no parent scope, so it outlives the caller unless the
        // returned future is cancelled, hence @DelicateCoroutinesApi.
        return GlobalScope.future {
            init(organizationId, storeNumber, terminalNumber)
        }
    }

    suspend fun startTransaction(): Result<FiscalResponseSchema>

    @DelicateCoroutinesApi
    fun startTransactionAsync(): CompletableFuture<Result<FiscalResponseSchema>> {
        return GlobalScope.future {
            startTransaction()
        }
    }

    suspend fun cancelTransaction(document: DocumentSchema): Result<FiscalResponseSchema>

    suspend fun runEndOfDay(cashierId: String, cashierCaption: String?, payments: List<PaymentSchema>): Result<FiscalResponseSchema>

    suspend fun finishTransaction(document: DocumentSchema): Result<FiscalResponseSchema>

    @DelicateCoroutinesApi
    fun finishTransactionAsync(document: DocumentSchema): CompletableFuture<Result<FiscalResponseSchema>> {
        return GlobalScope.future {
            finishTransaction(document)
        }
    }

    suspend fun validateDocument(document: DocumentSchema): Result<List<DocumentValidationErrorSchema>>
}
