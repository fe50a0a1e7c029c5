/*
 * Builds the PhoneNumberUtil instance on a one-off daemon thread and hands it out through the
 * resulting future. Only the first preload call starts a thread, because preload is synchronized
 * and checks the field. elseBlockingDefault waits on that future, or builds the instance on the
 * caller's thread when preload never ran.
 */
package com.lanvino.common.modules

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Loads the phone-number library (its metadata takes a while) on a background thread as soon as
 * the app starts, so that it is usually ready when first needed.
 */
object LibPhoneNumberProvider {

    @Volatile
    private var loading: Future<PhoneNumberUtil>? = null

    /**
     * Starts loading the library in the background, once.
     */
    @Synchronized
    fun preload() {
        if (loading == null) {
            val executor = Executors.newSingleThreadExecutor { Thread(it, "LibPhoneNumberProvider").apply { isDaemon = true } }
            loading = executor.submit(Callable { PhoneNumberUtil.getInstance() })
            // Shutting down right after submit still lets the queued load run to the end, and then
            // lets the thread finish.
            executor.shutdown()
        }
    }

    /**
     * The library loaded in the background; if it was never preloaded, or is not ready yet, the
     * caller's thread waits for it.
     */
    fun elseBlockingDefault(): PhoneNumberUtil = loading?.get() ?: PhoneNumberUtil.getInstance()
}
