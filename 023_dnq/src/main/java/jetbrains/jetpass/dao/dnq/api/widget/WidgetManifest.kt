/*
 * Reads widget manifest JSON into WidgetManifest objects and converts one into a WidgetImpl. The
 * shared mapper accepts JSON comments, ignores unknown properties and omits nulls when writing.
 * parse wraps any failure as a malformed-metadata WidgetException, while parseList lets the
 * mapper's exceptions propagate.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import jetbrains.jetpass.dao.api.widget.WidgetException
import jetbrains.jetpass.pojo.api.widget.WidgetImpl

class WidgetManifest private constructor(
    val key: String?,
    val version: String?,
    val name: String?,
    val description: String?,
    val author: String?,
    val homeUrl: String?,
    val applicationName: String?,
    val iconUrl: String?,
    val dependencies: Map<String, String>?,
    val products: Map<String, String>?,
    val view: Map<String, Any>?,
    val capabilities: Map<String, Any>?,
    @Deprecated("Use dependencies instead")
    val services: Map<String, String>?
) {
    companion object {
        private val objectMapper = jacksonObjectMapper()
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

        fun parse(manifest: String) = try {
            objectMapper.readValue<WidgetManifest>(manifest)
        } catch (e: Exception) {
            throw WidgetException.metadataIsMalformed(e)
        }

        fun parseList(manifestsJson: String) = objectMapper.readValue<List<WidgetManifest>>(manifestsJson)
    }

    fun toWidget() = WidgetImpl().also { w ->
        w.manifest = objectMapper.writeValueAsString(this)
        w.key = key
        w.version = version
        // Services is used only when dependencies is null; an empty dependencies map gives an
        // empty list, not the services keys.
        w.applicationNames = (dependencies?.keys ?: services?.keys)?.toList()
        // Only values equal to Boolean true count: {"a": true, "b": "true", "c": false} gives
        // ["a"].
        w.capabilities = capabilities?.filterValues { it == true }?.keys?.toList()
        // The iconUrl value only acts as a flag; the stored URL is built from key and version.
        if (key != null && iconUrl != null) {
            w.repositoryIconUrl = PluginRepositoryClient.getIconUrl(key, version)
        }
    }
}
