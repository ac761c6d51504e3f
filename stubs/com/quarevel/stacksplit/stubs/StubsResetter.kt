package com.quarevel.stacksplit.stubs

import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * STAND-IN for a phone's process death between runs: resets the stand-ins' and libraries' static state.
 *
 * Robolectric calls @Resetter only for shadows of a ShadowProvider (its generated `Shadows`), not
 * for shadows listed in robolectric.properties. This provider, found through
 * META-INF/services/org.robolectric.internal.ShadowProvider, adds no shadows; it resets static
 * state after every test, the way Robolectric resets its own:
 *  - the fake Google account of ShadowCredentialManager;
 *  - the process-wide singletons androidx.startup, WorkManager and the ViewModel factory keep (on a phone they die with
 *    the process; in a Robolectric sandbox they would outlive the test and keep the first test's
 *    Application and database), so the next test's InitializationProvider initializes afresh.
 */
class StubsResetter : ShadowProvider {
    override fun reset(classTracker: ClassTracker) {
        ShadowCredentialManager.reset()
        if (classTracker.isClassLoaded("androidx.work.impl.WorkManagerImpl")) resetWorkManager()
        if (classTracker.isClassLoaded("androidx.startup.AppInitializer")) clearStatic(AppInitializer::class.java, "sInstance")
        // ViewModels would otherwise be made with the first test's Application.
        if (classTracker.isClassLoaded(VIEW_MODELS.name)) clearStatic(VIEW_MODELS, "_instance")
    }

    private fun resetWorkManager() {
        WorkManagerImpl.getInstance()?.let { wm ->
            // let queued background work (e.g. ForceStopRunnable from initialization) finish first
            val drained = CountDownLatch(1)
            // Unlike process death, which cuts queued work off, this lets that work run for up to
            // 5 s before the database closes.
            wm.workTaskExecutor.serialTaskExecutor.execute { drained.countDown() }
            drained.await(5, TimeUnit.SECONDS)
            wm.workDatabase.close()
        }
        WorkManagerImpl.setDelegate(null)
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
    }

    private val VIEW_MODELS = ViewModelProvider.AndroidViewModelFactory::class.java

    private fun clearStatic(type: Class<*>, field: String) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    override fun getProvidedPackageNames(): Array<String> = emptyArray()

    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}
