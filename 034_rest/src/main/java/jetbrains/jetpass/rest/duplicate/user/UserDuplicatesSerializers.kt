/*
 * Registers Spring beans that turn the duplicate-user search domain objects (search result,
 * progress, cluster, duplicate user, reliability) into their JSON DTOs. Each bean builds a
 * JSONSerializer for one source/DTO class pair and, inside apply, pairs each DTO setter with a
 * lambda that reads the value from the source. Plain values use map, whose lambda also receives
 * the query. Nested objects and collections use mapScalar or mapVector.
 */
package jetbrains.jetpass.rest.duplicate.user

import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserSearchResult
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.dto.DuplicateSearchProgressJSON
import jetbrains.jetpass.rest.dto.DuplicateUserClusterJSON
import jetbrains.jetpass.rest.dto.DuplicateUserJSON
import jetbrains.jetpass.rest.dto.DuplicateUserReliablityJSON
import jetbrains.jetpass.rest.dto.DuplicateUserSearchResultJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class UserDuplicatesSerializers {

    @Bean
    open fun duplicateUserSearchResultSerializer(): JSONSerializer<DuplicateUserSearchResult, DuplicateUserSearchResultJSON> {
        return JSONSerializer(DuplicateUserSearchResult::class.java, DuplicateUserSearchResultJSON::class.java).apply {
            // Only the id, progress and clusters are read from the result; every mapping passes
            // the same true flag.
            map(DuplicateUserSearchResultJSON::setId, true) { source, query -> source.id }
            mapScalar(DuplicateUserSearchResultJSON::setProgress, true) { source -> source.progress }
            mapVector(DuplicateUserSearchResultJSON::setClusters, true) { source, query -> source.clusters.asIterable() }
            // The count is taken with a separate count() over clusters, not from the vector above;
            // for three clusters the DTO gets 3.
            map(DuplicateUserSearchResultJSON::setClusterCount, true) { source, query -> source.clusters.count() }
        }
    }

    @Bean
    open fun searchProgressSerializer(): JSONSerializer<SearchProgress, DuplicateSearchProgressJSON> {
        return JSONSerializer(SearchProgress::class.java, DuplicateSearchProgressJSON::class.java).apply {
            // The phase is sent as its presentation value, not as the phase object.
            map(DuplicateSearchProgressJSON::setPhase, true)  { source, query -> source.phase.presentation }
            map(DuplicateSearchProgressJSON::setProgress, true) { source, query -> source.progress }
            map(DuplicateSearchProgressJSON::setTotal, true) { source, query -> source.total }
        }
    }

    @Bean
    open fun duplicateUserClusterSerializer(): JSONSerializer<DuplicateUserCluster, DuplicateUserClusterJSON> {
        return JSONSerializer(DuplicateUserCluster::class.java, DuplicateUserClusterJSON::class.java).apply {
            map(DuplicateUserClusterJSON::setLogin, true) { source, query -> source.login }
            map(DuplicateUserClusterJSON::setName, true) { source, query -> source.name }
            map(DuplicateUserClusterJSON::setEmail, true) { source, query -> source.email }
            map(DuplicateUserClusterJSON::setJabber, true) { source, query -> source.jabber }
            map(DuplicateUserClusterJSON::setBanned, true) { source, query -> source.banned }
            // The users are handed to mapVector as they are, without the asIterable conversion
            // used for clusters.
            mapVector(DuplicateUserClusterJSON::setUsers, true) { source, query -> source.users }
        }
    }

    @Bean
    open fun duplicateUserSerializer(): JSONSerializer<DuplicateUser, DuplicateUserJSON> {
        return JSONSerializer(DuplicateUser::class.java, DuplicateUserJSON::class.java).apply {
            // mapScalar's lambda takes only the source, with no query argument.
            mapScalar(DuplicateUserJSON::setUser, true) { source -> source.user }
            map(DuplicateUserJSON::setReasonFields, true) { source, query -> source.reasonFields }
        }
    }

    @Bean
    open fun duplicateUserReliabilitySerializer(): JSONSerializer<Reliability, DuplicateUserReliablityJSON> {
        return JSONSerializer(Reliability::class.java, DuplicateUserReliablityJSON::class.java).apply {
            // Only the reliability id reaches the JSON.
            map(DuplicateUserReliablityJSON::setId, true) { source, query -> source.id }
        }
    }
}
