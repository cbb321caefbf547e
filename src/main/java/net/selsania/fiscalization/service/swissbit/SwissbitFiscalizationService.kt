/*
 * Declares a service class with no fields, methods or behaviour.
 */
package net.selsania.fiscalization.service.swissbit

class SwissbitFiscalizationService {
}
