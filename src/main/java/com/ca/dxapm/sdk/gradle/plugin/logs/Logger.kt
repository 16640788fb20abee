/*
 * Routes plugin log text. debug appends to the file at debugFilePath, print writes to the console
 * only when instrumentation logging is enabled, and printCritical does both.
 */
package com.ca.dxapm.sdk.gradle.plugin.logs

import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin
import java.io.File

/**
 *  Logger class to print text on console and file
 */
open class Logger
{
    companion object {
        lateinit var debugFilePath: String

        @JvmStatic
        fun debug(text: String) {
            try {
                val file = File(debugFilePath)
                // The file is never created, so an absent file or an unset path silently drops the
                // text.
                if (file.exists()) {
                    file.appendText("$text\n")
                }
            } catch (e: Exception){}
        }

        @JvmStatic
        fun print(text: String) {
            try {
                // A missing extension throws here, and the catch drops the message.
                if (CADxAPMPlugin.extension!!.logInstrumentation) {
                    println(text)
                }
            } catch (e: Exception){}
        }

        @JvmStatic
        fun printCritical(text: String) {
            debug(text)
            println("[CA DX APM SDK] $text")
        }
    }
}
