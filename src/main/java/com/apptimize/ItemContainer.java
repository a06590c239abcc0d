/*
 * Two methods are all a tree walk needs: a node's own visit and the nodes below it.
 */
package com.apptimize;

import java.util.List;

/** A node of the metadata tree: it takes a visitor and lists its child nodes. */
public interface ItemContainer {
    boolean accept(Visitor visitor);

    List<ItemContainer> getChildren();
}
