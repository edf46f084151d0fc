/*
 * Wraps a subtitle parser and shifts everything it parses by an offset in microseconds that is
 * taken from the factory on each parse call. The offset changes the output options handed to the
 * delegate and every cue batch the delegate emits. A batch is forwarded only if the shift returns
 * a non-null result.
 */
package movieplayer

import androidx.annotation.OptIn
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
internal class OffsetSubtitleParser(
    private val delegate: SubtitleParser,
    private val factory: OffsetSubtitleParserFactory,
) : SubtitleParser {
    override fun getCueReplacementBehavior(): Int = delegate.cueReplacementBehavior

    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>,
    ) {
        // The offset is read once per call, so the options and every batch from this call use the
        // same value even if the provider changes partway through.
        val offsetUs = factory.offsetUsProvider()
        val adjustedOptions = adjustedSubtitleOutputOptions(outputOptions, offsetUs)
        delegate.parse(
            data,
            offset,
            length,
            adjustedOptions,
        ) { cuesWithTiming ->
            val shiftedCues = shiftSubtitleCues(cuesWithTiming, offsetUs)
            if (shiftedCues != null) {
                output.accept(shiftedCues)
            }
        }
    }

    override fun reset() {
        delegate.reset()
    }
}
