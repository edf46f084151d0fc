/*
 * Wraps a media3 subtitle parser so the cues it emits are shifted by an offset in microseconds.
 * The offset is read from the provider at the start of each parse and is passed both to adjust the
 * output options and to shift each cue. Results that come back null after shifting are dropped.
 */
package elvitor

import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser

internal class OffsetSubtitleParser(
    private val delegate: SubtitleParser,
    private val offsetUsProvider: () -> Long,
) : SubtitleParser {
    override fun getCueReplacementBehavior(): Int = delegate.cueReplacementBehavior

    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>,
    ) {
        // The offset is read once per call, so every cue from one parse uses the same value even
        // if the provider changes meanwhile.
        val currentOffsetUs = offsetUsProvider()
        delegate.parse(
            data,
            offset,
            length,
            adjustedSubtitleOutputOptions(outputOptions, currentOffsetUs),
        ) { cuesWithTiming ->
            shiftSubtitleCues(cuesWithTiming, currentOffsetUs)?.let(output::accept)
        }
    }

    override fun reset() {
        delegate.reset()
    }
}
