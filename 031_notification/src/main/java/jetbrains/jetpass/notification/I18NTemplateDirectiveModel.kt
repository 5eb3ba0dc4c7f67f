/*
 * A FreeMarker directive that FreemarkerRenderer registers under the name in NAME. It rejects any
 * parameters or loop variables, requires a body, and writes that body to the template's current
 * output.
 */
package jetbrains.jetpass.notification

import freemarker.core.Environment
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateException
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import java.io.IOException

/***
 * Renders its body unchanged; takes no parameters or loop variables.
 */
class I18NTemplateDirectiveModel : TemplateDirectiveModel {

    @Throws(TemplateException::class, IOException::class)

    override fun execute(env: Environment, params: Map<Any?, Any?>, loopVars: Array<TemplateModel>, body: TemplateDirectiveBody?) {
        if (!params.isEmpty()) {
            throw TemplateModelException("This directive doesn't allow parameters.")
        }
        if (loopVars.isNotEmpty()) {
            throw TemplateModelException("This directive doesn't allow loop variables.")
        }
        if (body != null) {
            // Writing to env.out puts the body in the same writer as the surrounding template
            // output.
            body.render(env.out)
        } else {
            throw TemplateModelException("missing body")
        }
    }

    companion object {
        /**
         * Templates must call the directive by this name, since it is the key under which the
         * shared variable is registered.
         */
        val NAME = "i18n"
    }

}
