package com.cylenex.logging

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SLF4J-style logging facade: messages take `{}` placeholders, a trailing Throwable argument
 * that fills no placeholder is logged with its stack trace. Writes to android.util.Log and,
 * once a log file is opened, to that file as well.
 *
 * Levels: 0 = off, 1 = error, 2 = warn, 3 = info, 4 = debug, 5 and up = trace.
 */
object L {
    const val TAG = "Autosync"

    const val OFF = 0
    const val ERROR = 1
    const val WARN = 2
    const val INFO = 3
    const val DEBUG = 4
    const val TRACE = 5

    @Volatile
    private var level = INFO

    private var logFile: File? = null
    private var writer: Writer? = null
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic
    fun getLevel(): Int = level

    @JvmStatic
    fun setLevel(newLevel: Int) {
        level = newLevel
    }

    @JvmStatic
    fun isTraceEnabled(): Boolean = level >= TRACE

    @JvmStatic
    fun isDebugEnabled(): Boolean = level >= DEBUG

    @JvmStatic
    fun isInfoEnabled(): Boolean = level >= INFO

    @JvmStatic
    fun isWarnEnabled(): Boolean = level >= WARN

    @JvmStatic
    fun isErrorEnabled(): Boolean = level >= ERROR

    @JvmStatic
    fun trace(fmt: String?, vararg args: Any?) = log(TRACE, fmt, args)

    @JvmStatic
    fun debug(fmt: String?, vararg args: Any?) = log(DEBUG, fmt, args)

    @JvmStatic
    fun info(fmt: String?, vararg args: Any?) = log(INFO, fmt, args)

    @JvmStatic
    fun warn(fmt: String?, vararg args: Any?) = log(WARN, fmt, args)

    @JvmStatic
    fun error(fmt: String?, vararg args: Any?) = log(ERROR, fmt, args)

    /** The file that log lines are appended to, or null when file logging is off. */
    @JvmStatic
    fun getLogFile(): File? = logFile

    /** Opens [path] for logging (appending when [append]); null closes the log file. */
    @JvmStatic
    @JvmOverloads
    fun openLogFile(path: String?, append: Boolean = true) {
        synchronized(lock) {
            closeWriter()
            if (path == null) {
                logFile = null
                return
            }
            val file = File(path)
            try {
                file.parentFile?.mkdirs()
                writer = FileWriter(file, append)
                logFile = file
            } catch (e: Exception) {
                logFile = null
                Log.e(TAG, "Can't open log file $path", e)
            }
        }
    }

    /** Starts a new log file at [path] (truncating it); null turns file logging off. */
    @JvmStatic
    fun setLogFile(path: String?) = openLogFile(path, false)

    private fun closeWriter() {
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        writer = null
    }

    private fun log(msgLevel: Int, fmt: String?, args: Array<out Any?>) {
        if (msgLevel > level) return
        val sb = StringBuilder()
        var used = 0
        val text = fmt ?: "null"
        var i = 0
        while (i < text.length) {
            if (used < args.size && text.startsWith("{}", i)) {
                sb.append(toText(args[used++]))
                i += 2
            } else {
                sb.append(text[i])
                i++
            }
        }
        val throwable = if (used < args.size) args[args.size - 1] as? Throwable else null
        val message = sb.toString()
        when (msgLevel) {
            ERROR -> Log.e(TAG, message, throwable)
            WARN -> Log.w(TAG, message, throwable)
            INFO -> Log.i(TAG, message, throwable)
            DEBUG -> Log.d(TAG, message, throwable)
            else -> Log.v(TAG, message, throwable)
        }
        if (writer != null) {
            writeToFile(msgLevel, message, throwable)
        }
    }

    private fun toText(arg: Any?): String = when (arg) {
        is Array<*> -> arg.contentDeepToString()
        is IntArray -> arg.contentToString()
        is LongArray -> arg.contentToString()
        is ByteArray -> arg.contentToString()
        else -> arg.toString()
    }

    private fun writeToFile(msgLevel: Int, message: String, throwable: Throwable?) {
        val levelName = when (msgLevel) {
            ERROR -> "E"
            WARN -> "W"
            INFO -> "I"
            DEBUG -> "D"
            else -> "T"
        }
        synchronized(lock) {
            val w = writer ?: return
            try {
                w.write(timeFormat.format(Date()))
                w.write(" ")
                w.write(levelName)
                w.write(" [")
                w.write(Thread.currentThread().name)
                w.write("] ")
                w.write(message)
                w.write("\n")
                if (throwable != null) {
                    val sw = StringWriter()
                    throwable.printStackTrace(PrintWriter(sw))
                    w.write(sw.toString())
                }
                w.flush()
            } catch (e: Exception) {
                Log.e(TAG, "Can't write to log file", e)
            }
        }
    }
}
