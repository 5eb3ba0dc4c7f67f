/*
 * Wraps the SAML facade's factories so an XML object can be built by element name with an init
 * block, marshalled to a DOM element and back, and a document printed as text.
 */
package jetbrains.jetpass.xml

import java.io.StringWriter

import javax.xml.namespace.QName

import jetbrains.jetpass.SAMLFacade

import org.opensaml.xml.XMLObject
import org.opensaml.xml.XMLObjectBuilder
import org.opensaml.xml.util.XMLHelper
import org.w3c.dom.Document
import org.w3c.dom.Element

operator fun <T: XMLObject> QName.invoke(schemaType: QName? = null, init: T.() -> Unit): T {
    val xmlObject = create<T>(this, schemaType)
    // Runs init on the freshly built object, then returns that same object.
    xmlObject.init()
    return xmlObject
}

@Suppress("UNCHECKED_CAST")
private fun <T: XMLObject> create(objectName: QName, schemaType: QName?): T {
    // Given a schema type, the builder is chosen by that type and gets both names; otherwise the
    // element name alone picks it.
    val xmlObject = if (schemaType == null)
        (SAMLFacade.builderFactory.getBuilder(objectName) as XMLObjectBuilder<XMLObject>).buildObject(objectName)
    else
        (SAMLFacade.builderFactory.getBuilder(schemaType) as XMLObjectBuilder<XMLObject>).buildObject(objectName, schemaType)
    return xmlObject as T
}

fun XMLObject.marshall(): Element = SAMLFacade.marshallerFactory.getMarshaller(this).marshall(this)

@Suppress("UNCHECKED_CAST")
fun <T: XMLObject> Element.unmarshall(): T = SAMLFacade.unmarshallerFactory.getUnmarshaller(this).unmarshall(this) as T

fun Document.print(pretty: Boolean = false): String {
    val writer = StringWriter()
    // Pretty output passes the DOM "format-pretty-print" option; otherwise no options are passed.
    XMLHelper.writeNode(this, writer, if (pretty) PRETTY_PRINT else null)
    return writer.toString()
}

private val PRETTY_PRINT: Map<String, Boolean> = mapOf("format-pretty-print" to true)
