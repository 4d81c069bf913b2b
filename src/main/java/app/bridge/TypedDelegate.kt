/*
 * Bundles many unrelated callbacks and helpers into one class: the `kind` value picks a branch in
 * the methods that serve more than one purpose, and `payload` holds the object each method works
 * on. Each constructor sets `kind` and builds or leaves null the matching `payload`, and every
 * method casts `payload` to the type it needs, so calling a method on an instance built for
 * another purpose fails with a ClassCastException. The RecyclerView methods shift or mark view
 * holder positions in both the attached children and the cache, then ask for a new layout. The
 * header methods treat `payload` as a flat list of alternating names and values, and the listener
 * methods use a key-to-list map reached through the lazily created shared instance. The companion
 * adds cursor, file size and error-mapping helpers for the URI loaders, which run their work on
 * the IO dispatcher.
 */
@file:Suppress("UNCHECKED_CAST")

package app.bridge

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.biometric.j0_2
import androidx.fragment.app.m0_2
import androidx.lifecycle.Observer
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView

import activityresult.LocationEnableRequest
import activityresult.ResultCallback

import binder.BaseProxy

import childviews.ChildViewList

import com.google.android.gms.tasks.Task
import com.my.tracker.obfuscated.m4_2

import corecompat.InsetsListener
import corecompat.InsetsSnapshot
import corecompat.MenuEntryProvider

import delegates.MenuHostDelegate

import di.ContextSource

import fileops.EventNotifierBlock
import fileops.EventNotifierTypeBlock

import files.ChannelSenderBase
import files.UriNotFoundException
import files.UriOptions

import gmsclient.ParcelWriter
import gmsclient.ServiceClient
import gmsclient.ServiceProxy
import gmsclient.TaskBinderCallback

import gmsrequests.ServiceRequest

import handlers.AsyncHandlers

import httpcore.HeaderList
import httputil.WorkerThreadFactory

import inject.ValueProvider

import locationcompat.LocationProviderApi31

import menu.MenuCallback
import menu.MenuModel
import menu.MenuPresenterCallback

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface

import profiles.InstallCallback

import proxy.ProxySettings
import proxyrules.ProxyEntry

import recycler.AppInitializer
import recycler.ChildLayoutParams
import recycler.LocationProvider
import recycler.PendingUpdate
import recycler.ScanCallbackHandler
import recycler.SharedFlowState

import remote.RemoteInvocation

import sheet.EdgeToEdgeCallback
import sheet.SheetDialog

import strings.Joiner

import tasks.CompletionListener
import tasks.CompletionSource
import tasks.TaskRecord

import textviews.TextViewHelper

import transport.EventStoreOpenHelper

/**
 * `payload` is untyped and mutable, so whoever builds an instance must store the exact type the
 * later-called methods cast to. `kind` matters only in onMenuItemSelected, onMenuModeChange,
 * onChanged and onComplete.
 */
