/*
 * Runs each plugin job against a fresh ExampleHost copy of the example project and checks the
 * result on disk or in the class files. The helpers read output classes with ASM: node parses one,
 * calls lists every method call in it as text, and failure flattens an exception chain into one
 * string for message checks. No two tests share a host name, and so none share a folder. The tests
 * that transform follow evaluate, configure, compile and transform in that order.
 */
package com.ca.dxapm.sdk.gradle.host

import com.android.build.api.transform.Status
import com.android.build.gradle.BaseExtension
import java.io.File
import java.net.URLClassLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

/** One test a job, each through the plugin applied by the example's build.gradle in Gradle with AGP. */
class JobsTest {
    /**
     * Flags 0 keep code and debug information, so the returned tree has every method's
     * instructions.
     */
    private fun node(out: File, path: String) = ClassNode().also { ClassReader(File(out, path).readBytes()).accept(it, 0) }

    /**
     * Each call becomes its opcode, its owner, name and descriptor, and its interface flag. For
     * example, an INVOKESPECIAL gives '183 java/lang/Object.<init>()V false'.
     */
    private fun calls(node: ClassNode) = node.methods.flatMap { m ->
        m.instructions.filterIsInstance<MethodInsnNode>().map { "${it.opcode} ${it.owner}.${it.name}${it.desc} ${it.itf}" }
    }

    /**
     * assertThrows fails the test if the block returns normally. The whole cause chain is joined
     * with ' / ', so a message wrapped in an outer exception still matches contains.
     */
    private fun failure(block: () -> Unit) =
        generateSequence(assertThrows(Throwable::class.java, block)) { it.cause }.joinToString(" / ") { "${it.message}" }

    @Test
    fun applyCreatesTheExtensionAConfigTaskPerVariantAndTheTransform() {
        val project = ExampleHost("apply").evaluate().project
        assertTrue(project.extensions.findByName("cadxapmsdk") != null)
        for (variant in listOf("debug", "release")) {
            val task = project.tasks.getByName("CADxAPMSDKConfig-$variant")
            val preBuild = project.tasks.getByName("pre${variant.capitalize()}Build")
            // The config task must be a direct dependency of pre<Variant>Build; capitalize turns
            // debug into preDebugBuild.
            assertTrue(preBuild.taskDependencies.getDependencies(preBuild).contains(task))
        }
        assertEquals(listOf("CADxAPMTransformer"), project.extensions.getByType(BaseExtension::class.java).transforms.map { it.name })
    }

    @Test
    fun missingRuleFileIsExtractedAndAnExistingScriptKept() {
        val rules = File(ExampleHost("defaults").evaluate().dir, "cadxapmsdk")
        for (name in listOf("android.xml", "CaMDOInterceptor.js")) {
            // Evaluation alone writes both files into cadxapmsdk under the project folder, byte
            // for byte equal to the plugin's resources.
            assertArrayEquals(File("src/main/resources/$name").readBytes(), File(rules, name).readBytes())
        }

        val host = ExampleHost("defaults-script")
        val script = File(host.dir, "cadxapmsdk/CaMDOInterceptor.js").apply { parentFile.mkdirs() }
        // The script is written before evaluate, so it already exists when the plugin looks. It
        // must survive unchanged while the missing android.xml is still written.
        script.writeText("// the app's own")
        host.evaluate()
        assertEquals("// the app's own", script.readText())
        assertTrue(File(host.dir, "cadxapmsdk/android.xml").isFile)
    }

    @Test
    fun applyingToANonAppProjectFails() {
        // The host is not evaluated, so neither build.gradle nor any Android app plugin has been
        // applied when the plugin is applied by id.
        val project = ExampleHost("refusal").project
        assertTrue(failure { project.pluginManager.apply("com.ca.dxapm.sdk") }
            .contains("CA DX APM SDK plugin may only be applied to Android app projects"))
    }

