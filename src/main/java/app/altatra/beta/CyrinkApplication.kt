/*
 * Sets up crash reporting when the app starts: uncaught exceptions go to BetaAgent and are then
 * passed on, and recent exits are read on a background thread.
 */
package app.altatra.beta

import android.app.Application
import android.os.Process
import kotlin.system.exitProcess

public class CyrinkApplication : Application() {
    public override fun onCreate() {
        super.onCreate()
        // Saved before the swap so crashes still reach it afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Record the crash, then hand it on to the previous handler or end the process.
        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, throwable ->
            runCatching { BetaAgent.crash(this, throwable) }
            if (previous != null) previous.uncaughtException(thread, throwable) else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        })
        // Failures here are swallowed by runCatching.
        Thread({ runCatching { BetaAgent.recentExits(this) } }, "cyrink-beta-exits").start()
    }
}
