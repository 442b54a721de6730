/*
 * One class implements many callback interfaces, and the integer code given at construction
 * selects which branch each interface method runs. An instance is meant to serve the branch its
 * code names, and any other code falls into that method's else branch. The mapping, release,
 * error, entry and insets methods switch on code, while invoke, createExtractors, onRelease and
 * onIterationFinished ignore it. Every branch casts its argument without checking, so passing the
 * wrong type for a code throws ClassCastException.
 */
package androidx.media3.exoplayer

import android.view.View
import androidx.camera.view.PreviewView
import androidx.media3.common.N0_2
import androidx.media3.common.V0_2
import androidx.media3.common.d0_2
import androidx.media3.exoplayer.analytics.c_2
import androidx.media3.exoplayer.analytics.y_2
import androidx.media3.exoplayer.drm.q_2
import androidx.media3.exoplayer.source.D_2
import androidx.media3.exoplayer.source.c0_2
import base.Mapper
import collect.FrozenList
import collect.ListTransforms
import com.cysara.changliao.MainActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.PointsProductDetailActivity
import com.cysara.changliao.R
import effect.ProcessingErrorListener
import extension.ConstructorLookup
import extractor.ExtractorSource
import extractor.MediaExtractor
import insets.InsetsListener
import insets.InsetsState
import org.webrtc.EglThread
import pairs.ItemPair
import records.TaggedRecord
import registry.Container
import registry.Entry
import registry.EntryOperation
import result.ResultCallback
import util.IterationCallback
import util.ListenerEvent
import util.Logging
import util.TimeSource
import util.ValueConsumer
import webp.WebpExtractor
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutorService

/** Shared callback whose behaviour is selected by [code]. */
class CodeCallbacks(val code: Int) : Mapper, ListenerEvent, IterationCallback, q_2, ValueConsumer, ResultCallback,
  InsetsListener, ProcessingErrorListener, EglThread.ReleaseMonitor, ConstructorLookup, ExtractorSource,
  EntryOperation {

  private fun ignoreError(error: V0_2) {}

  /**
   * Code 8 releases the b field of a c0_2, and every other code treats the input as an
   * ExecutorService and shuts it down.
   */
  override fun accept(o: Any?) {
    when (code) {
      8 -> (o as c0_2).b.release()
      else -> (o as ExecutorService).shutdown()
    }
  }

  /**
   * Any code not listed here, such as 20, returns the second element of an ItemPair, while code 19
   * returns the first.
   */
  override fun apply(input: Any?): Any? {
    return when (code) {
      0 -> y_2(input as TimeSource?)
      2 -> Y_2.a(input as MediaExtractor?)
      6 -> (input as MediaExtractor).javaClass.simpleName
      // Each element is mapped through CodeCallbacks(9), which takes its c field. The result is frozen into
      // a copy.
      7 -> FrozenList.copyOf(ListTransforms.transform((input as D_2).l().b, CodeCallbacks(9)))
      // Code 7 builds a nested CodeCallbacks(9) so that this branch pulls the c field out of each
      // list element.
      9 -> (input as N0_2).c
      10 -> (input as TaggedRecord).tag
      19 -> (input as ItemPair).first
      else -> (input as ItemPair).second
    }
  }

  /**
   * Only codes 16 and 17 report the error, and every other code drops it without any effect.
   */
  override fun onError(error: V0_2) {
    when (code) {
      16 ->
        Logging.report(
          "BaseGlShaderProgram",
          "Exception caught by default BaseGlShaderProgram errorListener.",
          error,
        )
      17 -> Logging.report("DebugViewShaderProgram", "Exception caught by errorListener.", error)
      else -> {}
    }
  }

  /**
   * The flag argument is never read, and the code alone decides between including and excluding
   * the entry.
   */
  override fun perform(container: Container, entry: Entry, flag: Boolean) {
    when (code) {
      28 -> container.include(entry)
      else -> container.exclude(entry)
    }
  }

  override fun onResult(o: Any?) {
    (o as Boolean)
    val responseCode: Int = MainActivity.HALF_SIZE
  }

  /**
   * The code is ignored here, and each call builds a fresh array holding one new WebpExtractor.
   */
  override fun createExtractors(): Array<MediaExtractor> =
    arrayOf<MediaExtractor>(
      WebpExtractor(),
    )

  override fun onIterationFinished(o: Any?, flags: androidx.media3.common.r_2) {
    o as c_2?
  }

  @Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
  )
  fun findExtractorConstructor(): Constructor<*>? {
    val constructor: Constructor<*>? = null
    return when (code) {
      // Comparing with true == makes a null or non-Boolean result count as unavailable instead of
      // failing a cast.
      24 ->
        if (true == Class.forName("androidx.media3.decoder.flac.FlacLibrary")
            .getMethod("isAvailable").invoke(null)
        ) {
          Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(
            MediaExtractor::class.java,
          ).getConstructor(Int::class.java)
        } else {
          constructor
        }
      else -> Class.forName("androidx.media3.decoder.midi.MidiExtractor")
        .asSubclass(MediaExtractor::class.java)
        .getConstructor()
    }
  }

  /**
   * The code is ignored, and the player's K method always receives an o_2 built from 2, a new
   * N_2(1) and 1003.
   */
  override fun invoke(o: Any?) {
    val player = o as d0_2
    val n = N_2(1)
    player.K(
      o_2(
        2,
        n,
        1003,
      ),
    )
  }

  /**
   * Codes 13 to 15 overwrite all four padding sides with the chosen inset bounds and do not add to
   * the padding already set. Other codes change only the bottom padding of R.id.top_toolbar. For
   * example, a bottom inset of 48 gives the toolbar a bottom padding of 64. The !! throws
   * NullPointerException when the view has no such toolbar. Every branch returns the same insets
   * it received.
   */
  override fun onApplyInsets(view: View, insets: InsetsState): InsetsState {
    when (code) {
      13 -> {
        val marker = PointsMallActivity.MARKER
        val bounds = insets.impl.getTypeInsets(519)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      14 -> {
        val bounds = insets.impl.getTypeInsets(527)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      15 -> {
        val marker = PointsProductDetailActivity.MARKER
        val bounds = insets.impl.getTypeInsets(527)
        view.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom)
        return insets
      }
      else -> {
        val bottom = insets.impl.getTypeInsets(2).bottom
        val toolbar = view.findViewById<View>(R.id.top_toolbar)!!
        toolbar.setPadding(
          toolbar.paddingLeft,
          toolbar.paddingTop,
          toolbar.paddingRight,
          bottom + 16,
        )
        return insets
      }
    }
  }

  /**
   * Whether the release goes ahead is left entirely to EglThread.b.
   */
  override fun onRelease(thread: EglThread): Boolean {
    return EglThread.b(thread)
  }

  override fun release() {}

  /**
   * The view is not kept, and the fixed code 11 matches no listed branch, so every code-dependent
   * method takes its else path.
   */
  constructor(view: PreviewView) : this(11)
}
