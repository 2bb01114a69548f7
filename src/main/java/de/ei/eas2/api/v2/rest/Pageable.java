package de.ei.eas2.api.v2.rest;

/**
 * Page request: page number (starting at 0), page size and sort.
 */
public class Pageable {

    private final int page;
    private final int size;
    private final Sort sort;

    public Pageable(int page, int size, Sort sort) {
        this.page = page;
        this.size = size;
        this.sort = sort;
    }

    public int getSize() {
        return size;
    }

    public Sort getSort() {
        return sort;
    }

    /**
     * Index of the first element of the page.
     */
    public long getOffset() {
        // The cast comes before the multiplication so a large product cannot overflow int.
        // Example: page 100000 with size 50000 gives 5000000000.
        return (long) page * size;
    }
}
