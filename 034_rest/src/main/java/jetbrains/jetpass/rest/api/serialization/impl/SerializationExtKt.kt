/*
 * Serializes an object or an iterable through a JSONSerializerManager taken from Spring, then
 * casts the untyped result to the caller's J.
 */
package jetbrains.jetpass.rest.api.serialization.impl

import jetbrains.jetpass.rest.api.serialization.JSONSerializerManager
import jetbrains.jetpass.spring.SpringUtils.bean
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

private val jsonSerializerManager by bean<JSONSerializerManager>()


/**
 * The cast to J is unchecked, so a wrong J fails only where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <I : Any, J : Any> I.asJSON(fieldQuery: FieldQuery) = jsonSerializerManager.serialize(this, fieldQuery) as J


/**
 * toList copies the serialized result into a List.
 */
@Suppress("UNCHECKED_CAST")
fun <I : Any, J : Any> Iterable<I>.asJSONList(fieldQuery: FieldQuery) = (jsonSerializerManager.serialize(this, fieldQuery) as Iterable<J>).toList()
