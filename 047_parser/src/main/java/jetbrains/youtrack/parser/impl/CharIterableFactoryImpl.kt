/*
 * Spring service, registered as "charIterableFactory", that builds CharIterable views. Each method
 * hands its arguments straight to one concrete class: a CharSequence wrapper, a single-character
 * iterable, or a view over a range of words.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.CharIterableFactory
import jetbrains.youtrack.parser.api.IWord
import org.springframework.stereotype.Service

@Service("charIterableFactory")
open class CharIterableFactoryImpl : CharIterableFactory {
    override fun createCharSequenceIterable(charSequence: CharSequence): CharIterable {
        return CharSequenceIterable(charSequence)
    }

    override fun createSingletonCharIterable(c: Char): CharIterable {
        return SingletonCharIterable(c)
    }

    override fun createWordsIterable(words: List<IWord>, startToken: Int, stopToken: Int): CharIterable {
        return WordsIterable(words, startToken, stopToken)
    }

    /**
     * Same as the three-argument overload, but it also passes stopTokenOffset through to
     * WordsIterable.
     */
    override fun createWordsIterable(words: List<IWord>, startToken: Int, stopToken: Int, stopTokenOffset: Int): CharIterable {
        return WordsIterable(words, startToken, stopToken, stopTokenOffset)
    }
}
