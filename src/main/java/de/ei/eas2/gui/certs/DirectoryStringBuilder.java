package de.ei.eas2.gui.certs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class DirectoryStringBuilder {

    /**
     * The declaration order fixes the output order through ordinal(), so reordering these
     * constants changes every built string.
     */
    enum Type {
        Name("CN"), Organization("O"), CountryCode("C"), EMail("E");

        private final String key;

        Type(final String key) {
            this.key = key;
        }

        final String getKey() {
            return key;
        }
    }

    /**
     * A HashMap iterates in no defined order, which is why build sorts the entries.
     */
    private final Map<Type, String> values = new HashMap<>();

    DirectoryStringBuilder withName(final String name) {
        if (isEmpty(name)) {
            return this;
        }

        // The duplicate guard is reached only for non-blank input, so a later blank call for the
        // same key is silently ignored instead of throwing.
        keyAlreadyExistsGuard(Type.Name);
        values.put(Type.Name, StringUtils.trim(name));
        return this;
    }

    private void keyAlreadyExistsGuard(final DirectoryStringBuilder.Type type) {
        if (values.containsKey(type)) {
            throw new IllegalArgumentException(String.format("Key %s arready assined", type));
        }
    }

    private boolean isEmpty(final String name) {
        // StringUtils.trim returns null for null, and StringUtils.isEmpty is true for null or "",
        // so "   " also counts as empty.
        return StringUtils.isEmpty(StringUtils.trim(name));
    }

    DirectoryStringBuilder withOrganization(final String organization) {
        if (isEmpty(organization)) {
            return this;
        }

        keyAlreadyExistsGuard(Type.Organization);
        values.put(Type.Organization, StringUtils.trim(organization));
        return this;
    }

    DirectoryStringBuilder withCountryCode(final String countryCode) {
        if (isEmpty(countryCode)) {
            return this;
        }

        keyAlreadyExistsGuard(Type.CountryCode);
        values.put(Type.CountryCode, StringUtils.trim(countryCode));
        return this;
    }

    DirectoryStringBuilder withEMail(final String eMail) {
        if (isEmpty(eMail)) {
            return this;
        }

        keyAlreadyExistsGuard(Type.EMail);
        values.put(Type.EMail, StringUtils.trim(eMail));
        return this;
    }

    String build() {
        if (values.size() < 1) {
            throw new IllegalArgumentException("At least one key must be aware.");
        }

        // Each entry is formatted as "KEY=value" and so is never empty; the reduce therefore
        // always joins with ", ". A single entry comes back unchanged, and the size check above
        // means orElse is never reached.
        return values.entrySet().stream().sorted((c1, c2) -> c1.getKey().ordinal() - c2.getKey().ordinal())
                .map(entry -> String.format("%s=%s", entry.getKey().getKey(), entry.getValue()))
                .reduce((a, b) -> !b.isEmpty() ? (a + ", " + b) : b).orElse("");
    }
}
