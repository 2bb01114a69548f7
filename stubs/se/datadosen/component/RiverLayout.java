/*
 * Stand-in for the RiverLayout layout manager (se.datadosen.component), which no package registry
 * serves. Components are laid out in rows, like text; the constraint string given to
 * Container.add(String, Component) holds any of these words, separated by spaces:
 *   br      the component starts a new row
 *   tab     the component starts at the next tab stop; tab stops are columns shared by all rows,
 *           each just right of the widest content before it in any row
 *   left, center, right   horizontal alignment of the row
 *   hfill   the component takes the spare width of its row
 *   vfill   the component's row takes the spare height of the container, and the component fills
 *           the row's height
 * A row whose components all have zero height (e.g. an empty JLabel) is one text line high.
 * Hidden components keep their br and tab effect but take no space.
 */
package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each layout pass rebuilds the rows from the constraint words kept by addLayoutComponent,
 * measures them into tab stops shared by all rows, and then sizes or places the components;
 * nothing is cached between passes.
 */
public class RiverLayout extends FlowLayout implements LayoutManager2 {

    private static final long serialVersionUID = 1L;

    private final Map<Component, Set<String>> constraints = new HashMap<>();
    private Insets extraInsets = new Insets(5, 5, 5, 5);

    /** One row: its segments (the first before any tab, then one per tab) and alignment. */
    private static final class Row {
        final List<List<Component>> segments = new ArrayList<>();
        int align = LEFT;
        boolean vfill = false;
        boolean visible = false;
        int[] segWidth;
        int height;

        Row() {
            segments.add(new ArrayList<>());
        }

        List<Component> last() {
            return segments.get(segments.size() - 1);
        }
    }

    public RiverLayout() {
        this(10, 5);
    }

    public RiverLayout(int hgap, int vgap) {
        super(LEFT, hgap, vgap);
    }

    /**
     * @return A copy of the space added inside the container's own insets
     */
    public Insets getExtraInsets() {
        return (Insets) extraInsets.clone();
    }

