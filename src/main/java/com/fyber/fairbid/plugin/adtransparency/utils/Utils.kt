package com.fyber.fairbid.plugin.adtransparency.utils

import javassist.CtMethod
import javassist.bytecode.AttributeInfo

enum class LogLevel {
    INFO,
    WARN,
    ERROR
}

/**
 * The injected sources write @1 where Javassist expects $1, so that Kotlin's string templates leave
 * them alone.
 */
fun String.toJavassist(): String = replace('@', '$')

/**
 * The mark is an attribute of the method in its class file, so it survives the written class and is
 * seen by a later run over an already transformed jar.
 */
private const val SNOOPED_ATTRIBUTE = "com.fyber.fairbid.Snooped"

fun CtMethod.markSnooped() {
    methodInfo.addAttribute(AttributeInfo(methodInfo.constPool, SNOOPED_ATTRIBUTE, ByteArray(0)))
}

fun CtMethod.wasAlreadyVisited(): Boolean = methodInfo.getAttribute(SNOOPED_ATTRIBUTE) != null
