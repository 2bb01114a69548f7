package de.ei.eas2.rest.service;

/**
 * The kinds of response entity converter factories.
 */

public enum ResponseEntityConverterFactoryType {
    /**
     * Enumerates the four operation kinds a response converter factory can serve.
     */
    Send,
    Receive,
    DeliveryReport,
    MDN;
}
