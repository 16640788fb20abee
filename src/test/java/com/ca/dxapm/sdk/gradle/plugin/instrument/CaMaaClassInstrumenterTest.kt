/*
 * Compiles three small classes and writes rules that swap A's super class com/x/Base for
 * com/x/MyBase and move its invoke-special calls from Base to MyBase. It then instruments A.class
 * in place and loads it in an isolated loader. The expected "mybase1" traces the rewritten run():
 * the list grows to size 1, super.run() now reaches MyBase.run(), which returns "my" + "base", and
 * the size 1 is appended.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.host.ExampleHost
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.net.URLClassLoader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CaMaaClassInstrumenterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun ruleChangedClassGetsTheNewSuperAndStillLoads() {
        val src = tmp.newFolder("src")
        File(src, "Base.java").writeText("package com.x; public class Base { public String run() { return \"base\"; } }")
        File(src, "MyBase.java").writeText("package com.x; public class MyBase extends Base { public String run() { return \"my\" + super.run(); } }")
        File(src, "A.java").writeText("""package com.x; public class A extends Base {
            private final java.util.List<String> list = new java.util.ArrayList<String>();
            public String run() { list.add("a"); return super.run() + list.size(); } }""")
        val classes = ExampleHost.javac(src, emptyList(), tmp.newFolder("classes"))
        val rules = tmp.newFile("android.xml")
        // Both rules are needed together: the class rule changes the declared super class, and the
        // regex rule redirects the super calls inside A.
        rules.writeText("""<rules><classReplacement id="com/x/Base"><to>com/x/MyBase</to></classReplacement>
            <regexReplacement><matcher>com/x/Base</matcher><pattern>invoke-special,com/x/Base</pattern>
            <ownerTo>com/x/MyBase</ownerTo></regexReplacement></rules>""")
        val parser = XmlParser().apply { parseXML(rules.path) }
        val config = InstrumentationConfig(listOf(classes.toURI().toURL()), false, false, false, false, false)

        val a = File(classes, "com/x/A.class")
        a.writeBytes(CaMaaClassInstrumenter(config, parser).instrument(a.readBytes()))

        // A null parent leaves only bootstrap classes, so Base, MyBase and A all come from the
        // classes folder.
        val loaded = URLClassLoader(arrayOf(classes.toURI().toURL()), null).loadClass("com.x.A")
        assertEquals("com.x.MyBase", loaded.superclass.name)
        assertEquals("mybase1", loaded.getMethod("run").invoke(loaded.getConstructor().newInstance()))
    }
}
