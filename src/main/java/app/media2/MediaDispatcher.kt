/*
 * Routes many unrelated callbacks through one class, where each constructor fixes a numeric kind
 * and stores the object that later calls cast target to. Depending on which object was stored, it
 * handles: logging profile-install results, finishing recordings and encoder input buffers from
 * future callbacks, validating file output properties, building readable track labels from
 * formats, parsing caption descriptors, querying free storage, and supplying per-id track outputs.
 * The kind and target fields are the only shared state. A method works only on an instance built
 * with the matching constructor, because each one casts target to its own type and throws
 * ClassCastException otherwise.
 */
package app.media2

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.MediaCodec
import android.os.Build
import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.t_2
import androidx.media3.exoplayer.Y_2
import androidx.media3.exoplayer.audio.I_2
import androidx.media3.exoplayer.audio.j
import androidx.media3.exoplayer.audio.s_2
import androidx.profileinstaller.ProfileInstallReceiver
import app.media.CameraHelper
import checks.ToolbarInsets
import collect.FixedList
import app.callbacks.ColumnIndex
import common.UrlUtils
import common.ValueHolder
import compat.AudioApi29
import defaults.Placeholders
import encoder.EncoderInputBuffer
import encoder.MediaEncoder
import extractor.DiscardingSink
import extractor.OutputSink
import extractor.SeekIndex
import extractor.TrackSink
import function.Mapper
import futures.FutureHelper
import futures.FutureListener
import logging.Dimens
import pages.ContentPage
import parser.FormatSource
import platform.AudioApi32
import profile.ResultListener
import recording.FileOutput
import recording.FileOutputSpec
import recording.RecordingController
import screen.ActivityHolder
import screen.HostScreen
import shape.ShapeStyle
import styleable.StyleableAttrs
import support.DescriptorInfo
import support.EditTextHelper
import text.TextViewHelper
import tracks.TrackLabeler
import util.ByteReader
import util.LogUtil
import util.MediaUtil
import video.EncoderSession
import java.io.File
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Locale

/**
 * Multi-purpose callback whose behaviour is selected by [kind].
 */
class MediaDispatcher : ResultListener, FutureListener, Mapper, OutputSink, s_2, FormatSource, TrackLabeler {
    /**
     * Chooses the branch in onError and onSuccess, and the default target in the single-int
     * constructor; it never changes after construction.
     */
    @JvmField
    val kind: Int

