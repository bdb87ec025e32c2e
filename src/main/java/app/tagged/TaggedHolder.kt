/*
 * One class serves many unrelated roles, chosen by a byte tag fixed at construction, and keeps the
 * object for that role in a single untyped slot. Each method casts that slot to the type its role
 * expects, so calling a method that belongs to another role fails with a cast error. Most methods
 * only unpack arguments and forward to the held object, such as a draw context's canvas, a
 * vectorized animation spec, a node set or a vector of pending requests. The subscription role is
 * the one that replaces its held object after construction: a single-channel manager is promoted
 * to a multi-channel one.
 */
package app.tagged

import android.graphics.Region
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager

import androidx.compose.ui.graphics.g_2
import androidx.lifecycle.x_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.work.impl.WorkDatabase

import animation.AnimationVector
import animation.BasicFloatAnimation
import animation.CurveSegment
import animation.FloatAnimation
import animation.SpecTables
import animation.VectorSpec

import channel.Channel

import collection.LongArrayList
import collection.MutableLongArrayList

import common.Errors
import common.TaggedRunnable

import config.Trackers

import constraints.Controller
import constraints.TaggedController
import constraints.TrackerController
import constraints.TrackerObserver

import geometrychecks.GeometryErrors

import layoutchecks.LayoutErrors

import managed.ManagedHolder
import managed.ValuesStore

import network.NetworkController
import network.NetworkTrackers

import node.LayoutNode
import node.NodeOrder
import node.NodeSet

import packing.PackingMath

import points.Point

import profile.InstallCallback

import render.DrawContext
import render.VectorizedSpec

import requestchecks.RequestErrors

import requests.PendingRequest

import runtime.MultiChannelManager
import runtime.RuntimeErrors
import runtime.SingleChannelManager
import runtime.Subscription
import runtime.SubscriptionManager

import scaling.Scaler
import scaling.ScalerDefaults

import snapshot.SnapshotHandle
import snapshot.Snapshots

import unit.IntBounds
import unit.IntOffsetBox
import unit.LayoutDirection
import unit.PackedVelocity

import valuechecks.ValueErrors

import vector.MutableVector

import viewcompat.ViewWrapper

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.n_2
import kotlin.p_2

/**
 * Multi-purpose holder: [kind] selects the role it plays and [state] holds the object that role works on.
 */
