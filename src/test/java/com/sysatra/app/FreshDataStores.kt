package com.sysatra.app

import java.io.File
import java.lang.reflect.Modifier
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Before each test the app's preference DataStores are let go, as a new process starts without them.
 * Their delegates (`by preferencesDataStore`) are process-wide, so every test's app would otherwise
 * keep the store that the first one opened; and a write that an earlier test's app had left on the
 * main looper, which Robolectric clears after each test, held all later writes to that store for the
 * rest of the run. Registered with surefire as a listener: it runs before each test's app is made.
 */
class FreshDataStores : RunListener() {
    /** The app's classes that open a preference DataStore through a delegate. */
    private val owners: List<String> by lazy {
        val root = File(FreshDataStores::class.java.getResource("/com/sysatra/app/MainActivity.class")!!.toURI())
            .parentFile.parentFile.parentFile.parentFile
        root.walk().filter { it.name.endsWith(".class") && String(it.readBytes(), Charsets.ISO_8859_1).contains("preferencesDataStore") }
            .map { it.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.') }.toList()
    }

    override fun testStarted(description: Description) {
        // The sandbox's classes are those of its main thread's loader; before the first test there is none.
        val loaders = Thread.getAllStackTraces().keys.filter { it.name.endsWith("Main Thread") }.mapNotNull { it.contextClassLoader }
        for (loader in loaders.distinct()) for (owner in owners) {
            for (field in Class.forName(owner, true, loader).declaredFields) {
                if (!Modifier.isStatic(field.modifiers) || !field.name.endsWith("\$delegate")) continue
                val delegate = field.apply { isAccessible = true }.get(null) ?: continue
                if (delegate.javaClass.simpleName != "PreferenceDataStoreSingletonDelegate") continue
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        }
        // An earlier test's app that runs on opens a store again on its own (gone) files, beside the one it had.
        for (loader in loaders.distinct()) {
            val storage = Class.forName("androidx.datastore.core.FileStorage", true, loader).getDeclaredField("Companion").get(null)
            val files = storage.javaClass.getMethod("getActiveFiles\$datastore_core_release").invoke(storage) as MutableSet<*>
            synchronized(storage.javaClass.getMethod("getActiveFilesLock\$datastore_core_release").invoke(storage)!!) { files.clear() }
        }
    }
}
