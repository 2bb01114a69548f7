/*
 * Keeps a cached list of six interface descriptions, two file-system and four REST, each with a
 * code, display name and active flag derived from the property settings and the license edition.
 * The constructor builds the list, and only refreshInterfaces rebuilds it, so changed properties
 * appear only after a refresh. getInterfaces and contains read the cached list, and
 * InterfacesControllerV2 serves it through getInterfaces.
 */
package de.ei.eas2.rest.service.v2.interfaces;

import de.ei.eas2.api.v2.interfaces.InterfaceGetResponse;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.prog.eas2s;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

@Service
public class InterfaceService {

    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    public static final String PRIMARY_REST = "primary.rest";
    public static final String SECONDARY_REST = "secondary.rest";
    public static final String TERTIARY_REST = "tertiary.rest";
    public static final String QUATERNARY_REST = "quaternary.rest";

    /**
     * A refresh replaces this list whole rather than changing it in place; it is the fixed-size
     * list from Arrays.asList.
     */
    private List<InterfaceGetResponse> interfaces;

    public InterfaceService() {
        refreshInterfaces();
    }

    /**
     * Callers may add or remove entries in their copy, but the InterfaceGetResponse objects
     * themselves are shared with the cache.
     */
    public List<InterfaceGetResponse> getInterfaces() {
        // Return a copy of the cached list
        return new ArrayList<>(interfaces);
    }

    public void refreshInterfaces() {
        interfaces = generateInterfaces();
    }

    public boolean contains(final String code) {
        // The match on code is exact and case-sensitive: "primary.rest" is found but
        // "PRIMARY.REST" is not.
        return interfaces.stream().anyMatch(in -> in.getCode().equals(code));
    }

    @Nonnull
    private List<InterfaceGetResponse> generateInterfaces() {
        // Every entry starts inactive; the branch below only switches flags on.
        final InterfaceGetResponse primary = new InterfaceGetResponse(PRIMARY, false,
            PropertyReader.getPrimaryInterfaceName(),
            InterfaceGetResponse.InterfaceType.FILE_SYSTEM
        );
        final InterfaceGetResponse secondary = new InterfaceGetResponse(SECONDARY, false,
            PropertyReader.getSecondaryInterfaceName(),
            InterfaceGetResponse.InterfaceType.FILE_SYSTEM
        );
        final InterfaceGetResponse primaryRest = new InterfaceGetResponse(PRIMARY_REST, false,
            PropertyReader.getPrimaryRestInterfaceName(),
            InterfaceGetResponse.InterfaceType.REST
        );
        final InterfaceGetResponse secondaryRest = new InterfaceGetResponse(SECONDARY_REST, false,
            PropertyReader.getSecondaryRestInterfaceName(),
            InterfaceGetResponse.InterfaceType.REST
        );
        final InterfaceGetResponse tertiaryRest = new InterfaceGetResponse(TERTIARY_REST, false,
            PropertyReader.getTertiaryRestInterfaceName(),
            InterfaceGetResponse.InterfaceType.REST
        );
        final InterfaceGetResponse quaternaryRest = new InterfaceGetResponse(QUATERNARY_REST, false,
            PropertyReader.getQuaternaryRestInterfaceName(),
            InterfaceGetResponse.InterfaceType.REST
        );

        // Without a secondary root only primary is active. With one but no cluster edition,
        // primary and secondary are active. With cluster edition, both REST interfaces are active
        // as well, plus tertiary and quaternary REST when their roots are active.
        if (!PropertyReader.isSecondaryInterfaceRootActive()) {
            primary.setActive(true);
        } else //check Cluster edition
        if (!eas2s.getLicenseManager().isClusterEdition()) {
            primary.setActive(true);
            secondary.setActive(true);
        } else {
            primary.setActive(true);
            secondary.setActive(true);
            primaryRest.setActive(true);
            secondaryRest.setActive(true);

            if (PropertyReader.isTertiaryInterfaceRootActive()) {
                tertiaryRest.setActive(true);
            }

            if (PropertyReader.isQuaternaryInterfaceRootActive()) {
                quaternaryRest.setActive(true);
            }
        }

        // The order is fixed as primary, secondary, then the REST interfaces by rank, and inactive
        // entries stay in the list.
        return Arrays.asList(primary, secondary, primaryRest, secondaryRest, tertiaryRest, quaternaryRest);
    }

}
