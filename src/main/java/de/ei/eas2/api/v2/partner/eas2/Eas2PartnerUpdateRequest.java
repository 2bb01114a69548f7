package de.ei.eas2.api.v2.partner.eas2;

/**
 * Request body to update an AS2 partner; the partner id is taken from the path.
 */
public class Eas2PartnerUpdateRequest extends Eas2PartnerBase {

}
