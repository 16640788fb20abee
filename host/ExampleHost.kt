/*
 * The host's part of an app build, which Gradle and the Android Gradle Plugin (AGP) do for a real
 * app: the example project is created with Gradle's ProjectBuilder, its build.gradle applied and
 * evaluated, the plugin's config tasks run, its classes compiled (AGP's javac step), and the
 * transform that the plugin registered called once per variant. The start (README) and the job
 * tests run through it. Paths are those Maven lays out under target/ (pom.xml).
 */
package com.ca.dxapm.sdk.gradle.host

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import java.io.File
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkerExecutor

class ExampleHost(name: String) {
    companion object {
        /**
         * This path is resolved once against the working directory, as are the relative example
         * and stubs/sdk paths, so the process must start in the folder that holds all three.
         */
        val target: File = File("target").absoluteFile
        private val libs = File(target, "libs")
        val androidJar = File(libs, "android-4.1.1.4.jar")
        val okhttpJars = listOf(File(libs, "okhttp-3.14.9.jar"), File(libs, "okio-1.17.2.jar"))

        /** The in-app SDK stand-in (stubs/sdk), built once into a jar. */
        val sdkJar: File by lazy {
            // The SDK sources compile against the Android jar alone. Because the value is lazy,
            // the first use of sdkJar, directly or through libraryJars, pays for both javac and
            // the packing.
            val classes = javac(File("stubs/sdk"), listOf(androidJar), File(target, "sdk/classes"))
            jar(classes, File(target, "sdk/camdo-sdk.jar"))
        }

        /** The app's libraries: the transform's jar inputs. */
        val libraryJars: List<File> by lazy { okhttpJars + File(libs, "support-v4-r7.jar") + sdkJar }

        /**
         * Every .java file under sources is compiled in one run of the JDK's system compiler. A
         * non-zero return code ends in an IllegalStateException from check, so a compile error
         * stops the host or test at once.
         */
        fun javac(sources: File, classpath: List<File>, out: File): File {
            val files = sources.walk().filter { it.extension == "java" }.map { it.path }.toList()
            val rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
                "-cp", classpath.joinToString(File.pathSeparator), "-d", out.path, *files.toTypedArray())
            check(rc == 0) { "javac failed on $sources" }
            return out
        }

        private fun jar(classes: File, jar: File): File {
            JarOutputStream(jar.outputStream()).use { out ->
                classes.walk().filter { it.isFile }.forEach {
                    // Only files get entries, each named relative to classes with '/' separators
                    // on every platform; no manifest is written.
                    out.putNextEntry(ZipEntry(it.relativeTo(classes).invariantSeparatorsPath))
                    it.inputStream().use { input -> input.copyTo(out) }
                }
            }
            return jar
        }

        /** Bytes of every class a transform read, keyed "<input name>/<path>" like the output. */
        private fun inputBytes(classes: File): Map<String, ByteArray> {
            // Directory entries are keyed under classes/ because compile always writes to
            // build/classes and Content names a directory input by its folder. Jar entries use the
            // jar's name without .jar, as Content does for jars.
            val bytes = classes.walk().filter { it.isFile }
                .associate { "classes/" + it.relativeTo(classes).invariantSeparatorsPath to it.readBytes() }
            return bytes + libraryJars.flatMap { file ->
                JarFile(file).use { jar ->
                    jar.entries().toList().filter { !it.isDirectory }
                        .map { "${file.nameWithoutExtension}/${it.name}" to jar.getInputStream(it).readBytes() }
                }
            }
        }

