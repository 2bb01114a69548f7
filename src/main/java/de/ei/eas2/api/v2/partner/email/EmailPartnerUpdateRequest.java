package de.ei.eas2.api.v2.partner.email;

/**
 * Request body to update an e-mail partner; the partner id is taken from the path.
 */
public class EmailPartnerUpdateRequest extends EmailPartnerBase {

}
