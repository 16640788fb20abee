/*
 * Copies every class directory and jar handed to an Android build transform into its output
 * location, and sends each class file that is not ignored through a shared instrumenter while
 * passing other files through unchanged. At construction the runtime classpath is built from all
 * inputs, referenced inputs and the Android classpath; it feeds the instrumentation config and the
 * Cordova check. doIt handles each input's directories, then its jars, then closes the
 * instrumenter. Incremental builds touch only changed entries, and full builds empty each output
 * first. Class processing goes through one static modified flag, which is reset before each class.
 */
package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status.ADDED
import com.android.build.api.transform.Status.CHANGED
import com.android.build.api.transform.Status.NOTCHANGED
import com.android.build.api.transform.Status.REMOVED
import com.android.build.api.transform.TransformInvocation
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.TransformConfig
import com.ca.dxapm.sdk.gradle.plugin.dumps.MAAInterceptorDump
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaClassInstrumenter
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaInstrumentationVisitor
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.logging.Logging
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.jar.JarFile

/**
 * Properties are initialised in declaration order, so androidClasspath must stay above
 * runtimeClasspath: buildRuntimeClasspath reads that property while the object is still being
 * constructed.
 */
class CADxAPMTransformerImpl(
        config: TransformConfig,
        xmlParser: XmlParser
) : CADxAPMTransformerFacade {

    private val logger = Logging.getLogger(this::class.java)
    private val transformInvocation = config.transformInvocation
    private val androidClasspath = config.androidClasspath
    private val ignorePaths = config.ignorePaths
    private val outputProvider = transformInvocation.outputProvider
    private val runtimeClasspath = buildRuntimeClasspath(transformInvocation)
    private val instrumentationConfig = InstrumentationConfig(
        runtimeClasspath = runtimeClasspath,
        logVisits = config.pluginConfig.logVisits,
        logInstrumentation = config.pluginConfig.logInstrumentation,
        disableHttp = config.pluginConfig.disableHttp,
        disableUI = config.pluginConfig.disableUI,
        isCordova = isCordova(runtimeClasspath, config)
    )
    /**
     * One instrumenter serves every directory and jar in the invocation and is closed at the end
     * of doIt.
     */
    private val instrumenter = CaMaaClassInstrumenter(instrumentationConfig, xmlParser)

    override fun doIt() {
        Logger.print(" Executing  CaMaaTransformer: " + transformInvocation.inputs.size)
        logger.debug(instrumentationConfig.toString())
        logger.debug("isIncremental: ${transformInvocation.isIncremental}")

        transformInvocation.inputs.forEach { ti ->
            Logger.print("transformInputs: $ti")
            instrumentDirectoryInputs(ti.directoryInputs)
            instrumentJarInputs(ti.jarInputs)
        }
        // This is reached only after every directory and jar input has been written.
        instrumenter.close()
    }

    private fun buildRuntimeClasspath(transformInvocation: TransformInvocation): List<URL> {
        // Referenced inputs are never copied to the output, but they are added here so the classes
        // they hold can be found on the instrumentation classpath.
        val allTransformInputs = transformInvocation.inputs + transformInvocation.referencedInputs
        val allInputs = allTransformInputs.map { it.directoryInputs + it.jarInputs        }
        // For example, an Android classpath of one jar plus one class directory and two jar inputs
        // gives four URLs.
        val allClassesAtRuntime = androidClasspath + allInputs.flatten().map { it.file }
        return allClassesAtRuntime.map { it.toURI().toURL() }
    }

    private fun isCordova(
        runtimeClasspath: List<URL>,
        config: TransformConfig): Boolean {
        // If user has explicitly specified this config, pick the user choice.
        if (config.pluginConfig.isCordova != -1) {
            Logger.printCritical("Cordova app identified by user Config.. ")
            return (config.pluginConfig.isCordova != 0)
        }
        // Else figure it out for ourselves
        Logger.printCritical("Checking if this is a Cordova app .. ")
        for (urlPath in runtimeClasspath) {
            // This is a substring test on the whole URL, so any path segment containing
            // CordovaLib, such as .../CordovaLib/build/..., counts.
            if (urlPath.toString().contains("CordovaLib")) {
                Logger.printCritical("Cordova app identified by checking project config.. ")
                return true
            }
        }
        Logger.printCritical("App identified as a non-cordova app. ")
        return false
    }

    private fun instrumentDirectoryInputs(directoryInputs: Collection<DirectoryInput>) {
        directoryInputs.forEach { di ->
            logger.debug("TransformInput dir $di")
            Logger.print("TransformInput dir $di")
            // The output location is keyed by the input's name, content types and scopes, so each
            // directory input gets its own output directory.
            val outDir = outputProvider.getContentLocation(
                    di.name,
                    di.contentTypes,
                    di.scopes,
                    Format.DIRECTORY
            )

            Logger.print("Directory input ${di.file}")
            logger.debug("  Directory input ${di.file}")
            logger.debug("  Directory output $outDir")

            if (transformInvocation.isIncremental) {
                // Only the files in the changed-file map are visited. Anything else already in the
                // output directory from the previous build is left as it is.
                di.changedFiles.forEach {(changedFile, status) ->
                    when (status) {
                        ADDED, CHANGED -> {
                            // For example, with di.file at /in and a changed file
                            // /in/com/a/B.class, this gives com/a/B.class. That path names the
                            // output file and is also what the ignore patterns are matched
                            // against.
                            val relativeFile = di.file.normalizedRelativeFilePath(changedFile)
                            val destFile = File(outDir, relativeFile)

                            // As in the full copy path, the parent directory is created; unlike
                            // it, per-class failures propagate without being logged.
                            destFile.parentFile.ensureDirectoryExists()
                            changedFile.inputStream().use { inputStream ->
                                destFile.outputStream().use { outputStream ->
                                    if (relativeFile.isInstrumentableClassFile()) {
                                        processClassStream(relativeFile, inputStream, outputStream)
                                    } else {
                                        inputStream.copyStream(outputStream)
                                    }
                                }
                            }
                        }
                        REMOVED -> {
                            val relativeFile = di.file.normalizedRelativeFilePath(changedFile)
                            val destFile = File(outDir, relativeFile)

                            // A removed source file deletes its copied or instrumented counterpart
                            // at the same relative path.
                            FileUtils.forceDelete(destFile)
                        }
                        NOTCHANGED -> Unit // do nothing
                    }
                }

                logger.debug("  Files processed: ${di.changedFiles.size}")
            } else {
                outDir.ensureDirectoryExists()
                // A full build empties the output first so that classes deleted since the last
                // build do not survive.
                FileUtils.cleanDirectory(outDir)

                logger.debug("  Copying ${di.file} to $outDir")
                var count = 0
                // With null extensions and recursion on, every regular file below the directory is
                // returned; empty directories are not recreated.
                FileUtils.iterateFiles(di.file, null, true).forEach { file ->
                    val relativeFile = di.file.normalizedRelativeFilePath(file)
                    val destFile = File(outDir, relativeFile)
                    destFile.parentFile.ensureDirectoryExists()
                    file.inputStream().buffered().use { inputStream ->
                        destFile.outputStream().buffered().use { outputStream ->
                            if (relativeFile.isInstrumentableClassFile()) {
                                try {
                                    processClassStream(relativeFile, inputStream, outputStream)
                                } catch (e: Exception) {
                                    Logger.print("Can't process class $file :: ${e.message}")
                                    logger.error("Can't process class $file", e)
                                    // Instrumentation failures are already absorbed in
                                    // processClassStream, so what arrives here is a read or write
                                    // failure. It is logged and rethrown, which stops the
                                    // transform.
                                    throw e
                                }
                            } else {
                                inputStream.copyStream(outputStream)
                            }
                        }
                    }
                    count++
                }
                logger.debug("Files processed: $count")
            }
        }
    }

    private fun instrumentJarInputs(jarInputs: Collection<JarInput>) {
        // The flag lives only for one call, so the generated interceptor class is written at most
        // once per transform input, into the first jar output that triggers it.
        var maaInterceptorDumped = false
        Logger.print("instrumentJarInputs ${jarInputs.size}, maaInterceptorDumped: $maaInterceptorDumped")
        jarInputs.forEach { ji ->
            logger.debug("TransformInput jar $ji")
            Logger.print("TransformInput jar $ji")
            // Jars are extracted into a directory-format output rather than repacked as jars.
            val outDir = outputProvider.getContentLocation(
                    ji.name,
                    ji.contentTypes,
                    ji.scopes,
                    Format.DIRECTORY
            )

            Logger.print("Jar input ${ji.file}")
            logger.debug("  Jar input ${ji.file}")
            Logger.print("  Dir output $outDir")

            // In incremental mode NOTCHANGED and REMOVED jars are not re-extracted; a full build
            // re-extracts every jar.
            val doTransform = if (transformInvocation.isIncremental) {
                ji.status == ADDED || ji.status == CHANGED
            } else true
            Logger.printCritical("doTransform? ---  $doTransform")

            if (doTransform) {
                outDir.ensureDirectoryExists()
                FileUtils.cleanDirectory(outDir)

                val inJar = JarFile(ji.file)
                var count = 0
                // The jar is closed once its entries are copied, or when copying one throws.
                inJar.use { inJar.entries().iterator().forEach { entry ->
                    val outFile = outDir.resolveEntry(entry.name)
                    Logger.printCritical("entry ${entry.name}")
                    // The trigger is the first entry whose name contains that path. A later entry
                    // named MAAInterceptor.class in the same folder would overwrite the dumped
                    // file.
                    if (entry.name.contains("com/ca/android/app") && !maaInterceptorDumped) {
                        Logger.print("going to dump MAAInterceptor")
                        dumpOkHttpInterceptor(outDir.absolutePath, "com/ca/android/app/")
                        maaInterceptorDumped = true
                    }
                    // Directory entries write nothing and are not counted; parent folders are
                    // created from the file entries below them.
                    if (!entry.isDirectory) {
                        outFile.parentFile.ensureDirectoryExists()
                        inJar.getInputStream(entry).use { inputStream ->
                            outFile.outputStream().buffered().use { outputStream ->
                                if (entry.name.isInstrumentableClassFile()) {
                                    try {
                                        processClassStream(entry.name, inputStream, outputStream)
                                    } catch (e: Exception) {
                                        Logger.print("Can't process class ${entry.name} :: ${e.message}")
                                        logger.error("Can't process class ${entry.name}", e)
                                        throw e
                                    }
                                } else {
                                    inputStream.copyStream(outputStream)
                                }
                            }
                        }
                        count++
                    }
                } }
                logger.debug("  Entries copied: $count")
            } else {
                // NOTCHANGED jars fall through here and keep their earlier output.
                if (ji.status == REMOVED) {
                    logger.debug("  REMOVED")
                    if (outDir.exists()) {
                        FileUtils.forceDelete(outDir)
                    }
                }
            }
        }
    }

    private fun dumpOkHttpInterceptor(outputDir: String, path: String) {
        val directory = File(outputDir, path)
        directory.mkdirs()
        val outFileMaaInterceptor = File(directory.absolutePath, "MAAInterceptor.class")
        // The file is created at outputDir/path/MAAInterceptor.class and replaces any existing
        // file there.
        outFileMaaInterceptor.outputStream().buffered().use { outputStream ->
            val bytes = MAAInterceptorDump.dump()
            IOUtils.write(bytes, outputStream)
        }
    }

    private fun File.resolveEntry(name: String): File {
        val target = File(this, name)
        // Canonical paths resolve .. and symbolic links. Path.startsWith compares whole name
        // elements, so /out2/x does not count as inside /out.
        val basePath = canonicalFile.toPath()
        if (!target.canonicalFile.toPath().startsWith(basePath)) {
            throw IOException("Entry $name resolves outside of $path")
        }
        return target
    }

    private fun File.ensureDirectoryExists() {
        // mkdirs returns false for a directory that already exists, so an existing directory that
        // cannot be written throws.
        if ((isDirectory && canWrite()) || mkdirs()) return else throw IOException("Can't write or create $path")
    }

    // Walks up from file to this directory, collecting names, and joins them with "/"
    private fun File.normalizedRelativeFilePath(file: File): String {
        val parts = mutableListOf<String>()
        var current = file
        // The file must lie below this directory, with its path built from the same prefix; the
        // loop ends when File equality matches this.
        while (current != this) {
            parts.add(current.name)
            current = current.parentFile
        }
        // For example, this=/in and file=/in/a/b/C.class collect [C.class, b, a], which gives
        // a/b/C.class.
        return parts.asReversed().joinToString("/")
    }

    private fun String.isInstrumentableClassFile(): Boolean {
        // A pattern must match the whole relative path; a match excludes even .class files, which
        // are then copied unchanged.
        if (ignorePaths.any { it.matches(this) }) {
            logger.debug("Ignoring class $this")
            return false
        }
        // Lower-casing first means a name ending in .CLASS is also treated as a class.
        return toLowerCase().endsWith(".class")
    }

    private fun InputStream.copyStream(outputStream: OutputStream) {
        IOUtils.copy(this, outputStream)
    }

    private fun processClassStream(name: String, inputStream: InputStream, outputStream: OutputStream) {
        // The whole class is read into memory so the original bytes are still there if
        // instrumentation fails.
        var bytes = IOUtils.toByteArray(inputStream)
        // The flag is static and shared. It is cleared before each class so that a true value left
        // by the previous class cannot cause unmodified output to be kept.
        CaMaaInstrumentationVisitor.isModified = false
        try {
            val instrBytes = instrumenter.instrument(bytes)
            // When nothing was changed, the original bytes are written even though the
            // instrumenter returned some.
            if (CaMaaInstrumentationVisitor.isModified) {
                Logger.print("Instrumented $name successfully")
                bytes = instrBytes
            }
        } catch (e: Exception) {
            Logger.print("Instrumentation failed for $name :: ${e.message}")
            logger.error("Failed to instrument $name, using original contents", e)
        } catch (error: Error) {
            Logger.print("Instrumentation failed for $name :: $error")
        }
        IOUtils.write(bytes, outputStream)
    }
}
