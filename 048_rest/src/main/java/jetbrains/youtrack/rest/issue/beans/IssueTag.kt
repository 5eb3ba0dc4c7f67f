/*
 * Serializes an issue tag as a "tag" element whose text is the tag name. Its cssClass attribute
 * comes from looking up the tag's stored color index in the indexed palette.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.youtrack.persistent.XdIssueTag

@XmlRootElement(name = "tag")
@XmlType(name = "IssueTag")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueTag() {
	@XmlAttribute(name = "cssClass")
	public lateinit var cssClass: String
	@XmlValue
	public var value: String? = null

	public constructor(tag: XdIssueTag) : this() {
		cssClass = IndexedPallete.getCssClassByIndex(tag.cssClass)
		value = tag.name
	}
}
