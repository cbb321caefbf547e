/*
 * Fiscal country of a client, read as its number through @JsonValue. The numbers have gaps: 11,
 * 13, 14 and 17 have no entry, and the test uses 11 as a country with no matching constant.
 */
package net.selsania.fiscal.retailforce.api.model

import com.fasterxml.jackson.annotation.JsonValue

/** Sent and read as its number. */
enum class FiscalCountrySchema(@JsonValue val value: Int) {
    _0____Germany(0),
    _1____Austria(1),
    _2____France(2),
    _3____Bulgaria(3),
    _4____Denmark(4),
    _5____Sweden(5),
    _6____Slovenia(6),
    _7____Poland(7),
    _8____Serbia(8),
    _9____Italy(9),
    _10____Croatia(10),
    _12____Romania(12),
    _15____Lithuania(15),
    _16____Hungary(16),
    _18____Spain(18),
    _99999____NoFiscalisation(99999),
}