        /** Output files that differ from the transform's input ("instrumented") or have none ("added"). */
        fun changes(classes: File, out: File): Map<String, String> {
            val inputs = inputBytes(classes)
            // Jar files in the output are skipped, so only exploded entries are compared, each
            // keyed by its path under out. For example,
            // out/okhttp-3.14.9/okhttp3/OkHttpClient$Builder.class is looked up as
            // okhttp-3.14.9/okhttp3/OkHttpClient$Builder.class.
            return out.walk().filter { it.isFile && it.extension != "jar" }.mapNotNull {
                val key = it.relativeTo(out).invariantSeparatorsPath
                val input = inputs[key]
                // A file with identical bytes maps to null and is dropped by mapNotNull, so an
                // empty result means every exploded output file equals its input. Inputs missing
                // from the output are not reported.
                when {
                    input == null -> key to "added"
                    !input.contentEquals(it.readBytes()) -> key to "instrumented"
                    else -> null
                }
            }.toMap()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            var status = 0
            try {
                val host = ExampleHost("example")
                host.evaluate()
                val classes = host.compile()
                for (variant in listOf("debug", "release")) {
                    FileUtils.deleteDirectory(host.assets) // so that it shows what this variant's task copied
                    host.configure(variant)
                    val out = host.transform(variant, classes)
                    // Only an explicit false prints disabled; a variant absent from the map reads
                    // as enabled.
                    val enabled = host.extension.variantStatusMap[variant]
                    println("== $variant: CA DX APM SDK ${if (enabled == false) "disabled" else "enabled"}")
                    println("   copied to assets: " + host.assets.walk().filter { it.isFile }.joinToString { it.relativeTo(host.dir).path })
                    val changes = changes(classes, out)
                    changes.forEach { (path, change) -> println("   $change: $path") }
                    if (changes.isEmpty()) println("   every class passed through unchanged")
                    println("   output: ${out.relativeTo(target.parentFile)}")
                }
            } catch (e: Throwable) {
                // Catching Throwable means errors as well as exceptions set status 1 and still
                // reach exitProcess.
                e.printStackTrace()
                status = 1
            }
            // ProjectBuilder leaves non-daemon threads behind.
            exitProcess(status)
        }
    }

    /** The copy of example/ this host builds. */
    val dir = File(target, "runs/$name")
    val assets = File(dir, "src/main/assets")
    val project: Project

    /**
     * The init block wipes this name's earlier run, so a repeated name starts fresh. It writes
     * local.properties before building the project so that AGP finds the Android SDK under
     * target/android-sdk, and it keeps Gradle's user home under target.
     */
    init {
        FileUtils.deleteDirectory(dir)
        FileUtils.copyDirectory(File("example"), dir)
        File(dir, "local.properties").writeText("sdk.dir=" + File(target, "android-sdk").path + "\n")
        project = ProjectBuilder.builder().withName("example").withProjectDir(dir)
            .withGradleUserHomeDir(File(target, "gradle-home")).build()
    }

    /**
     * The extension is looked up on each access, so this getter throws until the plugin has been
     * applied, which evaluate does through build.gradle.
     */
    val extension: CADxAPMExtension get() = project.extensions.getByType(CADxAPMExtension::class.java)

    /** Applies build.gradle, as Gradle does, and lets AGP create the variants. */
    fun evaluate(): ExampleHost {
        // The path resolves against the project folder, so the copy's build.gradle is the one
        // applied. Returning this lets callers chain evaluate() after the constructor.
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).evaluate()
        return this
    }

    /**
     * The task's actions run directly and in order, with no dependencies and no up-to-date check;
     * getByName throws if the variant has no such task.
     */
    fun configure(variant: String) {
        val task = project.tasks.getByName("CADxAPMSDKConfig-$variant")
        task.actions.forEach { it.execute(task) }
    }

    /**
     * Output always goes to build/classes, so repeated calls overlay earlier classes and the
     * directory input keeps the name classes.
     */
    fun compile(sources: File = File(dir, "src/main/java")): File =
        javac(sources, listOf(androidJar) + libraryJars, File(dir, "build/classes"))

    /** Runs the registered transform over the classes and library jars, output in build/transforms/<variant>. */
    fun transform(variant: String, classes: File, changedFiles: Map<File, Status>? = null): File {
        // The output folder is not cleared here, so a later run of the same variant writes over
        // what an earlier run left.
        val out = File(dir, "build/transforms/$variant")
        // Any map, even an empty one, makes the run incremental; null makes it a full run.
        val incremental = changedFiles != null
        val input = object : TransformInput {
            override fun getDirectoryInputs() =
                listOf<DirectoryInput>(Dir(classes, changedFiles ?: emptyMap()))
            override fun getJarInputs() =
                libraryJars.map<File, JarInput> { Jar(it, if (incremental) Status.NOTCHANGED else Status.ADDED) }
        }
        // single throws unless exactly one registered transform has this name.
        val transform = project.extensions.getByType(BaseExtension::class.java).transforms
            .single { it.name == "CADxAPMTransformer" }
        transform.transform(TransformInvocationBuilder(HostContext(variant)).addInputs(listOf(input))
            .addOutputProvider(Output(out)).setIncrementalMode(incremental).build())
        return out
    }

    private open class Content(private val file: File, private val scope: QualifiedContent.Scope) : QualifiedContent {
        override fun getName() = if (file.extension == "jar") file.nameWithoutExtension else file.name
        override fun getFile() = file
        override fun getContentTypes() =
            mutableSetOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
        override fun getScopes() = mutableSetOf(scope)
    }

    private class Dir(file: File, private val changed: Map<File, Status>) :
        Content(file, QualifiedContent.Scope.PROJECT), DirectoryInput {
        override fun getChangedFiles() = changed
    }

    private class Jar(file: File, private val status: Status) :
        Content(file, QualifiedContent.Scope.EXTERNAL_LIBRARIES), JarInput {
        override fun getStatus() = status
    }

    private class Output(private val root: File) : TransformOutputProvider {
        override fun deleteAll() = FileUtils.deleteDirectory(root)
        /**
         * Types and scopes are ignored, so the name and format alone pick the path. For example,
         * okhttp-3.14.9 as JAR gives out/okhttp-3.14.9.jar, and as DIRECTORY gives
         * out/okhttp-3.14.9.
         */
        override fun getContentLocation(name: String, types: MutableSet<QualifiedContent.ContentType>,
                                        scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
            File(root, if (format == Format.JAR) "$name.jar" else name)
    }

    /**
     * HostContext is an inner class so it can reach project and dir; every variant shares
     * build/tmp, and no worker executor is offered.
     */
    private inner class HostContext(private val variant: String) : Context {
        override fun getLogging() = project.logging
        override fun getTemporaryDir() = File(dir, "build/tmp")
        override fun getPath() = ":transformClassesWithCADxAPMTransformerFor$variant"
        override fun getProjectName() = project.name
        override fun getVariantName() = variant
        override fun getWorkerExecutor(): WorkerExecutor? = null
    }
}
