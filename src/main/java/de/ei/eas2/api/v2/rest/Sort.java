package de.ei.eas2.api.v2.rest;

import java.util.List;

/**
 * The sort orders of a request, applied in list order.
 */
public class Sort {

    private final List<Order> orders;

    public Sort(List<Order> orders) {
        this.orders = orders;
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * An empty list means unsorted. A Sort built with a null list throws NullPointerException
     * here.
     */
    public boolean isSorted() {
        return !orders.isEmpty();
    }
}
