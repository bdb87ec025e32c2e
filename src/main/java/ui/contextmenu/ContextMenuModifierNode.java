/*
 * Opens a context menu from pointer input and keeps the owner's latest placed coordinates. The
 * constructor delegates to a pointer input node whose handler, kind 0, runs the gesture loop that
 * calls tryShowContextMenu. Each placement writes the coordinator into anchorState, which
 * ContextMenuPositionProvider reads to position the menu.
 */
package ui.contextmenu;

import node.Coordinator;
import node.DelegatingNode;
import node.LocalConsumer;
import node.PositionAware;

import pointer.PointerInputKey;
import pointer.PointerInputNode;

import state.MutableValue;
import state.ValuePolicy;

import textinput.MenuConfig;

/**
 * Node that keeps the last placed coordinates and opens the context menu on pointer input.
 */
public final class ContextMenuModifierNode extends DelegatingNode implements LocalConsumer, PositionAware {

    public MenuConfig config;
    /**
     * Starts as null, meaning not yet placed.
     */
    public final MutableValue anchorState;

    public ContextMenuModifierNode(MenuConfig menuState) {
        this.config = menuState;
        ValuePolicy policy = ValuePolicy.DEFAULT;
        this.anchorState = new MutableValue(null, policy);
        // Kind 0 ties the handler to this node, so detected gestures call back into it.
        ContextMenuPointerHandler handler = new ContextMenuPointerHandler(this, (byte) 0);
        PointerInputKey key = androidx.compose.ui.input.pointer.c_2.a;
        delegate(new PointerInputNode(null, null, handler));
    }

    @Override // node.PositionAware
    public final void onPositioned(Coordinator coordinator) {
        // Every placement replaces the stored coordinator, so the menu always anchors to the
        // latest layout.
        anchorState.setValue(coordinator);
    }
}
