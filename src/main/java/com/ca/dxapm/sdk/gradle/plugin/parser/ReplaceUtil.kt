/*
 * Rewrites class names and method-call instructions from lists of ReplacementElement rules. Each
 * method scans its list in order, starts from the original call data, and swaps owner, name,
 * descriptor or opcode where a rule matches. Exceptions raised inside the scans are caught and
 * logged through Logger.print rather than thrown. Each method-call rewrite also sets the shared
 * static flag CaMaaInstrumentationVisitor.isModified to true, and nothing here resets it.
 * getOpcodeFromName turns a rule's text, such as "invoke-static", into an ASM opcode for the other
 * methods.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaInstrumentationVisitor
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import org.objectweb.asm.Opcodes

/**
 * Utility class for replacing classes, methods
 */
class ReplaceUtil {
    companion object {
        /**
         * Returns replaceTo of the first rule whose replaceFrom equals className exactly, case
         * included, or null when none matches or an exception is logged.
         */
        fun processClassReplacements(classReplacementList: List<ReplacementElement>, className: String): String? {
            var replacedString: String? = null
            try {
                for (replace in classReplacementList) {
                    if (replace.replaceFrom != null && replace.replaceFrom!!.equals(className, ignoreCase = false)) {
                        replacedString = replace.replaceTo
                        break
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while class replacement $className :: " + e.message)
            }
            return replacedString
        }

        /**
         * Each rule's skipFiles is a comma-separated list of substrings, and the class is skipped
         * if any entry occurs anywhere in className. For example, "Test,Mock" skips
         * "com/app/MockRunner". Every rule is checked, with no early exit.
         */
        fun checkFileSkip(methodReplacementList: List<ReplacementElement>, className: String): Boolean {
            var fileToBeSkipped = false
            try {
                for (replace in methodReplacementList) {
                    if (replace.skipFiles != null) {
                        for (fileToSkip in replace.skipFiles.split(",")) {
                            if (className.contains(fileToSkip)) {
                                fileToBeSkipped = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while checking file skiping $className :: " + e.message)
            }
            return fileToBeSkipped
        }

        /**
         * Starts from the call unchanged. The first rule matching owner, name and descriptor
         * exactly replaces all three, and the opcode too when methodTo names a known call kind.
         * Without a match the unchanged copy is still returned, so a completed call never returns
         * null.
         */
        fun processMethodReplacement(methodReplacementList: List<ReplacementElement>, opcode: Int?, owner: String?, name: String?, desc: String?): MethodDetails? {
            val methodDetails = MethodDetails()
            methodDetails.opcodeInfo = opcode!!
            methodDetails.owner = owner!!
            methodDetails.name = name!!
            methodDetails.desc = desc!!
            Logger.print("Method replacement $opcode :: $owner :: $name :: $desc")

            try {

                for (replace in methodReplacementList) {

                    if (owner == replace.ownerFrom &&
                        name == replace.replaceFrom &&
                        desc == replace.descFrom) {

                        methodDetails.owner = replace.ownerTo
                        methodDetails.desc = replace.descTo
                        methodDetails.name = replace.replaceTo
                        // A blank or unrecognised methodTo, such as "invoke-interface", maps to
                        // -1, so the original opcode is kept.
                        if (replace.methodTo.isNotEmpty() && getOpcodeFromName(replace.methodTo) != -1) {
                            val newOpcode = getOpcodeFromName(replace.methodTo)
                            methodDetails.opcodeInfo = newOpcode
                        } else {
                            methodDetails.opcodeInfo = opcode
                        }
                        CaMaaInstrumentationVisitor.isModified = true
                        break
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while method replacement :: " + e.message)
            }

            return methodDetails
        }

        /**
         * Only the owner can change here; name, descriptor and opcode come back as given.
         */
        fun processRegExReplacement(regexReplacementList: List<ReplacementElement>, opcode: Int, owner: String, name: String, desc: String, superClass: String): MethodDetails? {
            Logger.print("Replacing REGEX replacement :: $opcode :: $owner :: $name :: $desc")
            val methodDetails = MethodDetails()
            methodDetails.opcodeInfo = opcode
            methodDetails.owner = owner
            methodDetails.name = name
            methodDetails.desc = desc

            try {

                for (replace in regexReplacementList) {

                    // A rule with a null matcher applies to every class; otherwise the superclass
                    // must equal the matcher, ignoring case.
                    if (replace.matcher != null && !replace.matcher!!.equals(superClass, ignoreCase = true)) {
                        continue
                    }

                    for (pattern in replace.patterns) {
                        if (pattern.isNotEmpty()) {
                            // A pattern reads "opcode-name,owner". For example,
                            // "invoke-static,a/b/C" matches an INVOKESTATIC call on a/b/C, and any
                            // further fields are ignored.
                            val values = pattern.split(',')
                            if (values.size >= 2) {
                                val opcodeFrom = getOpcodeFromName(values[0])

                                if ((opcodeFrom == opcode) && owner.equals(values[1], ignoreCase = true)) {
                                    Logger.print("Instrumenting REGEX :: $opcodeFrom -- $owner")
                                    methodDetails.owner = replace.ownerTo
                                    CaMaaInstrumentationVisitor.isModified = true
                                    // This break leaves only the pattern loop, so a later matching
                                    // rule can overwrite the owner, while matching always compares
                                    // the original owner.
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while instrumenting REGEX :: " + e.message)
            }

            return methodDetails
        }

        /**
         * Rewrites owner and descriptor by plain substring replacement, using only rules without a
         * matcher. Returns null when no pattern occurs in either, so callers can tell that nothing
         * changed.
         */
        fun processSpecialReplacement(specialReplacementList: List<ReplacementElement>, owner: String?, desc: String): MethodDetails? {

            var ownerTmp: String? = null
            var descTmp: String? = null
            var methodDetails: MethodDetails? = null

            try {
                Logger.print("Instrumenting special REGEX :: $owner :: $desc")
                for (replace in specialReplacementList) {

                    if (replace.matcher == null) {
                        for (pattern in replace.patterns) {
                            // The test uses the original owner, but the replacement applies to the
                            // already rewritten text, so patterns chain. With patterns "a/" then
                            // "b/" and replaceTo "z/", "a/b/C" becomes "z/b/C" and then "z/z/C".
                            if (owner != null && owner.contains(pattern)) {
                                if (ownerTmp == null) {
                                    ownerTmp = owner
                                }
                                ownerTmp = ownerTmp.replace(pattern, replace.replaceTo)
                            }

                            if (desc.contains(pattern)) {
                                if (descTmp == null) {
                                    descTmp = desc
                                }
                                descTmp = descTmp.replace(pattern, replace.replaceTo)
                            }
                        }
                    }
                }

                if (ownerTmp != null || descTmp != null) {
                    methodDetails = MethodDetails()
                    // Fields that were not rewritten keep their original values, while opcode and
                    // name stay at the MethodDetails defaults.
                    methodDetails.owner = owner!!
                    methodDetails.desc = desc

                    if (ownerTmp != null) {
                        methodDetails.owner = ownerTmp
                    }
                    if (descTmp != null) {
                        methodDetails.desc = descTmp
                    }
                    CaMaaInstrumentationVisitor.isModified = true
                }
            } catch (e: Exception) {
                Logger.print("Exception while special instrumentation :: " + e.message)
            }

            return methodDetails

        }

        /**
         * Maps a rule's call-kind text to an ASM opcode. "invoke-direct" is treated the same as
         * "invoke-special", and any other text gives -1.
         */
        fun getOpcodeFromName(name: String): Int {
            return when (name) {
                "invoke-special" -> Opcodes.INVOKESPECIAL
                "invoke-direct" -> Opcodes.INVOKESPECIAL
                "invoke-static" -> Opcodes.INVOKESTATIC
                "invoke-virtual" -> Opcodes.INVOKEVIRTUAL
                else -> -1
            }
        }
    }
}
