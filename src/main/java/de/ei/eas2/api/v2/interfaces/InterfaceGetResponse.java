package de.ei.eas2.api.v2.interfaces;

/**
 * One interface of the server: its code (e.g. "primary.rest"), whether it is active, its display
 * name and whether it is a file system or a REST interface.
 */
public class InterfaceGetResponse {

    public enum InterfaceType {
        FILE_SYSTEM,
        REST
    }

    private final String code;
    /**
     * active is the only mutable field, so it can be switched after the code, name and type are
     * fixed.
     */
    private boolean active;
    private final String name;
    private final InterfaceType type;

    public InterfaceGetResponse(String code, boolean active, String name, InterfaceType type) {
        this.code = code;
        this.active = active;
        this.name = name;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    /**
     * Named getActive, not isActive. Renaming it can change the property name that bean-based
     * tools derive from it.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public InterfaceType getType() {
        return type;
    }
}
