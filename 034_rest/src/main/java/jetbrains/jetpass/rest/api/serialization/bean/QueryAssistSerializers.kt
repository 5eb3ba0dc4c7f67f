/*
 * Registers Spring beans that each build a JSONSerializer, which copies fields from a query-assist
 * domain object into its JSON DTO by pairing a DTO setter reference with a lambda that reads the
 * source. The QueryAssist serializer maps the query text and caret as single values, and the style
 * ranges and suggestions as vectors. The HighlightRange and SuggestItem serializers cover the
 * element types of those two vectors. Every lambda ignores its second argument and reads only the
 * source object.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.gap.filter.query.highlight.HighlightRange
import jetbrains.gap.filter.query.suggest.SuggestItem
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.dto.QueryAssistJSON
import jetbrains.jetpass.rest.dto.QueryStyleRangeJSON
import jetbrains.jetpass.rest.dto.QuerySuggestItemJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The class and its bean methods must stay open because Spring subclasses configuration classes to
 * proxy their bean methods.
 */
@Configuration
open class QueryAssistSerializers {
  @Bean
  open fun queryAssistSerializer(): JSONSerializer<QueryAssist, QueryAssistJSON> {
    val serializer = JSONSerializer(QueryAssist::class.java, QueryAssistJSON::class.java)
    serializer.map(QueryAssistJSON::setQuery) { query, query1 -> query.query }
    serializer.map(QueryAssistJSON::setCaret) { obj, query1 -> obj.caret }

    serializer.mapVector(QueryAssistJSON::setStyleRanges) { obj, query1 -> obj.styleRanges }
    // Suggestions are wrapped with asIterable so that mapVector receives an Iterable, as it does
    // for styleRanges.
    serializer.mapVector(QueryAssistJSON::setSuggestions) { obj, query1 -> obj.suggestions.asIterable() }
    return serializer
  }

  @Bean
  open fun queryStyleRangeSerializer(): JSONSerializer<HighlightRange, QueryStyleRangeJSON> {
    val serializer = JSONSerializer(HighlightRange::class.java, QueryStyleRangeJSON::class.java)
    serializer.map(QueryStyleRangeJSON::setStart, true, { obj, query -> obj.startOffset })
    serializer.map(QueryStyleRangeJSON::setLength, true, { obj, query -> obj.length })
    // The DTO stores the nested style value, not the style object itself.
    serializer.map(QueryStyleRangeJSON::setStyle, true, { obj, query -> obj.style.style })
    serializer.map(QueryStyleRangeJSON::setTitle, true, { obj, query -> obj.title })
    return serializer
  }

  @Bean
  open fun querySuggestItemSerializer(): JSONSerializer<SuggestItem, QuerySuggestItemJSON> {
    val serializer = JSONSerializer(SuggestItem::class.java, QuerySuggestItemJSON::class.java)
    serializer.map(QuerySuggestItemJSON::setPrefix, true, { obj, query -> obj.prefix })
    serializer.map(QuerySuggestItemJSON::setOption, true, { obj, query -> obj.option })
    serializer.map(QuerySuggestItemJSON::setSuffix, true, { obj, query -> obj.suffix })
    serializer.map(QuerySuggestItemJSON::setDescription, true, { obj, query -> obj.description })
    serializer.map(QuerySuggestItemJSON::setMatchingStart, true, { obj, query -> obj.matchingStart })
    serializer.map(QuerySuggestItemJSON::setMatchingEnd, true, { obj, query -> obj.matchingEnd })
    // The DTO field is named caret, while the source property is caretPosition.
    serializer.map(QuerySuggestItemJSON::setCaret, true, { obj, query -> obj.caretPosition })
    serializer.map(QuerySuggestItemJSON::setCompletionStart, true, { obj, query -> obj.completionStart })
    serializer.map(QuerySuggestItemJSON::setCompletionEnd, true, { obj, query -> obj.completionEnd })
    serializer.map(QuerySuggestItemJSON::setGroup, true, { obj, query -> obj.group })
    serializer.map(QuerySuggestItemJSON::setIcon, true, { obj, query -> obj.icon })
    return serializer
  }
}