class TypedDelegate(
    val kind: Int,
    var payload: Any?,
) : Observer<Any?>, ResultCallback, ValueProvider, CompletionListener, RemoteInvocation, MenuPresenterCallback,
    InstallCallback, MenuCallback, AppInitializer, InsetsListener {

    /**
     * The Boolean is ignored: `payload` starts as null. getInstance uses this form with kind 0 and
     * then stores the listener map itself.
     */
    constructor(kind: Int, b: Boolean) : this(kind, null)

    /**
     * Kind 5 keeps the flag in an AtomicBoolean so it can be read and changed from other threads.
     */
    constructor(b: Boolean) : this(5, java.util.concurrent.atomic.AtomicBoolean(b))

    constructor(activity: Activity) : this(28, null) {
        // API 31 and up gets LocationProviderApi31; older releases get LocationProvider.
        val provider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationProviderApi31(activity)
        } else {
            LocationProvider(activity)
        }

        // initialize runs before the assignment, so `payload` stays null if initialize throws.
        provider.initialize()
        payload = provider
    }

    constructor(textView: TextView) : this(13, TextViewHelper(textView))

    /**
     * The argument is both the kind and the selector for the payload. 15 gives an
     * insertion-ordered set, 20 gives a main-looper Handler, and any other value gives an
     * ArrayList with room for 20 entries, which is the list shape the header methods expect.
     */
    constructor(input: Int) : this(input, null) {
        payload = when (input) {
            15 -> linkedSetOf<Any?>()
            20 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the factory creates the async handler directly, so no reflection is
                // needed.
                AsyncHandlers.create(Looper.getMainLooper())
            } else {
                try {
                    // Below API 28 the async Handler constructor can only be reached through reflection.
                    val constructor = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE
                    )
                    // The arguments are the main looper, no callback, and true for the async flag.
                    constructor.newInstance(Looper.getMainLooper(), null, true)
                } catch (e: ReflectiveOperationException) {
                    // InvocationTargetException means the constructor itself threw. Its cause is
                    // rethrown as is if it is a RuntimeException or an Error, and any other cause
                    // is wrapped, so only lookup or access failures reach the plain-Handler
                    // fallback.
                    if (e is java.lang.reflect.InvocationTargetException) {
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                    Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                    // Async handler constructor not available, use normal handler constructor.
                    Handler(Looper.getMainLooper())
                }
            }
            else -> ArrayList<Any?>(20)
        }
    }

    constructor(callback: WorkerThreadFactory) : this(14, null) {
        // With zero core threads and a SynchronousQueue, each submitted task goes to an idle
        // thread or to a new thread from `callback`, with no upper limit. Idle threads end after
        // 60 seconds, so the pool shrinks to none when unused.
        payload = java.util.concurrent.ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, java.util.concurrent.SynchronousQueue(), callback)
    }

    /**
     * Marks every holder whose position lies in the half-open range [input, input + count). For
     * example, input 3 with count 2 touches positions 3 and 4 only.
     */
    fun onItemRangeChanged(input: Int, count: Int) {
        val recyclerView = payload as RecyclerView
        // The child count is read once, and the loop does not add or remove children.
        val numChangedBefore = recyclerView.k.childCount()
        val rangeEnd = input + count

        var index = 0

        while (index < numChangedBefore) {

            val child = recyclerView.k.childAt(index)
            val childViewHolder = RecyclerView.I(child)

            // Null holders and holders whose shouldIgnore returns true are left untouched.
            if (childViewHolder != null && childViewHolder.shouldIgnore() == false) {
                val position = childViewHolder.position
                if (position >= input && position < rangeEnd) {
                    childViewHolder.addFlags(2)
                    childViewHolder.addFlags(1024)
                    (child.getLayoutParams() as ChildLayoutParams).insetsDirty = true
                }
            }
            index++
        }

        val mRecycler = recyclerView.b
        // The cache is walked from last to first, so if recycleCachedView removes the entry at
        // `index`, no entry still to be visited moves to a lower index.
        index = mRecycler.cachedViews.size - 1
        while (index >= 0) {
            val childViewHolder = mRecycler.cachedViews[index] as ScanCallbackHandler?
            if (childViewHolder != null) {
                val position = childViewHolder.position
                if (position >= input && position < rangeEnd) {
                    childViewHolder.addFlags(2)
                    mRecycler.recycleCachedView(index)
                }
            }
            index--
        }
        recyclerView.n0 = true
    }

    /**
     * Shifts every holder at or after `input` up by `count`. For example, inserting 2 items at 5
     * moves a holder at 5 to 7 and one at 9 to 11, while a holder at 4 stays put.
     */
    fun onItemRangeInserted(
        input: Int,
        count: Int,
    ) {
        val recyclerView = payload as RecyclerView
        val numInsertedBefore: Int = recyclerView.k.childCount()

        var changeHolders = 0

        while (changeHolders < numInsertedBefore) {

            val child: android.view.View = recyclerView.k.childAt(changeHolders)
            val holder: ScanCallbackHandler? = RecyclerView.I(child)

            // Attached holders flagged by shouldIgnore keep their position. The cached pass below
            // has no such check.
            if (holder != null && !holder.shouldIgnore() && holder.position >= input) {
                holder.offsetPosition(count, false)
                // Set only when at least one attached holder was shifted.
                recyclerView.j0.f = true
            }
            changeHolders++
        }

        val cachedViewHolders = recyclerView.b.cachedViews
        val cachedCount = cachedViewHolders.size

        var cachedIndex = 0
        // The cache size is read once, which is sound because this pass only changes offsets and
        // never removes entries.
        while (cachedIndex < cachedCount) {
            val holder = cachedViewHolders[cachedIndex] as ScanCallbackHandler?
            if (holder != null && holder.position >= input) {
                holder.offsetPosition(count, false)
            }
            cachedIndex++
        }

        recyclerView.requestLayout()
        recyclerView.m0_3 = true
    }

    /**
     * Affects positions in the closed range between `from` and `to`. The moved holder jumps by to
     * - from and the rest step one place toward the gap it left. For example, from 2 to 5: the
     * holder at 2 becomes 5 and holders at 3, 4 and 5 become 2, 3 and 4. From 5 to 2: the holder
     * at 5 becomes 2 and holders at 2, 3 and 4 become 3, 4 and 5.
     */
    fun onItemMoved(from: Int, to: Int) {
        val recyclerView = payload as RecyclerView
        val childCount: Int = recyclerView.k.childCount()
        val moveHolders = from < to
        val start: Int = if (moveHolders) from else to
        val end: Int = if (moveHolders) to else from
        // Moving forward pulls the items in between back by one, and moving backward pushes them
        // forward by one. When from equals to, the single holder at that position gets an offset
        // of 0.
        val deltaRange = if (moveHolders) -1 else 1

        var index = 0
        while (index < childCount) {
            val child: android.view.View = recyclerView.k.childAt(index)
            val holder: ScanCallbackHandler? = RecyclerView.I(child)

            if (holder != null) {
                val position = holder.position
                if (position >= start && position <= end) {
                    if (position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(deltaRange, false)
                    }
                    recyclerView.j0.f = true
                }
            }
            index++
        }

        val recycler = recyclerView.b
        val cachedViewHolders = recycler.cachedViews
        // The cache gets the same range and deltas as the attached children, but this pass does
        // not set j0.f.
        val cachedAffectedStart = if (moveHolders) from else to
        val cachedAffectedEnd = if (moveHolders) to else from
        val cachedDeltaRange = if (moveHolders) -1 else 1
        val cachedCount = cachedViewHolders.size
        index = 0
        while (index < cachedCount) {
            val holder = cachedViewHolders.get(index) as ScanCallbackHandler?
            if (holder != null) {
                val position = holder.position
                if (position >= cachedAffectedStart && position <= cachedAffectedEnd) {
                    if (position == from) {
                        holder.offsetPosition(to - from, false)
                    } else {
                        holder.offsetPosition(cachedDeltaRange, false)
                    }
                }
            }
            index++
        }
        recyclerView.requestLayout()
        recyclerView.m0_3 = true
    }

    /**
     * Synchronized on this instance, the same lock addListener takes. The listener list is copied
     * first, so a listener that registers another one for the same key on this thread does not
     * change the list being walked. Each notifier gets `data` and then runs on the calling thread,
     * in the order it was registered. An unknown key does nothing.
     */
    @Synchronized
    fun notifyListeners(key: String, data: HashMap<*, *>) {
        val listeners = (payload as HashMap<*, *>).get(key) as ArrayList<Any>?
        if (listeners != null) {
            val listencore = ArrayList<Any>(listeners)
            for (listener in listencore) {
                val notifier = listener as EventNotifier
                notifier.data = data
                notifier.run()
            }
        }
    }

    /**
     * Ensures a "databases" folder exists next to the app's files folder, creating a single level
     * with mkdir and throwing if that fails. It then resolves the folder for `dbName` through
     * CompositeDelegateFolders, requires that folder to exist, and returns it joined to `path`
     * with "/".
     */
    @Throws(Exception::class)
    fun getDatabasePath(context: android.content.Context, dbName: String, path: String): String {
        val filesDir: java.io.File = context.filesDir
        val appDir: java.io.File? = filesDir.parentFile
        val rootFolder: java.io.File = java.io.File(appDir, "databases")
        val rootDir = rootFolder.absolutePath
        val rootFolderFile: File = File(rootDir)
        if (!rootFolderFile.isDirectory) {
            if (!rootFolderFile.mkdir()) {
                throw java.lang.Exception(Joiner.join("Cannot create dir", rootDir))
            }
        }

        val databaseFolder: String = CompositeDelegateFolders.resolve(context, dbName)

        val folder: File = File(databaseFolder)
        if (!folder.exists()) {
            throw java.lang.Exception("Folder $folder does not exist")
        }
        return databaseFolder + "/" + path
    }

    suspend fun loadUri(uri: Uri): Result<Any?> {
        // loadUri and loadUriContent build the same block and differ only in its final int
        // argument. Both run it on Dispatchers.IO and return its Result.
        return withContext(Dispatchers.IO, EventNotifierBlock(this, uri, null, 0) as suspend CoroutineScope.() -> Result<Any?>)
    }

    suspend fun loadUriContent(uri: Uri): Result<Any?> {
        return withContext(Dispatchers.IO, EventNotifierBlock(this, uri, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }

    suspend fun loadUriWithOptions(uri: Uri, options: UriOptions): Result<Any?> {
        val dispatcher = Dispatchers.IO
        // The typed variants pass either UriOptions or a type string as the third argument, with
        // different final int values.
        return withContext(dispatcher, EventNotifierTypeBlock(this, uri, options, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }

    suspend fun loadUriWithType(uri: Uri, type: String): Result<Any?> {
        return withContext(Dispatchers.IO, EventNotifierTypeBlock(this, uri, type, null, 0) as suspend CoroutineScope.() -> Result<Any?>)
    }

    /**
     * `payload` alternates name, value, name, value, and only even indices are compared, so values
     * never match. For ["A","1","a","2"] with "a": index 0 matches (case ignored), the list
     * becomes ["a","2"], index returns to 0 and matches again, and the list ends empty.
     */
    fun removeHeader(name: String) {
        val headers = payload as ArrayList<String>
        var index = 0
        while (index < headers.size) {
            if (name.equals(headers[index], ignoreCase = true)) {
                headers.removeAt(index)
                headers.removeAt(index)
                // Together with the += 2 below, this leaves the index unchanged, so the pair that
                // moved into this slot is checked as well.
                index -= 2 // The indices changed because we removed two items.
            }
            index += 2
        }
    }

    /**
     * Appends one name-value pair, keeping the list length even, which removeHeader relies on. The
     * name is stored untrimmed and the value trimmed, and duplicate names are kept.
     */
    fun addHeader(name: String, value: String) {
        val factory = payload as ArrayList<String>
        factory.add(name)
        factory.add(value.trim())
    }

    @Synchronized
    fun addListener(key: String, content: EventNotifier) {
        var listeners = (payload as HashMap<String, ArrayList<EventNotifier>>).get(key)
        if (listeners == null) {
            listeners = arrayListOf<EventNotifier>()
            (payload as HashMap<String, ArrayList<EventNotifier>>)[key] = listeners
        }

        listeners.add(content)
    }

    /**
     * Copies the current pairs into an array, so later addHeader or removeHeader calls do not
     * change the returned HeaderList.
     */
    fun getHeadersArray(): HeaderList {
        val list = payload as ArrayList<String>
        return HeaderList(list.toTypedArray<String>())
    }

    fun stop() {
        (payload as com.getcapacitor.d0_2).i()
    }

    /**
     * `p1` must be a ServiceClient whose q() yields a ServiceProxy, and `p2` the CompletionSource
     * that the binder callback receives. The parcel holds, in this order, the request, the
     * callback binder and a null string, and it is sent as a one-way transaction with code 63, so
     * this call returns without waiting and the outcome arrives through the callback.
     */
    override fun accept(p1: Any?, p2: Any?) {
        val completion = p2 as CompletionSource
        val client: com.google.android.gms.common.internal.a_2 = p1 as ServiceClient
        val request = payload as ServiceRequest
        val proxy: BaseProxy = client.q() as ServiceProxy
        val callback = TaskBinderCallback(0, completion)
        val parcel = proxy.obtainParcel()
        ParcelWriter.writeParcelable(parcel, request)
        parcel.writeStrongBinder(callback)
        parcel.writeString(null)
        proxy.transactOneway(parcel, 63)
    }

    /**
     * Each ProxyEntry becomes a pair of "*" and its URL, and the bypass rules become a string
     * array. Without reverse bypass, only override support is needed. With reverse bypass, both
     * features must be supported and the five-argument call is used. Any other case throws, for
     * example reverse bypass requested on a WebView lacking that feature. The controller is
     * fetched on first use and kept in `payload`.
     */
    fun applyProxyOverride(p1: ProxySettings, p2: Executor, p3: m4_2) {

        val WEBKIT_RULES_VALUE_PROXY_RULES_OVERRIDE = "*"
        val proxyOverride = WebkitFeatures.proxyOverride
        val reverseBypass = WebkitFeatures.reverseBypass

        val rules = Collections.unmodifiableList(p1.proxyRules as ArrayList<*>)
        // Each row starts as two nulls and both slots are filled in the loop below.
        val proxy: Array<Array<String?>> = Array(rules.size) { arrayOfNulls<String>(2) }
        for (index in rules.indices) {
            proxy[index][0] = WEBKIT_RULES_VALUE_PROXY_RULES_OVERRIDE
            proxy[index][1] = (rules[index] as ProxyEntry).url
        }

        val bypass: Array<String> = Collections.unmodifiableList(p1.bypassRules as ArrayList<String>).toTypedArray()

        if (proxyOverride.isSupported() && !p1.isReverseBypassEnabled) {
            if (payload == null) {
                payload = WebkitGlue.boundaryFactory.getProxyController()
            }
            (payload as ProxyControllerBoundaryInterface).setProxyOverride(proxy, bypass, p3, p2)
        } else if (proxyOverride.isSupported() && reverseBypass.isSupported()) {
            if (payload == null) {
                payload = WebkitGlue.boundaryFactory.getProxyController()
            }
            (payload as ProxyControllerBoundaryInterface).setProxyOverride(proxy, bypass, p3, p2, p1.isReverseBypassEnabled)

        } else {
            throw WebkitFeatures.unsupportedOperation()
        }
    }

    override fun getChildCount(): Int {
        return (payload as SharedFlowState).topPadding()
    }

    /**
     * The top edge includes the decoration inset and the margin. For example, top 100, inset 8 and
     * margin 4 give 88.
     */
    override fun getDecoratedStart(view: View): Int {
        return view.getTop() - (view.getLayoutParams() as ChildLayoutParams).decorInsets.top - (view.getLayoutParams() as ChildLayoutParams).topMargin
    }

    /**
     * Mirror of getDecoratedStart at the bottom edge: bottom plus bottom inset plus bottom margin.
     */
    override fun getDecoratedEnd(view: View): Int {
        return view.getBottom() + (view.getLayoutParams() as ChildLayoutParams).decorInsets.bottom + (view.getLayoutParams() as ChildLayoutParams).bottomMargin
    }

    override fun getRemainingSpace(): Int {
        // The end boundary is the layout height minus its bottom padding.
        val layout = payload as SharedFlowState
        return layout.height - layout.bottomPadding()
    }

    override fun getViewAt(index: Int): View? {
        return (payload as SharedFlowState).childAt(index)
    }

    /**
     * Only kind 23, whose payload is an ActionMenuView, can return true. The result is false when
     * F is null, and any other kind always returns false.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return when (kind) {
            23 -> {
                val invoker = (payload as ActionMenuView).F
                (invoker != null && ((invoker as CompositeDelegate).target as Toolbar).M.a())
            }
            else -> {
                false
            }
        }
    }

    /**
     * `allMenusAreClosing` is ignored; closing always goes to the MenuHostDelegate.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        (payload as MenuHostDelegate).closeActionMenu(menu)
    }

    override fun onOpenMenu(menu: MenuModel): Boolean {
        // The window callback may be null, in which case nothing is forwarded. The method reports
        // true either way, passing id 108 along with the menu.
        val activityCallback = (payload as MenuHostDelegate).window.getCallback()
        activityCallback?.onMenuOpened(108, menu)
        return true
    }

    /**
     * Kind 23 forwards to the ActionMenuView's A listener when it is set. Every other kind treats
     * `payload` as a Toolbar and, unless its overflow is showing, calls t() through each entry of
     * M.b. That list is a CopyOnWriteArrayList, so the loop walks a snapshot and is not disturbed
     * by changes made during it.
     */
    override fun onMenuModeChange(menu: MenuModel) {
        when (kind) {
            23 -> {
                val callback = (payload as ActionMenuView).A
                callback?.onMenuModeChange(menu)
            }
            else -> {
                val toolbar = payload as Toolbar
                val presenter = toolbar.a.z
                if (presenter == null || !presenter.isOverflowShowing()) {
                    for (provider in toolbar.M.b as CopyOnWriteArrayList<MenuEntryProvider>) {
                        (provider as androidx.fragment.app.e0_2).a.t()
                    }
                }
            }
        }
    }

    override fun onChanged(value: Any?) {
        when (kind) {
            // Kind 2 sets the new text, then removes and reposts the pending runnable with a 2000
            // ms delay. A burst of updates therefore keeps pushing it back, and it runs 2 seconds
            // after the last one.
            2 -> {
                val sequence = value as CharSequence?
                val fragment = payload as j0_2
                val handler = fragment.s0
                val pendingAnimationRunnable = fragment.t0

                handler.removeCallbacks(pendingAnimationRunnable)
                fragment.y0?.setText(sequence)
                handler.postDelayed(pendingAnimationRunnable, 2000L)
            }
            else -> {
                // Other kinds treat `payload` as a dialog fragment. A null value, or j0 being
                // false, skips all work.
                val dialogFragment = payload as androidx.fragment.app.s_2
                if (value != null && dialogFragment.j0) {
                    val view = dialogFragment.I()
                    // The view must not already have a parent before it becomes the content view,
                    // otherwise this throws.
                    if (view.getParent() != null) {
                        throw IllegalStateException("DialogFragment can not be attached to a container view")
                    }
                    if (dialogFragment.n0 != null) {
                        // The debug log is written only when m0_2.K(3) returns true, and the
                        // content view is set only when n0 is not null.
                        if (m0_2.K(3)) {
                            Log.d("FragmentManager", "DialogFragment $this setting the content view on ${dialogFragment.n0}")
                        }
                        dialogFragment.n0?.setContentView(view)
                    }
                }
            }
        }
    }

    override fun onActivityResult(result: Any?) {
        val activityResult = result as LocationEnableRequest
        val fragmentManager = payload as m0_2
        // pollLast takes the most recently added pending entry, so results are matched in last-in,
        // first-out order.
        val request = fragmentManager.F.pollLast() as androidx.fragment.app.i0_2?
        if (request == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val who = request.a
        val requestCode = request.b
        val fragment = fragmentManager.c.s(who)
        // A missing entry or an unknown fragment key ends with a warning, and the result is
        // dropped.
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }
        fragment.s(requestCode, activityResult.resultCode, activityResult.data)
    }

    fun dispatchUpdate(p1: PendingUpdate) {
        val recyclerView = payload as RecyclerView
        val update: PendingUpdate = p1

        // Commands 1, 2, 4 and 8 go to the added, removed, updated and moved handlers of r, and
        // any other value is ignored.
        when (update.command) {
            1 -> recyclerView.r.onItemsAdded(update.positionStart, update.itemCount)
            2 -> recyclerView.r.onItemsRemoved(update.positionStart, update.itemCount)
            4 -> recyclerView.r.onItemsUpdated(update.positionStart, update.itemCount)
            8 -> recyclerView.r.onItemsMoved(update.positionStart, update.itemCount)
        }
    }

    // Prefers a matching holder whose view is not hidden.
    fun findViewHolderForPosition(position: Int): ScanCallbackHandler? {
        val recyclerView = payload as RecyclerView
        val childCount: Int = recyclerView.k.childCount()
        var result: ScanCallbackHandler? = null

        var i = 0

        while (i < childCount) {
            val holder: ScanCallbackHandler? = RecyclerView.I(recyclerView.k.childAt(i))
            // Null holders and holders reporting isRemoved never count as a match.
            if (holder == null || holder.isRemoved()) {
                i++
                continue
            }
            if (holder.position == position) {
                val childViews: ChildViewList = recyclerView.k
                if (!childViews.hiddenViews.contains(holder.itemView)) {
                    return holder
                } else {
                    // If several hidden holders match, later children overwrite earlier ones, so
                    // the last hidden match in child order is returned.
                    result = holder
                }
            }
            i++
        }
        // With no visible holder at the position, a hidden one is returned.
        return result
    }

    /**
     * Replaces any earlier edge-to-edge callback with one built from these insets. The old one is
     * removed from the behavior's Y list, the new one gets the dialog window, and it is added only
     * if not already present, so repeated insets never stack callbacks. The insets are returned
     * unchanged.
     */
    override fun onApplyWindowInsets(
        p1: View,
        p2: InsetsSnapshot,
    ): InsetsSnapshot {
        val dialog = payload as SheetDialog
        val container = dialog.edgeToEdgeCallback
        if (container != null) {
            dialog.behavior.Y.remove(container)
        }

        val callback = EdgeToEdgeCallback(dialog.sheetContainer, p2)
        dialog.edgeToEdgeCallback = callback
        callback.setWindow(dialog.window)

        val callbacks = dialog.behavior.Y
        val current = dialog.edgeToEdgeCallback
        if (!callbacks.contains(current)) {
            callbacks.add(current)
        }

        return p2
    }

    /**
     * Each call builds a new EventStoreOpenHelper from the current schema version, a context taken
     * from the ContextSource, and a fixed database name.
     */
    override fun get(): Any {
        val context = (payload as ContextSource).get() as Context
        val intValue = EventStoreOpenHelper.schemaVersion
        return EventStoreOpenHelper(intValue, context, "com.google.android.datatransport.events")
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes without a name here, 9 among them, produce an empty message.
     */
    override fun onInstallResult(p1: Int, p2: Any?) {
        val resultMsg = when (p1) {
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

        when (p1) {
            // Codes 6 to 8 are logged as errors, with `p2` as the throwable, which may be null.
            // All other codes are logged at debug level, and the receiver gets the raw code in
            // every case.
            6, 7, 8 -> Log.e("ProfileInstaller", resultMsg, p2 as Throwable?)
            else -> Log.d("ProfileInstaller", resultMsg)
        }
        (payload as ProfileInstallReceiver).setResultCode(p1)
    }

    override fun onComplete(p1: Task<*>) {
        when (kind) {
            // Kind 7 forwards the task's exception only when g() returns false. The exception must
            // then be non-null or the `!!` throws.
            7 -> {
                if (!p1.g()) {
                    val source = payload as CompletionSource
                    source.setError(p1.exception!!)
                }
            }
            else -> {
                // Any other kind resumes a coroutine. The exception is checked first, then
                // cancellation (which needs `p1` to be a TaskRecord), and only then is the result
                // delivered, so a failed task never resumes normally.
                val exception = p1.exception
                val callback = payload as CancellableContinuation<Any?>
                if (exception == null) {
                    if ((p1 as TaskRecord).canceled) {
                        callback.cancel(null)
                    } else {
                        callback.resume(p1.result)
                    }
                } else {
                    callback.resumeWithException(exception)
                }
            }
        }
    }

    companion object {
        @JvmField
        var sharedInstance: TypedDelegate? = null

        // Lazily creates the shared listener registry.
        @JvmStatic
        @Synchronized
        fun getInstance(): TypedDelegate {
            // getInstance is synchronized on the companion, so two first calls cannot both create
            // a registry.
            if (sharedInstance == null) {
                val delegate = TypedDelegate(0, false)
                delegate.payload = HashMap<String, ArrayList<EventNotifier>>()
                sharedInstance = delegate
            }
            return sharedInstance!!
        }

        @JvmStatic
        fun readDateTaken(cursor: android.database.Cursor): Long {
            // "datetaken" is preferred over "date_added". A missing column, a null value or
            // non-numeric text such as "abc" all give 0.
            val dateColumnIndex = findColumnIndex(cursor, listOf("datetaken", "date_added"))
            val parsedValue = dateColumnIndex?.let { cursor.getString(it)?.toLongOrNull() }
            return parsedValue ?: 0L
        }

        @JvmStatic
        fun mapFileError(error: Throwable, uri: Uri): Throwable {
            // FileNotFoundException becomes UriNotFoundException carrying the URI text.
            // UnsupportedOperationException is wrapped in ChannelSenderBase, and any other error
            // is returned unchanged.
            val mapped = when (error) {
                is FileNotFoundException -> {
                    UriNotFoundException(uri.toString(), error)
                }

                is UnsupportedOperationException -> {
                    ChannelSenderBase(error)
                }

                else -> error
            }
            return mapped
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFileSize(delegate: TypedDelegate, cursor: android.database.Cursor, uri: Uri): Long {
            // A usable "_size" value is returned directly. Otherwise the file is opened through
            // the ContentResolver in `payload` and its descriptor length is used, which can be
            // AssetFileDescriptor.UNKNOWN_LENGTH. `use` closes the descriptor, and a null
            // descriptor gives 0.
            val sizeColumnIndex = cursor.getColumnIndex("_size")
            val parsedSize = if (sizeColumnIndex >= 0) {
                cursor.getString(sizeColumnIndex)?.toLongOrNull()
            } else {
                null
            }

            if (parsedSize != null) {
                return parsedSize
            }

            val descriptor = (delegate.payload as ContentResolver).openAssetFileDescriptor(uri, "r")
            return descriptor?.use { openedDescriptor ->
                val value = openedDescriptor.length
                value
            } ?: 0L
        }

        @JvmStatic
        fun <T> mapFailure(delegate: TypedDelegate, source: Result<T>, uri: Uri): Result<T> {
            // A success is returned as the same instance, and only a failure is rebuilt with the
            // mapped error.
            val error = source.exceptionOrNull()
            if (error == null) {
                return source
            }

            val mappedError = mapFileError(error, uri)
            return Result.failure(mappedError)
        }

        @JvmStatic
        fun findColumnIndex(cursor: android.database.Cursor, names: List<String>): Int? {
            // Names are tried in list order, and the first one present (getColumnIndex returns -1
            // when absent) wins. Null means none were found.
            for (name in names) {
                val index = cursor.getColumnIndex(name)
                if (index >= 0) {
                    return index
                }
            }
            return null
        }
    }
}

/**
 * getDatabasePath resolves per-database folders through this object, which forwards to
 * webkit.CompositeDelegate.resolveFolder.
 */
private object CompositeDelegateFolders {
    fun resolve(context: Context, dbName: String): String = webkit.CompositeDelegate.resolveFolder(context, dbName)
}

/**
 * These file-private aliases let the code above name the webkit types briefly.
 */
private typealias CompositeDelegate = webkit.CompositeDelegate
private typealias WebkitFeatures = webkit.WebkitFeatures
private typealias WebkitGlue = webkit.WebkitGlue
