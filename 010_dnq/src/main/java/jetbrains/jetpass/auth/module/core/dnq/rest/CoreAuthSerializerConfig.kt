/*
 * Spring configuration that exposes seven InheritedJSONSerializer beans, each pairing a core auth
 * API type with its JSON class. Each bean method returns an instance already held in a private
 * field, so every serializer is built once, along with the configuration object, and not once per
 * call. The fields are declared after the methods, but Kotlin runs property initializers in the
 * constructor, so they are set before Spring can call any bean method. Only the core module
 * serializer gets extra setup after it is constructed.
 */
package jetbrains.jetpass.auth.module.core.dnq.rest

import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.EmailUserDetails
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails
import jetbrains.jetpass.auth.module.core.rest.client.api.MD5Password
import jetbrains.jetpass.auth.module.core.rest.client.api.Password
import jetbrains.jetpass.auth.module.core.rest.client.api.PlainPassword
import jetbrains.jetpass.auth.module.core.rest.client.api.SHAPassword
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.Md5passwordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.PasswordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.PlainpasswordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class CoreAuthSerializerConfig {
    /**
     * Returns the field instead of constructing a serializer, so repeated calls give back the same
     * object with its default selection already applied.
     */
    @Bean
    open fun getCoreAuthModuleSerializer(): InheritedJSONSerializer<CoreAuthModule, CoreauthmoduleJSON> {
        return coreAuthModuleSerializer
    }

    @Bean
    open fun getEmailUserDetailsSerializer(): InheritedJSONSerializer<EmailUserDetails, EmailuserdetailsJSON> {
        return emailUserDetailsSerializer
    }

    @Bean
    open fun getLoginUserDetailsSerializer(): InheritedJSONSerializer<LoginUserDetails, LoginuserdetailsJSON> {
        return loginUserDetailsSerializer
    }

    /**
     * Password, PlainPassword, SHAPassword and MD5Password each get their own separate bean, and
     * none of these serializers has any setup beyond its constructor.
     */
    @Bean
    open fun getPasswordSerializer(): InheritedJSONSerializer<Password, PasswordJSON> {
        return passwordSerializer
    }

    @Bean
    open fun getPlainPasswordSerializer(): InheritedJSONSerializer<PlainPassword, PlainpasswordJSON> {
        return plainPasswordSerializer
    }

    @Bean
    open fun getShaPasswordSerializer(): InheritedJSONSerializer<SHAPassword, ShapasswordJSON> {
        return shaPasswordSerializer
    }

    @Bean
    open fun getMd5PasswordSerializer(): InheritedJSONSerializer<MD5Password, Md5passwordJSON> {
        return md5PasswordSerializer
    }

    /**
     * Only the core auth module serializer customizes default selection: the name is selected by
     * default. The other serializers keep the default behaviour of InheritedJSONSerializer.
     */
    private val coreAuthModuleSerializer = InheritedJSONSerializer(CoreAuthModule::class.java, CoreauthmoduleJSON::class.java).apply {
        selectByDefault(CoreauthmoduleJSON::setName)
    }

    /**
     * Built from only the API class and the JSON class, so it keeps the serializer's default
     * behaviour; the same holds for the five fields below it.
     */
    private val emailUserDetailsSerializer = InheritedJSONSerializer(EmailUserDetails::class.java, EmailuserdetailsJSON::class.java)

    private val loginUserDetailsSerializer = InheritedJSONSerializer(LoginUserDetails::class.java, LoginuserdetailsJSON::class.java)

    private val passwordSerializer = InheritedJSONSerializer(Password::class.java, PasswordJSON::class.java)

    private val plainPasswordSerializer = InheritedJSONSerializer(PlainPassword::class.java, PlainpasswordJSON::class.java)

    private val shaPasswordSerializer = InheritedJSONSerializer(SHAPassword::class.java, ShapasswordJSON::class.java)

    private val md5PasswordSerializer = InheritedJSONSerializer(MD5Password::class.java, Md5passwordJSON::class.java)
}
