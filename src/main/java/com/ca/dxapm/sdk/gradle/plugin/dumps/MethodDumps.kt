package com.ca.dxapm.sdk.gradle.plugin.dumps

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.DUP
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.NEW
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.RETURN

/**
 * Methods added to library classes after CaMaaInstrumentationVisitor renamed their originals to
 * org_*: each calls the original and hands the call to the in-app SDK's static hooks.
 */
class MethodDumps {
    companion object {
        /** The in-app SDK class holding the static hooks that the generated code calls. */
        const val HOOKS = "com/ca/android/app/CaMDOHooks"
        const val OKHTTP_BUILDER = "okhttp3/OkHttpClient\$Builder"
        const val FRAGMENT = "android/support/v4/app/Fragment"
    }

    /** build() adds a new MAAInterceptor to the builder, then returns org_build(). */
    fun OkHttpBuildMethod(cv: ClassVisitor) {
        // Public, with the original's name and descriptor, so existing callers now reach this
        // method.
        val mv = cv.visitMethod(ACC_PUBLIC, "build", "()Lokhttp3/OkHttpClient;", null, null)
        mv.visitCode()
        mv.visitVarInsn(ALOAD, 0)
        mv.visitTypeInsn(NEW, MAAInterceptorDump.NAME)
        mv.visitInsn(DUP)
        mv.visitMethodInsn(INVOKESPECIAL, MAAInterceptorDump.NAME, "<init>", "()V", false)
        // addInterceptor returns the builder, which is dropped since slot 0 already holds it; each
        // build() call adds one more interceptor.
        mv.visitMethodInsn(INVOKEVIRTUAL, OKHTTP_BUILDER, "addInterceptor", "(Lokhttp3/Interceptor;)L$OKHTTP_BUILDER;", false)
        mv.visitInsn(POP)
        mv.visitVarInsn(ALOAD, 0)
        // Requires the renamed original org_build() to be present on the same class.
        mv.visitMethodInsn(INVOKEVIRTUAL, OKHTTP_BUILDER, "org_build", "()Lokhttp3/OkHttpClient;", false)
        mv.visitInsn(ARETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()
    }

    fun fragmentOnResume(cv: ClassVisitor) = fragmentMethod(cv, "onResume", "onFragmentResume")

    fun fragmentOnPause(cv: ClassVisitor) = fragmentMethod(cv, "onPause", "onFragmentPause")

    // name()V calls org_<name>() and then reports the fragment through the hook.
    private fun fragmentMethod(cv: ClassVisitor, name: String, hook: String) {
        // Subclasses calling super.onResume() or super.onPause() reach this method on Fragment.
        val mv = cv.visitMethod(ACC_PUBLIC, name, "()V", null, null)
        mv.visitCode()
        mv.visitVarInsn(ALOAD, 0)
        // The original runs first; if it throws, the hook is not called.
        mv.visitMethodInsn(INVOKEVIRTUAL, FRAGMENT, "org_$name", "()V", false)
        mv.visitVarInsn(ALOAD, 0)
        mv.visitMethodInsn(INVOKESTATIC, HOOKS, hook, "(Ljava/lang/Object;)V", false)
        mv.visitInsn(RETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()
    }
}