    @Test
    fun configTaskCopiesPlistAndScriptAndCreatesTheLog() {
        val host = ExampleHost("config").evaluate()
        val conf = File(host.assets, "conf").apply { mkdirs() }
        File(conf, "stale_camdo.plist").writeText("from an earlier build")
        host.configure("debug")
        // The stale plist is gone, which shows the task clears conf before copying. Only the
        // example's plist remains, with the same text.
        assertEquals(listOf("example_camdo.plist"), conf.list()!!.toList())
        assertEquals(File(host.dir, "example_camdo.plist").readText(), File(conf, "example_camdo.plist").readText())
        assertTrue(File(host.assets, "CaMDOInterceptor.js").isFile)
        assertTrue(File(host.dir, "cadxapmsdk/logger.txt").isFile)

        // A variant's own plist, and assetsPath instead of the main assets folder.
        val plist = File(host.dir, "debug_camdo.plist").apply { writeText("debug") }
        // A per-variant block's plist wins over the top-level one and keeps its own file name.
        // assetsPath moves the copy out of src/main/assets.
        host.extension.variants.create("debug").plist = plist.path
        host.extension.assetsPath = File(host.dir, "assets").apply { mkdirs() }.path
        host.configure("debug")
        assertEquals("debug", File(host.dir, "assets/conf/debug_camdo.plist").readText())
    }

    @Test
    fun configTaskRefusesABadPlistOrAssetsPath() {
        val host = ExampleHost("config-errors").evaluate()
        val ext = host.extension
        val plist = ext.plist
        // Each bad value is tried alone: the plist is unset, then missing, then misnamed. It is
        // restored before assetsPath is tested, so a plist error cannot mask that check.
        ext.plist = null
        assertTrue(failure { host.configure("debug") }.contains("no plist is specified"))
        ext.plist = File(host.dir, "missing_camdo.plist").path
        assertTrue(failure { host.configure("debug") }.contains("file does not exists"))
        ext.plist = File(host.dir, "build.gradle").path
        assertTrue(failure { host.configure("debug") }.contains("should end with 'camdo.plist'"))
        ext.plist = plist
        ext.assetsPath = File(host.dir, "missing").path
        assertTrue(failure { host.configure("debug") }.contains("assets path doesnot exists"))
    }

    @Test
    fun disabledVariantCopiesNothingAndPassesEveryClassThrough() {
        val host = ExampleHost("variants").evaluate()
        host.configure("release")
        assertEquals(false, host.extension.variantStatusMap["release"])
        // Configuring release records it as disabled and copies no conf folder.
        assertFalse(File(host.assets, "conf").exists())

        val classes = host.compile()
        val out = host.transform("release", classes)
        // An empty map means every exploded output file equals its input. The jars are then
        // checked byte for byte, because changes skips jars.
        assertEquals(emptyMap<String, String>(), ExampleHost.changes(classes, out))
        assertTrue(File(out, "classes/com/example/app/MainActivity.class").isFile)
        for (jar in ExampleHost.libraryJars) assertArrayEquals(jar.readBytes(), File(out, jar.name).readBytes())
        // An incremental run copies what was added and deletes what was removed.
        val main = File(classes, "com/example/app/MainActivity.class")
        val added = File(classes, "com/example/other/Copy.class").also { main.copyTo(it) }
        main.delete()
        // The map reports Copy.class as added and the deleted MainActivity.class as removed, which
        // makes this an incremental run.
        host.transform("release", classes, mapOf(added to Status.ADDED, main to Status.REMOVED))
        assertArrayEquals(added.readBytes(), File(out, "classes/com/example/other/Copy.class").readBytes())
        assertFalse(File(out, "classes/com/example/app/MainActivity.class").exists())

        host.extension.disabledVariants = "^deb"
        // The pattern ^deb matches debug, which is then recorded as disabled as well.
        host.extension.variants.create("debug")
        host.configure("debug")
        assertEquals(false, host.extension.variantStatusMap["debug"])
    }

