/*
 * Implements the Android Transform API over class files from the project, its subprojects and
 * external libraries. Each transform call collects ignore patterns, made of built-in com/ca
 * prefixes plus the extension's ignoreClasses. It also takes the boot classpath, adding the legacy
 * Apache HTTP jar when needed, and packs everything into a TransformConfig. Depending on whether
 * the executing variant is enabled, it then runs doIt on either CADxAPMTransformerImpl or
 * NoOpTransformImpl, and logs the elapsed time.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.CADxAPMTransformerFacade
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.CADxAPMTransformerImpl
import com.ca.dxapm.sdk.gradle.plugin.transformerimpls.NoOpTransformImpl
import java.io.File
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class CADxAPMTransformer(
    private val project: Project,
    private val xmlParser: XmlParser
) : Transform() {
    private val logger: Logger = Logging.getLogger(CADxAPMTransformer::class.java)
    private val TypeClasses: Set<QualifiedContent.DefaultContentType> =
        setOf(QualifiedContent.DefaultContentType.CLASSES)
    private val Scopes: Set<QualifiedContent.Scope> = setOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun getName() = CADxAPMTransformer::class.java.simpleName
    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TypeClasses
    /**
     * A fresh mutable copy is returned on each call, so callers that change it leave Scopes
     * untouched.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = Scopes.toMutableSet()
    override fun isIncremental() = true

    override fun transform(transformInvocation: TransformInvocation) {
        val start = System.currentTimeMillis()
        // If the extension was never registered, a default instance built from project.objects is
        // used instead.
        val ext = project.extensions.findByType(CADxAPMExtension::class.java) ?:
                CADxAPMExtension(project.objects)
        val appExtension = project.extensions.findByName("android") as AppExtension
        // The patterns use slash-separated class paths, and user entries are appended after these
        // built-in ones.
        var ignores: List<Regex> = listOf(
            "com/ca/android/bluetooth.*".toRegex(),
            "com/ca/android/integrations.*".toRegex(),
            "com/ca/mdo.*".toRegex(),
            "com/ca/org.*".toRegex(),
            "com/ca/integration.*".toRegex()
        )
        ext.ignoreClasses?.forEach {
            com.ca.dxapm.sdk.gradle.plugin.logs.Logger.print("Ignoring classes : $it")
            // Because += on a read-only List builds a new list each time, ignores is a var.
            ignores += it.toRegex()
        }

        val bootClassPaths = checkBootclasspaths(appExtension.bootClasspath)
        val config = TransformConfig(transformInvocation, bootClassPaths, ignores, ext)
        val currentExecutingVariant = transformInvocation.context.variantName
        val transformerFacade: CADxAPMTransformerFacade = if (isVariantEnabled(currentExecutingVariant, ext)) {
            CADxAPMTransformerImpl(config, xmlParser)
        } else {
            NoOpTransformImpl(config, xmlParser)
        }
        transformerFacade.doIt()

        val end = System.currentTimeMillis()
        logger.info("Transform took " + (end - start) + "ms")
    }

    // With a single boot classpath entry, also add the legacy Apache HTTP jar next to android.jar
    private fun checkBootclasspaths(bootClassPaths: List<File>): List<File> {
        // Example: ".../android-30/android.jar" becomes
        // ".../android-30/optional/org.apache.http.legacy.jar", which is appended to the original
        // single entry. Lists of any other size are returned as given.
        var bootClassPaths1 = bootClassPaths
        if (bootClassPaths.size == 1) {
            var legacyLibraryPath = bootClassPaths[0].path
            legacyLibraryPath =
                legacyLibraryPath.replace(
                    "android.jar",
                    "optional/org.apache.http.legacy.jar"
                )
            bootClassPaths1 =
                bootClassPaths + File(legacyLibraryPath)
        }
        return bootClassPaths1
    }

    /**
     * The variant name is matched against ext.variants ignoring case, but the status map is read
     * with the exact currentVariant string. Example: for a listed variant "debug" with no map
     * entry, the result is true. Variants that are not listed are also enabled.
     */
    private fun isVariantEnabled(currentVariant: String, ext: CADxAPMExtension): Boolean {
        ext.variants.forEach {
            if (currentVariant.equals(it.name, true)) {
                return ext.variantStatusMap[currentVariant] ?: true
            }
        }
        return true
    }
}
