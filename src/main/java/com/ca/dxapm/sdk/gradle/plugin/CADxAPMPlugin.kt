/*
 * Hooks the plugin into an Android application build and rejects every other kind of project. It
 * registers the "cadxapmsdk" extension, parses the rule file android.xml from <root>/cadxapmsdk
 * into an XmlParser, and gives each variant a config task that its preBuild task depends on. It
 * then registers a CADxAPMTransformer that holds that parser. The extension must exist before the
 * transformer runs, because transform looks it up by type.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtensionTask
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

class CADxAPMPlugin : Plugin<Project> {
    companion object {
        const val PLUGIN_NAME = "CADxAPMPlugin"
        var extension: CADxAPMExtension? = null
    }

    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "CADxAPMPlugin applied")
        val ext = project.extensions.findByName("android")
        // Only an AppExtension under the name "android" qualifies, so library projects and
        // non-Android projects fail here when the plugin is applied.
        if (ext != null && ext is AppExtension) {
            project.logger.log(LogLevel.INFO, "Registering transform")
            // Users configure this object through the cadxapmsdk block, and
            // CADxAPMTransformer.transform finds it again by type.
            project.extensions.create(
                "cadxapmsdk",
                CADxAPMExtension::class.java,
                project.objects
            )
            // This throws when the rule file can be neither found nor extracted, so apply fails
            // before any transform is registered.
            val xmlParser: XmlParser = readXmlProperties(project)
            configureCADxAPMExtension(project)
            ext.registerTransform(CADxAPMTransformer(project, xmlParser))
        } else {
            throw Exception("CA DX APM SDK plugin may only be applied to Android app projects")
        }
    }


    private fun configureCADxAPMExtension(project: Project) {
        val android = project.extensions.findByType(AppExtension::class.java)
        Logger.debug("setting up variant")
        // configureEach acts on every application variant, including ones added after this call.
        android?.applicationVariants?.configureEach { variant ->
            Logger.debug("configureVariant......" + variant.name + "..")
            // For a variant named debug, this creates the task "CADxAPMSDKConfig-debug", passing
            // the project and the variant name to the task's constructor.
            val plistTask = project.tasks.create(
                "CADxAPMSDKConfig-" + variant.name,
                CADxAPMExtensionTask::class.java,
                project,
                variant.name,
            )
            // A failure while wiring preBuild is logged and not rethrown, so the build goes on
            // without the task dependency.
            try {
                variant.preBuildProvider.configure {
                    Logger.debug("created task CADxAPMSDKConfig-${it.name}.... $plistTask, build task $it")
                    it.dependsOn(plistTask)
                }
            } catch (e: Exception) {
                Logger.printCritical("CA DX APM SDK can not be configured.. Error creating configuration task $e")
            }
        }

    }


    /**
     * Builds <root>/cadxapmsdk/android.xml and parses it, first copying the bundled copy into
     * place when the file is absent. Any exception, including one from parsing, is wrapped in a
     * new Exception whose message begins "CA DX APM SDK can not be configured."
     */
    fun readXmlProperties(project: Project): XmlParser {
        val completePath: String = project.rootDir.absolutePath + File.separator +
                "cadxapmsdk" +
                File.separator +
                "android.xml"
        Logger.print("Reading android.xml file")

        return try {
            val parser = if (File(completePath).exists()) {
                XmlParser().apply { parseXML(completePath) }
            } else {
                Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml , Extracting from Jar")
                extractResourcesToLocalPath(
                    project.rootDir.absolutePath + File.separator +
                            "cadxapmsdk"
                )
                // Extraction does not guarantee the file exists, so the path is checked a second
                // time before parsing.
                if (File(completePath).exists()) {
                    XmlParser().apply { parseXML(completePath) }
                } else {
                    Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml ")
                    throw Exception("Missing rule file <project>/cadxapmsdk/android.xml  ")
                }
            }
            parser
        } catch (e: Exception) {
            throw Exception("CA DX APM SDK can not be configured. $e")
        }
    }

    /**
     * Creates the folder if needed and copies the bundled android.xml and CaMDOInterceptor.js
     * resources into it. Files.copy without a replace option throws if the target already exists,
     * which is why the .js copy is skipped when the file is present.
     */
    private fun extractResourcesToLocalPath(destFolder: String) {
        val parentDir: File = File(destFolder)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        CADxAPMPlugin::class.java.classLoader.getResourceAsStream("android.xml").use { input ->
            Files.copy(
                input,
                Paths.get(parentDir.absolutePath + File.separator + "android.xml")
            )
        }

        // An existing CaMDOInterceptor.js is kept.
        if (File(parentDir, "CaMDOInterceptor.js").exists()) return
        CADxAPMPlugin::class.java.classLoader.getResourceAsStream("CaMDOInterceptor.js")
            .use { input ->
                Files.copy(
                    input,
                    Paths.get(parentDir.absolutePath + File.separator + "CaMDOInterceptor.js")
                )
            }
    }

}