    @Test
    fun enabledVariantIsInstrumentedAndLoads() {
        val host = ExampleHost("instrument").evaluate()
        host.configure("debug")
        val classes = host.compile()
        // The transform leaves none of the library jars open.
        val jars = ExampleHost.libraryJars.map { it.canonicalFile }
        // This lists the process's open file descriptors, through Linux's /proc/self/fd, that
        // point at a library jar. Equal lists before and after show the transform closed every jar
        // it opened.
        val jarsOpen = { File("/proc/self/fd").listFiles()!!.map { it.canonicalFile }.filter { it in jars }.sorted() }
        val openBefore = jarsOpen()
        val out = host.transform("debug", classes)
        assertEquals(openBefore, jarsOpen())
        // Only these files differ. MainActivity, the OkHttp builder, Fragment, FragmentActivity
        // and the XWalk client are rewritten, and MAAInterceptor is new in the camdo-sdk output
        // folder.
        assertEquals(mapOf(
            "classes/com/example/app/MainActivity.class" to "instrumented",
            "okhttp-3.14.9/okhttp3/OkHttpClient\$Builder.class" to "instrumented",
            "support-v4-r7/android/support/v4/app/Fragment.class" to "instrumented",
            "support-v4-r7/android/support/v4/app/FragmentActivity.class" to "instrumented",
            "camdo-sdk/com/ca/android/app/CaMDOXWalkClient.class" to "instrumented",
            "camdo-sdk/com/ca/android/app/MAAInterceptor.class" to "added"), ExampleHost.changes(classes, out))

        val main = node(out, "classes/com/example/app/MainActivity.class")
        // The Activity rule replaces MainActivity's super class.
        assertEquals("com/ca/android/app/CaMDOActivity", main.superName)
        // The super onCreate call follows the new super class, openConnection becomes a static
        // hook call, and the List.add in open stays an interface call.
        assertTrue(calls(main).containsAll(listOf(
            "${Opcodes.INVOKESPECIAL} com/ca/android/app/CaMDOActivity.onCreate(Landroid/os/Bundle;)V false",
            "${Opcodes.INVOKESTATIC} com/ca/android/app/CaMDOHooks.openConnection(Ljava/net/URL;)Ljava/net/URLConnection; false",
            "${Opcodes.INVOKEINTERFACE} java/util/List.add(Ljava/lang/Object;)Z true")))
        // Renaming the original to org_build and adding a new build, as MethodDumps generates,
        // leaves both methods in the class.
        assertTrue(node(out, "okhttp-3.14.9/okhttp3/OkHttpClient\$Builder.class").methods.map { it.name }.containsAll(listOf("build", "org_build")))
        assertTrue(node(out, "support-v4-r7/android/support/v4/app/Fragment.class").methods.map { it.name }
            .containsAll(listOf("onResume", "org_onResume", "onPause", "org_onPause")))
        // After rewriting, onPageStarted's descriptor must name XWalkViewInternal as its first
        // parameter.
        assertEquals("(Lorg/xwalk/core/internal/XWalkViewInternal;Ljava/lang/String;)V",
            node(out, "camdo-sdk/com/ca/android/app/CaMDOXWalkClient.class").methods.single { it.name == "onPageStarted" }.desc)

        // The parent loader is null, so classes resolve only from the output folders and the
        // Android jar. Loading MainActivity with initialize true makes the JVM verify its
        // rewritten bytecode against those alone.
        val loader = URLClassLoader(listOf("classes", "camdo-sdk", "okhttp-3.14.9", "okio-1.17.2", "support-v4-r7")
            .map { File(out, it).toURI().toURL() }.plus(ExampleHost.androidJar.toURI().toURL()).toTypedArray(), null)
        Class.forName("com.example.app.MainActivity", true, loader)
    }

    @Test
    fun classThatCantBeRewrittenIsKeptAsItWas() {
        val host = ExampleHost("unresolved").evaluate()
        host.configure("debug")
        // Screen merges two types from a compile-only library, so its frames can't be computed;
        // by then the Activity rule has already changed its super class.
        val sources = File(host.dir, "compileOnly")
        val lib = File(sources, "com/example/lib").apply { mkdirs() }
        File(lib, "X.java").writeText("package com.example.lib; public class X { }")
        File(lib, "Y.java").writeText("package com.example.lib; public class Y { }")
        File(lib, "Screen.java").writeText("package com.example.lib; public class Screen extends android.app.Activity " +
            "{ Object pick(boolean b) { return b ? new X() : new Y(); } }")
        val classes = host.compile(sources)
        // Deleting X and Y leaves their types unresolvable when the transform computes Screen's
        // frames.
        listOf("X", "Y").forEach { File(classes, "com/example/lib/$it.class").delete() }
        val out = host.transform("debug", classes)
        // Screen's output equals its input, which shows the half-rewritten class was dropped and
        // the original kept.
        assertArrayEquals(File(classes, "com/example/lib/Screen.class").readBytes(),
            File(out, "classes/com/example/lib/Screen.class").readBytes())
    }

