/*
 * Bundles several unrelated helpers behind four untyped fields, and what each field holds depends
 * on which constructor built the instance, so every method casts them and works only on its
 * matching construction. Built from a context and an ActionMode.Callback, it adapts support
 * action-mode callbacks to the platform callback and caches one ActionModeWrapper per mode and one
 * MenuWrapper per menu. Built from a store, a factory and extras, getViewModel returns or creates
 * a ViewModel under a lock. Built from a scheduler and a launcher, track posts a delayed
 * TaskRunnable per token and cancel withdraws it. The other two constructors build an emoji glyph
 * index and a set of executors.
 */
package app.obromex.compat

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelSupport
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.room.SerialTaskExecutor
import androidx.room.TaskRunnable
import androidx.room.WorkLauncher
import checks.ArgumentChecks
import collection.SimpleMap
import concurrent.HandlerExecutor
import emoji.EmojiGlyph
import emoji.EmojiNode
import host.ActionModeMenuHost
import items.SupportMenuItem
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import kotlinx.coroutines.asCoroutineDispatcher
import markers.Marker
import menu.MenuItemWrapper
import menu.MenuWrapper
import menu.SupportMenu
import metadata.EmojiMetadataList
import scheduling.RunnableScheduler
import work.WorkToken

/**
 * Общий держатель: каждый конструктор по-своему использует четыре поля
 * (обёртка ActionMode.Callback, индекс метаданных emoji, получение ViewModel,
 * исполнитель на ExecutorService, отложенная отмена по токену).
 */
class ActionModeCallbackWrapper : SupportActionModeCallback, ActionModeMenuHost {
    /**
     * Holds the ActionMode.Callback, the metadata list, the ViewModelStore, the serial executor or
     * the RunnableScheduler, depending on the constructor; each method casts it to the type its
     * constructor stored.
     */
    @JvmField
    val callback: Any

    /**
     * Holds the Context for wrappers, the ViewModel factory, the WorkLauncher, a coroutine
     * dispatcher, or the char array of glyph code points.
     */
    @JvmField
    val context: Any

    /**
     * Holds the wrapper list, the default extras, a main-thread Handler, the lock object for the
     * token map, or the EmojiNode root.
     */
    @JvmField
    val supportActionModes: Any

    /**
     * Holds the menu wrapper cache, the Marker lock for getViewModel, a HandlerExecutor, the
     * token-to-Runnable map, or the Typeface.
     */
    @JvmField
    val menus: Any

