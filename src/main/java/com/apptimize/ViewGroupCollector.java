/*
 * Collects tracked child nodes for a ViewGroup that ViewGroupChecks accepts. For each child the
 * NodeFactory accepts, the position comes from reflectively calling a one-argument View method on
 * the group's runtime class; the method is found under one of two names and then cached in
 * childMethod. A reflection failure is logged and skips only that child, and because the group is
 * held weakly, a collected group yields an empty list.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewGroupCollector extends ViewTracker {

    private static final String LOG_TAG;

    private final WeakReference<ViewGroup> groupRef;
    private final NodeFactory resolver;

    /**
     * Rejects an unsupported group with IllegalArgumentException. Java requires super to run
     * first, so the check comes after the parent constructor.
     */
    public ViewGroupCollector(ViewGroup group, Node parent, Integer position, NodeFactory resolver) {
        super(group, parent, position, resolver);
        if (!ViewGroupChecks.isSupported(group)) {
            throw new IllegalArgumentException(strings2[0]);
        }
        this.groupRef = new WeakReference<>(group);
        this.resolver = resolver;
    }

    @Override
    protected List<ViewNode> collectChildren() {
        final int flag = NodeFactory.flag;
        final List<ViewNode> viewNodeList = new ArrayList<>();
        final ViewGroup viewGroup = groupRef.get();
        if (viewGroup == null) {
            return viewNodeList;
        }
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (resolver.isTrackable(child) || flag != 0) {
                try {
                    int position;
                    // childMethod is per instance and taken from this group's runtime class, so
                    // later children reuse it without another lookup. If neither name exists, it
                    // stays null, and the lookup and its log entry repeat for each child.
                    if (childMethod != null) {
                        // The returned Object is unboxed to int.
                        position = (int) childMethod.invoke(viewGroup, child);
                    } else {
                        // look up the position method once, falling back to the alternative name
                        try {
                            childMethod = viewGroup.getClass().getMethod(strings2[4], View.class);
                        } catch (NoSuchMethodException e) {
                            // The second name is tried only when the first is missing; if it is
                            // missing too, the NoSuchMethodException reaches the handler below.
                            childMethod = viewGroup.getClass().getMethod(strings2[5], View.class);
                        }
                        position = (int) childMethod.invoke(viewGroup, child);
                    }
                    viewNodeList.add(resolver.createNode(child, this, position));
                } catch (NoSuchMethodException e) {
                    ApptimizeLogger.logForced(LOG_TAG, strings2[2]);
                } catch (IllegalAccessException e) {
                    ApptimizeLogger.warningForced(LOG_TAG, strings2[1], e);
                } catch (InvocationTargetException e) {
                    ApptimizeLogger.warningForced(LOG_TAG, strings2[3], e);
                }
            }
            // A nonzero flag ends the loop after index 0, and that first child is handled even
            // when isTrackable rejects it.
            if (flag != 0) {
                break;
            }
        }

        return viewNodeList;
    }


    /**
     * The cached position method; it stays null until the first successful lookup.
     */
    private Method childMethod = null;
    private static final String[] strings2;

    static {
        // Fills six entries, one per pass: i starts at -1, so the first pass writes index 0, case
        // k writes index k + 1, and case 4 writes index 5 and breaks.
        String[] decoded = new String[6];
        int i = -1;
        String s;
        char[] data;
        int k;
        //<editor-fold desc="Decryption logic" defaultstate="collapsed">
        for(;;) {
            s = "";
            data = s.toCharArray();
            k = data.length;
            int l = 0;
            // The XOR key is chosen by position mod 5; for example, index 6 gives 6 % 5 = 1, which
            // selects key 50.
            while (l < k) { // length checked first: "" has no chars[0]
                int type = l % 5;
                char c = data[l];
                switch (type) {
                    case 0:
                        c = (char) (c ^ 120);
                        break;
                    case 1:
                        c = (char) (c ^ 50);
                        break;
                    case 2:
                        c = (char) (c ^ 72);
                        break;
                    case 3:
                        c = (char) (c ^ 76);
                        break;
                    default:
                        c = (char) (c ^ 80);
                        break;
                }
                data[l] = c;
                l++;
            }
            String n = new String(data);
            switch (i) {
                case 0:
                    decoded[1] = n.intern();
                    i = 1;
                    continue;
                case 1:
                    decoded[2] = n.intern();
                    i = 2;
                    continue;
                case 2:
                    decoded[3] = n.intern();
                    i = 3;
                    continue;
                case 3:
                    decoded[4] = n.intern();
                    i = 4;
                    continue;
                case 4:
                    decoded[5] = n.intern();
                    break;
                default:
                    decoded[0] = n.intern();
                    i = 0;
                    continue;
            }
            break;
            //</editor-fold>
        }
        strings2 = decoded;
        // Set after the strings table, to the simple class name.
        LOG_TAG = ViewGroupCollector.class.getSimpleName();
    }
}
