/*
 * Supplies subtitle parsers from media3's default factory, wrapping each one so its cues are
 * offset. Format support and cue replacement behavior are answered by the default factory
 * unchanged.
 */
package elvitor

import androidx.media3.common.Format
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

internal class OffsetSubtitleParserFactory(
    private val offsetUsProvider: () -> Long,
) : SubtitleParser.Factory {
    private val delegateFactory = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean = delegateFactory.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int = delegateFactory.getCueReplacementBehavior(format)

    /**
     * Every parser gets the same provider, so an offset change reaches existing parsers on their
     * next parse call.
     */
    override fun create(format: Format): SubtitleParser {
        val parser = delegateFactory.create(format)
        return OffsetSubtitleParser(
            delegate = parser,
            offsetUsProvider = offsetUsProvider,
        )
    }
}
