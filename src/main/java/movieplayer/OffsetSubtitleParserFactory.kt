/*
 * Builds offset-shifting parsers around Media3's default subtitle parser factory and hands
 * format-support and cue-replacement queries straight to it. Each parser it creates keeps a
 * reference to this factory and calls offsetUsProvider on every parse. A new provider value
 * therefore applies to later parses without creating the parser again.
 */
package movieplayer

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
internal class OffsetSubtitleParserFactory(
    val offsetUsProvider: () -> Long,
) : SubtitleParser.Factory {
    private val delegateFactory = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean =
        delegateFactory.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        delegateFactory.getCueReplacementBehavior(format)

    override fun create(format: Format): SubtitleParser =
        OffsetSubtitleParser(
            delegate = delegateFactory.create(format),
            factory = this,
        )
}
