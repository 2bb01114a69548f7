/*
 * Pairs a property name with a direction, and Sort keeps a list of these pairs.
 */
package de.ei.eas2.api.v2.rest;

/**
 * Sort order on one property.
 */
public class Order {

    public enum Direction {
        ASC,
        DESC
    }

    private final Direction direction;
    private final String property;

    public Order(Direction direction, String property) {
        this.direction = direction;
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Any direction other than DESC, null included, counts as ascending.
     */
    public boolean isDescending() {
        return direction == Direction.DESC;
    }
}
