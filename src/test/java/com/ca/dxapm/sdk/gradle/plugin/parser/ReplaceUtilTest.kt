/*
 * Drives ReplaceUtil's static matchers with rules built in memory instead of parsed from XML. Each
 * matcher takes the rule list plus the class or call being visited. The method matchers return a
 * MethodDetails with the opcode, owner, name and descriptor to emit, which text() flattens into
 * one string for comparison. A call that matches no rule comes back unchanged, while the class and
 * special matchers return null when nothing applies.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaInstrumentationVisitor
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil.Companion.checkFileSkip
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil.Companion.processClassReplacements
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil.Companion.processRegExReplacement
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil.Companion.processSpecialReplacement
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil.Companion.processMethodReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL

class ReplaceUtilTest {
    private fun rule(init: ReplacementElement.() -> Unit) = ReplacementElement().apply(init)

    private fun MethodDetails.text() = "$opcodeInfo $owner.$name$desc"

    @Test
    fun classReplacementMatchesTheWholeNameWithCase() {
        // The empty first rule must be passed over without error; matching is exact and
        // case-sensitive, so "a/base" and "a/Base2" give null.
        val rules = listOf(rule { }, rule { replaceFrom = "a/Base"; replaceTo = "a/MyBase" })
        assertEquals("a/MyBase", processClassReplacements(rules, "a/Base"))
        assertNull(processClassReplacements(rules, "a/base"))
        assertNull(processClassReplacements(rules, "a/Base2"))
    }

    @Test
    fun methodReplacementTakesTheOpcodeFromMethodTo() {
        val r = rule {
            ownerFrom = "a/O"; replaceFrom = "get"; descFrom = "()V"
            ownerTo = "a/P"; replaceTo = "get2"; descTo = "(La/O;)V"; methodTo = "invoke-static"
        }
        // isModified is a static flag on the visitor, so it is reset first to show that this call
        // is what set it.
        CaMaaInstrumentationVisitor.isModified = false
        assertEquals("$INVOKESTATIC a/P.get2(La/O;)V", processMethodReplacement(listOf(r), INVOKEVIRTUAL, "a/O", "get", "()V")!!.text())
        assertTrue(CaMaaInstrumentationVisitor.isModified)
        // An unknown methodTo keeps the caller's opcode, here INVOKEVIRTUAL, while owner, name and
        // descriptor are still replaced.
        r.methodTo = "invoke-nothing"
        assertEquals("$INVOKEVIRTUAL a/P.get2(La/O;)V", processMethodReplacement(listOf(r), INVOKEVIRTUAL, "a/O", "get", "()V")!!.text())
        // Owner, name and descriptor must all match; otherwise the call comes back as it was.
        assertEquals("$INVOKEVIRTUAL a/O.get(I)V", processMethodReplacement(listOf(r), INVOKEVIRTUAL, "a/O", "get", "(I)V")!!.text())
    }

    @Test
    fun regexReplacementNeedsTheSuperClassAndTheOpcode() {
        // The empty first pattern must be tolerated; the second pairs an opcode name with the call
        // owner.
        val rules = listOf(rule { matcher = "a/Base"; patterns = listOf("", "invoke-special,a/Base"); ownerTo = "a/MyBase" })
        // The last argument is the visited class's super class; "A/BASE" still matches the matcher
        // "a/Base", so that check ignores case.
        assertEquals("$INVOKESPECIAL a/MyBase.m()V", processRegExReplacement(rules, INVOKESPECIAL, "a/Base", "m", "()V", "A/BASE")!!.text())
        // The opcode is invoke-virtual rather than invoke-special, so the call is returned as it
        // was.
        assertEquals("$INVOKEVIRTUAL a/Base.m()V", processRegExReplacement(rules, INVOKEVIRTUAL, "a/Base", "m", "()V", "a/Base")!!.text())
        // The super class does not match, so the call is left alone even though opcode and owner
        // fit.
        assertEquals("$INVOKESPECIAL a/Base.m()V", processRegExReplacement(rules, INVOKESPECIAL, "a/Base", "m", "()V", "a/Other")!!.text())
    }

    @Test
    fun specialReplacementRewritesOwnerAndDescriptor() {
        val rules = listOf(
            rule { patterns = listOf("x/IStub_A"); replaceTo = "y/A" },
            rule { matcher = "any"; patterns = listOf("x/IStub_B"); replaceTo = "y/B" })
        // Only the A stub is rewritten, in both the owner and the descriptor; the B rule, which
        // also sets matcher, leaves Lx/IStub_B; untouched.
        val d = processSpecialReplacement(rules, "x/IStub_A", "(Lx/IStub_A;Lx/IStub_B;)V")!!
        assertEquals("y/A (Ly/A;Lx/IStub_B;)V", "${d.owner} ${d.desc}")
        // An owner that matches no rule does not stop the descriptor from being rewritten.
        assertEquals("(Ly/A;)V", processSpecialReplacement(rules, "", "(Lx/IStub_A;)V")!!.desc)
        // When neither owner nor descriptor holds a stub, the result is null rather than unchanged
        // details.
        assertNull(processSpecialReplacement(rules, "java/lang/Object", "()V"))
    }

    @Test
    fun skipFileMatchesAnyFragmentOfAnyRule() {
        // skipFiles is a comma-separated list of fragments, and a name matches if it contains any
        // of them anywhere: "a/SkipMe" matches on "Skip".
        val rules = listOf(rule { }, rule { skipFiles = "Skip,com/x/" })
        assertTrue(checkFileSkip(rules, "com/x/A"))
        assertTrue(checkFileSkip(rules, "a/SkipMe"))
        assertFalse(checkFileSkip(rules, "a/B"))
    }
}
