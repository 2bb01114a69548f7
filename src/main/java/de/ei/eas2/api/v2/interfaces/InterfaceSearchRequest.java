package de.ei.eas2.api.v2.interfaces;

/**
 * Query parameters of the interface list; a null active flag means no filter.
 */
public class InterfaceSearchRequest {

    /**
     * Boxed, so an absent parameter stays null and is different from false.
     */
    private Boolean active;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
