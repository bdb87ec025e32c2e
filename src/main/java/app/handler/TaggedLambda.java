/*
 * One Function1 class that selects its behaviour by a byte tag and uses the two captured objects,
 * first and second, together with the value it is invoked with. Tags 0 to 28 have their own cases,
 * and any other tag falls to the default, which records a read. Several cases register something
 * and return a TaggedDisposable that carries the same pair of objects under its own tag, so that
 * disposing it can undo that step. Case 21 builds a tag-20 instance for drawing. Every case casts
 * its objects without checks, so the tag must match the types of first, second and the argument,
 * or a ClassCastException follows.
 */
package app.handler;

import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import androidx.compose.foundation.layout.v0_2;
import androidx.compose.foundation.p_2;
import androidx.compose.material3.b0_2;
import androidx.compose.material3.p0_2;
import androidx.compose.material3.s_2;
import androidx.compose.runtime.y_2;
import androidx.compose.ui.graphics.q_2;
import androidx.lifecycle.Lifecycle;

import checks.Checks;

import collections.MutableObjectSet;
import collections.ObjectSet;
import collections.ScopeMap;

import components.AccessibilityListener;
import components.DraggableHolder;
import components.DraggableState;
import components.InsetsState;
import components.ServicesListener;
import components.ServicesListenerRegistrar;
import components.StateWriter;
import components.TouchExplorationListener;

import composition.ChangeCollector;
import composition.ChangeObserver;
import composition.LoopState;
import composition.ObservedChange;
import composition.ObservingComposition;
import composition.RecomposeLoop;

import conditions.Condition;

import disposables.SimpleDisposable;

import drawcache.DrawCacheScope;

import editing.EditCommand;
import editing.EditProcessor;
import editing.EditValue;
import editing.EndCompositionCommand;
import editing.InputSession;
import editing.InsertTextCommand;

import effect.CallbackHandle;
import effect.TaggedDisposable;

import gestures.GestureNode;
import gestures.Orientation;
import gestures.PendingDelta;
import gestures.ScrollDelta;
import gestures.ScrollableNode;
import gestures.ScrollingLogic;
import gestures.ScrollingLogicHolder;

import insets.InsetsPair;

import interactions.DragEvent;
import interactions.PressEvent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.m_2;

import material.ColorRef;
import material.ScaleHost;
import material.TaggedAction;

import node.DrawContent;
import node.TaggedDrawModifier;

import observation.ObservedScope;

import outline.BrushHolder;
import outline.ShapeOutline;

import overlay.OverlayHandle;

import owner.NodeHolder;

import pointer.PointerChange;

import registration.CallbackRegistrar;

import registry.CallbackRegistry;

import semantic.ActionKeys;
import semantic.PropertyKey;
import semantic.PropertyKeys;
import semantic.SemanticsAction;

import support.CallbackOwner;
import support.CallbackTask;
import support.DispatcherOwner;
import support.ListenerAdapters;
import support.PendingTask;
import support.RegisteredCallback;

import tasks.TaggedSuspendBlock;

import textfield.TextFieldState;
import textfield.ValueChangeCallback;

import textinput.TextInputNode;

import textrange.Ranges;

import transition.AnimatableValue;
import transition.AnimatedTransition;
import transition.AnimationTarget;
import transition.TransitionAnimationState;
import transition.TransitionEntry;
import transition.TransitionLaunchTask;

import vector.NodeList;

import work.WorkItem;
import work.WorkQueue;

public final class TaggedLambda implements Function1 {
    /**
     * Chooses the switch case in invoke; tags above 28 all reach the default branch.
     */
    public final byte tag;
    public final Object first;
    public final Object second;

    /**
     * The caller must pass first and second in the types that the chosen tag's case casts them to.
     */
    public TaggedLambda(Object first, Object second, byte tag) {
        this.tag = tag;
        this.first = first;
        this.second = second;
    }

    /**
     * Always builds a tag-19 instance; host is not stored, and only the animation and the size
     * state are used when it runs.
     */
    public TaggedLambda(ScaleHost host, TransitionAnimationState animation, y_2 sizeState) {
        this.tag = (byte) 19;
        this.first = animation;
        this.second = sizeState;
    }

