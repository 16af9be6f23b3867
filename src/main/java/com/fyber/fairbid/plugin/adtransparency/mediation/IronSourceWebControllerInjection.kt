/*
 * Builds a one-shot transformation that prepends a call to
 * IronSourceInterceptor.javascriptInterface to method, then returns innerCtClass for the caller to
 * write out. The method is marked after injection, and that mark is checked first, so a repeated
 * run does not insert the call twice; on a repeat it only logs through owner.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited

import javassist.CtClass
import javassist.CtField
import javassist.CtMethod

internal class IronSourceWebControllerInjection(
    private val method: CtMethod,
    private val innerCtClass: CtClass,
    private val webViewField: CtField?,
    private val owner: IronSourceInjector,
    private val tentativeWebController: CtClass
) : () -> CtClass {

    override fun invoke(): CtClass {
        if (!method.wasAlreadyVisited()) {
            val controllerField = innerCtClass.fields.firstOrNull {
                it.type == tentativeWebController
            }
            // @1 passes the method's first argument, and the last argument reads webViewField from
            // the first innerCtClass field whose type is tentativeWebController, or is null
            // without either.
            val webView = if (controllerField != null && webViewField != null) "${controllerField.name}.${webViewField.name}" else "null"
            method.insertBefore(
                """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${innerCtClass.name}", "${method.name}", @1, $webView);
                                }
                                """.trimIndent().toJavassist()
            )

            method.markSnooped()
        } else {
            owner.logger("${owner.TAG} - the ${method.name} was already injected", LogLevel.INFO)
        }

        return innerCtClass
    }
}