    public void setExtraInsets(Insets extraInsets) {
        this.extraInsets = (Insets) extraInsets.clone();
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        Set<String> words = new HashSet<>();
        if (name != null) {
            for (String w : name.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    words.add(w.toLowerCase());
                }
            }
        }
        constraints.put(comp, words);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint != null && !(constraint instanceof String)) {
            throw new IllegalArgumentException("RiverLayout constraint must be a String: " + constraint);
        }
        addLayoutComponent((String) constraint, comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean has(Component c, String word) {
        Set<String> words = constraints.get(c);
        return words != null && words.contains(word);
    }

    private List<Row> rows(Container parent) {
        List<Row> rows = new ArrayList<>();
        Row row = new Row();
        rows.add(row);
        boolean empty = true;
        for (Component c : parent.getComponents()) {
            // Only the words br, tab, left, center, right, hfill and vfill are read here, so p,
            // which in RiverLayout starts a new row with extra space above it, is stored but has
            // no effect in this stub.
            if (has(c, "br") && !empty) {
                row = new Row();
                rows.add(row);
            }
            if (has(c, "tab")) {
                row.segments.add(new ArrayList<>());
            }
            if (has(c, "left")) {
                row.align = LEFT;
            } else if (has(c, "center")) {
                row.align = CENTER;
            } else if (has(c, "right")) {
                row.align = RIGHT;
            }
            if (c.isVisible()) {
                row.last().add(c);
                row.visible = true;
                row.vfill |= has(c, "vfill");
            }
            empty = false;
        }
        return rows;
    }

    private Dimension size(Component c, boolean minimum) {
        Dimension pref = c.getPreferredSize();
        if (!minimum) {
            return pref;
        }
        Dimension min = c.getMinimumSize();
        return new Dimension(has(c, "hfill") ? min.width : pref.width, has(c, "vfill") ? min.height : pref.height);
    }

    /**
     * Measures the rows and returns the tab stops, relative to the left edge of the content.
     */
    private int[] measure(Container parent, List<Row> rows, boolean minimum) {
        int lineHeight = parent.getFont() == null ? 0 : parent.getFontMetrics(parent.getFont()).getHeight();
        int maxSegments = 0;
        for (Row row : rows) {
            row.segWidth = new int[row.segments.size()];
            row.height = 0;
            for (int k = 0; k < row.segments.size(); k++) {
                for (Component c : row.segments.get(k)) {
                    Dimension d = size(c, minimum);
                    row.segWidth[k] += (row.segWidth[k] > 0 ? getHgap() : 0) + d.width;
                    row.height = Math.max(row.height, d.height);
                }
            }
            if (row.visible && row.height == 0) {
                row.height = lineHeight;
            }
            maxSegments = Math.max(maxSegments, row.segments.size());
        }
        int[] stops = new int[maxSegments];
        for (int k = 1; k < maxSegments; k++) {
            stops[k] = stops[k - 1];
            for (Row row : rows) {
                if (row.segments.size() > k && row.segWidth[k - 1] > 0) {
                    stops[k] = Math.max(stops[k], stops[k - 1] + row.segWidth[k - 1] + getHgap());
                }
            }
        }
        return stops;
    }

    private static int width(Row row, int[] stops) {
        int last = row.segments.size() - 1;
        return stops[last] + row.segWidth[last];
    }

    private Dimension layoutSize(Container parent, boolean minimum) {
        synchronized (parent.getTreeLock()) {
            List<Row> rows = rows(parent);
            int[] stops = measure(parent, rows, minimum);
            int w = 0;
            int h = 0;
            for (Row row : rows) {
                if (row.visible) {
                    w = Math.max(w, width(row, stops));
                    h += (h > 0 ? getVgap() : 0) + row.height;
                }
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right + extraInsets.left + extraInsets.right,
                    h + in.top + in.bottom + extraInsets.top + extraInsets.bottom);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        // nothing is cached
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Row> rows = rows(parent);
            int[] stops = measure(parent, rows, false);
            Insets in = parent.getInsets();
            int left = in.left + extraInsets.left;
            int availW = parent.getWidth() - left - in.right - extraInsets.right;
            int availH = parent.getHeight() - in.top - extraInsets.top - in.bottom - extraInsets.bottom;

            int naturalH = 0;
            int vfillRows = 0;
            for (Row row : rows) {
                if (row.visible) {
                    naturalH += (naturalH > 0 ? getVgap() : 0) + row.height;
                    vfillRows += row.vfill ? 1 : 0;
                }
            }
            int spareH = availH - naturalH;

            int y = in.top + extraInsets.top;
            for (Row row : rows) {
                if (!row.visible) {
                    continue;
                }
                int rowH = row.height;
                if (row.vfill) {
                    int share = spareH / vfillRows;
                    spareH -= share;
                    vfillRows--;
                    rowH = Math.max(row.height + share, 0);
                }

                List<Component> hfill = new ArrayList<>();
                for (List<Component> seg : row.segments) {
                    for (Component c : seg) {
                        if (has(c, "hfill")) {
                            hfill.add(c);
                        }
                    }
                }
                int spareW = availW - width(row, stops);
                int x = left;
                if (hfill.isEmpty() && spareW > 0) {
                    x += row.align == CENTER ? spareW / 2 : row.align == RIGHT ? spareW : 0;
                }

                int cursor = x;
                for (int k = 0; k < row.segments.size(); k++) {
                    cursor = Math.max(cursor, x + stops[k]);
                    boolean first = true;
                    for (Component c : row.segments.get(k)) {
                        Dimension d = c.getPreferredSize();
                        int w = d.width;
                        int h = d.height;
                        int cy = y + (row.height - h) / 2;
                        int i = hfill.indexOf(c);
                        if (i >= 0) {
                            int share = spareW / (hfill.size() - i);
                            w = Math.max(d.width + share, Math.min(d.width, c.getMinimumSize().width));
                            spareW -= w - d.width;
                        }
                        if (row.vfill && has(c, "vfill")) {
                            h = rowH;
                            cy = y;
                        }
                        if (!first) {
                            cursor += getHgap();
                        }
                        c.setBounds(cursor, cy, w, h);
                        cursor += w;
                        first = false;
                    }
                    if (!first) {
                        cursor += getHgap();
                    }
                }
                y += rowH + getVgap();
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[hgap=" + getHgap() + ",vgap=" + getVgap() + ",extraInsets=" + extraInsets + "]";
    }
}
