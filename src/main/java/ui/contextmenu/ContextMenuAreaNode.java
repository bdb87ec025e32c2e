/*
 * A modifier node whose traverse key is shared with ContextMenuKt.collectMenuItems, so that menu
 * collection finds it and reads its menuState.
 */
package ui.contextmenu;

import callbacks.Callback;

import modifier.ModifierNode;

import node.Traversable;

public final class ContextMenuAreaNode extends ModifierNode implements Traversable {
    public Callback menuState;

    @Override
    public final Object getTraverseKey() {
        return ContextMenuDefaults.TRAVERSE_KEY;
    }
}
