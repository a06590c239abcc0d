/*
 * A visitor that, for each ActionItem, adds the item's variant id as an attribute when the
 * KeyVisitor set by setNext reports true. Every other container is ignored.
 */
package com.apptimize;

/** Writes each variant that is taken into the settings the trackers get. */
class SettingsVisitor extends NodeVisitorBase {
    private final SettingsBuilder settings;
    private KeyVisitor next;

    SettingsVisitor(SettingsBuilder settings) {
        this.settings = settings;
    }

    static void setNext(SettingsVisitor visitor, KeyVisitor next) {
        visitor.next = next;
    }

    @Override
    public boolean visit(ActionItem node) {
        // next must be set through setNext before any visit. An item with a null variant id is
        // skipped, and returning true keeps the traversal going.
        if (next.peek() && node.getVariantId() != null) {
            settings.putAttribute(String.valueOf(node.getVariantId()));
        }
        return true;
    }

    @Override
    public void visitNode(ItemContainer container) {
    }
}
