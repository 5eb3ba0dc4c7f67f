/*
 * Spring configuration that registers JSON serializers for permissions and for cached permission
 * entries. The permission serializer only marks key and name as returned by default. The
 * cached-permission serializer maps the permission, the global flag, projects and resources, and
 * looks projects up through the project DAO of the API bean.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.access.cache.CachedPermission
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.CachedPermissionJSON
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.ChildFieldQuery
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class PermissionSerializers {
    val api by SpringUtils.bean<API>(null, false)
    val hubPrincipalManager by SpringUtils.bean<HubPrincipalManager>(null, false)

    @Bean open fun permissionSerializer(): InheritedJSONSerializer<Permission, PermissionJSON> =
        InheritedJSONSerializer(Permission::class.java, PermissionJSON::class.java).apply {
            selectByDefault(PermissionJSON::setKey)
            selectByDefault(PermissionJSON::setName)
        }

    @Bean open fun cachedPermissionSerializer(): JSONSerializer<CachedPermission, CachedPermissionJSON> =
        JSONSerializer(CachedPermission::class.java, CachedPermissionJSON::class.java).apply {
            mapScalar(CachedPermissionJSON::setPermission) { it.permission }

            map(CachedPermissionJSON::setGlobal) { cached, _ -> cached.isGlobal }

            map(CachedPermissionJSON::setProjects) { cached, fieldQuery ->
                fun expandedProject(id: String): ProjectJSON? {
                    return api.projectDAO[id]?.asJSON<Project, ProjectJSON>(fieldQuery)
                }

                // projects are expanded only when fields other than "id" are requested
                val isExpanded = fieldQuery is ChildFieldQuery && fieldQuery.node.fields.keys.any { it != "id" }
                // A null UUID list yields null; otherwise each UUID becomes a full project when
                // expansion is requested and the DAO finds it, else an id-only ProjectJSON.
                cached.projectUUIDs?.asSequence()?.map {
                    // Example: a query for fields {id, name} expands each project, while {id}
                    // alone keeps only the id, so no DAO lookup is made.
                    val expanded = if (isExpanded) expandedProject(it) else null
                    expanded
                        ?: ProjectJSON().apply {
                            this.id = it
                        }
                }?.asIterable()
            }

            mapVector(
                CachedPermissionJSON::setResources
            ) { cached, _ ->
                hubPrincipalManager.runAsRoot {
                    cached.projectUUIDs?.let {
                        // UUIDs the DAO cannot find are dropped; resources shared by several
                        // projects are deduplicated by id, so a resource in two projects appears
                        // once, in first-seen order, holding the last object seen for that id.
                        it.mapNotNull { uuid -> api.projectDAO[uuid] }.flatMap { p -> p.resources }
                            .map { r -> r.id to r }.toMap().values
                    }
                }
            }
        }
}