    @Test
    fun switchesCordovaAndIgnoredClasses() {
        val host = ExampleHost("switches").evaluate()
        host.configure("debug")
        host.extension.apply {
            disableHttp = true
            disableUI = true
            isCordova = 1
            // The pattern excludes MainActivity, and with HTTP and UI off, neither the OkHttp
            // builder nor Fragment may change.
            ignoreClasses = arrayOf("com/example/app/Main.*")
        }
        val classes = host.compile()
        val out = host.transform("debug", classes)
        // Only these four files differ, and MAAInterceptor is still added even though HTTP is off.
        assertEquals(setOf(
            "support-v4-r7/android/support/v4/app/FragmentActivity.class",
            "camdo-sdk/com/ca/android/app/CaMDOSystemWebViewClient.class",
            "camdo-sdk/com/ca/android/app/CaMDOXWalkClient.class",
            "camdo-sdk/com/ca/android/app/MAAInterceptor.class"), ExampleHost.changes(classes, out).keys)
        // isCordova set to 1 forces the Cordova case, so the web view client now extends Cordova's
        // SystemWebViewClient.
        assertEquals("org/apache/cordova/engine/SystemWebViewClient",
            node(out, "camdo-sdk/com/ca/android/app/CaMDOSystemWebViewClient.class").superName)

        // Left to the plugin (-1), a classpath entry named CordovaLib makes it a Cordova app.
        host.extension.isCordova = -1
        // The copy's folder is still named classes, so this run writes over the same out/classes,
        // while the input path now contains CordovaLib.
        host.transform("debug", File(host.dir, "CordovaLib/classes").also { classes.copyRecursively(it) })
        assertEquals("org/apache/cordova/engine/SystemWebViewClient",
            node(out, "camdo-sdk/com/ca/android/app/CaMDOSystemWebViewClient.class").superName)
    }

    @Test
    fun incrementalRunAppliesAddedChangedAndRemovedFiles() {
        val host = ExampleHost("incremental").evaluate()
        host.configure("debug")
        val classes = host.compile()
        // A full run comes first, so the incremental run below starts from complete output.
        val out = host.transform("debug", classes)

        val changes = File(host.dir, "changes")
        File(changes, "Added.java").apply { parentFile.mkdirs() }
            .writeText("package com.example.other; public class Added extends android.app.Activity { }")
        File(changes, "HomeFragment.java").writeText("package com.example.app; public class HomeFragment " +
            "extends android.support.v4.app.Fragment { public int changed() { return 1; } }")
        // Compiling into the same build/classes adds Added.class and overwrites
        // HomeFragment.class.
        host.compile(changes)
        val main = File(classes, "com/example/app/MainActivity.class").apply { delete() }
        host.transform("debug", classes, mapOf(
            File(classes, "com/example/other/Added.class") to Status.ADDED,
            File(classes, "com/example/app/HomeFragment.class") to Status.CHANGED,
            main to Status.REMOVED))

        // The added class still gets the Activity rule in an incremental run.
        assertEquals("com/ca/android/app/CaMDOActivity", node(out, "classes/com/example/other/Added.class").superName)
        assertTrue(node(out, "classes/com/example/app/HomeFragment.class").methods.any { it.name == "changed" })
        assertFalse(File(out, "classes/com/example/app/MainActivity.class").exists())
        // The interceptor added by the full run is still present after the incremental one.
        assertTrue(File(out, "camdo-sdk/com/ca/android/app/MAAInterceptor.class").isFile)
    }
}
