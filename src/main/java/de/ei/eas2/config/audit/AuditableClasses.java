/*
 * Static registry that maps each audited class to the property names AuditLog ignores when
 * comparing snapshots. Registering a class again replaces its exclusions. Registration must happen
 * before AuditLog's instance is built.
 */
package de.ei.eas2.config.audit;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AuditableClasses {
    private static HashMap<Class<? extends Auditable>, List<String>> auditableClasses = new HashMap<>();

    public static void registerClass(Class<? extends Auditable> clazz, List<String> exclusions) {
        auditableClasses.put(clazz, exclusions);
    }

    static Set<Class<? extends Auditable>> getAuditableClasses() {
        return auditableClasses.keySet();
    }

    static List<String> getExclusionsForClass(Class<? extends Auditable> clazz) {
        return auditableClasses.get(clazz);
    }
}
