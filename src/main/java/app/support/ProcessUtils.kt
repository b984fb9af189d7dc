/*
 * Resolves the name of the current process and keeps it in memory. It first asks ActivityManager
 * for the running entry whose pid matches this process, then falls back to reading this process's
 * /proc cmdline file. Later calls return the cached string, and two helpers test it for the
 * ":lost" or ":sync" substrings.
 */
package app.support

import android.app.ActivityManager
import android.content.Context
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

/** Some utility methods to get the current process name. */
object ProcessUtils {
    /**
     * Stays null until a lookup returns a name, so while both lookups return null, each call runs
     * them again.
     */
    private var cachedProcessName: String? = null

    @JvmStatic
    fun getProcessName(context: Context): String? {
        if (cachedProcessName == null) {
            cachedProcessName = queryProcessName(context) ?: readProcessCmdline()
        }
        return cachedProcessName
    }

    @Suppress("UNUSED")
    @JvmStatic
    fun isLostProcess(context: Context) =
        getProcessName(context)?.contains(":lost") == true

    @Suppress("UNUSED")
    @JvmStatic
    fun isSyncProcess(context: Context) =
        getProcessName(context)?.contains(":sync") == true

    private fun queryProcessName(context: Context): String? {
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(
            Context.ACTIVITY_SERVICE
        ) as ActivityManager

        // A null runningAppProcesses list, no matching pid, or a SecurityException all yield null,
        // which makes getProcessName try the cmdline file.
        return try {
            manager.runningAppProcesses
                ?.firstOrNull { it.pid == pid }?.processName
        } catch (e: SecurityException) {
            null
        }
    }

    private fun readProcessCmdline(): String? {
        var reader: BufferedReader? = null
        return try {
            reader = BufferedReader(
                InputStreamReader(
                    FileInputStream(
                        "/proc/${android.os.Process.myPid()}/cmdline"
                    )
                )
            )

            val sb = StringBuilder()
            // Arguments in cmdline are separated by NUL bytes. The loop stops at the first 0, or
            // at -1 at end of stream, so only the process name is kept. For example,
            // "app.example:sync\0" gives "app.example:sync". The finally block still closes the
            // reader after this return.
            var c = reader.read()

            while (c > 0) {
                sb.append(c.toChar())
                c = reader.read()
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            reader?.close()
        }
    }
}
