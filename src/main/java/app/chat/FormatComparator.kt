package app.chat

import android.graphics.RectF
import android.util.Rational
import app.model.FriendSummary
import app.ui.ChooserDialog
import java.util.Comparator
import java.util.Locale

// Mode 0 ranks aspect ratios against a target rectangle; mode 1 sorts by a comparator, then by label.
class FormatComparator : Comparator<Any?> {
    val mode: Int
    val primary: Any?
    val secondary: Any?

    constructor(sort: Comparator<Any?>, chooser: ChooserDialog) {
        this.mode = 1
        this.primary = sort
        this.secondary = chooser
    }

    constructor(target: Rational, other: Rational?) {
        this.mode = 0
        // A null other falls back to a 4:3 box. All rectangles below are sized inside this box.
        this.secondary = other ?: Rational(4, 3)
        val f = target.toFloat()
        val other = secondary as Rational
        if (f == other.toFloat()) {
            primary =
                RectF(0f, 0f, other.numerator.toFloat(), other.denominator.toFloat())
        } else if (target.toFloat() > other.toFloat()) {
            val w = other.numerator.toFloat()
            val h = (other.numerator.toFloat() * target.denominator.toFloat()) / target.numerator
            primary = RectF(0f, 0f, w, h)
        } else {
            val w = (other.denominator.toFloat() * target.numerator.toFloat()) / target.denominator
            val h = other.denominator.toFloat()
            primary = RectF(0f, 0f, w, h)
        }
    }

    /**
     * Uses the same fitting as the constructor, so candidate rectangles and primary share one
     * scale.
     */
    fun aspectRectFor(rational: Rational): RectF {
        val f = rational.toFloat()
        val w = secondary as Rational
        return if (f == w.toFloat()) {
            RectF(0f, 0f, w.numerator.toFloat(), w.denominator.toFloat())
        } else if (rational.toFloat() > w.toFloat()) {
            RectF(0f, 0f, w.numerator.toFloat(), (rational.denominator.toFloat() * w.numerator.toFloat()) / rational.numerator)
        } else {
            RectF(0f, 0f, (rational.numerator.toFloat() * w.denominator.toFloat()) / rational.denominator, w.denominator.toFloat())
        }
    }

    override fun compare(o: Any?, o1: Any?): Int {
        when (mode) {
            0 -> {
                val rational = o as Rational
                val otherRational = o1 as Rational
                return if (rational == otherRational) {
                    0
                } else {
                    val rect = aspectRectFor(rational)
                    val otherRect = aspectRectFor(otherRational)
                    val target = primary as RectF
                    // 1 when rect covers primary in both width and height.
                    val covers: Int = if (rect.width() >= target.width() && rect.height() >= target.height()) 1 else 0
                    val otherCovers: Int = if (otherRect.width() >= target.width() && otherRect.height() >= target.height()) 1 else 0
                    // Among candidates that both cover primary, the smaller area sorts first.
                    if (covers != 0 && otherCovers != 0) {
                        val width = rect.width()
                        val area = rect.height() * width
                        val otherWidth = otherRect.width()
                        Math.signum(area - (otherRect.height() * otherWidth)).toInt()
                    } else if (covers != 0) {
                        -1
                    } else if (otherCovers != 0) {
                        1
                    } else {
                        -Math.signum(minArea(rect, target) - minArea(otherRect, target)).toInt()
                    }
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val comparator = primary as Comparator<Any?>
                val result = comparator.compare(o, o1)
                // Ties from the comparator are broken by label, lowercased with Locale.ROOT so
                // order does not depend on the device locale.
                return if (result == 0) {
                    val friend = o as FriendSummary
                    val chooser = secondary as ChooserDialog
                    val label = ChooserDialog.labelOf(chooser, friend).lowercase(Locale.ROOT)
                    val otherLabel = ChooserDialog.labelOf(chooser, o1 as FriendSummary).lowercase(Locale.ROOT)
                    compareValues(label, otherLabel)
                } else {
                    result
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun minArea(f: RectF, f1: RectF): Float {
            val w = if (f.width() < f1.width()) f.width() else f1.width()
            val h = if (f.height() < f1.height()) f.height() else f1.height()
            return w * h
        }
    }
}
