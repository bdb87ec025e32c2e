/*
 * Supplies menu content and an on-screen position for a context menu owned by a
 * ContextMenuModifierNode. Items come from walking the owner's subtree. The position converts a
 * fixed offset from the owner's last placed coordinates into the caller's coordinate space. Bounds
 * are a rectangle built at that position.
 */
package ui.contextmenu;

import errors.Preconditions;

import failures.Failures;

import layout.Coordinates;

import menu.MenuDataProvider;

import menudata.MenuData;

import shapes.Rects;

public final class ContextMenuPositionProvider implements MenuDataProvider {
    /**
     * Given relative to the owner's anchor coordinates, not to the coordinates passed into
     * getPosition.
     */
    public final long offset;
    public final ContextMenuModifierNode owner;

    public ContextMenuPositionProvider(ContextMenuModifierNode owner, long offset) {
        this.owner = owner;
        this.offset = offset;
    }

    @Override // menu.MenuDataProvider
    public final MenuData getMenuData() {
        return ContextMenuKt.collectMenuItems(this.owner);
    }

    @Override // menu.MenuDataProvider
    public final long getPosition(Coordinates coordinates) {
        // Holds null until the owner has been positioned at least once.
        Coordinates anchorBounds = (Coordinates) owner.anchorState.getValue();
        if (anchorBounds != null) {
            return coordinates.localPositionOf(anchorBounds, offset);
        }
        // Reached only before the first placement. The return of 0 runs only if neither preceding
        // call throws.
        Preconditions.illegalState("Tried to open context menu before the anchor was placed.");
        Failures.unreachable();
        return 0;
    }

    @Override
    public final androidx.compose.ui.geometry.c_2 getBounds(Coordinates coordinates) {
        // The rectangle starts at the computed position and has the size d_2.b.
        return Rects.fromOffsetAndSize(getPosition(coordinates), androidx.compose.ui.geometry.d_2.b);
    }
}
