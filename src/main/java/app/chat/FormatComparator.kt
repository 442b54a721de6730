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
                val rational1 = o1 as Rational
                return if (rational == rational1) {
                    0
                } else {
                    val f = aspectRectFor(rational)
                    val f1 = aspectRectFor(rational1)
                    val v = primary as RectF
                    // 1 when f covers primary in both width and height.
                    val i2: Int = if (f.width() >= v.width() && f.height() >= v.height()) 1 else 0
                    val i: Int = if (f1.width() >= v.width() && f1.height() >= v.height()) 1 else 0
                    // Among candidates that both cover primary, the smaller area sorts first.
                    if (i2 != 0 && i != 0) {
                        val width = f.width()
                        val f2 = f.height() * width
                        val width1 = f1.width()
                        Math.signum(f2 - (f1.height() * width1)).toInt()
                    } else if (i2 != 0) {
                        -1
                    } else if (i != 0) {
                        1
                    } else {
                        -Math.signum(minArea(f, v) - minArea(f1, v)).toInt()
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
                    val a = o as FriendSummary
                    val c = secondary as ChooserDialog
                    val l = ChooserDialog.labelOf(c, a).lowercase(Locale.ROOT)
                    val l2 = ChooserDialog.labelOf(c, o1 as FriendSummary).lowercase(Locale.ROOT)
                    compareValues(l, l2)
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
