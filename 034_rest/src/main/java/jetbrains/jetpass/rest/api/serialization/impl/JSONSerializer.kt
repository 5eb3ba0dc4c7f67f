package jetbrains.jetpass.rest.api.serialization.impl

import com.fasterxml.jackson.databind.JsonNode
import java.lang.reflect.Method
import java.util.Calendar
import jetbrains.jetpass.rest.api.serialization.JSONSerializerManager
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaMethod

open class JSONSerializer<I, J>(val sourceType: Class<I>, val targetType: Class<J>) {
  /**
   * Keeps insertion order; registering the same name again replaces the earlier closure.
   */
  val fieldMapping = LinkedHashMap<String, (I, J, FieldQuery) -> Unit>()

  /**
   * Starts with "id" before any subclass adds names.
   */
  val fieldsSelectedByDefault = mutableSetOf("id")

  open fun collectFields() {
  }

  lateinit var manager: JSONSerializerManager

  /**
   * Takes public no-argument, non-void get/is methods, including inherited ones such as getClass,
   * which becomes "class". For example, getName becomes "name", isActive becomes "active" and
   * getURL stays "URL"; a bare "get" yields an empty name and is dropped.
   */
  val sourceGetters: Map<String, Method> = sourceType.methods.asSequence().filter { it.returnType != Void.TYPE }.filter { it.parameterTypes.size == 0 }
    .filter { it.name.startsWith("get") || it.name.startsWith("is") }
    .mapNotNull {
      when {
        it.name.startsWith("get") -> it.name.removePrefix("get").decapitalizeIfSecondLetterIsNotUppercase() to it
        it.name.startsWith("is") -> it.name.removePrefix("is").decapitalizeIfSecondLetterIsNotUppercase() to it
        else -> null
      }
    }
    .filter { it.first.isNotEmpty() }
    .toMap()

  /**
   * Setters taking a JsonNode are skipped. If two overloads share a name, toMap keeps the last one
   * seen.
   */
  val targetSetters = targetType.methods.asSequence().filter { it.parameterTypes.size == 1 }.filter { it.name.startsWith("set") }.filter { it.name.length > "set".length }
    .filter { it.parameterTypes.first() != JsonNode::class.java }
    .map { it.name.removePrefix("set").decapitalizeIfSecondLetterIsNotUppercase() to it  }.toMap()

  fun ignore(setter: KFunction<*>) {
    // A reference that matches no indexed setter is silently ignored here and in the other
    // registration methods.
    targetSetters.entries.firstOrNull { it.value == setter.javaMethod }?.let { (name, _) ->
      fieldMapping[name] = { _, _, _ -> }
    }
  }

  fun selectByDefault(setter: KFunction<*>) {
    targetSetters.entries.firstOrNull { it.value == setter.javaMethod }?.let { (name, _) ->
      fieldsSelectedByDefault.add(name)
    }
  }

  fun <FJ> map(setter: KFunction<*>, isSelectedByDefault: Boolean = false, mapping: (I, FieldQuery) -> FJ?) {
    targetSetters.entries.firstOrNull { it.value == setter.javaMethod }?.let { (name, _) ->
      fieldMapping[name] = { source, target, fieldQuery ->
        // the setter reference is invoked as a (target, value) function
        mapping(source, fieldQuery)?.let { value -> (setter as (J, Any) -> Unit)(target, value) }
      }
      if (isSelectedByDefault) {
        fieldsSelectedByDefault.add(name)
      }
    }
  }

  fun <FI : Any> mapScalar(setter: KFunction<*>, isSelectedByDefault: Boolean = false, mapping: (I) -> FI?) {
    // A null from mapping skips both serialization and the setter call, leaving the target
    // property unset.
    map(setter, isSelectedByDefault) { source, fieldQuery -> mapping(source)?.let { manager.serialize(it, fieldQuery) } }
  }

  fun <FI> mapVector(setter: KFunction<*>, isSelectedByDefault: Boolean = false, mapping: (I, FieldQuery) -> Iterable<FI>?) {
    map(setter, isSelectedByDefault) { source, fieldQuery -> mapping(source, fieldQuery)?.let { manager.serialize(it, fieldQuery) } }
  }

  protected fun Class<*>.isJSONPrimitive(): Boolean {
    return this === Boolean::class.javaObjectType || this === Boolean::class.java
      || this === Char::class.javaObjectType || this === Char::class.java
      || this === Byte::class.javaObjectType || this === Byte::class.java
      || this === Short::class.javaObjectType || this === Short::class.java
      || this === Int::class.javaObjectType || this === Int::class.java
      || this === Long::class.javaObjectType || this === Long::class.java
      || this === Float::class.javaObjectType || this === Float::class.java
      || this === Double::class.javaObjectType || this === Double::class.java
      || this === String::class.java
      || this === Calendar::class.java
  }

  private fun String.decapitalizeIfSecondLetterIsNotUppercase(): String {
    // Only the first character is lowered, so "Name" becomes "name" while "URL" is kept as is.
    return if (length >= 2 && this[1].isUpperCase()) this else decapitalize()
  }

  override fun toString(): String = "JSON serializer[$sourceType -> $targetType]"
}
