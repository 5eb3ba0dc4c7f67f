package jetbrains.hub.server.feature

/**
 * Passes an Int port to jabberSettings.setPort through the owner's parameters.
 */
class JabberPortSetter(private val owner: JabberPortParameter) : (Int) -> Unit {

    override fun invoke(port: Int) {
        owner.parameters.jetPass.jabberSettings.setPort(port)
    }
}
