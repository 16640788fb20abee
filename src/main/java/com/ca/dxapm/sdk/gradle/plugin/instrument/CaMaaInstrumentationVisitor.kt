/*
 * Rewrites class bytecode with ASM as each class passes through. visit chooses a mode and may swap
 * the superclass. visitMethod may rename a method or change its descriptor, and wraps each method
 * body in an inner AdviceAdapter that rewrites call instructions. visitEnd then appends generated
 * methods. The mode flag stubReplacement, originalClassName, originalSuperClassName and
 * skipTheFile are set in visit and read by the later callbacks, so visit must run first, as ASM's
 * call order ensures. Rules come from the XmlParser lists through ReplaceUtil, and
 * visitedClassName and isModified sit in the companion object, shared by all instances.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.dumps.MethodDumps
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.MethodDetails
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

/**
 * classVisitor is both the delegate and a kept field, so visitEnd can write generated methods
 * straight into the next visitor.
 */
class CaMaaInstrumentationVisitor(private val classVisitor: ClassVisitor, private val config : InstrumentationConfig,
private val xmlParser: XmlParser
) :  ClassVisitor(ASM_API_VERSION, classVisitor), Opcodes {

    var canDisplay:Boolean = false

    /**
     * Set in visit for classes whose name contains the stub package path; when true, methods and
     * calls use only special replacements instead of renames, regex and method rules.
     */
    var stubReplacement: Boolean = false

    //Original name of the visited class
    var originalClassName: String = ""

    //Original super class name of the visited class
    var originalSuperClassName: String = ""

    companion object {
        private const val ASM_API_VERSION = Opcodes.ASM7
        /**
         * Written on every visit, so it holds the class most recently visited by any instance.
         */
        var visitedClassName: String = ""

        /**
         * Set true by any rewrite in any instance; nothing in this class sets it back to false.
         */
        var isModified = false

    }

    /**
     * Result of ReplaceUtil.checkFileSkip for this class against the method replacement list; when
     * true, calls get only regex replacements.
     */
    var skipTheFile = false

    private val logger = Logging.getLogger(CaMaaInstrumentationVisitor::class.java)

    /*
       Visit a class and trigger MethodVisitor.visit to do visitMethodInsn
    */

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String,
        interfaces: Array<out String>?
    ) {
        // Starts as the real superclass and changes only when a Cordova or XML rule applies; this
        // value is what goes downstream.
        var changedSuperClassName = superName
        visitedClassName = className
        originalClassName = className
        // Kept as read so the regex rules in the method visitor match the real superclass even
        // after it is replaced.
        originalSuperClassName = superName
        Logger.print("Instrumenting class $className")
        if (config.logVisits) {
            logger.debug("VISITING CLASS $className")
            logger.debug("  signature: $signature superName: $superName interfaces: ${interfaces?.joinToString()}")
        }
        //Check if application is cordova
        if(config.isCordova) {
            //check if class is CaMDOSystemWebViewClient
            if (className.contains("com/ca/android/app/CaMDOSystemWebViewClient")) {
                try {
                    Logger.print("Processing CaMDOSystemWebViewClient. Changing super class")
                    // In a Cordova build the helper WebView client is re-parented onto Cordova's
                    // SystemWebViewClient, and later superclass rules are not applied to it since
                    // it is not in stub mode only if no rule matches below.
                    changedSuperClassName = "org/apache/cordova/engine/SystemWebViewClient"
                    isModified = true
                    Logger.print("Instrumenting super class:: ${className} :: new super :: ${changedSuperClassName}")
                } catch (e: Exception) {
                    Logger.printCritical("Skipping Processing of CaMDOSystemWebViewClient, since this is not a cordova app $e")
                }
            } else if (className.contains("com/ca/android/app")) {
                // Any other class under the stub package path switches to stub mode, in Cordova
                // and non-Cordova builds alike.
                Logger.print("Processing stub instrumentation")
                stubReplacement = true
            }
        }
        else{
            //Checking for explicit stub classes
            if (className.contains("com/ca/android/app")) {
                Logger.print("Processing stub instrumentation")
                stubReplacement = true
            }
        }
        // Superclass rules run for non-stub classes and, as the one exception, for stub classes
        // extending the Crosswalk bitmap callback stub; a non-null result from the class
        // replacement list becomes the new superclass.
        if(!stubReplacement || superName.contains("com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal")){
            //Checking for super class instrumentation
            val updatedSuperClassName = ReplaceUtil.processClassReplacements(xmlParser.getClassReplacementList(), superName)
            //Checking for super class instrumentation
            if (updatedSuperClassName != null) {
                changedSuperClassName = updatedSuperClassName
                isModified = true
                Logger.print("Instrumenting super class:: ${className} :: new super :: ${changedSuperClassName}")
            }
        }

        // Computed for every class after the mode is chosen.
        skipTheFile = ReplaceUtil.checkFileSkip(xmlParser.getMethodReplacementList(), className)

        // Only the superclass may differ from what was read; every other header value passes
        // through.
        super.visit(version, access, className, signature,  changedSuperClassName, interfaces)
    }

    /*
       Visit a method and  trigger MethodVisitor.visitMethodInsn
    */

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // Name and descriptor start as read and change only if one rule below matches.
        var newMethodName = methodName
        var newMethodDesc = methodDesc

        if (config.logVisits) {
            logger.debug("Visit method: $methodName desc: $methodDesc signature: $signature exceptions: ${exceptions?.joinToString()}")
        }

        if(!stubReplacement){
            //Check build methods from okhttp3/OkHttpClient$Builder
            if (methodName.equals("build", true) &&  methodDesc.equals("()Lokhttp3/OkHttpClient;", true) && !config.disableHttp) {
                isModified = true
                newMethodName = "org_build"
            }
            //Check onResume methods of android/support/v4/app/Fragment
            else  if (methodName == "onResume" && originalClassName.endsWith("android/support/v4/app/Fragment", true) && !config.disableUI) {
                isModified = true
                newMethodName = "org_onResume"
            }
            //Check onPause methods of android/support/v4/app/Fragment
            else  if (methodName == "onPause" && originalClassName.endsWith("android/support/v4/app/Fragment", true) && !config.disableUI) {
                isModified = true
                newMethodName = "org_onPause"
            }
        }
        else{
            //check if methodDesc can be updated
            val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(xmlParser.getSpecialReplacementList(), "", methodDesc)
            //if method details are not null then instrument
            if (updatedMethodDetails != null) {
                isModified = true
                newMethodDesc = updatedMethodDetails.desc
            }
        }

        // The adapter gets the new name and descriptor so its view matches the method as written
        // downstream.
        val mv = super.visitMethod(access, newMethodName, newMethodDesc, signature, exceptions)

        return MyMethodVisitor(ASM_API_VERSION, mv, access, newMethodName, newMethodDesc)
    }

    override fun visitEnd() {
        try {
            //add the dump methods
            if (originalClassName.contains("okhttp3/OkHttpClient\$Builder", true) && !config.disableHttp) {
                // Written to the delegate directly, so these methods never pass through this
                // visitor's visitMethod.
                MethodDumps().OkHttpBuildMethod(classVisitor)
            } else if (originalClassName.endsWith("android/support/v4/app/Fragment", true) && !config.disableUI) {
                MethodDumps().fragmentOnPause(classVisitor)
                MethodDumps().fragmentOnResume(classVisitor)
                //END add the dump methods
            }
        } catch (ex: Exception) {
        }
        super.visitEnd()
    }

    /**
     * The custom MethodVisitor to change normal behaviour
     */
    private inner class MyMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        methodDesc: String
    ) : AdviceAdapter(api, mv, access, methodName, methodDesc)  {
        /**
         * Each call instruction in a method body arrives here and is emitted exactly once,
         * rewritten or as read.
         */
        override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
            if (config.logVisits) {
                Logger.print("visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $desc")
                logger.debug("visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $desc")
            }

            if(!stubReplacement) {
                //check if regEx replacement can be applied
                val regExUpdatedMethod: MethodDetails? = ReplaceUtil.processRegExReplacement(
                    xmlParser.getRegExReplacementList(), opcode, owner, name, desc, originalSuperClassName
                )
                var updatedMethodDetails: MethodDetails? = regExUpdatedMethod
                //Checking for method call instrumentation
                if (!skipTheFile){
                    // Unless the class is skipped, the method rule result replaces the regex
                    // result, even when it is null.
                    updatedMethodDetails = ReplaceUtil.processMethodReplacement(
                        xmlParser.getMethodReplacementList(), regExUpdatedMethod?.opcodeInfo,
                        regExUpdatedMethod?.owner, regExUpdatedMethod?.name, regExUpdatedMethod?.desc
                    )
                }

                //if updatedMethodDetails is not null
                if (updatedMethodDetails != null) {
                    // A replaced call always takes opcode, owner, name and descriptor from the
                    // result; it keeps its interface flag unless a rule redirected it.
                    val redirected = updatedMethodDetails.opcodeInfo != opcode || updatedMethodDetails.owner != owner ||
                            updatedMethodDetails.name != name || updatedMethodDetails.desc != desc
                    super.visitMethodInsn(updatedMethodDetails.opcodeInfo,
                        updatedMethodDetails.owner,
                        updatedMethodDetails.name,
                        updatedMethodDetails.desc,
                        itf && !redirected)
                }
                // if only the regex replacement applied, use its owner
                // If nothing is updated, return original parameters
                else {
                    // Only the regex owner is taken; opcode, name and descriptor stay as read.
                    if(regExUpdatedMethod != null) {
                        super.visitMethodInsn(opcode, regExUpdatedMethod.owner, name, desc, itf)
                    }
                    else {
                        super.visitMethodInsn(opcode, owner, name, desc, itf)
                    }
                }
            }
            else{
                // In stub mode each call is logged, then looked up in the special list by call
                // owner and descriptor; only owner and descriptor may change, while opcode, name
                // and interface flag stay as read.
                Logger.print("Processing stub class insrumentation")
                //Call Special Replacements
                val updatedMethodDetails: MethodDetails? =
                ReplaceUtil.processSpecialReplacement(xmlParser.getSpecialReplacementList(), owner, desc)
                //if method details are not null then instrument
                if (updatedMethodDetails != null) {
                super.visitMethodInsn(opcode, updatedMethodDetails.owner, name, updatedMethodDetails.desc, itf)
                }
                else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
                }

            }
        }
    }
}
