package cloud.apiv3.model

/** A fiscal unit of the cloud: the RetailForce API key and secret, and the address of the RetailForce service. */
data class FiscalUnit(val apiKey: String, val apiSecret: String, val serviceAddress: String)
