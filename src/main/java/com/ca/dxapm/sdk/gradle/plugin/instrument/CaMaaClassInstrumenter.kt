/*
 * Rewrites one compiled class per call with ASM. The bytes are read, passed through
 * CaMaaInstrumentationVisitor, and written back with stack sizes and frames recomputed. A single
 * URLClassLoader over the runtime classpath serves every call and must be released with close once
 * instrumentation ends.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class CaMaaClassInstrumenter(private val config: InstrumentationConfig,
                             private val xmlParser: XmlParser) {

    /**
     * COMPUTE_FRAMES makes the writer look up common superclasses through this loader, so the
     * types a class refers to must be reachable on the runtime classpath.
     */
    private val cl: URLClassLoader = URLClassLoader(config.runtimeClasspath.toTypedArray())

    fun instrument(input: ByteArray): ByteArray {
        val cr = ClassReader(input)
        val cw = object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {
            override fun getClassLoader() = cl
        }

        val cv = CaMaaInstrumentationVisitor(cw, config, xmlParser)
        Logger.print("Instrumentation done for ${CaMaaInstrumentationVisitor.visitedClassName} \n")

        try {
            cr.accept(cv, ClassReader.EXPAND_FRAMES)
        } catch (e: Exception) {
            Logger.print("Exception while accepting class ${e.message}")
            // The writer holds a half-written class, so the caller keeps the original bytes.
            throw e
        }
        return cw.toByteArray()
    }

    /** Closes the class loader and the jar files it has opened. */
    fun close() = cl.close()
}
