package com.ca.dxapm.sdk.gradle.plugin.dumps

import com.ca.dxapm.sdk.gradle.host.ExampleHost
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaClassInstrumenter
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.util.jar.JarFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The methods and the interceptor the plugin generates, loaded and run against the real libraries. */
class DumpsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The path is relative, so these tests only find the rules when run with the module folder as
     * working directory.
     */
    private val parser = XmlParser().apply { parseXML("src/main/resources/android.xml") }

    // Instruments one class of a library jar into a folder that comes first in the returned loader.
    private fun loaderWith(jar: File, className: String, classpath: List<File>): ClassLoader {
        val dir = tmp.newFolder()
        // URLClassLoader searches its URLs in order, so the instrumented class in the first folder
        // shadows the original in the jar.
        val urls = (listOf(dir, jar, ExampleHost.sdkJar) + classpath).map { it.toURI().toURL() }
        val config = InstrumentationConfig(urls, false, false, false, false, false)
        val bytes = JarFile(jar).use { it.getInputStream(it.getJarEntry("$className.class")).readBytes() }
        File(dir, "$className.class").apply { parentFile.mkdirs() }.writeBytes(CaMaaClassInstrumenter(config, parser).instrument(bytes))
        // The generated interceptor class goes into the same first folder as the instrumented
        // builder.
        File(dir, "${MAAInterceptorDump.NAME}.class").apply { parentFile.mkdirs() }.writeBytes(MAAInterceptorDump.dump())
        // The platform loader as parent hides the test's own classpath. CaMDOHooks and the library
        // classes then load only once, from these URLs.
        return URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader())
    }

    /**
     * EVENTS must be read through the same loader. A copy of CaMDOHooks from another loader is a
     * separate class with its own list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun events(loader: ClassLoader) =
        loader.loadClass("com.ca.android.app.CaMDOHooks").getField("EVENTS").get(null) as List<String>

    @Test
    fun okHttpClientReportsEachCallThroughTheInterceptor() {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ping") { exchange ->
            exchange.sendResponseHeaders(201, 4)
            exchange.responseBody.use { it.write("pong".toByteArray()) }
        }
        server.start()
        try {
            val loader = loaderWith(ExampleHost.okhttpJars[0], "okhttp3/OkHttpClient\$Builder", ExampleHost.okhttpJars)
            val builder = loader.loadClass("okhttp3.OkHttpClient\$Builder").getConstructor().newInstance()
            val client = builder.javaClass.getMethod("build").invoke(builder)
            val requestBuilder = loader.loadClass("okhttp3.Request\$Builder").getConstructor().newInstance()
            requestBuilder.javaClass.getMethod("url", String::class.java).invoke(requestBuilder, "http://127.0.0.1:${server.address.port}/ping")
            val request = requestBuilder.javaClass.getMethod("build").invoke(requestBuilder)
            val call = client.javaClass.getMethod("newCall", request.javaClass).invoke(client, request)
            val response = loader.loadClass("okhttp3.Call").getMethod("execute").invoke(call) as AutoCloseable
            response.close()

            val event = events(loader).single().split(" ")
            assertEquals(listOf("okhttp", "http://127.0.0.1:${server.address.port}/ping", "201"), event.take(3))
            // A GET without a body gives a request length of 0.
            assertEquals(listOf("0", "4"), event.takeLast(2))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fragmentReportsResumeAndPauseAfterTheOriginals() {
        // single() fails the test if there is no support-v4 jar, or more than one.
        val support = ExampleHost.libraryJars.single { it.name.startsWith("support-v4") }
        // The Android jar supplies the framework types that Fragment refers to.
        val loader = loaderWith(support, "android/support/v4/app/Fragment", listOf(ExampleHost.androidJar))
        val fragment = loader.loadClass("android.support.v4.app.Fragment").getConstructor().newInstance()
        fragment.javaClass.getMethod("onResume").invoke(fragment)
        fragment.javaClass.getMethod("onPause").invoke(fragment)
        assertEquals(listOf("resume android.support.v4.app.Fragment", "pause android.support.v4.app.Fragment"), events(loader))
        // The originals ran: they mark the fragment as called.
        assertTrue(fragment.javaClass.getDeclaredField("mCalled").apply { isAccessible = true }.getBoolean(fragment))
    }
}
