// Stand-in for the entity store library's environment Transaction: holds objects cached for one transaction.
package jetbrains.exodus.env

class Transaction {
    private val userObjects = HashMap<Any, Any?>()
    fun getUserObject(key: Any): Any? = userObjects[key]
    fun setUserObject(key: Any, value: Any?) { userObjects[key] = value }
}
