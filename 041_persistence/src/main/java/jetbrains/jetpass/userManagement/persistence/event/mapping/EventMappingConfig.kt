/*
 * Declares extension helpers that register, on a TypeDescriptorBuilder, which persistent entity
 * property pairs with which API getter, for the auth-module and user-details hierarchies. The
 * helpers chain like the type hierarchy: each first calls the helper for its supertype and then
 * adds its own pairs, so a subtype's descriptor carries every inherited field. The `out`
 * projections let one helper run on a builder for any subtype of the named entity and API types.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule

/**
 * Base of every chain here: each helper in this document ends up pairing uuid with getId and
 * history with getHistory.
 */
fun <XD: XdUUIDObject, I: IdItem> TypeDescriptorBuilder<out XD, out I>.mapUUIDObject() {
    map(XdUUIDObject::uuid, IdItem::getId)
    map(XdUUIDObject::history, IdItem::getHistory)
}

fun <XD: XdAuthModule, I: AuthModule> TypeDescriptorBuilder<out XD, out I>.mapAuthModule() {
    mapUUIDObject()
    map(XdAuthModule::name, AuthModule::getName)
    map(XdAuthModule::disabled, AuthModule::isDisabled)
}

fun <XD: XdUserCreationAuthModule, I: UserCreationAuthModule> TypeDescriptorBuilder<out XD, out I>.mapUserCreationAuthModule() {
    mapAuthModule()
    map(XdUserCreationAuthModule::isAllowedCreateNewUsers, UserCreationAuthModule::isAllowedCreateNewUsers)
}

fun <XD: XdExternalAuthModule, I: ExternalAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalAuthModule() {
    mapUserCreationAuthModule()
    map(XdExternalAuthModule::isEnabled, ExternalAuthModule::isEnabled)
    map(XdExternalAuthModule::groupMappings, ExternalAuthModule::getGroupMappings)
}

/**
 * Through the chain this registers eight fields in order: uuid, history, name, disabled,
 * isAllowedCreateNewUsers, isEnabled and groupMappings, then clientSecret, which goes through
 * mapSecret instead of plain map.
 */
fun <XD: XdExternalOAuth2Module, I: ExternalOAuth2Module> TypeDescriptorBuilder<out XD, out I>.mapExternalOAuth2Module() {
    mapExternalAuthModule()
    mapSecret(XdExternalOAuth2Module::clientSecret, ExternalOAuth2Module::getClientSecret)
}

fun <XD: XdExternalPasswordAuthModule, I: ExternalPasswordAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalPasswordModule() {
    mapExternalAuthModule()
    map(XdExternalPasswordAuthModule::url, ExternalPasswordAuthModule::getUrl)
    // A null API getter records requestTemplate with no public counterpart, so the password-module
    // descriptor holds ten fields and only this one lacks an API side.
    map(XdExternalPasswordAuthModule::requestTemplate, null)
    map(XdExternalPasswordAuthModule::responseAuthIdPath, ExternalPasswordAuthModule::getResponseAuthIdPath)
}

fun <XD: XdBaseUserDetails, I: UserDetails> TypeDescriptorBuilder<out XD, out I>.mapUserDetails() {
    mapUUIDObject()
    // details, email and login are likewise recorded with no API getter; only firstName, on the
    // next line, gets a public pair, the API fullName.
    map(XdBaseUserDetails::details, null)
    map(XdBaseUserDetails::email, null)
    map(XdBaseUserDetails::login, null)
    map(XdBaseUserDetails::firstName, UserDetails::fullName)
}
