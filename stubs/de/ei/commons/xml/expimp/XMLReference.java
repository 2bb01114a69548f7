/*
 * Stand-in for the de.ei.commons library, which no package registry serves: a reference from one
 * record to another record, named by the other record's type, its key field and the key value.
 */
package de.ei.commons.xml.expimp;

public class XMLReference {

    private final String type;
    private final String field;
    private final String value;

    /**
     * @param type The record type referred to
     * @param field The field of that record which holds the value
     * @param value The value of that field
     */
    public XMLReference(String type, String field, String value) {
        this.type = type;
        this.field = field;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + "." + field + "=" + value;
    }
}
