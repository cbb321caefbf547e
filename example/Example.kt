/*
 * An example caller of the library: a point-of-sale back end's part, run against the RetailForce
 * stand-in on port 7678 (README says how to start both).
 */
package example

import cloud.apiv3.model.FiscalUnit
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.selsania.fiscal.retailforce.api.model.DocumentSchema
import net.selsania.fiscal.retailforce.api.model.PaymentSchema
import net.selsania.fiscalization.service.FiscalizationService
import net.selsania.fiscalization.service.retailforce.RetailforceFiscalizationService

fun main() = runBlocking {
    val organizationId = UUID.fromString("00000000-0000-0000-0000-000000000001")
    val unit = FiscalUnit("example-api-key", "example-secret", "http://localhost:7678")
    // The cast throws ClassCastException if the lookup gives another kind of service.
    val service = FiscalizationService.findServiceForFiscalUnit(unit) as RetailforceFiscalizationService
    // The printed init result alone does not prove the service was reached, because the tests show
    // init succeeding while later calls fail.
    println("init: ${service.init(organizationId, "store 1", "terminal 1")}, client ${service.retailforceUniqueClientId}")

    // Null when the client's fiscal country has no service; error then stops main with
    // IllegalStateException.
    val country = service.determineFiscalizationService() ?: error("No service for the client's fiscal country")
    // The country service starts without a client ID of its own, so it is initialised with the
    // same organization, store and terminal.
    println("${country.javaClass.simpleName} init: ${country.init(organizationId, "store 1", "terminal 1")}")

    val payments = listOf(PaymentSchema("Cash", BigDecimal("12.50")))
    // Two documents are started so that one can be stored and the other cancelled; getOrThrow
    // rethrows any failure.
    val receipt = DocumentSchema(country.startTransaction().getOrThrow().documentGuid, payments)
    val other = DocumentSchema(country.startTransaction().getOrThrow().documentGuid, payments)
    println("validation errors: ${country.validateDocument(receipt).getOrThrow()}")
    println("stored receipt: ${country.finishTransaction(receipt).getOrThrow()}")
    println("cancelled receipt: ${country.cancelTransaction(other).getOrThrow()}")
    println("VAT identification of 20 %: ${country.retrieveVatIdentification(BigDecimal(20)).getOrThrow()}")
    println("end of day: ${country.runEndOfDay("1", "Example cashier", payments).getOrThrow()}")
}
