/*
 * Wraps a sequence of parsed commands as a commands element with one command child per input, in
 * iteration order.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.commands.ICommand

@XmlRootElement(name = "commands")
@XmlType(name = "JaxbCommands")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbCommands() {

    @XmlElement(name = "command")
    lateinit var command : List<JaxbCommand>

    public constructor(command : Iterable<ICommand>) : this() {
        // Empty input yields an empty list, so the field is still initialised.
        this.command = command.map { JaxbCommand(it) }
    }
}