    /**
     * Holds whatever object the chosen constructor stored; every method casts it to the type it
     * needs, so the type stored decides which methods can be called.
     */
    @JvmField
    var target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * The flag argument is never read and target starts as null, so any method that casts target
     * to a non-null type fails until target is assigned.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.target = null
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 16 gets the CameraHelper that notifySelection casts to, kind 12 gets
        // Placeholders.empty, and every other kind gets a zero-capacity direct ByteBuffer.
        when (kind) {
            12 -> {
                target = Placeholders.empty
            }

            16 -> {
                target = CameraHelper()
            }

            else -> {
                target = ByteBuffer.allocateDirect(0)
            }
        }
    }

    constructor(outputOptions: FileOutput) {
        // Kind 10 keeps the FileOutput that getAvailableBytes2 reads its output file from.
        this.kind = 10
        this.target = outputOptions
    }

    constructor(res: Resources) {
        // Kind 23 keeps the Resources that describeRoleFlags, joinNonEmpty, buildTrackLabel and
        // formatLanguage all format their strings with.
        this.kind = 23
        this.target = res
    }

    constructor(config: androidx.media3.common.c_2) {
        kind = 14
        // Uses content type 0, flags 0 and usage 1; the capture-policy and spatialization setters
        // are applied only on API 29 and 32 or later, because AudioAttributes.Builder gained those
        // setters at those levels.
        val builder = AudioAttributes.Builder()
            .setContentType(0)
            .setFlags(0)
            .setUsage(1)

        if (Build.VERSION.SDK_INT >= 29) {
            AudioApi29.setAllowedCapturePolicy(builder)
        }
        if (Build.VERSION.SDK_INT >= 32) {
            AudioApi32.setSpatializationBehavior(builder)
            AudioApi32.setIsContentSpatialized(builder)
        }
        target = builder.build()
    }

    constructor(
        fillColor: ColorStateList?,
        textColor: ColorStateList?,
        strokeColor: ColorStateList?,
        size: Int,
        styleOptions: ShapeStyle,
        rect: Rect
    ) {
        kind = 25

        // Each inset of rect is checked to be non-negative before target is set, so a negative
        // inset fails construction; afterwards only styleOptions is kept in target.
        ToolbarInsets.checkNonNegative(rect.left)
        ToolbarInsets.checkNonNegative(rect.top)
        ToolbarInsets.checkNonNegative(rect.right)
        ToolbarInsets.checkNonNegative(rect.bottom)
        target = styleOptions
    }

    constructor(file: File) {
        kind = 4

        // buildOutputOptions consumes this holder: both limits start at 0L and third holds the
        // file, so a holder built here always passes that method's checks.
        val properties = ValueHolder(15, false)
        properties.first = 0L
        properties.second = 0L
        // The null check runs before target is assigned, so a null file leaves no half-built
        // holder behind.
        ToolbarInsets.checkNotNull(file, "File can't be null.")
        target = properties
        properties.third = file
    }

    constructor(view: TextView) {
        kind = 2
        // Kinds 2 and 1 wrap the given view in its helper and keep only the helper.
        target = TextViewHelper(view)
    }

    constructor(text: EditText) {
        kind = 1
        target = EditTextHelper(text)
    }

    companion object {
        /**
         * Creates a [MediaDispatcher] from style attributes defined in `styleResId`.
         */
        @JvmStatic
        fun createCalendarItemStyle(
            context: Context, styleResId: Int
        ): MediaDispatcher {
            // A styleResId of 0 is rejected up front, before any attributes are read.
            ToolbarInsets.checkArgument(
                "Cannot create a CalendarItemStyle with a styleResId of 0",
                styleResId != 0
            )
            val styleAttributes =
                context.obtainStyledAttributes(styleResId, StyleableAttrs.calendarItem)
            // Attributes are read by index into StyleableAttrs.calendarItem, and each dimension
            // defaults to 0 pixels when the style does not set it.
            val insetTop =
                styleAttributes.getDimensionPixelOffset(
                    2, 0
                )
            val insetStart =
                styleAttributes.getDimensionPixelOffset(
                    0, 0
                )
            val insetEnd =
                styleAttributes.getDimensionPixelOffset(
                    1, 0
                )
            val insetBottom =
                styleAttributes.getDimensionPixelOffset(
                    3, 0
                )
            // The start inset becomes the left edge and the end inset the right edge, so the Rect
            // ignores layout direction.
            val itemInsets = Rect(insetStart, insetTop, insetEnd, insetBottom)
            val itemFillColor =
                ColumnIndex
                    .getColorStateList(
                        context,
                        styleAttributes,
                        4
                    )
            val itemStrokeColor =
                ColumnIndex
                    .getColorStateList(
                        context,
                        styleAttributes,
                        7
                    )
            val itemTextColor =
                ColumnIndex
                    .getColorStateList(
                        context,
                        styleAttributes,
                        9
                    )
            val itemStrokeWidth =
                styleAttributes.getDimensionPixelSize(
                    8, 0
                )
            // Both shape resource ids default to 0 when absent, and ShapeStyle.builder receives
            // them as given.
            val shapeAppearance =
                ShapeStyle.builder(
                    context, styleAttributes.getResourceId(
                        5, 0
                    ), styleAttributes.getResourceId(
                        6, 0
                    )
                )
                    .build()

            // Recycling has to come after the last read, because a recycled TypedArray must not be
            // read again.
            styleAttributes.recycle()

            // Arguments go in fill, text, stroke order to match the constructor's parameters, even
            // though stroke was read before text.
            return MediaDispatcher(
                itemFillColor,
                itemTextColor,
                itemStrokeColor,
                itemStrokeWidth,
                shapeAppearance,
                itemInsets
            )
        }
    }

    override fun onInstallResult(code: Int, data: Serializable?) {
        // Code 9 and unknown codes map to an empty message, which is still logged.
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for those codes
        // data must be a Throwable or null; for example, code 7 logs RESULT_IO_EXCEPTION with its
        // exception. Every code is then stored on the receiver.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    override fun apply(input: Any?): Any? {
        // Prefers the parent screen's state and falls back to the page's own requireState only
        // when the page has no parent.
        val page: ActivityHolder = target as ContentPage
        val parentScreen = page.parentScreen
        if (parentScreen != null) {
            return parentScreen.state.value
        }
        return page.requireState().value
    }

    /**
     * Only a true flag records kindValue on the helper; a false flag does nothing.
     */
    fun notifySelection(kindValue: Int, flag: Boolean) {
        val helper = target as CameraHelper
        if (flag) {
            helper.putFlag(kindValue)
        }
    }

    override fun onError(error: Throwable) {
        // Kind 26 is the child callback that onSuccess registers, and its target is the parent
        // dispatcher rather than an encoder. Kinds other than 5, 6 and 26 expect a MediaEncoder
        // target.
        when (kind) {
            5 -> {
                val recorder = target as RecordingController
                // An in-progress recording must exist before finalizing, otherwise checkState
                // fails first.
                ToolbarInsets.checkState(
                    "In-progress recording shouldn't be null",
                    recorder.inProgressRecording != null
                )
                Dimens.debug("Recorder", "Encodings end with error: $error")
                // The finalize code depends on whether a muxer was ever created: 8 without one, 6
                // with one.
                if (recorder.muxer == null) {
                    recorder.finalizeRecording(8)
                } else {
                    recorder.finalizeRecording(6)
                }
            }

            6 -> {
                Dimens.warn(
                    "VideoEncoderSession", "VideoEncoder configuration failed.", error
                )
                (target as EncoderSession).release()
            }

            26 -> {
                // Codec exceptions are reported to the encoder with 1 as the last argument, while
                // every other error uses 0.
                val isCodec = error is MediaCodec.CodecException
                val parent = target as MediaDispatcher
                if (isCodec) {
                    val encoder = parent.target as MediaEncoder
                    val codecError = error as MediaCodec.CodecException
                    encoder.notifyError(codecError.message, codecError, 1)
                } else {
                    (parent.target as MediaEncoder).notifyError(error.message, error, 0)
                }
            }

            else -> {
                (target as MediaEncoder).notifyError("Unable to acquire InputBuffer.", error, 0)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            5 -> {
                Dimens.debug("Recorder", "Encodings end successfully.")
                val recorder = target as RecordingController
                // A successful end still finalizes with whatever stopError the controller already
                // holds.
                recorder.finalizeRecording(recorder.stopError)
            }

            6 -> {}

            26 -> {}
            else -> {
                // The result must be an EncoderInputBuffer from the encoder's future. It is
                // stamped with the current uptime and rejected if already terminated, then marked
                // end-of-stream and submitted, in that order, so the stamp and flag are set before
                // submission.
                val inputBuffer = result as EncoderInputBuffer
                val encoder = target as MediaEncoder
                inputBuffer.setPresentationTimeUs(encoder.timeProvider.uptimeUs())
                if (inputBuffer.terminated.get()) {
                    throw IllegalStateException("The buffer is submitted or canceled.")
                }
                inputBuffer.endOfStream = true
                inputBuffer.submit()

                // Registers a kind-26 dispatcher whose target is this instance, so a failed
                // termination is reported to this same encoder on the encoder's executor.
                FutureHelper.addCallback(
                    FutureHelper.nonCancellable(inputBuffer.terminationFuture), MediaDispatcher(26, this),
                    encoder.executor
                )
            }
        }
    }

    fun buildOutputOptions(): FileOutput {
        // Collects the name of every missing property so that one exception lists them all; for
        // example, with only first null the message reads "Missing required properties:
        // fileSizeLimit".
        val properties = target as ValueHolder
        var missingProperties = ""
        if (properties.first == null) {
            missingProperties += " fileSizeLimit"
        }
        if (properties.second == null) {
            missingProperties += " durationLimitMillis"
        }
        if (properties.third == null) {
            missingProperties = UrlUtils.join(missingProperties, " file")
        }
        if (!missingProperties.isEmpty()) {
            val message = "Missing required properties:$missingProperties"
            throw IllegalStateException(message)
        }
        return FileOutput(
            FileOutputSpec(
                properties.first as Long, properties.second as Long, properties.third as File
            )
        )
    }

    fun formatLanguage(format: t_2): String {
        val language = format.d
        // An empty tag or "und" yields no language text; any other tag is shown in the default
        // display locale.
        val languageDescription = if ((TextUtils.isEmpty(language) || "und" == language)) {
            ""
        } else {
            val displayLocale = Locale.getDefault(Locale.Category.DISPLAY)
            // For example, tag "fr" under a French display locale gives "français", and the next
            // step turns it into "Français".
            var displayName = Locale.forLanguageTag(language).getDisplayName(displayLocale)
            if (!TextUtils.isEmpty(displayName)) {
                // Capitalize the first code point of the language name.
                try {
                    // offsetByCodePoints finds the end of the first code point, so a surrogate
                    // pair is uppercased whole instead of being split; if that fails, the name is
                    // kept unchanged.
                    val firstCodePointEnd = displayName.offsetByCodePoints(0, 1)
                    displayName = displayName.substring(0, firstCodePointEnd).uppercase(displayLocale) +
                        displayName.substring(firstCodePointEnd)
                } catch (e: IndexOutOfBoundsException) {
                }
            } else {
                displayName = ""
            }
            displayName
        }
        // Joins language and role text through the Resources target, so this method needs a
        // kind-23 instance; when both are empty it falls back to b, if that is non-empty.
        var description = joinNonEmpty(languageDescription, describeRoleFlags(format))
        if (TextUtils.isEmpty(description)) {
            val labels = format.b
            if (!TextUtils.isEmpty(labels)) {
                description = labels
            }
        }
        return description
    }

    override fun onFinish() {
        Y_2.d(target as Y_2, true)
    }

    fun describeRoleFlags(format: t_2): String {
        val resources = (target as Resources)
        // Tests bits 2, 4 and 8 of f, then 0x440, which matches when either of its two bits is
        // set; every match appends one string. For example, f = 6 joins two strings and f = 0x40
        // gives one.
        var description =
            (if ((format.f and 2) != 0) resources.getString(2131886184) else "")
        if ((format.f and 4) != 0) {
            description = joinNonEmpty(
                description,
                resources.getString(2131886187)
            )
        }
        if ((format.f and 8) != 0) {
            description = joinNonEmpty(
                description,
                resources.getString(2131886186)
            )
        }
        if ((format.f and 0x440) != 0) {
            description = joinNonEmpty(
                description,
                resources.getString(2131886185)
            )
        }
        return description
    }

    fun getAvailableBytes2(): Long {
        // A null target throws AssertionError, which is not a RuntimeException, so it escapes the
        // catch below.
        val outputOptions = target as FileOutput?
        try {
            if (outputOptions == null) {
                throw AssertionError("Unknown OutputOptions: $outputOptions")
            }
            // Queries free space in the output file's parent directory; a file without a parent
            // fails the !! assertion and, like a failing StatFs, lands in the catch.
            val parentFile: File = outputOptions.spec.file.parentFile!!
            val stat: StatFs = StatFs(parentFile.getPath())
            return stat.availableBytes

        } catch (ex: RuntimeException) {
            Dimens.warn(
                "OutputStorageImpl",
                "Fail to access the available bytes.",
                ex
            )
        }
        // Any caught failure reports Long.MAX_VALUE, so a caller comparing against a size limit
        // sees unlimited space.
        return Long.MAX_VALUE
    }

    fun parseCaptionTracks(descriptor: DescriptorInfo): List<t_2> {
        val type = descriptor.descriptorBytes as ByteArray
        val parser = ByteReader(type)
        var version: List<t_2> = target as FixedList<t_2>
        // Reads entries as an id byte, a length byte and a payload, then jumps to the payload end
        // whatever was parsed, so unknown entries are skipped. The result is the target list
        // unless an id-134 entry appears, and a later 134 entry replaces an earlier one.
        while (parser.bytesLeft() > 0) {
            val userDataId = parser.readUnsignedByte()
            val userDataLength = parser.readUnsignedByte()
            val nextAtomPosition = parser.position + userDataLength
            // Descriptor that lists the CEA-608/708 caption services.
            if (userDataId == 134) {
                val captionFormats = ArrayList<t_2>()
                version = captionFormats
                // Only the low 5 bits give the service count; each service then takes 6 bytes: a
                // 3-byte language, a service byte, a flag byte and one skipped byte.
                val directBoxesSize = parser.readUnsignedByte() and 31
                for (i in 0 until directBoxesSize) {
                    val language = parser.readString(3, StandardCharsets.UTF_8)
                    val captionServiceByte = parser.readUnsignedByte()
                    // Bit 7 of the service byte selects CEA-708 with the service number in the low
                    // 6 bits, so 0x85 gives 708 service 5, while 0x05 gives CEA-608 service 1.
                    val cea708 = (captionServiceByte and 0x80) != 0
                    val serviceNumber: Int
                    val mimeType: String
                    if (cea708) {
                        serviceNumber = captionServiceByte and 0x3F
                        mimeType = "application/cea-708"
                    } else {
                        mimeType = "application/cea-608"
                        serviceNumber = 1
                    }
                    val readOnlyFlag = parser.readUnsignedByte().toByte()
                    parser.skipBytes(1)
                    var initializationData: List<ByteArray>? = null
                    if (cea708) {
                        // Only 708 services carry initialization data: a single byte, 1 when bit
                        // 0x40 of the flag byte is set and 0 otherwise.
                        val easyReader = (readOnlyFlag.toInt() and 0x40) != 0
                        initializationData = listOf(
                            if (easyReader) byteArrayOf(1.toByte()) else byteArrayOf(
                                0.toByte()
                            )
                        )
                    }
                    val formatBuilder = androidx.media3.common.s_2()
                    formatBuilder.m = androidx.media3.common.U_2.m(mimeType)
                    formatBuilder.d = language
                    formatBuilder.J = serviceNumber
                    formatBuilder.p = initializationData
                    // Formats are added in descriptor order.
                    captionFormats.add(t_2(formatBuilder))
                }
            }
            parser.setPosition(nextAtomPosition)
        }
        return version
    }

    fun buildTrackLabel(format: t_2): String {
        var trackType = androidx.media3.common.U_2.h(format.n)
        val channelCount = format.F
        val width: Int = format.u
        val height: Int = format.v
        val bitrate = format.j
        val codecs = format.k
        // Infer the track type from the codecs and the format's dimensions when the MIME type gives none.
        if (trackType == -1) {
            var videoMimeType: String? = null
            if (codecs != null) {
                for (codec in MediaUtil.splitCodecs(codecs)) {
                    val mimeType = androidx.media3.common.U_2.d(codec)
                    if (mimeType != null && androidx.media3.common.U_2.l(mimeType)) {
                        videoMimeType = mimeType
                        break
                    }
                }
            }
            if (videoMimeType == null) {
                var audioMimeType: String? = null
                if (codecs != null) {
                    for (codec in MediaUtil.splitCodecs(codecs)) {
                        val mimeType = androidx.media3.common.U_2.d(codec)
                        if (mimeType != null && androidx.media3.common.U_2.i(mimeType)) {
                            audioMimeType = mimeType
                            break
                        }
                    }
                }
                trackType = if (audioMimeType == null) {
                    if (width != -1 || height != -1) {
                        2
                    } else if (channelCount == -1 && format.G == -1) {
                        -1
                    } else {
                        1
                    }
                } else {
                    1
                }
            } else {
                trackType = 2
            }
        }
        val resources = (target as Resources)
        // Bitrate is divided by 1,000,000 for the string, so 2,500,000 is passed as 2.5; -1 yields
        // no bitrate text.
        val bitrateDescription =
            (if ((bitrate == -1)) "" else resources.getString(
                2131886181, bitrate / 1000000f
            ))

        // Type 2 joins role flags, width by height (only when both are known) and bitrate. Type 1
        // joins language, a channel label and bitrate, where counts of 6 and 7 share one label and
        // counts below 1 add nothing. Every other type uses the language text alone.
        val trackName = if ((trackType == 2)) {
            joinNonEmpty(
                describeRoleFlags(format),
                (if ((width != -1 && height != -1)) resources.getString(
                    2131886183, width, height
                ) else ""),
                bitrateDescription
            )
        } else if ((trackType == 1)) {
            joinNonEmpty(
                formatLanguage(format),
                (if ((channelCount != -1 && channelCount >= 1))
                    when (channelCount) {
                        1 -> resources.getString(2131886182)
                        2 -> resources.getString(2131886191)
                        6, 7 -> resources.getString(2131886193)
                        8 -> resources.getString(2131886194)
                        else -> resources.getString(2131886192)
                    }
                else
                    ""),
                bitrateDescription
            )
        } else {
            formatLanguage(format)
        }
        // When every part came out empty, the label falls back to a language-based string if the
        // language is non-blank, otherwise to a generic string.
        if (trackName.isNotEmpty()) {
            return trackName
        }
        val language = format.d
        return if ((language != null && language.trim().isNotEmpty())) {
            resources.getString(
                2131886196,
                language
            )
        } else {
            resources.getString(2131886195)
        }
    }

    /**
     * Empty items are skipped, the first non-empty item is taken as is, and each later item is
     * combined with the running text through a two-argument format string. For example, ("a", "",
     * "b") formats "a" with "b", and all-empty input returns "".
     */
    fun joinNonEmpty(vararg items: String): String {
        var j = ""
        for (item in items) {
            if (!item.isNotEmpty()) {
                continue
            }
            j = if (TextUtils.isEmpty(j)) {
                item
            } else {
                (target as Resources).getString(
                    2131886180,
                    j,
                    item
                )
            }
        }
        return j
    }

    fun flush() {
        (target as HostScreen).controller.refresh()
    }

    /**
     * The error is logged in any case, but it is posted only when the dispatcher has a handler;
     * with no handler it goes no further.
     */
    fun onAudioSinkError(error: Exception) {
        LogUtil.error("MediaCodecAudioRenderer", "Audio sink error", error)
        val eventDispatcher = I_2.G1(target as I_2)
        val handler = eventDispatcher.a
        if (handler != null) {
            handler.post(j(eventDispatcher, error, 1))
        }
    }

    override fun onSeekMap(seekIndex: SeekIndex) {
        Y_2.f(target as Y_2, seekIndex)
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Returns the output already cached for id, so repeated calls with the same id share one
     * instance. A DiscardingSink returned when Y_2.c is true is never cached, and any newly
     * created output is stored before it is returned.
     */
    override fun createTrackOutput(id: Int, type: Int): TrackSink {
        val period = target as Y_2
        val trackOutput = Y_2.b(period).get(
            id
        ) as androidx.media3.exoplayer.U_2?
        if (trackOutput != null) {
            return trackOutput
        }
        if (Y_2.c(period)) {
            return DiscardingSink()
        }
        val newTrackOutput =
            androidx.media3.exoplayer.U_2(
                period, Y_2.e(period), id
            )
        Y_2.b(period).put(id, newTrackOutput)
        return newTrackOutput
    }
}
