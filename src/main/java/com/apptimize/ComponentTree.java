/*
 * Tracks the root view of each front window, keyed by its owner in an insertion-ordered map, and
 * each tracked view's node in a weak map; both maps are guarded by the tree's lock. Lifecycle
 * callbacks add an Activity's decor view as a root on resume and drop every root when the app
 * leaves the foreground. Dialogs, popups and fragment views come in through bindView and the
 * fragment helpers. A new change list is stored and then checked and applied by a task posted to
 * the dispatcher. Property and children notifications from the registry update the matching node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tracked view trees of the windows in front (Activities, dialogs, popups, fragments' views), the
 * visual changes in force on them, and the events their views report.
 */
class ComponentTree extends PropertyListener implements LifecycleCallbacks {
    static final String TAG = ComponentTree.class.getSimpleName();
    // Flow flag read by the tree's tasks; it stays 0.
    static int controlFlag;
    // The name part of root path steps is a hidden string.
    private static final String rootName = "";

    final ActionQueue queue = new ActionQueue();
    final FragmentTracker fragmentTracker = new FragmentTracker();
    /**
     * The keys are weak, so a fragment's entry goes away once the fragment is garbage-collected.
     */
    final Map<Object, Boolean> fragmentStates = new WeakHashMap<Object, Boolean>();
    boolean filterFragments;
    final ChangeList config = new ChangeList();
    final ChangeValidator validator = new ChangeValidator();
    /**
     * The changes in force, which are handed to each root's setView.
     */
    final ChangeSet modifications = new ChangeSet();
    final Dispatcher scheduler;
    final ViewPropertyRegistry registry;
    final NodeFactory factory;
    /**
     * Insertion order makes getSources and rebuild walk roots in the order they were added.
     * Re-adding an owner keeps its first position but replaces its root.
     */
    private final Map<Object, RootSource> roots = new LinkedHashMap<Object, RootSource>();
    /**
     * Keyed weakly by view, so an entry goes away once nothing else references its view.
     */
    private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();

    ComponentTree(Dispatcher dispatcher, ViewPropertyRegistry registry) {
        this.scheduler = dispatcher;
        this.registry = registry;
        this.factory = new NodeFactory(registry, dispatcher, new QueueSinkAdapter(this), this);
        // The registry reports property sets and child changes back to this tree through
        // onPropertySet and onChildrenChanged.
        registry.setListener(this);
    }

    @Override
    Dispatcher getDispatcher() {
        return scheduler;
    }

    /** Tracks the window of an Activity that came to the front (on the UI thread). */
    void trackActivity(Activity activity) {
        // The root step uses the Activity's class with no tag and no index, so it matches a change
        // step of that class at any position.
        addRoot(activity, new RootComponentList(this, ComponentFactory.create(rootName, activity.getClass(), null, null)),
                activity.getWindow().getDecorView());
    }

    /** The lifecycle manager's Activity in front: tracked, and its pending activity tasks run. */
    @Override
    public void onActivityLifecycle(Activity activity) {
        // The dispatcher is told of the resume first, and only then does the decor view become a
        // root.
        scheduler.onActivityResumed(activity);
        trackActivity(activity);
    }

    /** The Activity left the front: its activity tasks wait for the next one resumed. */
    @Override
    public void onActivityPaused(Activity activity) {
        scheduler.onActivityPaused(activity);
    }

    /** The app left the foreground: no window is tracked any more. */
    @Override
    public synchronized void onLifecycle() {
        // Only roots are dropped here; nodes stay in the weak map until their views are collected.
        roots.clear();
    }

    synchronized void untrack(Object owner) {
        roots.remove(owner);
    }

    private RootSource addRoot(Object owner, List<Component> path, View view) {
        RootSource source = new RootSource(this, path);
        synchronized (this) {
            roots.put(owner, source);
        }
        // The map is updated under the lock, while setView runs after the lock is released.
        source.setView(view, modifications);
        return source;
    }

    /** The node of a tracked root view, or of any tracked view. */
    synchronized ViewNode getNode(View view) {
        return nodes.get(view);
    }

    synchronized ViewNode getRootNode(Object owner) {
        RootSource source = roots.get(owner);
        return source == null ? null : source.getNode();
    }

    synchronized void register(View view, ViewNode node) {
        nodes.put(view, node);
    }

    synchronized Iterable<ItemSource> getSources() {
        return new ArrayList<ItemSource>(roots.values());
    }

    void rebuild() {
        // Walks a copy of the roots, so roots added or removed during a rebuild do not disturb the
        // loop.
        for (ItemSource source : getSources()) {
            ((RootSource) source).rebuild();
        }
    }

    /** Puts a new list of visual changes in force: checked and applied on the UI thread. */
    void applyChanges(List<ViewChange> changes) {
        // Only the latest list is kept, so a second call before the task runs replaces the first
        // list.
        config.setItems(changes);
        scheduler.post(new ApplyListTask(this, true));
    }

    void bind(BindingContext context) {
        // Binding drops any root the owner had; bindView then adds the owner's view as a new root.
        untrack(context.owner);
    }

    void bindView(BindingContext context, View view) {
        addRoot(context.owner, new RootComponentList(this, ComponentFactory.create(rootName, context.owner.getClass(), null, null)), view);
    }

    @Override
    void onPropertySet(Object view, ViewProperty property, Method method) {
        // Notifications for objects that are not Views, or for views without a node, are ignored.
        ViewNode node = view instanceof View ? getNode((View) view) : null;
        if (node != null) {
            node.addOverride(property, method);
        }
    }

    @Override
    void onChildrenChanged(Object group) {
        ViewNode node = group instanceof View ? getNode((View) group) : null;
        if (node != null) {
            node.updateChildren();
        }
    }

    /** Hangs a fragment's root (or none) on the fragment's view. */
    static void attachFragmentRoot(ComponentTree tree, ItemSource source, View root) {
        // With no source, the root keyed by this view is removed instead.
        if (source == null) {
            tree.untrack(root);
            return;
        }
        synchronized (tree) {
            // Keyed by the root view itself, not by the fragment, so untrack(root) removes it.
            tree.roots.put(root, (RootSource) source);
        }
        ((RootSource) source).setView(root, tree.modifications);
    }

    /** A root for a fragment's view: the fragment's path step, at its page position. */
    static ItemSource createFragmentRoot(ComponentTree tree, Object fragment, View root, Integer position) {
        // The root is built without a view, which attachFragmentRoot attaches later. The page
        // position becomes the step's index, so a change can target a single page.
        return new RootSource(tree, new RootComponentList(tree, ComponentFactory.create(rootName, fragment.getClass(), null, position)));
    }

    static void forgetFragment(ComponentTree tree, Object fragment, Integer position) {
        // Only the fragment's state entry is removed; a root keyed by its view stays until it is
        // untracked.
        tree.fragmentStates.remove(fragment);
    }

    /** Re-roots the tree at a fragment's view, on the UI thread. */
    void onFragmentView(Object fragment, View root, Integer position) {
        // Posted to the dispatcher so that the re-rooting runs on the UI thread.
        scheduler.post(new FragmentRefreshTask(this, fragment, root, position));
    }
}
