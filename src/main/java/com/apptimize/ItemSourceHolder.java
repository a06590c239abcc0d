/*
 * Holds either a live item source or a fixed list of components; getItems asks the source on every
 * call when one is set and otherwise returns the stored list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSourceHolder {

    private final List<Component> items;
    private final ItemSource source;

    public ItemSourceHolder(ItemSource source, List<Component> items) {
        boolean flag = FlagHolder.flag;
        this.source = source;
        // A non-null list is copied, so later changes to the caller's list do not show here.
        if (flag || items != null) this.items = new ArrayList<Component>(items);
        else this.items = null;

        if (InstrumentationCounter.value != 0)
            FlagHolder.flag = !flag;
    }

    public static ItemSourceHolder fromSource(ItemSource source) {
        return new ItemSourceHolder(source, null);
    }

    public static ItemSourceHolder fromItems(List<Component> items) {
        return new ItemSourceHolder(null, items);
    }

    public ItemSource getSource() {
        return source;
    }

    public List<Component> getItems() {
        if (source == null) return this.items;
        else {
            return source.getComponents();
        }
    }

}
