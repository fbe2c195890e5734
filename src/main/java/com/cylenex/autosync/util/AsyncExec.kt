/*
 * Runs background tasks on a single shared AsyncExecutor that is created on first use.
 */
package com.cylenex.autosync.util

import org.greenrobot.eventbus.util.AsyncExecutor

/**
 * Lazily created shared EventBus AsyncExecutor for background work.
 */
object AsyncExec {
	@Volatile
	private var executor: AsyncExecutor? = null

	fun execute(ex: AsyncExecutor.RunnableEx) {
		if (executor == null) {
			synchronized(AsyncExec::class.java) {
				// This second check, made under the lock, lets only one of several racing first
				// callers create the executor.
				if (executor == null) {
					executor = AsyncExecutor.create()
				}
			}
		}
		executor!!.execute(ex)
	}
}