    @Override
    public final Object invoke(Object value) {
        byte tag = this.tag;
        switch (tag) {
            case 0: {
                // Cancels a posted task by removing it from the context's handler; the invocation
                // argument is ignored.
                HandlerContext context = (HandlerContext) this.first;
                PendingTask task = (PendingTask) this.second;
                context.handler.removeCallbacks(task);
                return Unit.INSTANCE;
            }
            case 1: {
                CallbackRegistrar registrar = (CallbackRegistrar) this.first;
                CallbackHandle handle = (CallbackHandle) this.second;
                // Uses the registrar's own registry when it has one. Otherwise it falls back to
                // the owner's dispatcher, and if neither is set the state counts as impossible.
                CallbackRegistry registry = registrar.registry;
                if (registry != null) {
                    CallbackRegistry.register(registry, handle.callback);
                } else {
                    DispatcherOwner owner = registrar.owner;
                    if (owner == null) {
                        Checks.fail("Unreachable");
                        // This null return is reached only if Checks.fail returns instead of
                        // throwing.
                        return null;
                    }

                    CallbackOwner callbackOwner = handle.owner;
                    CallbackTask callbackTask = new CallbackTask(callbackOwner, null);
                    // On the fallback path the callback is wrapped twice. The wrapper is both
                    // added to the owner's callbacks list and registered on the dispatcher's
                    // registry, so the owner keeps track of it.
                    RegisteredCallback registeredCallback = new RegisteredCallback(callbackOwner, callbackTask);
                    callbackOwner.callbacks.add(registeredCallback);
                    CallbackRegistry.register(owner.getDispatcher().registry, registeredCallback);
                }

                // The tag-0 disposable carries the same registrar and handle, so the registration
                // can be undone later.
                return new TaggedDisposable(registrar, handle, (byte) 0);
            }
            case 2: {
                WorkQueue queue = (WorkQueue) this.first;
                WorkItem item = (WorkItem) this.second;
                // Cancels the queued item by its token rather than by the object itself.
                queue.cancel(item.token);
                return Unit.INSTANCE;
            }
            case 3: {
                TextInputNode node = (TextInputNode) this.first;
                androidx.compose.ui.text.b_2 annotatedString = (androidx.compose.ui.text.b_2) value;
                // The result is true only when the node is editable and enabled; in any other
                // state nothing is changed and false is returned.
                boolean handled = false;
                if (!node.readOnly && node.enabled) {
                    InputSession session = node.state.session;
                    if (session != null) {
                        // With an active input session, the composition is ended first and the
                        // text is then inserted, so the edit applies to committed text.
                        List inputCommandList = kotlin.collections.o_2.h(
                                new EditCommand[]{new EndCompositionCommand(), new InsertTextCommand(annotatedString, 1)});
                        TextFieldState state = node.state;
                        EditProcessor processor = state.processor;
                        ValueChangeCallback imeOnInput = state.onValueChange;
                        EditValue stateWithEdit = processor.apply(inputCommandList);
                        // The new value goes to the session first and then to onValueChange, so
                        // the input connection and the field's owner end up with the same state.
                        session.update(null, stateWithEdit);
                        imeOnInput.invoke(stateWithEdit);
                    } else {
                        EditValue current = node.value;
                        String inputString = current.text.h;
                        long selection = current.selection;
                        // The selection is packed with its start in the high 32 bits and its end
                        // in the low 32 bits.
                        int selectionStart = (int) (selection >> 32);
                        int selectionEnd = (int) (selection & 0xffffffffL);
                        String replaced = m_2.t0(inputString, selectionStart, selectionEnd, annotatedString).toString();
                        int start = (int) (node.value.selection >> 32);
                        // The cursor collapses to just after the inserted text. For example, with
                        // a selection starting at 1 and an inserted string "XY", start is 1 and
                        // the cursor lands at 3.
                        int cursor = annotatedString.h.length() + start;
                        long newSelection = Ranges.of(cursor, cursor);
                        node.state.onValueChange.invoke(new EditValue(replaced, newSelection, 4));
                    }

                    handled = true;
                }

                return handled;
            }
            case 4: {
                // Runs onClose first and then closes the overlay, unless a condition is present
                // and returns false; a null condition always closes.
                Function0 onClose = (Function0) this.first;
                Condition condition = (Condition) this.second;
                OverlayHandle overlay = (OverlayHandle) value;
                onClose.invoke();
                if (condition != null ? ((Boolean) condition.invoke()).booleanValue() : true) {
                    overlay.close();
                }

                return Unit.INSTANCE;
            }
            case 5: {
                androidx.compose.animation.core.g_2 holder = (androidx.compose.animation.core.g_2) this.first;
                AnimationTarget target = (AnimationTarget) this.second;
                // Hands the target to the holder's first member and sets its second to true; the
                // returned tag-3 disposable pairs with the same holder and target.
                holder.a.b(target);
                holder.b.setValue(Boolean.TRUE);
                return new TaggedDisposable(holder, target, (byte) 3);
            }
            case 6: {
                kotlinx.coroutines.h_2 scope = (kotlinx.coroutines.h_2) this.first;
                AnimatedTransition transition = (AnimatedTransition) this.second;
                // UNDISPATCHED starts the launch task at once in the caller's thread, up to its
                // first suspension, before launch returns.
                kotlinx.coroutines.c_2.b(scope, null, kotlinx.coroutines.j_2.UNDISPATCHED,
                        new TransitionLaunchTask(transition, null), 1, null);
                // Nothing is undone through this disposable's pairing; it is a tag-1
                // SimpleDisposable with no reference to the transition.
                return new SimpleDisposable((byte) 1);
            }
            case 7: {
                AnimatedTransition parent = (AnimatedTransition) this.first;
                AnimatedTransition child = (AnimatedTransition) this.second;
                // The child joins the parent's list now, and the tag-4 disposable with the same
                // pair handles its removal.
                parent.children.add(child);
                return new TaggedDisposable(parent, child, (byte) 4);
            }
            case 8: {
                AnimatedTransition transition = (AnimatedTransition) this.first;
                TransitionEntry entry = (TransitionEntry) this.second;
                // No registration happens here; only the paired tag-5 disposable for this
                // transition and entry is returned.
                return new TaggedDisposable(transition, entry, (byte) 5);
            }
            case 9: {
                AnimatedTransition transition = (AnimatedTransition) this.first;
                TransitionAnimationState animation = (TransitionAnimationState) this.second;
                // The animation joins the transition's list; the tag-6 disposable pairs with it.
                transition.animations.add(animation);
                return new TaggedDisposable(transition, animation, (byte) 6);
            }
            case 10: {
                b0_2 state = (b0_2) this.first;
                AnimatableValue progress = (AnimatableValue) this.second;
                androidx.compose.ui.graphics.m_2 layer = (androidx.compose.ui.graphics.m_2) value;
                // The offset comes from the state, and the height is the float in the low 32 bits
                // of layer.a().
                float offset = state.c.i_3.q();
                float height = Float.intBitsToFloat((int) (layer.a() & 0xffffffffL));
                // NaN values or a zero height leave the layer unchanged, which also avoids
                // dividing by zero in the pivot below.
                if (!Float.isNaN(offset) && !Float.isNaN(height) && height != 0.0F) {
                    float floatValue = ((Number) progress.currentValue()).floatValue();
                    layer.q(s_2.d(layer, floatValue));
                    layer.h(s_2.e(layer, floatValue));
                    // The pivot sits at the horizontal centre, and its vertical fraction is
                    // (offset + height) / height. For example, an offset of 20 and a height of 100
                    // give 1.2, which puts the pivot below the layer's bottom edge.
                    layer.D0(ShapeOutline.pivot(0.5F, (offset + height) / height));
                }

                return Unit.INSTANCE;
            }
            case 11: {
                String label = (String) this.first;
                Function0 action = (Function0) this.second;
                androidx.compose.ui.semantics.d_2 semantics = (androidx.compose.ui.semantics.d_2) value;
                PropertyKey key = PropertyKeys.orderIndex;
                // Sets the order index to 1.0, attaches the label and then installs the default
                // action, which runs the captured action through a tag-0 TaggedAction.
                semantics.a(key, 1.0F);
                androidx.compose.ui.semantics.c_2.c(semantics, label);
                TaggedAction clickAction = new TaggedAction(action, (byte) 0);
                semantics.a(ActionKeys.defaultAction, new SemanticsAction(null, clickAction));
                return Unit.INSTANCE;
            }
            case 12: {
                InsetsState insets = (InsetsState) this.first;
                v0_2 base = (v0_2) this.second;
                v0_2 added = (v0_2) value;
                InsetsPair pair = new InsetsPair(base, added);
                // The base and the newly received insets are stored together as one pair, so
                // whoever reads the state sees both at once.
                insets.value.setValue(pair);
                return Unit.INSTANCE;
            }
            case 13: {
                androidx.compose.foundation.interaction.c_2 interactions =
                        (androidx.compose.foundation.interaction.c_2) this.first;
                PressEvent event = (PressEvent) this.second;
                // Hands the captured press event to the interaction source; the invocation
                // argument is ignored.
                interactions.b(event);
                return Unit.INSTANCE;
            }
            case 14: {
                q_2 brush = (q_2) this.first;
                androidx.compose.ui.graphics.v_2 shape = (androidx.compose.ui.graphics.v_2) this.second;
                DrawContent scope = (DrawContent) value;
                // The content is drawn first, so the shape filled with the brush is drawn on top
                // of it.
                scope.drawContent();
                androidx.compose.ui.graphics.drawscope.b_2.V(scope, brush, shape, 0.0F, null, 60);
                return Unit.INSTANCE;
            }
            case 15: {
                BrushHolder holder = (BrushHolder) this.first;
                androidx.compose.ui.graphics.v_2 shape = (androidx.compose.ui.graphics.v_2) this.second;
                DrawContent scope = (DrawContent) value;
                scope.drawContent();
                // Unlike tag 14, the brush is read from the holder each time the shape is drawn,
                // so a brush replaced in the holder shows up on the next draw.
                androidx.compose.ui.graphics.drawscope.b_2.V(scope, holder.brush, shape, 0.0F, null, 60);
                return Unit.INSTANCE;
            }
            case 16: {
                androidx.compose.foundation.interaction.c_2 interactions =
                        (androidx.compose.foundation.interaction.c_2) this.first;
                DragEvent event = (DragEvent) this.second;
                // Same as tag 13, but for a captured drag event.
                interactions.b(event);
                return Unit.INSTANCE;
            }
            case 17: {
                AccessibilityListener listener = (AccessibilityListener) this.first;
                AccessibilityManager manager = (AccessibilityManager) this.second;
                // Only ON_RESUME does anything here; every other lifecycle event falls through
                // without changes.
                if ((Lifecycle.Event) value == Lifecycle.Event.ON_RESUME) {
                    boolean enabled = manager.isEnabled();
                    // Each current value is written before its listener is added, so the state is
                    // already correct before any change callback arrives.
                    listener.enabledState.setValue(enabled);
                    manager.addAccessibilityStateChangeListener(listener);
                    TouchExplorationListener touchListener = listener.touchListener;
                    if (touchListener != null) {
                        boolean touchExplorationEnabled = manager.isTouchExplorationEnabled();
                        touchListener.enabledState.setValue(touchExplorationEnabled);
                        manager.addTouchExplorationStateChangeListener(touchListener);
                    }

                    // The switch-access and voice-access states and their listener are handled
                    // only on API 33 and later, and only when a services listener exists.
                    if (Build.VERSION.SDK_INT >= 33) {
                        ServicesListener servicesListener = listener.servicesListener;
                        if (servicesListener != null) {
                            boolean switchAccess = AccessibilityListener.isSwitchAccessEnabled(manager);
                            servicesListener.switchAccessState.setValue(switchAccess);
                            boolean voiceAccess = AccessibilityListener.isVoiceAccessEnabled(manager);
                            servicesListener.voiceAccessState.setValue(voiceAccess);
                            ServicesListenerRegistrar.add(manager, ListenerAdapters.wrap(servicesListener));
                        }
                    }
                }

                return Unit.INSTANCE;
            }
            case 18: {
                kotlinx.coroutines.h_2 scope = (kotlinx.coroutines.h_2) this.first;
                p0_2 state = (p0_2) this.second;
                PointerChange change = (PointerChange) value;
                // Each pointer change launches its own coroutine in the captured scope, carrying
                // the change and the state into a tag-18 suspend block.
                kotlinx.coroutines.c_2.b(scope, null, null, new TaggedSuspendBlock(change, state, null, (byte) 18), 3, null);
                return Unit.INSTANCE;
            }
            case 19: {
                TransitionAnimationState animation = (TransitionAnimationState) this.first;
                y_2 sizeState = (y_2) this.second;
                androidx.compose.ui.geometry.d_2 size = (androidx.compose.ui.geometry.d_2) value;
                float scale = ((Number) animation.scale.getValue()).floatValue();
                // The width is the float in the high 32 bits and the height the float in the low
                // 32 bits, each multiplied by the current scale. For example, 200 by 100 at scale
                // 0.5 gives 100 by 50.
                float width = Float.intBitsToFloat((int) (size.a >> 32)) * scale;
                float height = Float.intBitsToFloat((int) (size.a & 0xffffffffL)) * scale;
                // The state is written only when either scaled dimension differs exactly from the
                // stored one, so an unchanged size causes no state write.
                if (Float.intBitsToFloat((int) (((androidx.compose.ui.geometry.d_2) sizeState.getValue()).a >> 32)) != width
                        || Float.intBitsToFloat((int) (((androidx.compose.ui.geometry.d_2) sizeState.getValue()).a
                        & 0xffffffffL)) != height) {
                    // The height's bits are masked to 32 bits before the OR, so a negative int
                    // from floatToRawIntBits cannot sign-extend over the width in the high half.
                    long packed = androidx.compose.ui.geometry.d_2.a((long) Float.floatToRawIntBits(width) << 32
                            | Float.floatToRawIntBits(height) & 0xffffffffL);
                    sizeState.setValue(new androidx.compose.ui.geometry.d_2(packed));
                }

                return Unit.INSTANCE;
            }
            case 20: {
                ShapeOutline outline = (ShapeOutline) this.first;
                ColorRef color = (ColorRef) this.second;
                ShapeOutline.draw((androidx.compose.ui.graphics.drawscope.b_2) value, outline,
                        ((androidx.compose.ui.graphics.h_2) color.current.get()).l());
                return Unit.INSTANCE;
            }
            case 21: {
                androidx.compose.ui.graphics.u_2 shape = (androidx.compose.ui.graphics.u_2) this.first;
                ColorRef color = (ColorRef) this.second;
                DrawCacheScope cacheScope = (DrawCacheScope) value;
                // The outline is built from the target's size and layout direction, with the cache
                // scope passed as the third argument.
                ShapeOutline outline = shape.a(cacheScope.target.getSize(), cacheScope.target.getLayoutDirection(), cacheScope);
                TaggedLambda drawOutline = new TaggedLambda(outline, color, (byte) 20);
                // The outline and colour are wrapped in a tag-20 lambda, which the tag-16 draw
                // modifier then runs.
                return cacheScope.drawWith(new TaggedDrawModifier(drawOutline, (byte) 16));
            }
            case 22: {
                NodeHolder holder = (NodeHolder) this.first;
                GestureNode node = (GestureNode) this.second;
                ((NodeList) holder.owner).remove(node);
                return Unit.INSTANCE;
            }
            case 23: {
                DraggableHolder holder = (DraggableHolder) this.first;
                ScrollableNode node = (ScrollableNode) this.second;
                long scaled = androidx.compose.ui.geometry.b_2.h(1.0F, ((ScrollDelta) value).offset);
                Orientation orientation = node.orientation;
                // Picks the delta along the node's axis: for Vertical, the float in the low 32
                // bits of the scaled offset, and otherwise the float in the high 32 bits.
                float delta = Float.intBitsToFloat((int) (orientation == Orientation.Vertical ? scaled & 0xffffffffL
                        : scaled >> 32));
                DraggableState state = holder.state;
                // The delta goes through the state's coerce before the offset state is written.
                StateWriter.set(state.offsetState, state.coerce(delta));
                return Unit.INSTANCE;
            }
            case 24: {
                ScrollingLogicHolder holder = (ScrollingLogicHolder) this.first;
                ScrollingLogic logic = (ScrollingLogic) this.second;
                ScrollDelta delta = (ScrollDelta) value;
                // A reversed delta flips the sign of the whole offset before it is dispatched.
                float sign = delta.reversed ? -1.0F : 1.0F;
                long offset = delta.offset;
                // The offset is reshaped by b_2.b with mode 1 for Horizontal and 2 otherwise,
                // based on the captured logic's orientation, while the scroll itself is applied to
                // holder.logic.
                long scrollDelta = androidx.compose.ui.geometry.b_2.h(sign,
                        logic.orientation == Orientation.Horizontal ? androidx.compose.ui.geometry.b_2.b(offset, 0.0F, 1)
                        : androidx.compose.ui.geometry.b_2.b(offset, 0.0F, 2));
                ScrollingLogic target = holder.logic;
                // The source is set before either branch, and the overscroll branch passes it
                // along with the delta.
                target.source = 1;
                p_2 overscroll = target.overscroll;
                // Overscroll takes the delta only when it exists and the state can scroll in at
                // least one direction; otherwise the delta goes straight to dispatch.
                if (overscroll != null && (target.state.canScrollForward() || target.state.canScrollBackward())) {
                    overscroll.a(scrollDelta, target.source, target.performScroll);
                } else {
                    target.dispatch(target.scope, scrollDelta, 1);
                }

                return Unit.INSTANCE;
            }
            case 25: {
                PendingDelta pendingDelta = (PendingDelta) this.first;
                Function1 onDelta = (Function1) this.second;
                float pending = pendingDelta.pending;
                // The accumulator is cleared before the callback runs. A delta added during the
                // callback therefore stays pending for the next call instead of being wiped out.
                pendingDelta.pending = 0.0F;
                onDelta.invoke(pending);
                return Unit.INSTANCE;
            }
            case 26: {
                ChangeCollector collector = (ChangeCollector) this.first;
                ObservedScope scope = (ObservedScope) this.second;
                // Every invocation appends a new record pairing the value with the captured scope;
                // duplicates are not filtered.
                collector.changes.add(new ObservedChange(value, scope));
                return Unit.INSTANCE;
            }
            case 27: {
                Set changedKeys = (Set) this.first;
                ChangeCollector collector = (ChangeCollector) this.second;
                // Only values that are in the changed set are looked at. Each scope that read such
                // a value is moved into the collector's pending set.
                if (changedKeys.contains(value)) {
                    ScopeMap readers = collector.readers;
                    MutableObjectSet pending = collector.pending;
                    Object scopes = readers.get(value);
                    if (scopes != null) {
                        // The readers map holds either one scope directly or a MutableObjectSet
                        // when there are several, so both forms are handled.
                        if (scopes instanceof MutableObjectSet) {
                            ObjectSet set = (MutableObjectSet) scopes;
                            Object[] elements = set.elements;
                            long[] metadata = set.metadata;
                            // Groups 0 through metadata.length - 2 are scanned; when the array has
                            // fewer than two words, the set is skipped.
                            int lastGroup = metadata.length - 2;
                            if (lastGroup >= 0) {
                                int group = 0;
                                // Walks the control bytes group by group; a byte below 128 marks a filled slot.
                                while (true) {
                                    long slots = metadata[group];
                                    if ((~slots << 7 & slots & 0x8080808080808080L) != -9187201950435737472L) {
                                        // A group before lastGroup scans 8 slots, and lastGroup
                                        // itself scans 7. For example, when group equals
                                        // lastGroup, ~0 >>> 31 is 1, so the count is 7.
                                        int count = 8 - (~(group - lastGroup) >>> 31);
                                        for (int slot = 0; slot < count; slot++) {
                                            if ((0xffL & slots) < 128L) {
                                                // Slot s of group g maps to the element at index g *
                                                // 8 + s.
                                                pending.add((kotlinx.coroutines.channels.e_2) elements[(group << 3) + slot]);
                                            }
                                            // Shifting by 8 brings the next slot's control byte
                                            // into the low byte.
                                            slots >>= 8;
                                        }
                                        // A partial count only happens on the last group, so the
                                        // scan ends there.
                                        if (count != 8) {
                                            break;
                                        }
                                    }
                                    if (group == lastGroup) {
                                        break;
                                    }
                                    group++;
                                }
                            }
                        } else {
                            // The single-scope form is added directly.
                            pending.add((kotlinx.coroutines.channels.e_2) scopes);
                        }
                    }
                }

                return Unit.INSTANCE;
            }
            case 28: {
                RecomposeLoop loop = (RecomposeLoop) this.first;
                Throwable runnerCause = (Throwable) this.second;
                Throwable cause = (Throwable) value;
                // The close cause and the ShutDown state are both written under stateLock, so a
                // reader holding the lock never sees one without the other.
                synchronized (loop.stateLock) {
                    Throwable closeCause = null;
                    if (runnerCause != null) {
                        // The completion cause is attached to runnerCause only when it is present
                        // and is not a cancellation.
                        if (cause != null && !(cause instanceof CancellationException)) {
                            kotlin.c_2.a(runnerCause, cause);
                        }
                        // With no runnerCause, the close cause stays null whatever value was
                        // passed in.
                        closeCause = runnerCause;
                    }
                    loop.closeCause = closeCause;
                    loop.state.setValue(LoopState.ShutDown);
                }

                return Unit.INSTANCE;
            }
            default: {
                ChangeObserver observer = (ChangeObserver) this.first;
                MutableObjectSet reads = (MutableObjectSet) this.second;
                ((ObservingComposition) observer).record(value);
                if (reads != null) {
                    reads.add(value);
                }

                return Unit.INSTANCE;
            }
        }
    }
}
