/*
 * Generates with ASM the whole class file of an OkHttp interceptor rather than rewriting an
 * existing one. dump() writes a constructor that only calls Object's, then intercept, and
 * bodyLength emits the null check used for both body lengths. intercept pushes the hook's
 * arguments in the order of its descriptor (String, int, long, long, long), so any change to the
 * pushes must keep that order.
 */
package com.ca.dxapm.sdk.gradle.plugin.dumps

import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_SUPER
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.ASTORE
import org.objectweb.asm.Opcodes.DUP
import org.objectweb.asm.Opcodes.GOTO
import org.objectweb.asm.Opcodes.IFNONNULL
import org.objectweb.asm.Opcodes.INVOKEINTERFACE
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.LCONST_0
import org.objectweb.asm.Opcodes.LLOAD
import org.objectweb.asm.Opcodes.LSTORE
import org.objectweb.asm.Opcodes.LSUB
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.Opcodes.V1_8

/**
 * Bytes of com/ca/android/app/MAAInterceptor, the OkHttp interceptor that the generated
 * OkHttpClient$Builder.build() adds: intercept(chain) times chain.proceed(request), reports URL,
 * status code, elapsed ms and the request and response body lengths (0 without a body, -1 when
 * unknown) to the in-app SDK, and returns the response.
 */
object MAAInterceptorDump {
    /**
     * MethodDumps uses this internal name for NEW and for the constructor call in the generated
     * build(), so it must match the class written here.
     */
    const val NAME = "com/ca/android/app/MAAInterceptor"
    private const val CHAIN = "okhttp3/Interceptor\$Chain"

    fun dump(): ByteArray {
        // COMPUTE_MAXS and COMPUTE_FRAMES let ASM work out the stack sizes and the frames for
        // bodyLength's branches, which is why each visitMaxs passes zeros.
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES)
        cw.visit(V1_8, ACC_PUBLIC or ACC_SUPER, NAME, null, "java/lang/Object", arrayOf("okhttp3/Interceptor"))

        var mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null)
        mv.visitCode()
        mv.visitVarInsn(ALOAD, 0)
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false)
        mv.visitInsn(RETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()

        // Locals: 1 chain, 2 request, 3 start time, 5 response.
        mv = cw.visitMethod(ACC_PUBLIC, "intercept", "(L$CHAIN;)Lokhttp3/Response;", null, arrayOf("java/io/IOException"))
        mv.visitCode()
        mv.visitVarInsn(ALOAD, 1)
        mv.visitMethodInsn(INVOKEINTERFACE, CHAIN, "request", "()Lokhttp3/Request;", true)
        // The request is read once and reused both for proceed and for the report.
        mv.visitVarInsn(ASTORE, 2)
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false)
        // A long fills slots 3 and 4, so the response goes in slot 5.
        mv.visitVarInsn(LSTORE, 3)
        mv.visitVarInsn(ALOAD, 1)
        mv.visitVarInsn(ALOAD, 2)
        // No handler surrounds proceed, so if it throws, nothing is reported and the exception
        // reaches the caller.
        mv.visitMethodInsn(INVOKEINTERFACE, CHAIN, "proceed", "(Lokhttp3/Request;)Lokhttp3/Response;", true)
        mv.visitVarInsn(ASTORE, 5)

        mv.visitVarInsn(ALOAD, 2)
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;", false)
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "toString", "()Ljava/lang/String;", false)
        mv.visitVarInsn(ALOAD, 5)
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Response", "code", "()I", false)
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false)
        mv.visitVarInsn(LLOAD, 3)
        // Elapsed time is now minus start: a start of 1000 and a now of 1250 push 250.
        mv.visitInsn(LSUB)
        mv.visitVarInsn(ALOAD, 2)
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "body", "()Lokhttp3/RequestBody;", false)
        bodyLength(mv, "okhttp3/RequestBody")
        mv.visitVarInsn(ALOAD, 5)
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Response", "body", "()Lokhttp3/ResponseBody;", false)
        bodyLength(mv, "okhttp3/ResponseBody")
        // This call consumes the five values pushed since slot 5 was stored, leaving the stack
        // empty.
        mv.visitMethodInsn(INVOKESTATIC, MethodDumps.HOOKS, "onOkHttpCall", "(Ljava/lang/String;IJJJ)V", false)

        mv.visitVarInsn(ALOAD, 5)
        mv.visitInsn(ARETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()
        cw.visitEnd()
        return cw.toByteArray()
    }

    // Replaces the body on the stack with its contentLength(), or 0 when there is no body.
    private fun bodyLength(mv: MethodVisitor, bodyType: String) {
        val hasBody = Label()
        val done = Label()
        // The duplicate feeds the null test while the original stays for contentLength. On the
        // null path POP drops the original and 0 is pushed, so both paths reach done with exactly
        // one long on the stack.
        mv.visitInsn(DUP)
        mv.visitJumpInsn(IFNONNULL, hasBody)
        mv.visitInsn(POP)
        mv.visitInsn(LCONST_0)
        mv.visitJumpInsn(GOTO, done)
        mv.visitLabel(hasBody)
        // contentLength's result, -1 included, is passed on as is.
        mv.visitMethodInsn(INVOKEVIRTUAL, bodyType, "contentLength", "()J", false)
        mv.visitLabel(done)
    }
}
