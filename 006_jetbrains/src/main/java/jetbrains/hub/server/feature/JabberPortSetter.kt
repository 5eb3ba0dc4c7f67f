/*
 * Adapts an Int port into a write to owner.parameters.jetPass.jabberSettings.port.
 */
package jetbrains.hub.server.feature

internal class JabberPortSetter(private val owner: JabberPortConfig) : (Int) -> Unit {

    override fun invoke(port: Int) {
        owner.parameters.jetPass.jabberSettings.port = port
    }
}
