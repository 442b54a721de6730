/*
 * Orders values in one of two modes, fixed by which constructor is used. The aspect-ratio mode
 * fits each candidate ratio into the box given by the reference Rational, which defaults to 4:3.
 * It then ranks candidates by how they cover the rectangle built the same way for the target
 * ratio. The sorting mode defers to a supplied comparator and breaks its ties by the lowercase
 * labels a ChooserDialog gives two FriendSummary values. mode, primary and secondary are set once,
 * and their types depend on mode, so compare casts them per branch.
 */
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
    /**
     * In mode 0 this holds the target RectF; in mode 1 it holds the supplied Comparator.
     */
    val primary: Any?
    val secondary: Any?

    constructor(sort: Comparator<Any?>, chooser: ChooserDialog) {
        this.mode = 1
        this.primary = sort
        this.secondary = chooser
    }

    constructor(target: Rational, other: Rational?) {
        this.mode = 0
        // A null reference ratio becomes 4:3, and that box is kept in secondary so aspectRectFor
        // can use it later.
        this.secondary = other ?: Rational(4, 3)
        val ratio = target.toFloat()
        val box = secondary as Rational
        // Same fit as aspectRectFor. With box 4:3 and target 16:9, the target is wider, so width
        // stays 4 and height becomes 4*9/16 = 2.25. With target 1:1, height stays 3 and width
        // becomes 3*1/1 = 3.
        if (ratio == box.toFloat()) {
            primary =
                RectF(0f, 0f, box.numerator.toFloat(), box.denominator.toFloat())
        } else if (target.toFloat() > box.toFloat()) {
            val w = box.numerator.toFloat()
            val h = (box.numerator.toFloat() * target.denominator.toFloat()) / target.numerator
            primary = RectF(0f, 0f, w, h)
        } else {
            val w = (box.denominator.toFloat() * target.numerator.toFloat()) / target.denominator
            val h = box.denominator.toFloat()
            primary = RectF(0f, 0f, w, h)
        }
    }

    /**
     * Gives the rectangle of the given ratio that fills the reference box in one dimension: full
     * width for wider ratios, full height for narrower ones, and the whole box when the ratios are
     * equal.
     */
    fun aspectRectFor(rational: Rational): RectF {
        val ratio = rational.toFloat()
        val box = secondary as Rational
        return if (ratio == box.toFloat()) {
            RectF(0f, 0f, box.numerator.toFloat(), box.denominator.toFloat())
        } else if (rational.toFloat() > box.toFloat()) {
            RectF(0f, 0f, box.numerator.toFloat(), (rational.denominator.toFloat() * box.numerator.toFloat()) / rational.numerator)
        } else {
            RectF(0f, 0f, (rational.numerator.toFloat() * box.denominator.toFloat()) / rational.denominator, box.denominator.toFloat())
        }
    }

    override fun compare(first: Any?, second: Any?): Int {
        when (mode) {
            0 -> {
                val rational = first as Rational
                val otherRational = second as Rational
                return if (rational == otherRational) {
                    0
                } else {
                    val rect = aspectRectFor(rational)
                    val otherRect = aspectRectFor(otherRational)
                    val target = primary as RectF
                    // 1 when rect covers primary in both width and height.
                    val covers: Int = if (rect.width() >= target.width() && rect.height() >= target.height()) 1 else 0
                    val otherCovers: Int = if (otherRect.width() >= target.width() && otherRect.height() >= target.height()) 1 else 0
                    // Covering candidates come first, and among them the smaller area wins. For
                    // example, with target rect 4×2.25, 16:9 gives 4×2.25 (area 9) and 4:3 gives
                    // 4×3 (area 12), so 16:9 sorts first. When neither covers, the one overlapping
                    // the target more comes first through the negated minArea difference.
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
                // Ties under the supplied comparator are broken by root-locale lowercase labels,
                // so both values must then be FriendSummary; a nonzero result is returned
                // unchanged.
                val result = comparator.compare(first, second)
                return if (result == 0) {
                    val friend = first as FriendSummary
                    val chooser = secondary as ChooserDialog
                    val label = ChooserDialog.labelOf(chooser, friend).lowercase(Locale.ROOT)
                    val otherLabel = ChooserDialog.labelOf(chooser, second as FriendSummary).lowercase(Locale.ROOT)
                    compareValues(label, otherLabel)
                } else {
                    result
                }
            }
        }
    }

    companion object {
        /**
         * Area of the overlap of two rectangles anchored at the origin: the smaller width times
         * the smaller height. For example, 4×1.714 against 4×2.25 gives 4×1.714 ≈ 6.86.
         */
        @JvmStatic
        fun minArea(a: RectF, b: RectF): Float {
            val width = if (a.width() < b.width()) a.width() else b.width()
            val height = if (a.height() < b.height()) a.height() else b.height()
            return width * height
        }
    }
}
