/*
 * Registers a Spring bean that serializes AccessGranter.OptionList into AccessGrantOptionListJSON,
 * turning each option into a plain map rather than a DTO. Nested entities in an option are handed
 * back to the serializer's manager, so each is written by whichever serializer suits its type.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.dao.access.view.AccessGrantOption
import jetbrains.jetpass.dao.access.view.AccessGranter
import jetbrains.jetpass.dao.access.view.AddGroupOption
import jetbrains.jetpass.dao.access.view.AddNewGroupOption
import jetbrains.jetpass.dao.access.view.GrantRoleOption
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.dto.AccessGrantOptionListJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The access view's answer: whether the holder has the access already, and each option as its kind
 * ("type") with the group, new group name, project and role it names.
 */
@Configuration
open class AccessSerializers {

    @Bean
    open fun accessGrantOptionListSerializer(): JSONSerializer<AccessGranter.OptionList, AccessGrantOptionListJSON> {
        val serializer = JSONSerializer(AccessGranter.OptionList::class.java, AccessGrantOptionListJSON::class.java)
        serializer.map(AccessGrantOptionListJSON::setHasAccessAlready, true) { list, _ -> list.hasAccessAlready }
        // option reads serializer.manager, which JSONSerializerManager assigns when it registers
        // this bean, so this mapping works only once that registration has run.
        serializer.map(AccessGrantOptionListJSON::setOptions, true) { list, query -> list.options.map { serializer.option(it, query) } }
        return serializer
    }

    private fun JSONSerializer<*, *>.option(option: AccessGrantOption, query: FieldQuery): Map<String, Any> {
        // Serializes a nested value with the field sub-query under its own key; e.g. project is
        // written with the fields asked for under project.
        fun json(name: String, value: Any) = name to manager.serialize(value, query.getSubFieldQuery(name))
        // The when has no else, so every option kind must have a branch; e.g. an AddGroupOption
        // gives a map with type AddGroupOption and its group.
        return mapOf("type" to option.javaClass.simpleName) + when (option) {
            is AddGroupOption -> mapOf(json("group", option.group))
            is AddNewGroupOption -> mapOf("groupName" to option.groupName, json("project", option.project), json("role", option.role))
            is GrantRoleOption -> mapOf(json("project", option.project), json("role", option.role))
        }
    }
}
