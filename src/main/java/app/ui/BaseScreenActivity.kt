package app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.listeners.ClickListener
import insets.ToolbarInsets

/**
 * Base of the points screens, which build their views in code: a header bar with a back arrow and
 * a title, a scrolling column of cards (contentLayout), and room below it in rootLayout for a
 * bottom bar.
 */
open class BaseScreenActivity : AppCompatActivity() {
    lateinit var rootLayout: LinearLayout
    lateinit var contentLayout: LinearLayout

    /** Accent colour of buttons, links and highlighted text. */
    val buttonColor: Int = -0xbd7a0c
    /** Grey of secondary text and empty states. */
    val emptyTextColor: Int = -0x888278
    val textColor: Int = -0xdedbd6
    val pageColor: Int = -0xa0806

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /** Builds the header, the scrolling content column and sets them as the content view. */
    fun buildScreen(title: String) {
        rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(pageColor)
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dpToPx(8), dpToPx(8), dpToPx(16), dpToPx(8))
        }
        val back = createTextView("‹", 28f).apply {
            setPadding(dpToPx(8), 0, dpToPx(16), 0)
            setOnClickListener(ClickListener(11, this@BaseScreenActivity))
        }
        header.addView(back)
        header.addView(createTextView(title, 18f).apply { setTypeface(null, Typeface.BOLD) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        rootLayout.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(24))
        }
        val scroll = ScrollView(this).apply { addView(contentLayout, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        rootLayout.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(rootLayout)
        ToolbarInsets.applyInsets(this, header, rootLayout)
    }

    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun createTextView(text: String, sizeSp: Float, color: Int = textColor): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            setPadding(0, dpToPx(4), 0, dpToPx(4))
        }

    /** A white rounded card; cards are stacked with a gap below each. */
    fun createCard(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = createRoundedBackground(Color.WHITE)
        setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
    }

    fun createRoundedBackground(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpToPx(12).toFloat()
    }

    fun createButton(text: String, onClick: () -> Any?): TextView = TextView(this).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTypeface(null, Typeface.BOLD)
        background = createRoundedBackground(buttonColor)
        setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        setOnClickListener { onClick() }
    }

    fun addToContent(view: View) {
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.bottomMargin = dpToPx(12)
        contentLayout.addView(view, params)
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** A centred two-line placeholder: a title and a grey hint. */
    fun showEmptyState(title: String, hint: String) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(72), 0, dpToPx(24))
        }
        box.addView(createTextView(title, 17f).apply { gravity = Gravity.CENTER })
        box.addView(createTextView(hint, 13f, emptyTextColor).apply { gravity = Gravity.CENTER })
        addToContent(box)
    }

    companion object {
        /** createTextView with the default colour; mask is the defaults mask of the call (bit 4 = colour). */
        @JvmStatic
        fun createDefaultTextView(activity: BaseScreenActivity, text: String, sizeSp: Float, mask: Int): TextView =
            activity.createTextView(text, sizeSp)
    }
}
