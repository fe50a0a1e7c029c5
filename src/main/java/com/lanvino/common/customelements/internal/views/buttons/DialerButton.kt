/*
 * A vertical, centred stack of three child views built in code: digit text, letters text and an
 * icon, filled from XML attributes at construction. setIcon ties the icon's visibility to its
 * presence, setHideText hides only the two texts, and setTextColor tints all three alike.
 */
package com.lanvino.common.customelements.internal.views.buttons

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.R

/**
 * A dialer key: the digit over its letters (attributes digit and letters), or an icon in their
 * place (attribute dialer_icon, or setIcon with setHideText).
 */
class DialerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These initializers run before the init block below. If they were declared after it, init
     * would find the views unset.
     */
    private val digitView = TextView(context)
    private val lettersView = TextView(context)
    private val iconView = ImageView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true

        // The attributes are read, then the array is recycled before any view setup. A missing
        // digit or letters attribute gives null, which shows as empty text.
        val array = context.obtainStyledAttributes(attrs, R.styleable.DialerButton, defStyleAttr, 0)
        digitView.text = array.getString(R.styleable.DialerButton_digit)
        lettersView.text = array.getString(R.styleable.DialerButton_letters)
        val icon = array.getDrawable(R.styleable.DialerButton_dialer_icon)
        array.recycle()

        digitView.gravity = Gravity.CENTER
        // The Kotlin textSize setter uses sp, so 28 sp and 10 sp follow the user's font scale.
        digitView.textSize = DIGIT_TEXT_SIZE_SP
        lettersView.gravity = Gravity.CENTER
        lettersView.textSize = LETTERS_TEXT_SIZE_SP
        addView(digitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(lettersView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // With no dialer_icon attribute, the icon view starts GONE and a plain key shows only the
        // digit and letters.
        setIcon(icon)
    }

    /**
     * Shows the icon under the digit; null removes it.
     */
    fun setIcon(icon: Drawable?) {
        iconView.setImageDrawable(icon)
        iconView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    /**
     * Hides the digit and letters, so only the icon shows.
     */
    fun setHideText(hide: Boolean) {
        val visibility = if (hide) View.GONE else View.VISIBLE
        digitView.visibility = visibility
        lettersView.visibility = visibility
    }

    fun setTextColor(@ColorInt color: Int) {
        digitView.setTextColor(color)
        lettersView.setTextColor(color)
        // The icon is tinted too, so a key showing only its icon follows the same colour.
        iconView.setColorFilter(color)
    }

    private companion object {
        const val DIGIT_TEXT_SIZE_SP = 28f
        const val LETTERS_TEXT_SIZE_SP = 10f
    }
}
