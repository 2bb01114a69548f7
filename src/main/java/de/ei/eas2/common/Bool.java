package de.ei.eas2.common;

/** 
 *   Flag that can be accessed by reference.
 */
public class Bool {
    /**
     * Mutable holder, so a callee can hand a boolean result back through a parameter.
     */
    private boolean status = false;
    
    public boolean booleanValue() {
        return status;
    }
    
    public void set(boolean status) {
        this.status = status;
    }
}
