/*
 * Serializes a compact reference to an issue as an "issue" element with id, entityId and url
 * children. The url is the REST "issue" path extended by the readable id. The no-arg constructor,
 * used by JAXB, leaves all three unset.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssue

import webr.framework.url.UrlUtil

@XmlRootElement(name = "issue")
@XmlType(name = "IssueRef")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueRef() {
	@XmlElement(name = "id")
	public lateinit var id: String
	@XmlElement(name = "entityId")
	public lateinit var entityId: String
	@XmlElement(name = "url")
	public lateinit var url: String

	public constructor(issue: XdIssue) : this() {
		id = issue.idReadable
		entityId = issue.entityId.toString()
		url = UrlUtil.getRestPathUri("issue").addPathElements(issue.idReadable).toString()
	}
}