open class TaggedHolder : ManagedHolder, InstallCallback, VectorSpec, androidx.compose.ui.window.b_2,
    androidx.compose.ui.graphics.drawscope.d_2 {
    /**
     * Set once by each constructor; the primary constructor, toString and getSegment branch on it.
     */
    @JvmField
    val kind: Byte

    /**
     * Its type depends on kind; runAndWatch swaps in a new manager after promotion, and the kind-4
     * constructor leaves it null.
     */
    @JvmField
    var state: Any? = null

    /**
     * Builds the default state for tags 5, 6, 20, 24 and 29; every other tag gets a fresh
     * AxisVelocityTrackers.
     */
    constructor(kind: Byte) {
        this.kind = kind
        when (kind.toInt()) {
            5 -> state = NodeSet(NodeOrder.comparator)
            6 -> {
                val record = ValuesStore()
                state = record
                // A closed store is held without being entered; an open one must not already be
                // entered, and is prepared before its entered flag is set.
                if (!record.isClosed) {
                    if (record.isEntered) ValueErrors.fail("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    record.prepare()
                    record.isEntered = true
                }
            }
            20 -> state = Region()
            24 -> state = MutableVector(arrayOfNulls<PendingRequest>(16))
            29 -> state = ArrayList<Point>(32)
            else -> state = AxisVelocityTrackers()
        }
    }

    /**
     * Runs block while reads are observed for channel, and returns what block returns; a null
     * state is reported through RuntimeErrors.fail.
     */
    fun runAndWatch(channel: Channel, block: kotlin.jvm.functions.a_2): Any? {
        if (state as SubscriptionManager? == null) {
            RuntimeErrors.fail("Called runAndWatch on a manager that has been disposed of")
        }
        if (state is SingleChannelManager) {
            val me = state as SingleChannelManager
            val myChannel = me.channel
            // Promotion happens only when a manager already bound to one channel is asked to watch
            // a different one; the same channel or an unbound manager keeps the current state.
            if (myChannel != channel && myChannel != null) {
                val myNewState = MultiChannelManager()
                val myNewChannel = me.channel
                if (myNewChannel == null) {
                    RuntimeErrors.fail("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second")
                }
                val mySubs = me.subscriptions
                val byLexicbounds = myNewState.subscriptions
                // With no subscription set, the manager's single subscription is the only one to
                // carry over, paired with the old channel.
                if (mySubs == null) {
                    byLexicbounds.add(Subscription(me.subscription!!, myNewChannel))
                } else {
                    val mySubsSharedBackReference = mySubs.elements
                    val mySubsMetadata = mySubs.metadata
                    // Each metadata long covers eight slots, one byte per slot, and the element
                    // index is group times eight plus slot; the last metadata entry is not scanned
                    // as a group.
                    val mySubsFinalIndex = mySubsMetadata.size - 2
                    if (mySubsFinalIndex >= 0) {
                        for (metadataIndex in 0..mySubsFinalIndex) {
                            var metadataEntryBytes = mySubsMetadata[metadataIndex]
                            // Skip groups of eight slots that hold no full entry.
                            if (((metadataEntryBytes.inv() shl 7) and metadataEntryBytes and -9187201950435737472L) != -9187201950435737472L) {
                                // Comes out 0 for every group before the final one and 1 for the
                                // final one, so the final group scans seven slots instead of
                                // eight; with three metadata longs, group 0 scans 8 and group 1
                                // scans 7.
                                val bitCapacityInEntry = (metadataIndex - mySubsFinalIndex).inv() ushr 31
                                for (bitIndex in 0 until 8 - bitCapacityInEntry) {
                                    // A low byte under 0x80 marks an occupied slot; shifting right
                                    // by 8 moves the next slot's byte into place.
                                    if ((metadataEntryBytes and 0xFFL) < 0x80L) {
                                        val subAsAny = mySubsSharedBackReference[(metadataIndex shl 3) + bitIndex]
                                        byLexicbounds.add(Subscription(subAsAny, myNewChannel))
                                    }
                                    metadataEntryBytes = metadataEntryBytes shr 8
                                }
                                if (bitCapacityInEntry != 0) break
                            }
                            if (metadataIndex == mySubsFinalIndex) break
                        }
                    }
                }
                // The new manager is committed and the old one cleared before state is replaced,
                // so later calls see only the multi-channel manager.
                myNewState.commit()
                me.clear()
                state = myNewState
            }
        }
        val stillMe = state as SubscriptionManager
        val observer = stillMe.readObserverFor(channel)
        // The nested snapshot carries this manager's read observer; begin(channel) is called
        // before it is entered.
        val maybeObserver = Snapshots.current().takeNested(observer)
        stillMe.begin(channel)
        val result = try {
            val previousObserver = maybeObserver.enter()
            try {
                block.invoke()
            } finally {
                // The previous observer is restored before the nested snapshot is disposed, and
                // both happen even when block throws.
                SnapshotHandle.restore(previousObserver)
            }
        } finally {
            maybeObserver.dispose()
        }
        stillMe.end()
        return result
    }

    /**
     * Opens the keyboard on a focus target; nothing happens when state is null or the chosen view
     * lacks window focus.
     */
    open fun showSoftInput() {
        val view2 = state as View?
        if (view2 != null) {
            var focusedView: View?
            if (!view2.isInEditMode && !view2.onCheckIsTextEditor()) {
                focusedView = view2.rootView.findFocus()
            } else {
                view2.requestFocus()
                focusedView = view2
            }
            if (focusedView == null) {
                // Falls back to the root's content view when nothing in the hierarchy has focus.
                focusedView = view2.rootView.findViewById(android.R.id.content)
            }
            if (focusedView != null && focusedView.hasWindowFocus()) {
                focusedView.post(TaggedRunnable(focusedView, 10.toByte()))
            }
        }
    }

    fun translate(left: Float, top: Float) {
        (state as DrawContext).canvas().o(left, top)
    }

    /**
     * Always false for every tag.
     */
    override fun isEnabled(): Boolean {
        return false
    }

    override fun b(points: FloatArray) {
        (state as DrawContext).canvas().k(points)
    }

    override fun c(paint: androidx.compose.ui.graphics.q_2) {
        (state as DrawContext).canvas().c(paint)
    }

    override fun solveCubic(y: AnimationVector, z: AnimationVector, w: AnimationVector): Long {
        return (state as VectorizedSpec).solveCubic(y, z, w)
    }

    override fun evaluateCurve(t: AnimationVector, w: AnimationVector, v: AnimationVector): AnimationVector {
        return (state as VectorizedSpec).evaluateCurve(t, w, v)
    }

    /**
     * Result codes follow the profile installer's naming; codes 6, 7 and 8 are logged as errors
     * with data cast to Throwable, all others at debug level.
     */
    override fun onInstallResult(resultCode: Int, data: Serializable?) {
        val resultName = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Unlisted codes such as 9 are logged at debug level with no name.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", resultName)
        } else {
            Log.e("ProfileInstaller", resultName, data as Throwable?)
        }
        (state as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun evaluateCurveAt(t: Long, y: AnimationVector, z: AnimationVector, w: AnimationVector): AnimationVector {
        return (state as VectorizedSpec).evaluateCurveAt(t, y, z, w)
    }

    override fun onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Positions a popup: the anchor's offset comes from invoking the held function, and each axis
     * is aligned separately through PackingMath.alignWithin.
     */
    override fun i(
        anchorBounds: IntBounds,
        windowSize: Long,
        layoutDirection: LayoutDirection,
        popupContentSize: Long,
    ): Long {
        // The packed offset keeps x in its high 32 bits and y in its low 32 bits, matching
        // windowSize and popupContentSize.
        val anchorBoundsTopLeft = ((state as kotlin.jvm.functions.a_2).invoke() as IntOffsetBox).packedValue
        val x = PackingMath.alignWithin(
            anchorBounds.left + (anchorBoundsTopLeft shr 32).toInt(),
            (popupContentSize shr 32).toInt(),
            (windowSize shr 32).toInt(),
            layoutDirection == LayoutDirection.Ltr,
        )
        // Only the x axis depends on layout direction; y always passes true.
        val y = PackingMath.alignWithin(
            anchorBounds.top + (anchorBoundsTopLeft and 0xffffffffL).toInt(),
            (popupContentSize and 0xffffffffL).toInt(),
            (windowSize and 0xffffffffL).toInt(),
            true,
        )
        // Masking y keeps a negative value out of the high half; x = 5, y = -1 packs to
        // 0x00000005FFFFFFFF.
        return (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
    }

    override fun evaluateDerivative(t: Long, p: AnimationVector, w: AnimationVector, v: AnimationVector): AnimationVector {
        return (state as VectorizedSpec).evaluateDerivative(t, p, w, v)
    }

    /**
     * The pivot packs float bit patterns, x high and y low; o is called with the pivot before e
     * and with its negation after.
     */
    override fun k(scaleX: Float, scaleY: Float, pivot: Long) {
        val matrix: g_2 = (state as DrawContext).canvas()
        val pivotX = Float.fromBits((pivot shr 32).toInt())
        val pivotY = Float.fromBits((pivot and 0xffffffffL).toInt())
        matrix.o(pivotX, pivotY)
        matrix.e(scaleX, scaleY)
        matrix.o(-pivotX, -pivotY)
    }

    /**
     * Shrinks the drawing size by the insets: a 100 by 80 size with insets 10, 5, 20, 15 becomes
     * 70 by 60.
     */
    override fun l(left: Float, top: Float, right: Float, bottom: Float) {
        val context = state as DrawContext
        val matrix: g_2 = context.canvas()
        val width = Float.fromBits((context.size() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((context.size() and 0xffffffffL).toInt()) - (bottom + top)
        val newSize = androidx.compose.ui.geometry.d_2.a(
            (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
        )
        // The negated comparisons also reject NaN, so insets wider than the size or NaN values
        // both reach GeometryErrors.fail.
        if (!(Float.fromBits((newSize shr 32).toInt()) >= 0.0f) ||
            !(Float.fromBits((newSize and 0xffffffffL).toInt()) >= 0.0f)
        ) {
            GeometryErrors.fail("Width and height must be greater than or equal to zero")
        }
        context.setSize(newSize)
        matrix.o(left, top)
    }

    /**
     * Same pivot unpacking as the scale method, with g called between the two o calls.
     */
    override fun n(degrees: Float, pivot: Long) {
        val matrix: g_2 = (state as DrawContext).canvas()
        val pivotX = Float.fromBits((pivot shr 32).toInt())
        val pivotY = Float.fromBits((pivot and 0xffffffffL).toInt())
        matrix.o(pivotX, pivotY)
        matrix.g(degrees)
        matrix.o(-pivotX, -pivotY)
    }

    /**
     * Valid only for kind 5; an unattached node is reported before insertion.
     */
    fun addNode(node: LayoutNode) {
        if (!node.isAttached()) {
            LayoutErrors.fail("DepthSortedSet.add called on an unattached node")
        }
        (state as NodeSet).add(node)
    }

    /**
     * Valid only for kind-default trackers; each component must be strictly positive, so zero,
     * negative or NaN fails.
     */
    fun coerceMaxVelocity(desired: Long): Long {
        val maximumVelocity = state as AxisVelocityTrackers
        if (!(PackedVelocity.x(desired) > 0.0f) || !(PackedVelocity.y(desired) > 0.0f)) {
            LayoutErrors.fail("maximumVelocity should be a positive value. You specified=" + PackedVelocity.format(desired))
        }
        // Each axis tracker computes its own result, and the two floats are repacked as x and y.
        return PackingMath.packFloats(
            maximumVelocity.xAxis.computeVelocity(PackedVelocity.x(desired)),
            maximumVelocity.yAxis.computeVelocity(PackedVelocity.y(desired)),
        )
    }

    /**
     * Valid for kind 24; every pending request's continuation receives cause.
     */
    fun cancelAllRequests(cause: CancellationException) {
        val set = state as MutableVector<*>
        val count = set.size
        // Continuations are copied out first, so the loop walks a fixed count of entries even if
        // the vector changes while they run.
        val continuations = Array(count) { index -> (set.content[index] as PendingRequest).continuation }
        for (index in 0 until count) {
            continuations[index].B(cause)
        }
        // The vector must be empty once all continuations have run; anything left over is reported
        // as uncancelled.
        if (set.size == 0) {
            return
        }
        RequestErrors.fail("uncancelled requests present")
    }

    fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: Int) {
        (state as DrawContext).canvas().n(left, top, right, bottom, clipOp)
    }

    fun verifyNotNull() {
        state as androidx.compose.runtime.i_2
        n_2.b(null, null)
    }

    /**
     * Only kind 5 prints its node set; other tags use the default text.
     */
    override fun toString(): String {
        return when (kind.toInt()) {
            5 -> (state as NodeSet).toString()
            else -> super.toString()
        }
    }

    /**
     * Kind 16 returns its single animation for any index; kind 15 indexes its per-component array.
     */
    fun getSegment(index: Int): FloatAnimation {
        return when (kind.toInt()) {
            16 -> state as BasicFloatAnimation
            15 -> (state as Array<BasicFloatAnimation>)[index]
            else -> state as FloatAnimation
        }
    }

    /**
     * Hides the keyboard for the held view's window, with no flags; a null state does nothing.
     */
    open fun hideSoftInput() {
        val view = state as View?
        if (view != null) {
            (view.context.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun addPoint(x: Float, y: Float) {
        (state as ArrayList<Point>).add(Point(x, y))
    }

    /**
     * On platforms below API 27 the call does nothing.
     */
    fun notifyViewVisibilityChanged(view: View, virtualId: Int, isVisible: Boolean) {
        if (Build.VERSION.SDK_INT >= 27) {
            (state as AutofillManager).notifyViewVisibilityChanged(view, virtualId, isVisible)
        }
    }

    /**
     * Returns whether the node was in the set; the node must be attached.
     */
    fun removeNode(node: LayoutNode): Boolean {
        if (!node.isAttached()) {
            LayoutErrors.fail("DepthSortedSet.remove called on an unattached node")
        }
        return (state as NodeSet).remove(node)
    }

    /**
     * Every continuation gets the same value through j, then the vector is emptied.
     */
    fun resumeAll() {
        val set = state as MutableVector<*>
        for (index in 0 until set.size) {
            (set.content[index] as PendingRequest).continuation.j(p_2.b(kotlin.w_2.a))
        }
        set.clear()
    }

    /**
     * Stores value untouched under the given tag; the caller must pass a value matching what that
     * tag's methods cast to.
     */
    constructor(value: Any?, kind: Byte) {
        this.kind = kind
        state = value
    }

    /**
     * Tag 18 wraps a per-component animation set when vector is given, or a single shared
     * animation otherwise, in a VectorizedSpec.
     */
    constructor(first: Float, second: Float, vector: AnimationVector?) {
        kind = 18
        val table = SpecTables.mapping
        val animation = if (vector != null) TaggedHolder(vector, first, second) else TaggedHolder(first, second)
        state = VectorizedSpec(animation)
    }

    /**
     * Held through a WeakReference, so this holder does not keep owner reachable.
     */
    constructor(owner: x_2) {
        kind = 2
        state = WeakReference(owner)
    }

    constructor(units: androidx.compose.ui.unit.a_2) {
        kind = 13
        state = Scaler(ScalerDefaults.DEFAULT, units)
    }

    constructor(workManager: WorkDatabase) {
        kind = 9
        state = workManager
    }

    /**
     * Builds one row of curve segments per time interval, so times.size minus one rows; values
     * needs one row per time.
     */
    constructor(modes: IntArray, times: FloatArray, values: Array<FloatArray>) {
        kind = 14
        val segmentCount = times.size - 1
        val segments = arrayOfNulls<Array<CurveSegment?>>(segmentCount)
        var previousMode = 1
        var mode = 1
        for (index in 0 until segmentCount) {
            // Mode 3 alternates between modes 1 and 2; unknown modes keep the previous one.
            when (modes[index]) {
                // Mode 0 maps to 3; modes 1 and 2 also become the remembered mode used by 3.
                0 -> mode = 3
                1 -> {
                    previousMode = 1
                    mode = previousMode
                }
                2 -> {
                    previousMode = 2
                    mode = previousMode
                }
                3 -> {
                    // Mode 3 flips the remembered mode: starting from 1, inputs 3, 3, 3 yield
                    // modes 2, 1, 2; modes 4 and 5 leave the remembered mode unchanged.
                    previousMode = if (previousMode != 1) 1 else 2
                    mode = previousMode
                }
                4 -> mode = 4
                5 -> mode = 5
            }
            val start = values[index]
            val end = values[index + 1]
            val startTime = times[index]
            val endTime = times[index + 1]
            // Each segment consumes values two at a time: four values give pairs at offsets 0 and
            // 2.
            val pairCount = start.size / 2 + start.size % 2
            val row = arrayOfNulls<CurveSegment>(pairCount)
            for (pair in 0 until pairCount) {
                val offset = pair shl 1
                row[pair] = CurveSegment(mode, startTime, endTime, start[offset], start[offset + 1], end[offset], end[offset + 1])
            }
            segments[index] = row
        }
        state = segments
    }

    /**
     * From API 30 the view is held in a ViewWrapper; below that, in a nested holder tagged 27.
     */
    constructor(rootView: View) {
        kind = 28
        if (Build.VERSION.SDK_INT >= 30) {
            val wrapper = ViewWrapper(rootView, 27.toByte())
            wrapper.view = rootView
            state = wrapper
        } else {
            state = TaggedHolder(rootView, 27.toByte())
        }
    }

    /**
     * State stays null for this constructor.
     */
    constructor(kind: Byte, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Builds the controller list for tag 3; the shared tracker backs four entries, two tagged
     * controllers plus the tracker controller and observer.
     */
    constructor(trackers: Trackers) {
        kind = 3
        val firstController = TaggedController(trackers.firstTracker, 0.toByte())
        val secondController = TaggedController(trackers.secondTracker, 1.toByte())
        val lastController = TaggedController(trackers.lastTracker, 4.toByte())
        val shared = trackers.sharedTracker
        val sharedController = TaggedController(shared, 2.toByte())
        val sharedAltController = TaggedController(shared, 3.toByte())
        val trackerController = TrackerController(shared)
        val trackerObserver = TrackerObserver(shared)
        val networkController: NetworkController?
        if (Build.VERSION.SDK_INT >= 28) {
            val context = trackers.context
            val logTag = NetworkTrackers.TAG
            val systemService = context.getSystemService("connectivity")
            val manager = systemService as ConnectivityManager
            networkController = NetworkController(manager)
        } else {
            networkController = null
        }
        val list = kotlin.collections.o_2.j(
            arrayOf<Controller?>(
                firstController, secondController, lastController, sharedController,
                sharedAltController, trackerController, trackerObserver, networkController,
            )
        )
        state = list
    }

    /**
     * Tag 4 holds a growable long list seeded with a copy of values, or an empty list of capacity
     * 16 when values is null.
     */
    constructor(values: LongArray?) {
        kind = 4
        val list: LongArrayList
        if (values != null) {
            val copy = Arrays.copyOf(values, values.size)
            list = MutableLongArrayList(copy.size)
            val size = list.size
            if (size < 0) {
                Errors.fail("")
            }
            if (copy.size != 0) {
                val required = copy.size + size
                var content = list.content
                // Growth takes the larger of the needed size and one and a half times the current
                // capacity: capacity 4 needing 10 grows to 10.
                if (content.size < required) {
                    content = Arrays.copyOf(content, Math.max(required, content.size * 3 / 2))
                    list.content = content
                }
                val currentSize = list.size
                if (size != currentSize) {
                    kotlin.collections.n_2.A(content, content, copy.size + size, size, currentSize)
                }
                // The copied values are placed at the current end, then the size is advanced by
                // their count.
                kotlin.collections.n_2.A(copy, content, size, 0, copy.size)
                list.size += copy.size
            }
        } else {
            list = MutableLongArrayList(16)
        }
        state = list
    }

    /**
     * Tag 15 holds one animation per vector component, each given that component's value as its
     * third argument.
     */
    constructor(vector: AnimationVector, first: Float, second: Float) {
        kind = 15
        val count = vector.size()
        val animations = arrayOfNulls<BasicFloatAnimation>(count)
        for (index in 0 until count) {
            animations[index] = BasicFloatAnimation(first, second, vector.valueAt(index))
        }
        state = animations
    }

    /**
     * Tag 16 holds one animation whose third argument is fixed at 0.01.
     */
    constructor(first: Float, second: Float) {
        kind = 16
        state = BasicFloatAnimation(first, second, 0.01f)
    }
}
