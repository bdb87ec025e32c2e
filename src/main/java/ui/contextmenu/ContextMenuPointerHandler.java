/*
 * A single handler class that runs one of several pointer gesture loops, chosen by a byte kind.
 * The self object is cast to the type that kind expects, and a mismatch throws ClassCastException.
 * Each branch starts a suspending detection call and returns its result unchanged when it equals
 * b_2.b(). Any other finished result becomes w_2.a.
 */
package ui.contextmenu;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import callbacks.Callback;

import detection.DetectionBlock;

import gestureblocks.GestureBlock;

import gestures.GestureConfig;
import gestures.GestureDetection;

import interaction.PressBlock;
import interaction.PressHandler;
import interaction.PressTracker;

import kotlin.jvm.functions.Function1;
import kotlin.w_2;

import platform.ViewConfig;

import refs.ValueHolder;

import scrolling.ScrollBlock;
import scrolling.ScrollHandler;

import selection.SelectionBlock;
import selection.SelectionHandler;

import textinput.ClickCallback;
import textinput.GestureHandler;
import textinput.GestureNode;
import textinput.GestureState;
import textinput.PointerEventBlock;

public final class ContextMenuPointerHandler implements PointerInputEventHandler {
    public final byte kind;
    /**
     * Its runtime type must match kind: a context menu node for 0, a SelectionHandler for 1, a
     * Function1 for 2, and so on down to a GestureNode for the default branch.
     */
    public final Object self;

    public ContextMenuPointerHandler(Object self, byte kind) {
        this.kind = kind;
        this.self = self;
    }

    @Override
    public final Object invoke(androidx.compose.ui.input.pointer.b_2 scope, kotlin.coroutines.d_2 continuation) {
        switch (kind) {
            case 0: {
                // Builds a one-argument function reference to tryShowContextMenu on the node, so
                // each detected gesture can open the menu.
                ContextMenuModifierNode node = (ContextMenuModifierNode) this.self;
                ContextMenuFunctionReference f = new ContextMenuFunctionReference(1, node, ContextMenuModifierNode.class,
                        "tryShowContextMenu", "tryShowContextMenu-k-4lQ0M(J)V", 0, (byte) 0);
                Object result = GestureDetection.awaitEachGesture(scope, new GestureBlock(f, null, (byte) 0), continuation);
                // When the result is b_2.b() it goes back to the caller as is, so this call can
                // suspend.
                if (result == kotlin.coroutines.intrinsics.b_2.b()) {
                    return result;
                }

                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 1: {
                SelectionHandler handler = (SelectionHandler) self;
                Object result = GestureDetection.awaitEachGesture(scope, new SelectionBlock(handler, null), continuation);
                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 2: {
                // Unlike the other branches, this runs the block once through scope.Q rather than
                // looping over every gesture.
                Function1 function = (Function1) self;
                Object result = scope.Q(new PointerEventBlock(function, null, (byte) 0), continuation);
                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 3: {
                ScrollHandler handler = (ScrollHandler) self;
                // Starts the scroll block through kotlinx.coroutines.i_2.d with the scope captured
                // inside the block, instead of handing it to a gesture loop.
                Object result = kotlinx.coroutines.i_2.d(new ScrollBlock(scope, handler, null), continuation);
                if (result == kotlin.coroutines.intrinsics.b_2.b()) {
                    return result;
                }

                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 4: {
                // The trailing 7 and null are passed to c_2.d with three leading nulls, and the
                // click callback wraps the action.
                kotlin.jvm.functions.a_2 action = (kotlin.jvm.functions.a_2) self;
                Object result = androidx.compose.foundation.gestures.c_2.d(scope, null, null, null,
                        new ClickCallback(action, (byte) 2), continuation, 7, null);
                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 5: {
                PressHandler handler = (PressHandler) self;
                // Same GestureBlock as kind 0 but with tag 1, so it wraps a PressHandler instead
                // of a function reference.
                Object result = GestureDetection.awaitEachGesture(scope, new GestureBlock(handler, null, (byte) 1), continuation);
                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            case 6: {
                PressTracker tracker = (PressTracker) self;
                PressBlock pressBlock = new PressBlock(tracker, null);
                // Tag 19 selects the tracker callback handed to DetectionBlock. The config line
                // only reads c_2.a and passes it nowhere.
                Callback callback = new Callback(tracker, (byte) 19);
                GestureConfig config = androidx.compose.foundation.gestures.c_2.a;
                DetectionBlock detectionBlock = new DetectionBlock(scope, pressBlock, null, null, callback, null);
                Object result = kotlinx.coroutines.i_2.d(detectionBlock, continuation);
                if (result == kotlin.coroutines.intrinsics.b_2.b()) {
                    return result;
                }

                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
            default: {
                GestureNode gestureNode = (GestureNode) self;
                // State and handler are read once, so later changes to those fields do not reach a
                // gesture loop already running.
                GestureState state = gestureNode.gestureState;
                GestureHandler gestureHandler = gestureNode.gestureHandler;
                ViewConfig viewConfig = scope.v();

                // The view configuration is boxed in a mutable holder before being given to the
                // selection block.
                ValueHolder holder = new ValueHolder();
                holder.value = viewConfig;

                Object result = GestureDetection.awaitEachGesture(scope,
                        new SelectionBlock(holder, state, gestureHandler, null), continuation);
                if (result == kotlin.coroutines.intrinsics.b_2.b()) {
                    return result;
                }

                return result == kotlin.coroutines.intrinsics.b_2.b() ? result : w_2.a;
            }
        }
    }
}
