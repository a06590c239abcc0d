/*
 * Builds the child nodes of a tracked AdapterView. The view is held weakly; collectChildren visits
 * its attached child views, keeps those the NodeFactory accepts, and asks the factory for a node
 * that carries each child's adapter position. getClickEvents reports a single tag when the view is
 * clickable.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewCollector extends ViewTracker {
    private static final String clickableTag;

    /**
     * Held weakly so tracking does not keep the view alive; once the view is collected,
     * collectChildren returns an empty list.
     */
    private final WeakReference<AdapterView> adapterRef;
    private final NodeFactory resolver;

    public AdapterViewCollector(AdapterView adapterView, Node parent, Integer position, NodeFactory resolver) {
        super(adapterView, parent, position, resolver);
        this.adapterRef = new WeakReference<>(adapterView);
        this.resolver = resolver;
    }

    /**
     * Returns a new array on each call: clickableTag once for a clickable view, otherwise empty.
     */
    @Override
    protected JSONArray getClickEvents(View view) {
        final JSONArray clicks = new JSONArray();
        if (view.isClickable()) {
            clicks.put(clickableTag);
        }
        return clicks;
    }
    @Override
    protected List<ViewNode> collectChildren() {
        final int flag = NodeFactory.flag;
        List<ViewNode> children = new ArrayList<>();
        final AdapterView adapterView = adapterRef.get();

        if (adapterView == null) {
            return children;
        }

        // Only children that are currently attached are visited. getPositionForView maps each one
        // to its adapter position, so in a list scrolled down by 20 rows, child index 0 can have
        // position 20.
        for (int i = 0, size = adapterView.getChildCount(); i < size; i++) {
            if (resolver.isTrackable(adapterView.getChildAt(i)) || flag != 0) {
                View child = adapterView.getChildAt(i);
                children.add(resolver.createNode(child, this, adapterView.getPositionForView(child)));
            }
            // A nonzero flag ends the loop after index 0, and that first child is added even when
            // isTrackable rejects it.
            if (flag != 0) {
                break;
            }
        }

        return children;
    }

    static {
        //<editor-fold desc="Decryption logic" defaultstate="collapsed">
        char[] data = "".toCharArray();
        // Each char is XORed with a key chosen by its index mod 5; for example, index 7 gives 7 %
        // 5 = 2, which selects key 126.
        int k = data.length, j = 0;
        while (j < k) { // length checked first: "" has no data[0]
            int type = j % 5;
            char c = data[j];
            switch (type) {
                case 0:
                    c = (char) (c ^ 71);
                    break;
                case 1:
                    c = (char) (c ^ 88);
                    break;
                case 2:
                    c = (char) (c ^ 126);
                    break;
                case 3:
                    c = (char) (c ^ 61);
                    break;
                default:
                    c = (char) (c ^ 10);
                    break;
            }
            data[j] = c;
            j++;
        }
        clickableTag = new String(data).intern();
        //</editor-fold>
    }
}
