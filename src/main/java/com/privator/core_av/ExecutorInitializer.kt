/*
 * Returns a new one-thread fixed pool as a ThreadPoolExecutor, so submitted tasks run one at a
 * time.
 */
package com.privator.core_av

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

class ExecutorInitializer : () -> ThreadPoolExecutor {
    override fun invoke(): ThreadPoolExecutor {
        return Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    }
}
