/*
 * A delegating node holding a MenuCoordinator, with no behaviour of its own.
 */
package ui.contextmenu;

import menustate.MenuCoordinator;

import node.DelegatingNode;
import node.LocalConsumer;

public final class ModifierNodeBase extends DelegatingNode implements LocalConsumer {
    public MenuCoordinator coordinator;
}
