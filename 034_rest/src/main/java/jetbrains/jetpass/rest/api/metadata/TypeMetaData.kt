/*
 * Models body types as a closed hierarchy: named primitives, arrays of any type, and references to
 * other types by name.
 */
package jetbrains.jetpass.rest.api.metadata

sealed class TypeMetaData {

    /**
     * Each primitive is a singleton object, so a when over Primitive can be exhaustive without an
     * else branch.
     */
    sealed class Primitive(val name: String) : TypeMetaData() {
        object BOOLEAN : Primitive("boolean")
        object INT : Primitive("int")
        object LONG : Primitive("long")
        object DOUBLE : Primitive("double")
        object CALENDAR : Primitive("calendar")
        object STRING : Primitive("string")
        object BINARY_DATA : Primitive("binary-data")
        object RAW_JSON : Primitive("json")
    }

    /**
     * Arrays can nest, since elementType is itself any TypeMetaData.
     */
    class Array(val elementType: TypeMetaData) : TypeMetaData()

    class Reference(val targetTypeName: String) : TypeMetaData()
}
