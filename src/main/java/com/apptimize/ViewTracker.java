/*
 * Tracks one Android view, held weakly, as a node in a tree whose parent is another node. It
 * resolves its state from the parent's state, applies view-property overrides and serializes the
 * view and its children to JSON. rebuild and updateChildren rebuild the child list from the live
 * view hierarchy through the factory. update computes a new state, pushes it down to the children,
 * runs its actions and reattaches listeners. The overrides map is shared across these steps, and
 * the updating flag and pendingKeys guard against reentrant addOverride calls. Writes to the view
 * itself are handed to the dispatcher as tasks.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewNode {
    static final String TAG = ViewTracker.class.getSimpleName();
    
    /**
     * Held weakly so tracking does not keep the view alive; every method that needs the view
     * returns early or yields an empty result once it has been collected.
     */
    private final WeakReference<View> viewRef;
    /**
     * The parent node whose state this node resolves against, and this view's position among that
     * parent's children.
     */
    private Node source = null;
    private Integer index = null;
    final ViewPropertyRegistry bindingResolver;
    private List<ViewNode> children;
    private final Dispatcher dispatcher;
    private final QueueSinkAdapter actionHandler;
    /**
     * Once freeze sets this, setSource no longer replaces source or index, and refreshWith
     * descends only when forced.
     */
    private boolean frozen = false;

    private final NodeFactory factory;

    ViewState state;
    private Integer version = null;
    private List<Trigger> triggers = new ArrayList<>();
    /**
     * Property-to-value overrides. applyOverridesExcept compares each entry with the view's
     * current value and schedules a write only when they differ.
     */
    Map<ViewProperty<?, ?, ?>, Object> overrides;
    /**
     * True while overrides are being applied; addOverride returns at once during that time.
     */
    boolean updating = false;
    /**
     * Properties whose addOverride call is still running, so a nested call for the same property
     * returns immediately.
     */
    private Set<ViewProperty<?, ?, ?>> pendingKeys = new HashSet<>();

    public ViewTracker(View view, Node source, Integer index, NodeFactory factory) {
        int flag = NodeFactory.flag;
        viewRef = new WeakReference<>(view);
        this.source = source;
        this.index = index;
        this.overrides = new HashMap<>();
        this.factory = factory;
        this.bindingResolver = factory.getPropertyRegistry();
        this.dispatcher = factory.getDispatcher();
        this.actionHandler = factory.getActionHandler();

        children = new ArrayList<>();
        state = ViewState.empty();
        if (flag != 0) {
            InstrumentationCounter.count++;
        }
    }
    
    @Override
    public void rebuild() {
        // update runs against the existing children before the list is replaced, so children
        // collected here are not updated by this call.
        update();
        children = collectChildren();
    }
    
    @Override
    public void setSource(Node source, Integer index) {
        if (!frozen) {
            this.source = source;
            this.index = index;
        }
        // The state is recomputed even when frozen; only the source and index stay fixed.
        update();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    private ViewState computeState() {
        View view = viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }
        // The parent's state resolves this view's state from a descriptor of the view and a change
        // request carrying the registry, the view and the overrides map. source must be non-null
        // whenever the view is still alive.
        return source.getState().resolve(createDescriptor(view), new ChangeRequest(bindingResolver, view, overrides));
    }
    
    @Override
    public void update() {
        applyState(computeState());
    }

    private void applyState(ViewState newState) {
        int flag = NodeFactory.flag;
        if (this.state.isEmpty() && newState.isEmpty()) {
            // both states are empty: nothing to apply
            return;
        }
        // The logged count is the number of actions in the previous state, before it is replaced.
        ReflectionLogger.log(strings[10] + index + strings[8] + this.state.getActions().size(), viewRef.get());

        // The new state is stored before the children update, because each child was created with
        // this node as its source and resolves its own state through getState.
        this.state = newState;

        for (ViewNode child : children) {
            child.update();
            if (flag != 0) {
                break;
            }
        }
        for (Action action : this.state.getActions()) {
            ReflectionLogger.logAction(strings[9], action);
            actionHandler.onString(action.getValue());
            if (flag != 0) {
                break;
            }
        }

        // Triggers come from the new state and listeners are reattached on every apply, so both
        // fire methods see the latest triggers.
        this.triggers = this.state.getTriggers();
        registerListeners();
        version = newState.getVersion();
    }


    @Override
    public JSONObject toJson() {
        try {
            return buildJson();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only children the factory accepts get a node, created with this node as parent and with the
     * child's index in the group. A view that is not a group, or one that has been collected,
     * yields an empty list.
     */
    protected List<ViewNode> collectChildren() {
        int flag = NodeFactory.flag;
        List<ViewNode> result = new ArrayList<>();
        View view = this.viewRef.get();
        if (view == null) { return result; }
        
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int children = group.getChildCount();
            for (int index = 0; index < children; index++) {
                if (factory.isTrackable(group.getChildAt(index)) || flag != 0) {
                    result.add(factory.createNode(group.getChildAt(index), this, index));
                }
                if (flag != 0) {
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void updateChildren() {
        int flag = NodeFactory.flag;
        // The old list is kept so that, after replacement, each old child can be checked against
        // the new subtree.
        List<ViewNode> oldChildren = this.children;
        this.children = collectChildren();
        // find whether each old child matches anything in the new tree
        Set<Node> nodes = new HashSet<>();
        // Gathers every node of the new subtree. refreshWith re-applies all overrides on any old
        // child that is absent from this set.
        this.collectNodes(nodes);
        for (ViewNode child : oldChildren) {
            child.refreshWith(false, nodes);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<Node> nodes) {
        int flag = NodeFactory.flag;
        for (ViewNode node : this.children) {
            nodes.add(node);
            node.collectNodes(nodes);
            if (flag != 0) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        int flag = NodeFactory.flag;
        // beginSnapshot runs before the view check, so it is signalled even when the view is gone
        // and an empty object is returned.
        dispatcher.beginSnapshot();
        View view = this.viewRef.get();
        if (view == null) { return new JSONObject(); }

        JSONObject result = describeView(view);

        JSONArray array = new JSONArray();

        // Bindings are read from the live view, and then overrides are written into them before
        // they are attached to the result.
        JSONArray bindings = bindingResolver.collectViewProperties(view);
        applyOverrides(view, bindings);

        if(bindings.length() == 0) {
            ApptimizeLogger.verboseForced(TAG, strings[4]+ view.getClass().getName());
        }

        // Each child serializes itself recursively, including its own children and bindings.
        for (Node child : this.children) {
            array.put(child.toJson());
            if (flag != 0) {
                break;
            }
        }

        result.put(strings[2], array);
        result.put(strings[3], bindings);

        return result;
    }

    /**
     * For each binding that has an override value, puts that value into the binding;
     * other bindings get their own current value copied.
     */
    private void applyOverrides(View view, JSONArray bindings) throws JSONException {
        int flag = NodeFactory.flag;
        for (int index = 0; index < bindings.length(); index++) {
            JSONObject prop = bindings.getJSONObject(index);
            // The handler is found by the name stored in the binding and is then used as the key
            // into overrides.
            ViewProperty handler = bindingResolver.findHandler( view, prop.getString(strings[26]) );

            Object value = overrides.containsKey(handler) && flag == 0
                    ? overrides.get(handler)
                    : prop.get(strings[24]);
            prop.put(strings[25], value);
            if (flag != 0) {
                break;
            }
        }
    }
    
    @Override
    public ViewState getState() {
        return state;
    }
    

    @Override
    public List<Component> getChildDescriptors() {
        View view = viewRef.get();
        if (view == null) { return new ArrayList<>(); }
        // Appends this view's descriptor to the list the parent returns, so the list grows by one
        // descriptor per tracked level.
        List<Component> out = source.getChildDescriptors();
        out.add(createDescriptor(view));
        return out;
    }
    
    protected Component createDescriptor(View view) {
        // The descriptor combines the view's class with this node's index within its parent.
        return ComponentFactory.create(strings[1], view.getClass(), null, index);
    }



    private JSONObject describeView(View view) throws JSONException {
        // The reported left and top are the view's layout position shifted by this offset.
        Point offsetPosition = FlagHolder.getOffset(view);

        JSONObject result = new JSONObject();

        if (Config.verbose) {
            // The view's toString is quoted and included only in verbose mode.
            result.put(strings[14], JSONObject.quote(view.toString()));
        }

        result.put(strings[20], view.getLeft() + offsetPosition.x);
        result.put(strings[17], view.getClass().getName());
        result.put(strings[19], Component.encode(getChildDescriptors()));
        result.put(strings[13], getClickEvents(view));
        result.put(strings[12], describeExtras(view));
        result.put(strings[18], view.getWidth());
        result.put(strings[16], view.getTop() + offsetPosition.y);

        result.put(strings[15], view.getHeight());
        result.put(strings[21], FlagHolder.describe(view));

        if (view instanceof ViewGroup) {
            result.put(strings[11], ViewTreeSnapshot.capture((ViewGroup) view));
        }

        return result;
    }

    private JSONObject describeExtras(View view) {
        return new ViewInfo(this, view);
    }

    protected JSONArray getClickEvents(View view) {
        JSONArray result = new JSONArray();
        // Only a clickable view gets a click event entry; any other view gets an empty array.
        if (view.isClickable()) {
            result.put(strings[0]);
        }
        return result;
    }
    

    @Override
    public void refreshWith(boolean force, Set<Node> nodes) {
        int flag = NodeFactory.flag;
        // A frozen node and its whole subtree are skipped unless forced. Children are always
        // visited with force set to false.
        if (!frozen || force) {
            if (!nodes.contains(this)) {
                clearOverrides();
            }
            for (Node child : this.children) {
                child.refreshWith(false, nodes);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Re-applies all overrides of this view, with no key exempt.
     */
    private void clearOverrides() {
        // An empty exemption set means every override key is checked against the view.
        applyOverridesExcept(Collections.<ViewProperty>emptySet());
    }

    private void applyOverridesExcept(final Collection<ViewProperty> exemptKeys) {
        int flag = NodeFactory.flag;
        // beginApply is signalled even when the view turns out to have been collected.
        dispatcher.beginApply();

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // addOverride ignores calls while overrides are being applied
        boolean oldUpdating = this.updating;
        updating = true;
        try {
            if ( !overrides.isEmpty() ) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> binding : overrides.entrySet()) {
                    final ViewProperty<?, ?, ?> key = binding.getKey();
                    if (!exemptKeys.contains(key) || flag != 0) {

                        // Starts as true, so if reading the current value fails, a warning is
                        // logged and the write is still scheduled.
                        boolean mismatch = true;
                        try {
                            Object currentValue = ((ViewProperty<View, ?, ?>)key).readValue(view);
                            mismatch = !Equality.areEqual(currentValue, binding.getValue());
                        }
                        catch (CheckedFailure e) {
                            ApptimizeLogger.warning(TAG, strings[5]+ key.getName(), e);
                        }
                        catch (JSONException e) {
                            ApptimizeLogger.warning(TAG, strings[6]+ key.getName(), e);
                        }

                        if (mismatch) {
                            final ViewProperty<View, Object, ?> unsafeKey = (ViewProperty<View, Object, ?>) key;
                            final Object value = binding.getValue();
                            // The write runs later as a dispatcher task rather than directly here.
                            dispatcher.applyOnView(view,new OverrideTask( this, unsafeKey, view, value ));
                        }
                    }
                    if (flag != 0) {
                        return;
                    }
                }
            }
        } finally {
            updating = oldUpdating;
        }
    }

    private void scheduleOverride(final ViewProperty key) {
        // Must be called on the main thread. The method also returns silently when the property
        // has no override or the view is gone.
        if (!AppUtils.isMainThread()) {
            throw new IllegalStateException(strings[22]);
        }
        if (!overrides.containsKey(key)) {
            return;
        }

        final View view = this.viewRef.get();
        if (view == null) { return; }
        dispatcher.post( new ScheduleTask(this, key,view) );

    }

    private void registerListeners() {
        final View view = this.viewRef.get();
        if (view == null) { return; }
        // A fresh registration task is attached through the dispatcher on every applyState call.
        dispatcher.attachToView(view,new ListenerRegistration(this, view));
    }
    
    @Override
    public void addOverride(ViewProperty property, Method implementation) {
        // Reentrancy guard: the call is ignored while overrides are being applied or while a call
        // for the same property is still running. The finally block removes the key even if update
        // throws.
        if (this.updating || this.pendingKeys.contains(property)) { return; }
        try {
            this.pendingKeys.add(property);
            if (Config.recordMethods) {
                MethodRecorder.record(property, implementation);
            }
            scheduleOverride(property);
            // After the override task is posted, the state is recomputed with the current
            // overrides.
            update();
        } finally {
            this.pendingKeys.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }
    
    @Override
    public void firePrimaryTriggers() {
        int flag = NodeFactory.flag;
        // Sends the value of each trigger whose type matches one table entry to the action
        // handler, in trigger order.
        for (Trigger trigger : triggers) {
            if (trigger.getType().equals(strings[23])) {
                actionHandler.onString(trigger.getValue());
            }
            if (flag != 0) {
                break;
            }
        }
    }
    
    @Override
    public void fireSecondaryTriggers() {
        int flag = NodeFactory.flag;
        // Same as firePrimaryTriggers but matches a different table entry.
        for (Trigger trigger : triggers) {
            if (trigger.getType().equals(strings[7])) {
                actionHandler.onString(trigger.getValue());
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception escapes undeclared; callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /** Removes the XOR mask from each entry of the string table. */
    private static String[] decode(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            // Each character is XORed with a mask picked by its position modulo 5, so the sequence
            // repeats every five characters.
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[entry] = new String(chars).intern();
        }
        return decoded;
    }


    /**
     * Built once at class load; every string lookup in this class indexes into this table.
     */
    static private final String[] strings = decode(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "");
}
