/*
 * Serves GET /partners as JSON. getPartners sets interface flags from the property settings and
 * the license edition, then loads every partner from the repository and maps each one through
 * convert into a PartnerDocument. The controller keeps no state beyond the injected repository, so
 * each request reads the properties, the license and the repository afresh. The same three-way
 * branch on secondary root and cluster edition appears in InterfaceService.generateInterfaces.
 */
package de.ei.eas2.rest.service.partner;

import de.ei.eas2.api.partner.PartnerDocument;
import de.ei.eas2.api.partner.PartnerResponse;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerRepository;
import de.ei.eas2.prog.eas2s;

import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PartnerController {

    /**
     * Start of the URI
     */
    public static final String URI_PREFIX = "/partners";

    /**
     * Get the List of Partners.
     */
    public static final String GET_PARTNERS_URI = "/partners";

    /**
     * Needed components.
     */
    private final PartnerRepository partnerRepository;

    /**
     * Create an instance with the needed components.
     *
     * @param partnerRepository the partner repository
     */
    @Autowired
    PartnerController(@Nonnull final PartnerRepository partnerRepository) {
        this.partnerRepository = partnerRepository;
    }

    // === REST API ===

    /**
     * Return a list of partners.
     *
     * @return A list of partners
     */
    @RequestMapping(value = GET_PARTNERS_URI, method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    PartnerResponse getPartners() {
        // The branches below only ever switch flags on; any flag they skip keeps whatever default
        // PartnerResponse gives it.
        final PartnerResponse partnerResponse = new PartnerResponse();

        // There are three cases. With the secondary root inactive, only the primary flag is set.
        // With it active but no cluster edition, primary and secondary are set. With cluster
        // edition, all four primary and secondary file and REST flags are set, plus tertiary and
        // quaternary REST when their roots are active.
        if (!PropertyReader.isSecondaryInterfaceRootActive()) {
            partnerResponse.setPrimaryInterfaceActive(true);
        } else //check Cluster edition
        if (!eas2s.getLicenseManager().isClusterEdition()) {
            partnerResponse.setPrimaryInterfaceActive(true);
            partnerResponse.setSecondaryInterfaceActive(true);
        } else {
            partnerResponse.setPrimaryInterfaceActive(true);
            partnerResponse.setSecondaryInterfaceActive(true);
            partnerResponse.setPrimaryRestInterfaceActive(true);
            partnerResponse.setSecondaryRestInterfaceActive(true);
            if (PropertyReader.isTertiaryInterfaceRootActive()) {
                partnerResponse.setTertiaryRestInterfaceActive(true);
            }
            if (PropertyReader.isQuaternaryInterfaceRootActive()) {
                partnerResponse.setQuaternaryRestInterfaceActive(true);
            }
        }

        // The list keeps the order of the repository's getPartners result, and an empty repository
        // result gives an empty list.
        partnerResponse.setPartners(partnerRepository.getPartners().stream()
            .map(this::convert)
            .collect(Collectors.toList()));

        return partnerResponse;
    }

    // === INTERNAL ====

    /**
     * Convert a {@link Partner} to a {@link PartnerDocument} object.
     *
     * @param partner the orginal partner
     * @return the REST based partner
     */
    @Nonnull
    private PartnerDocument convert(@Nonnull final Partner partner) {
        final PartnerDocument partnerDocument = new PartnerDocument();

        // The remaining fields are copied one to one; only the status code and the pure HTTP flag
        // are translated.
        partnerDocument.setId(partner.getPid());
        partnerDocument.setAs2from(partner.getMyid());
        partnerDocument.setAs2to(partner.getHisid());
        partnerDocument.setCustomerNumber(partner.getCustNo());

        // Enumeration: 0=inaktiv, 1=beides, 2=send, 3=receive
        final PartnerDocument.Status status;
        // Codes 1 to 3 map to BOTH, SEND and RECEIVE. Code 0 and any other value, such as -1 or 4,
        // fall to INACTIVE, so an unknown code never fails the conversion.
        switch (partner.getEnabled()) {
            case 0:
                status = PartnerDocument.Status.INACTIVE;
                break;
            case 1:
                status = PartnerDocument.Status.BOTH;
                break;
            case 2:
                status = PartnerDocument.Status.SEND;
                break;
            case 3:
                status = PartnerDocument.Status.RECEIVE;
                break;
            default:
                status = PartnerDocument.Status.INACTIVE;
                break;
        }
        partnerDocument.setStatus(status);
        partnerDocument.setSsl(partner.getUsessl());
        partnerDocument.setHttpUser(partner.getHttpuser());
        partnerDocument.setHttpPassword(partner.getHttppasswd());
        partnerDocument.setServer(partner.getServer());
        partnerDocument.setPort(partner.getPortno());
        partnerDocument.setUri(partner.getUri());
        // Interface usage flags are copied as stored, without checking them against the interface
        // flags that getPartners reports as active.
        partnerDocument.setPrimaryInterfaceUsed(partner.getPrimaryInterfaceUsed());
        partnerDocument.setPrimaryRestInterfaceUsed(partner.getPrimaryRestInterfaceUsed());
        partnerDocument.setSecondaryInterfaceUsed(partner.getSecondaryInterfaceUsed());
        partnerDocument.setSecondaryRestInterfaceUsed(partner.getSecondaryRestInterfaceUsed());
        partnerDocument.setTertiaryRestInterfaceUsed(partner.getTertiaryRestInterfaceUsed());
        partnerDocument.setQuaternaryRestInterfaceUsed(partner.getQuaternaryRestInterfaceUsed());
        // Only the value 1 counts as pure HTTP; 0, 2 or any other number gives false.
        partnerDocument.setPureHttp(partner.getPurehttp() == 1);

        return partnerDocument;
    }

}
