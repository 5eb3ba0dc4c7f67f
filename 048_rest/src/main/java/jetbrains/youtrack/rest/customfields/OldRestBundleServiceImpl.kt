/*
 * Builds REST admin URLs for custom-field bundles and wraps custom-field entities in REST bean
 * objects. It is registered as a Spring component under the name "oldRestBundleService". urlOf
 * picks a path segment from the bundle's runtime subtype and appends the bundle's name.
 * newFieldBean converts a raw store entity into its typed field and picks the matching bean class.
 * Both methods dispatch on runtime type, so a new bundle or field subtype needs its own branch in
 * each.
 */
package jetbrains.youtrack.rest.customfields

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.oldRest.OldRestBundleService
import jetbrains.youtrack.rest.customfields.build.BuildBean
import jetbrains.youtrack.rest.customfields.enumeration.EnumFieldBean
import jetbrains.youtrack.rest.customfields.ownedEnum.OwnedFieldBean
import jetbrains.youtrack.rest.customfields.state.StateBean
import jetbrains.youtrack.rest.customfields.versions.ProjectVersionBean
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

/**
 * This bean name must match the string that getOldRestBundleService passes to ServiceLocator, or
 * that lookup fails.
 */
@Component("oldRestBundleService")
class OldRestBundleServiceImpl : OldRestBundleService {

    fun urlOf(bundle: XdBundle<*>): UrlUtil.Url {
        // Each bundle subtype maps to one segment; for example, a builds bundle named X yields the
        // path elements admin, customfield, buildBundle, X.
        val bundleType = when (bundle) {
            is XdBuildsBundle -> "buildBundle"
            is XdEnumFieldsBundle -> "bundle"
            is XdOwnedFieldBundle -> "ownedFieldBundle"
            is XdStatesBundle -> "stateBundle"
            is XdUsersBundle -> "userBundle"
            is XdProjectVersionsBundle -> "versionBundle"
            else -> {
                // Any other bundle subtype fails at once, with the entity type named in the
                // message.
                throw IllegalStateException("unsupported type " + bundle.entity.type)
            }
        }
        return UrlUtil.getRestPathUri("admin", "customfield", bundleType).addPathElements(bundle.name).addQueryParameters()
    }

    override fun newFieldBean(field: Entity?): Any? {
        // A null entity yields null instead of throwing.
        if (field == null) return null
        val xdField = field.toXd<XdField>()
        // Field types other than the five handled here also yield null, so callers get null for
        // both absent and unsupported fields.
        return when (xdField) {
            is XdBuild -> BuildBean(xdField)
            is XdEnumField -> EnumFieldBean(xdField)
            is XdOwnedField -> OwnedFieldBean(xdField)
            is XdState -> StateBean(xdField)
            is XdProjectVersion -> ProjectVersionBean(xdField)
            else -> null
        }
    }

}