    /**
     * Indexes every metadata entry in two ways: its code point goes into context, and the glyph is
     * put into the EmojiNode root with the range from 0 to its code-point vector length minus one.
     * With a vector length of 3, context gets 6 chars and entry 1 writes from index 2. An entry
     * whose code-point vector is missing or empty fails the check and aborts construction.
     */
    constructor(typeface: Typeface, metadataList: EmojiMetadataList) {
        menus = typeface
        callback = metadataList
        supportActionModes = EmojiNode(1024)
        // длина вектора: смещение поля, затем позиция вектора и его длина
        val sizeOffset = metadataList.offset(6)
        val size: Int
        if (sizeOffset != 0) {
            val fieldAt = sizeOffset + metadataList.position
            val vectorAt = (metadataList.buffer as ByteBuffer).getInt(fieldAt) + fieldAt
            size = (metadataList.buffer as ByteBuffer).getInt(vectorAt)
        } else {
            size = 0
        }
        // Two chars per entry leave room for a supplementary code point, which toChars writes as a
        // surrogate pair; a BMP code point fills only the first slot of its cell.
        context = CharArray(size * 2)
        // Repeats the length read above, so count equals size and the loop's writes at index * 2
        // stay inside the array.
        val countOffset = metadataList.offset(6)
        val count: Int
        if (countOffset != 0) {
            val fieldAt = countOffset + metadataList.position
            val vectorAt = (metadataList.buffer as ByteBuffer).getInt(fieldAt) + fieldAt
            count = (metadataList.buffer as ByteBuffer).getInt(vectorAt)
        } else {
            count = 0
        }
        for (index in 0 until count) {
            val glyph = EmojiGlyph(this, index)
            val idItem = glyph.getMetadataItem()
            val idOffset = idItem.offset(4)
            // A missing field reads as code point 0; Character.toChars throws
            // IllegalArgumentException for a value that is not a valid code point.
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                context as CharArray,
                index * 2,
            )
            val lengthItem = glyph.getMetadataItem()
            val lengthOffset = lengthItem.offset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val fieldAt = lengthOffset + lengthItem.position
                val vectorAt = (lengthItem.buffer as ByteBuffer).getInt(fieldAt) + fieldAt
                codepointsLength = (lengthItem.buffer as ByteBuffer).getInt(vectorAt)
            } else {
                codepointsLength = 0
            }
            // Guards the put below, which would otherwise get an end index of -1 for an empty
            // vector.
            if (codepointsLength <= 0) {
                ArgumentChecks.fail("invalid metadata codepoint length")
                throw NullPointerException()
            }
            val root = supportActionModes as EmojiNode
            val putItem = glyph.getMetadataItem()
            val putOffset = putItem.offset(16)
            val putLength: Int
            if (putOffset != 0) {
                val fieldAt = putOffset + putItem.position
                val vectorAt = (putItem.buffer as ByteBuffer).getInt(fieldAt) + fieldAt
                putLength = (putItem.buffer as ByteBuffer).getInt(vectorAt)
            } else {
                putLength = 0
            }
            // The length is read again from a fresh metadata item, so a vector of length 2 passes
            // the range 0 to 1.
            root.put(glyph, 0, putLength - 1)
        }
    }

    /**
     * Works only on the scheduler-and-launcher instance. The map entry is removed under the same
     * lock that track uses, and the handler call is made outside that lock. An unknown or already
     * removed token yields null, and nothing is withdrawn.
     */
    fun cancel(token: WorkToken) {
        val runnable = synchronized(supportActionModes) {
            (menus as LinkedHashMap<Any?, Runnable?>).remove(token)
        }
        if (runnable != null) {
            ((callback as RunnableScheduler).handler as Handler).removeCallbacks(runnable)
        }
    }

    /**
     * Scans the wrapper list by identity, so each support mode keeps one ActionModeWrapper across
     * the create, prepare, click and destroy callbacks. A mode not yet seen gets a new wrapper
     * appended.
     */
    fun findWrapper(mode: SupportActionMode): ActionModeWrapper {
        val wrappers = supportActionModes as ArrayList<ActionModeWrapper?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers[i]
            if (wrapper != null && wrapper.supportActionMode === mode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(context as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * Unlike menus, the clicked item gets a fresh wrapper on every call rather than a cached one.
     */
    override fun onActionItemClicked(
        mode: SupportActionMode,
        item: MenuItem,
    ): Boolean {
        return (callback as ActionMode.Callback).onActionItemClicked(
            findWrapper(mode),
            MenuItemWrapper(context as Context, item as SupportMenuItem),
        )
    }

    /**
     * Works only on the store-factory-extras instance. The Marker lock makes lookup, creation and
     * replacement one step, so two threads asking for the same key get the same model.
     */
    @Suppress("UNCHECKED_CAST")
    fun getViewModel(modelClass: ClassReference, key: String): ViewModel {
        return synchronized(menus as Marker) {
            val store = callback as ViewModelStore
            val existing = store.map[key]
            // isInstance is false for null, so a missing key and a key holding another class both
            // take the create branch.
            if (modelClass.isInstance(existing)) {
                val factory = context as ViewModelProvider.Factory
                if (factory is SavedStateViewModelFactory) {
                    val lifecycle = factory.lifecycle
                    // An existing model gets its saved-state handle attached only when the factory
                    // is a SavedStateViewModelFactory that has a lifecycle.
                    if (lifecycle != null) {
                        ViewModelSupport.attachHandleIfNeeded(existing!!, factory.savedStateRegistry!!, lifecycle)
                    }
                }
                existing!!
            } else {
                // Copies the default extras, so adding the key does not change the shared
                // defaults.
                val extras = MutableCreationExtras(supportActionModes as CreationExtras)
                val viewModelKey = ViewModelSupport.VIEW_MODEL_KEY
                extras.map.put(viewModelKey, key)
                val factory = context as ViewModelProvider.Factory
                // Falls back from the KClass overload to Class with extras, then to Class alone,
                // whenever the factory lacks the newer method and AbstractMethodError is thrown.
                val created: ViewModel = try {
                    factory.create(modelClass as KClass<ViewModel>, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.create(modelClass.jClass as Class<ViewModel>, extras)
                    } catch (e2: AbstractMethodError) {
                        factory.create(modelClass.jClass as Class<ViewModel>)
                    }
                }
                // A model of another class under the same key is replaced and then cleared. For
                // example, if the key holds FooModel and BarModel is requested, BarModel is stored
                // and FooModel.clear() runs.
                val previous = store.map.put(key, created)
                previous?.clear()
                created
            }
        }
    }

    override fun onCreateActionMode(
        mode: SupportActionMode,
        menu: Menu,
    ): Boolean {
        val wrappedCallback = callback as ActionMode.Callback
        val actionMode = findWrapper(mode)
        // Caches one MenuWrapper per raw menu, so create and prepare hand the platform callback
        // the same wrapper for the same menu.
        val menuMap = menus as SimpleMap<Menu, Menu>
        var wrappedMenu = menuMap.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(context as Context, menu as SupportMenu)
            menuMap.put(menu, wrappedMenu)
        }
        return wrappedCallback.onCreateActionMode(actionMode, wrappedMenu)
    }

    /**
     * Works only on the scheduler-and-launcher instance. The runnable is stored before it is
     * posted, so a cancel arriving right after can find it.
     */
    fun track(token: WorkToken) {
        val timeout = TaskRunnable(this, 3, token)
        synchronized(supportActionModes) {
            (menus as LinkedHashMap<Any?, Runnable?>).put(token, timeout)
        }
        // 90 минут
        ((callback as RunnableScheduler).handler as Handler).postDelayed(timeout, 5400000L)
    }

    override fun onPrepareActionMode(
        mode: SupportActionMode,
        menu: Menu,
    ): Boolean {
        val wrappedCallback = callback as ActionMode.Callback
        val actionMode = findWrapper(mode)
        val menuMap = menus as SimpleMap<Menu, Menu>
        var wrappedMenu = menuMap.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(context as Context, menu as SupportMenu)
            menuMap.put(menu, wrappedMenu)
        }
        return wrappedCallback.onPrepareActionMode(actionMode, wrappedMenu)
    }

    override fun onDestroyActionMode(mode: SupportActionMode) {
        (callback as ActionMode.Callback).onDestroyActionMode(findWrapper(mode))
    }

    /**
     * getViewModel casts callback, context, supportActionModes and menus back to these four types.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory, defaultExtras: CreationExtras) {
        callback = store
        context = factory
        supportActionModes = defaultExtras
        menus = Marker(25)
    }

    /**
     * callback is assigned before context because the dispatcher is built from that serial
     * executor.
     */
    constructor(executorService: ExecutorService) {
        supportActionModes = Handler(Looper.getMainLooper())
        menus = HandlerExecutor(1, this)
        callback = SerialTaskExecutor(executorService, 1)
        context = (callback as Executor).asCoroutineDispatcher()
    }

    /**
     * A plain object serves as the lock around the token map that track and cancel share.
     */
    constructor(scheduler: RunnableScheduler, launcher: WorkLauncher) {
        callback = scheduler
        context = launcher
        supportActionModes = Any()
        menus = LinkedHashMap<Any?, Runnable?>()
    }

    /**
     * Starts with an empty wrapper list and menu cache, which findWrapper and the create and
     * prepare callbacks fill lazily.
     */
    constructor(context: Context, callback: ActionMode.Callback) {
        this.context = context
        this.callback = callback
        supportActionModes = ArrayList<ActionModeWrapper?>()
        menus = SimpleMap<Menu, Menu>(0)
    }
}
