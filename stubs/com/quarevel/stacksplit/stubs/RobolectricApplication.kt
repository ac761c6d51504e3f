package com.quarevel.stacksplit.stubs

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * STAND-IN for a phone's process start, which Robolectric lacks.
 *
 * The Application Robolectric creates for every test (robolectric.properties: application=...).
 * Does what the phone's process start does and Robolectric 4.18 doesn't: creates the content
 * providers the manifest declares (here androidx.startup's InitializationProvider, which runs
 * WorkManagerInitializer) before Application.onCreate.
 */
class RobolectricApplication : Application() {
    override fun onCreate() {
        val providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (info in providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(info.name) as Class<ContentProvider>, info.authority)
        }
        super.onCreate()
    }
}
