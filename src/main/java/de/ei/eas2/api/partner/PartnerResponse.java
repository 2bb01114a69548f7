/*
 * Wraps the version 1 partner list: six flags telling which file system and REST interfaces are
 * active, plus the list of PartnerDocument entries. Each flag's name matches one of the
 * per-partner ...Used values of the documents, so the server-wide switch and each partner's value
 * can be read side by side.
 */
package de.ei.eas2.api.partner;

import java.util.List;

/**
 * Answer of the version 1 partner endpoint: which interfaces are active, and the partners.
 */
public class PartnerResponse {

    /**
     * All six flags default to false, so an interface counts as inactive until a setter marks it
     * active.
     */
    private boolean primaryInterfaceActive;
    private boolean secondaryInterfaceActive;
    private boolean primaryRestInterfaceActive;
    private boolean secondaryRestInterfaceActive;
    private boolean tertiaryRestInterfaceActive;
    private boolean quaternaryRestInterfaceActive;
    /**
     * partners stays null until setPartners is called. The setter keeps the given list itself, so
     * later changes to that list show through getPartners.
     */
    private List<PartnerDocument> partners;

    public boolean isPrimaryInterfaceActive() {
        return primaryInterfaceActive;
    }

    public void setPrimaryInterfaceActive(boolean primaryInterfaceActive) {
        this.primaryInterfaceActive = primaryInterfaceActive;
    }

    public boolean isSecondaryInterfaceActive() {
        return secondaryInterfaceActive;
    }

    public void setSecondaryInterfaceActive(boolean secondaryInterfaceActive) {
        this.secondaryInterfaceActive = secondaryInterfaceActive;
    }

    public boolean isPrimaryRestInterfaceActive() {
        return primaryRestInterfaceActive;
    }

    public void setPrimaryRestInterfaceActive(boolean primaryRestInterfaceActive) {
        this.primaryRestInterfaceActive = primaryRestInterfaceActive;
    }

    public boolean isSecondaryRestInterfaceActive() {
        return secondaryRestInterfaceActive;
    }

    public void setSecondaryRestInterfaceActive(boolean secondaryRestInterfaceActive) {
        this.secondaryRestInterfaceActive = secondaryRestInterfaceActive;
    }

    public boolean isTertiaryRestInterfaceActive() {
        return tertiaryRestInterfaceActive;
    }

    public void setTertiaryRestInterfaceActive(boolean tertiaryRestInterfaceActive) {
        this.tertiaryRestInterfaceActive = tertiaryRestInterfaceActive;
    }

    public boolean isQuaternaryRestInterfaceActive() {
        return quaternaryRestInterfaceActive;
    }

    public void setQuaternaryRestInterfaceActive(boolean quaternaryRestInterfaceActive) {
        this.quaternaryRestInterfaceActive = quaternaryRestInterfaceActive;
    }

    public List<PartnerDocument> getPartners() {
        return partners;
    }

    public void setPartners(List<PartnerDocument> partners) {
        this.partners = partners;
    }
}
