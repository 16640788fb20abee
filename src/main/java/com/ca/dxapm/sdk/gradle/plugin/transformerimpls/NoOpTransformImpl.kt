/*
 * Copies a transform invocation's inputs to its outputs untouched: doIt walks each input, handing
 * directory inputs to copyDirectoryInput and jar inputs to copyJarInput. Both ask the output
 * provider for a location from the input's name, types and scopes. A full run replaces each output
 * outright, while an incremental run applies only the reported changes.
 */
package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status.ADDED
import com.android.build.api.transform.Status.CHANGED
import com.android.build.api.transform.Status.REMOVED
import com.ca.dxapm.sdk.gradle.plugin.TransformConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.apache.commons.io.FileUtils
import java.io.File

/**
 * What a disabled variant runs: every input class and jar reaches the transform's output
 * unchanged, since the variant still needs all its classes.
 */
class NoOpTransformImpl(
        config: TransformConfig,
        @Suppress("UNUSED_PARAMETER") xmlParser: XmlParser
) : CADxAPMTransformerFacade {

    private val transformInvocation = config.transformInvocation
    private val outputProvider = transformInvocation.outputProvider

    override fun doIt() {
        Logger.print(" Executing  NoOpTransform: " + transformInvocation.inputs.size)
        transformInvocation.inputs.forEach { ti ->
            ti.directoryInputs.forEach { copyDirectoryInput(it) }
            ti.jarInputs.forEach { copyJarInput(it) }
        }
    }

    private fun copyDirectoryInput(di: DirectoryInput) {
        val outDir = outputProvider.getContentLocation(di.name, di.contentTypes, di.scopes, Format.DIRECTORY)
        if (!transformInvocation.isIncremental) {
            // Deleting first keeps classes that have left the input from lingering in a full run's
            // output.
            FileUtils.deleteDirectory(outDir)
            FileUtils.copyDirectory(di.file, outDir)
            return
        }
        // Each path is taken relative to the input folder, so classes/com/x/A.class lands at
        // outDir/com/x/A.class. NOTCHANGED and any other status leave the output alone.
        di.changedFiles.forEach { (changedFile, status) ->
            val destFile = File(outDir, changedFile.relativeTo(di.file).path)
            when (status) {
                ADDED, CHANGED -> FileUtils.copyFile(changedFile, destFile)
                REMOVED -> FileUtils.deleteQuietly(destFile)
                else -> Unit
            }
        }
    }

    private fun copyJarInput(ji: JarInput) {
        val outJar = outputProvider.getContentLocation(ji.name, ji.contentTypes, ji.scopes, Format.JAR)
        // A full run copies every jar whatever its status. An incremental run copies only ADDED or
        // CHANGED jars and leaves a NOTCHANGED jar's output as it was.
        if (!transformInvocation.isIncremental || ji.status == ADDED || ji.status == CHANGED) {
            FileUtils.copyFile(ji.file, outJar)
        } else if (ji.status == REMOVED) {
            FileUtils.deleteQuietly(outJar)
        }
    }
}
