/*
 * Parses a file holding one rule of each kind and checks where every element lands: the id
 * attribute in replaceFrom, to in replaceTo, repeated pattern elements in patterns in file order,
 * and skipFile as its raw comma-separated text. Special replacements come from
 * Constants.stubsArray instead of the file, with each stub as its own replaceFrom and sole
 * pattern. A failed parse must clear every list.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class XmlParserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun readsEachRuleKindAndTheStubList() {
        val file = tmp.newFile("android.xml")
        file.writeText("""<rules>
            <classReplacement id="a/Base"><to>a/MyBase</to></classReplacement>
            <methodReplacement id="get"><to>get2</to><ownerFrom>a/O</ownerFrom><ownerTo>a/P</ownerTo>
                <descFrom>()V</descFrom><descTo>(La/O;)V</descTo><methodTo>invoke-static</methodTo>
                <skipFile>Skip,Other</skipFile></methodReplacement>
            <regexReplacement><matcher>a/Base</matcher><pattern>invoke-special,a/Base</pattern>
                <pattern>invoke-virtual,a/Base</pattern><ownerTo>a/MyBase</ownerTo></regexReplacement>
            </rules>""")
        val parser = XmlParser()
        assertTrue(parser.parseXML(file.path))

        val cls = parser.getClassReplacementList().single()
        assertEquals(listOf("a/Base", "a/MyBase"), listOf(cls.replaceFrom, cls.replaceTo))
        // An element that a rule lacks stays null instead of becoming an empty string.
        assertNull(cls.skipFiles)
        val m = parser.getMethodReplacementList().single()
        assertEquals(listOf("get", "get2", "a/O", "a/P", "()V", "(La/O;)V", "invoke-static", "Skip,Other"),
            listOf(m.replaceFrom, m.replaceTo, m.ownerFrom, m.ownerTo, m.descFrom, m.descTo, m.methodTo, m.skipFiles))
        assertNull(m.matcher)
        val r = parser.getRegExReplacementList().single()
        assertEquals(listOf("a/Base", "a/MyBase"), listOf(r.matcher, r.ownerTo))
        assertEquals(listOf("invoke-special,a/Base", "invoke-virtual,a/Base"), r.patterns)

        // MAAStub names no framework class, so it is the one stub left out.
        val special = parser.getSpecialReplacementList()
        assertEquals(Constants.stubsArray.size - 1, special.size)
        val view = special.single { it.replaceFrom.endsWith("/IStub_XWalkViewInternal") }
        assertEquals("org/xwalk/core/internal/XWalkViewInternal", view.replaceTo)
        assertEquals(listOf(view.replaceFrom), view.patterns)
        assertNull(view.matcher)

        // A missing file gives false and leaves no rules of the earlier file.
        assertFalse(parser.parseXML(file.path + ".missing"))
        // The special list is empty as well, so it is rebuilt only when a parse succeeds.
        assertTrue(parser.getClassReplacementList().isEmpty() && parser.getSpecialReplacementList().isEmpty())
    }
}
