/*
 * Delegates every ScheduledExecutorService call to the wrapped impl and changes only execute,
 * which runs the command inside a try/catch so that an Exception it throws goes to CrashInDebug
 * with this class's tag instead of escaping into the worker thread. Shutdown and termination state
 * all come from impl.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.util.CrashInDebug

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Wrapper for Executor!
 *
 * Runnables might return unexpected (for us) exceptions,
 * it must be auto-exception for dev/qa and caught for release users.
 */
class ImExecutor(private val impl: ScheduledExecutorService) : ScheduledExecutorService {

    /**
     * Only this path catches: tasks given to submit, schedule or the invoke methods reach impl
     * unwrapped, so their exceptions are captured in the returned Future as the executor contract
     * defines. Errors, which are not Exceptions, still propagate.
     */
    override fun execute(command: Runnable) {
        // The wrapper Runnable is what impl queues, so shutdownNow returns wrappers rather than
        // the original commands.
        impl.execute(Runnable{
            try {
                command.run()
            } catch (e:Exception){
                // After this the wrapper returns normally, so impl sees the task as completed.
                CrashInDebug.with(TAG, e)
            }
        })
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean {
        return impl.awaitTermination(timeout, unit)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?): MutableList<Future<T>> {
        return impl.invokeAll(tasks)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): MutableList<Future<T>> {
        return impl.invokeAll(tasks, timeout, unit)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?): T {
        return impl.invokeAny(tasks)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): T {
        return impl.invokeAny(tasks, timeout, unit)
    }

    override fun isShutdown(): Boolean {
        return impl.isShutdown
    }

    override fun isTerminated(): Boolean {
        return impl.isTerminated
    }

    override fun schedule(command: Runnable?, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.schedule(command, delay, unit)
    }

    override fun <V : Any?> schedule(callable: Callable<V>?, delay: Long, unit: TimeUnit?): ScheduledFuture<V> {
        return impl.schedule(callable, delay, unit)
    }

    override fun scheduleAtFixedRate(command: Runnable?, initialDelay: Long, period: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.scheduleAtFixedRate(command, initialDelay, period, unit)
    }

    override fun scheduleWithFixedDelay(command: Runnable?, initialDelay: Long, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.scheduleWithFixedDelay(command, initialDelay, delay, unit)
    }

    override fun shutdown() {
        impl.shutdown()
    }

    override fun shutdownNow(): MutableList<Runnable> {
        return impl.shutdownNow()
    }

    override fun submit(task: Runnable?): Future<*> {
        return impl.submit(task)
    }

    override fun <T : Any?> submit(task: Runnable?, result: T): Future<T> {
        return impl.submit(task, result)
    }

    override fun <T : Any?> submit(task: Callable<T>?): Future<T> {
        return impl.submit(task)
    }

    companion object {
        private const val TAG = "ImExecutor"
    }
}
