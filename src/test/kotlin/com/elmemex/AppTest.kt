package com.elmemex

import android.os.Looper
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.ui.activity.HomeActivity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Base of the Robolectric tests. Statics outlive a test in Robolectric's sandbox, so the
 * process-wide singletons that the app keeps are brought back to a fresh start before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Robolectric keeps statics between tests, so each singleton below would otherwise carry the
     * last test's state into this one.
     */
    @Before
    fun freshProcess() {
        // The database singleton keeps its rows across tests. The `?.` skips the wipe when no
        // writable handle is open.
        HeartRateDBManager.instance.writDb?.execSQL("DELETE FROM heart_rate_data")
        ActivityLifecycleCallbacksImpl.noShowAd = false
        // Counts left by the previous test's activities would skew the foreground and background
        // tracking that AdTest checks.
        setField(ActivityLifecycleCallbacksImpl.getInstance(), "startedCount", 0)
        setField(ActivityLifecycleCallbacksImpl.getInstance(), "inBackground", false)
        // HomeActivity's pages are created once per process; a new test gets new fragments.
        HomeActivity.FragmentView.values().forEach {
            // A Kotlin `by lazy` property keeps its Lazy in `<name>$delegate`, and the Lazy caches
            // its value in `_value`. Overwriting that value swaps the cached fragment. The
            // fragment class needs a public no-argument constructor.
            val lazy = field(it, "fragment\$delegate").get(it)
            setField(lazy, "_value", it.fragment.javaClass.newInstance())
        }
        @Suppress("UNCHECKED_CAST")
        val subscribers = field(EventBus.getDefault(), "typesBySubscriber").get(EventBus.getDefault()) as Map<Any, *>
        // The keys are copied first because unregister changes this map, and iterating it directly
        // would throw ConcurrentModificationException.
        subscribers.keys.toList().forEach { EventBus.getDefault().unregister(it) }
        // Trampoline runs Rx work on the calling thread, so results are in place when the
        // triggering call returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() {
        // The handlers are cleared so they don't leak into tests that don't extend this class.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for what AndPermission's own thread and AsyncTask hand back to the main looper. */
    protected fun <T : Any> await(get: () -> T?): T {
        // This makes up to 1000 tries 10 ms apart, about 10 s of wall time. Each try runs the main
        // looper first and returns the first non-null value.
        repeat(1000) { idle(); get()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** A stand-in config server serving the config in stubs/server, as the README's server does. */
    protected fun configServer(): MockWebServer = MockWebServer().apply {
        // The path is relative to the working directory, which is the module root under Maven.
        enqueue(MockResponse().setBody(File("stubs/server/ytkapplicaton/anxinlvjianceyi").readText()))
        start()
    }

    /**
     * declaredFields lists only the class's own fields, so superclasses are searched too. first()
     * throws if no class declares the name.
     */
    private fun field(target: Any, name: String) =
        generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }
            .first().apply { isAccessible = true }

    protected fun setField(target: Any, name: String, value: Any?) = field(target, name).set(target, value)
}
