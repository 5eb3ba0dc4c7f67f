/*
 * Turns a filter query value into the list of permissions it names, and offers permission names as
 * completions. matcher runs up to three full queries over all XdPermission entities and keeps the
 * first lookup that finds anything. suggest hands completion to XdPermission.suggest and keeps no
 * state between calls.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object permissionQueryFieldValuePattern : ValuePattern<List<XdPermission>> {
    override val placeholder get() = "{permission}"

    override val description get() = "permission id, key, or name"

    override fun matcher(value: String): ValueMatcher<List<XdPermission>> {
        // Looks the value up by name first, then by id, then by key
        var permissions = XdPermission.all().query(XdPermission::name eq value).asSequence().toList()
        if (permissions.isEmpty()) permissions = XdPermission.all().query(XdPermission::uuid eq value).asSequence().toList()
        if (permissions.isEmpty()) permissions = XdPermission.all().query(XdPermission::key eq value).asSequence().toList()
        // The first argument is true only when some lookup found a permission; several permissions
        // sharing one name all end up in the list.
        return ValueMatcher(permissions.any(), permissions)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdPermission.suggest(matchedText) {
            group = "Permissions"
            distinct = true
            // Completions come from names only, although matcher also accepts uuid and key.
            byProperty(XdPermission::name)
        }
    }
}
