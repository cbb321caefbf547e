/*
 * Software of a cash register, carrying its version string.
 */
package net.selsania.fiscal.retailforce.api.model

data class SoftwareSchema(val version: String)
