/*
 * A menu data provider node that registers itself on a shared AnchorState while attached. Menu
 * data comes from a derived value built in the constructor, and reads return its current value.
 * Bounds come from positionProvider while the node is attached; each non-null answer is stored in
 * lastBounds. When detached, or when the provider returns null, the last stored bounds are used.
 * The position is derived from those bounds.
 */
package ui.contextmenu;

import anchor.AnchorState;

import kotlinx.coroutines.s_2;

import layout.Coordinates;

import menu.MenuDataProvider;

import menudata.MenuData;

import node.DelegatingNode;
import node.LocalConsumer;

import shared.NodeFunction;

import state.DerivedValue;
import state.StateFactory;

import textinput.BoundsProvider;
import textinput.DismissCallback;
import textinput.PositionCallback;

/**
 * Menu data provider whose bounds come from {@link #positionProvider}, falling back to the last known bounds.
 */
public final class ContextMenuPositionNode extends DelegatingNode implements LocalConsumer, MenuDataProvider {

    public s_2 scope;

    /**
     * Must be non-null before attach and detach, since both write to it directly.
     */
    public AnchorState node;

    public PositionCallback positionCallback;
    public DismissCallback dismissCallback;
    public BoundsProvider positionProvider;

    public final DerivedValue cache;
    /**
     * Starts at c_2.e and is updated only by getBounds while the node is attached.
     */
    public androidx.compose.ui.geometry.c_2 lastBounds;

    @Override
    public final void onAttach() {

        // Marks the shared anchor as attached and points it at this node, so holders of the
        // AnchorState can reach the provider.
        AnchorState node = this.node;
        node.status = AttachState.Attached;
        node.attachedNode = this;
    }

    @Override
    public final void onDetach() {
        // Clears the back reference on detach so the anchor no longer points at this node.
        AnchorState node = this.node;
        node.status = AttachState.Detached;
        node.attachedNode = null;
    }

    /**
     * Returns the cached menu data.
     */
    @Override // menu.MenuDataProvider
    public final MenuData getMenuData() {
        return (MenuData) cache.getValue();
    }

    @Override // menu.MenuDataProvider
    public final long getPosition(Coordinates coordinates) {
        // Derived from getBounds, so it follows the same fallback to lastBounds.
        return getBounds(coordinates).d();
    }

    /**
     * Returns the provided bounds while attached and remembers them; otherwise the last known bounds.
     */
    @Override
    public final androidx.compose.ui.geometry.c_2 getBounds(Coordinates coordinates) {
        // isAttached comes from the node base class.
        if (isAttached) {
            androidx.compose.ui.geometry.c_2 provided = ((androidx.compose.ui.geometry.c_2) positionProvider.invoke(coordinates));
            androidx.compose.ui.geometry.c_2 bounds;
            // A null answer keeps the previous bounds rather than clearing them. Example: bounds
            // R, then null, gives R both times.
            if (provided == null) {
                bounds = lastBounds;
            } else {
                lastBounds = provided;
                bounds = provided;
            }

            return bounds;
        }
        return lastBounds;
    }

    public ContextMenuPositionNode(
            AnchorState node,
            PositionCallback positionCallback,
            DismissCallback dismissCallback,
            BoundsProvider positionProvider) {
                super();
                this.node = node;
                this.positionCallback = positionCallback;
                this.dismissCallback = dismissCallback;
                this.positionProvider = positionProvider;
                // The derived value is built once per node, and NodeFunction tag 8 is bound to
                // this node.
                cache = StateFactory.derived(new NodeFunction(this, (byte) 8));
                lastBounds = androidx.compose.ui.geometry.c_2.e;
    }
}
