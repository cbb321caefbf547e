/*
 * Country properties of a client; fiscalCountry is nullable and may be absent.
 */
package net.selsania.fiscal.retailforce.api.model

data class FiscalCountryPropertiesSchema(val fiscalCountry: FiscalCountrySchema?)
