package de.ei.eas2.api.v2.partner.http;

/**
 * Request body to update an HTTP partner; the partner id is taken from the path.
 */
public class HttpPartnerUpdateRequest extends HttpPartnerBase {

}
