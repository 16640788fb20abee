/*
 * Mutable holder of a call's opcode, owner, name and descriptor.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

class MethodDetails {
    var opcodeInfo = 0
    var owner = ""
    var name = ""
    var desc = ""
}
