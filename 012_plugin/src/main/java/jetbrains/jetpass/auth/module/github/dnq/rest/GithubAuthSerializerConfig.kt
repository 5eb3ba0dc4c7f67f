/*
 * Registers, as Spring beans, the JSON serializers that tie the GitHub module and details
 * interfaces to their JSON classes. Each one passes one setter to selectByDefault: setName for the
 * module and setLogin for the details.
 */
package jetbrains.jetpass.auth.module.github.dnq.rest

import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubdetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class GithubAuthSerializerConfig {
    @get:Bean
    open val githubAuthModuleSerializer: InheritedJSONSerializer<GithubAuthModule, GithubauthmoduleJSON> =
        InheritedJSONSerializer(GithubAuthModule::class.java, GithubauthmoduleJSON::class.java).apply { selectByDefault(GithubauthmoduleJSON::setName) }

    @get:Bean
    open val githubUserDetailsSerializer: InheritedJSONSerializer<GithubUserDetails, GithubdetailsJSON> =
        InheritedJSONSerializer(GithubUserDetails::class.java, GithubdetailsJSON::class.java).apply { selectByDefault(GithubdetailsJSON::setLogin) }
}
