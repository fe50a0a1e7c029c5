/*
 * Draws one of two drawables, an idle and an active icon picked by isActive, plus an optional
 * overlay, inside a box inset by the view padding and innerPadding. Attributes read at
 * construction give the icons, the coloring flags and the names of color settings; outside edit
 * mode the icons are tinted with colors decoded from settings through BriaGraph. Setting isActive
 * or replacing either main icon picks currentIcon again and invalidates the view. Taps go to a
 * TwoStateImageViewClickDelegate installed as the real listener, while setOnClickListener only
 * stores the caller's listener in clickListener.
 */
package com.lanvino.common.customelements.internal.views.buttons

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.StyleableRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

class TwoStateImageView : View {

    private var mainIconIdle: Drawable? = null
    private var mainIconActive: Drawable? = null
    private var overlayIcon: Drawable? = null
    private var currentIcon: Drawable? = null

    /**
     * When true the overlay is drawn only over the idle icon, when false only over the active one.
     */
    private var shouldOverlayIdleIcon = false
    private var shouldColor = false
    private var shouldContrastColor = false
    private var innerPadding = 0

    /**
     * Box that all icons are drawn in; it is recomputed in onSizeChanged and stays empty until the
     * first layout.
     */
    private val drawableBounds = Rect()

    @ColorInt
    private var backColor = 0
    /**
     * The idle and active icon colors keep these defaults when no color attributes are read, as in
     * tests, or when an icon is replaced after inflation.
     */
    @ColorInt
    private var iconColorIdle = -0x333334
    @ColorInt
    private var iconColorActive = -0xff0100

    var isActive: Boolean = false
        set(active) {
            field = active
            updateCurrentIcon()
        }

    internal var clickListener: View.OnClickListener? = null
    private val mClickDelegate = TwoStateImageViewClickDelegate(this)

    private constructor(context: Context) : super(context) {
        init(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TwoStateImageView, defStyleAttr, defStyleRes)
        mainIconIdle = array.getDrawable(R.styleable.TwoStateImageView_main_icon_idle)
        mainIconActive = array.getDrawable(R.styleable.TwoStateImageView_main_icon_active)
        overlayIcon = array.getDrawable(R.styleable.TwoStateImageView_overlay_icon)
        shouldColor = array.getBoolean(R.styleable.TwoStateImageView_coloring, true)
        shouldContrastColor = array.getBoolean(R.styleable.TwoStateImageView_contrast_coloring, false)
        shouldOverlayIdleIcon = array.getBoolean(R.styleable.TwoStateImageView_overlay_idle_icon, false)
        innerPadding = array.getDimensionPixelSize(R.styleable.TwoStateImageView_inner_padding, 0)

        // Both main icons are required at runtime; the layout editor may inflate the view without
        // them.
        if (!isInEditMode && (mainIconIdle == null || mainIconActive == null))
            throw RuntimeException("Cannot use null-values for main icon states!")

        // In edit mode backColor is still 0, and dimColor keeps 0, so the preview background is a
        // fully transparent ColorDrawable.
        if (isInEditMode) {
            if (background == null) {
                background = ColorDrawable(dimColor(backColor))
            }
        } else {
            updateIconColors(array)
        }
        // Recycled only after updateIconColors, which still reads color attributes from the array.
        array.recycle()

        // set proper click listener
        isClickable = true
        // Calls the superclass directly because the overridden setOnClickListener only stores the
        // listener.
        super.setOnClickListener(mClickDelegate)

        // isActive is still false here, so the view starts on the idle icon; its bounds are set on
        // the first size change.
        currentIcon = if (isActive) mainIconActive else mainIconIdle
    }

    override fun setOnClickListener(listener: View.OnClickListener?) {
        this.clickListener = listener
    }

    /**
     * Without attributes (an icon set after inflation) both icon colors stay as read at
     * inflation. An existing background is kept.
     */
    private fun updateIconColors(attributes: TypedArray? = null) {
        // After setupForTesting, nothing is read from BriaGraph, and the icons and background are
        // left as they are.
        if (tests) return

        val coloring = BriaGraph.coloring
        val settings = BriaGraph.settings

        backColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))
        val idleColorSetting = if (attributes != null) findSetting(attributes, R.styleable.TwoStateImageView_icon_color_name_idle, ESetting.ColorWhite) else null
        iconColorIdle = if (idleColorSetting != null) Coloring.decodeColor(settings.getStr(idleColorSetting)) else iconColorIdle
        val activeColorSetting = if (attributes != null) findSetting(attributes, R.styleable.TwoStateImageView_icon_color_name_active, ESetting.ColorSelection) else null
        iconColorActive = if (activeColorSetting != null) Coloring.decodeColor(settings.getStr(activeColorSetting)) else iconColorActive

        // A background from the layout or set earlier takes precedence over the brand color.
        if (background == null) {
            background = Coloring.createBackgroundDrawable(0, backColor)
        }

        if (shouldColor) {
            if (shouldContrastColor && attributes != null) {
                // Contrast applies only to the idle color; the active color is used as read. A
                // color kept from inflation has had it already.
                iconColorIdle = Coloring.getContrastColor(iconColorIdle)
            }
            // The icon's callback is set to this view so that invalidateSelf on the drawable
            // redraws the view.
            mainIconIdle = coloring.colorDrawable(mainIconIdle, iconColorIdle)
            mainIconIdle!!.callback = this
            mainIconActive = coloring.colorDrawable(mainIconActive, iconColorActive)
            mainIconActive!!.callback = this
        }

        overlayIcon?.callback = this
    }

    /**
     * This assigns the idle icon; colors are then reapplied to both icons.
     */
    fun setIdleIcon(icon: Int) {
        mainIconIdle = ContextCompat.getDrawable(context, icon)
        updateIconColors()
        updateCurrentIcon()
    }

    /**
     * This assigns the active icon.
     */
    fun setActiveIcon(icon: Int) {
        mainIconActive = ContextCompat.getDrawable(context, icon)
        updateIconColors()
        updateCurrentIcon()
    }

    fun setOverlayIcon(icon: Drawable?) {
        overlayIcon = icon
        overlayIcon?.callback = this
        invalidate()
    }

    private fun updateCurrentIcon() {
        currentIcon = if (isActive) mainIconActive else mainIconIdle
        // The icon receives its own copy of the bounds, so an icon swapped in after layout still
        // fits the box.
        currentIcon?.bounds = Rect(drawableBounds)
        invalidate()
    }

    /**
     * The attribute holds an index into AllowedColors.SETTINGS, and a missing attribute falls back
     * to the index of defaultValue. An out-of-range index, including -1 when defaultValue is not
     * in the list, gives ColorLtGray; a failed read is logged and rethrown.
     */
    private fun findSetting(attributes: TypedArray, @StyleableRes id: Int, defaultValue: ESetting): ESetting {
        try {
            val idx = attributes.getInteger(id, AllowedColors.SETTINGS.indexOf(defaultValue))

            if (idx >= 0 && idx < AllowedColors.SETTINGS.size) {
                return AllowedColors.SETTINGS[idx]
            } else {
                return ESetting.ColorLtGray
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load color: " + e.message, e)
            throw RuntimeException("Color name must be a valid color index from AllowedColors array!", e)
        }
    }

    private fun dimColor(color: Int): Int {
        // Keeps the RGB channels and sets alpha to 144 of 255, so opaque 0xFF336699 becomes
        // 0x90336699; 0 stays transparent.
        return if (color == 0) color else Color.argb(144, Color.red(color), Color.green(color), Color.blue(color))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: with w 100, innerPadding 8 and start and end padding of 4 each, left is 12 and
        // right is 88.
        drawableBounds.left = innerPadding + paddingStart
        drawableBounds.top = innerPadding + paddingTop
        drawableBounds.right = w - innerPadding - paddingEnd
        drawableBounds.bottom = h - innerPadding - paddingBottom
        overlayIcon?.bounds = Rect(drawableBounds)
        currentIcon?.bounds = Rect(drawableBounds)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        currentIcon?.draw(canvas)
        // Draws the overlay when isActive differs from shouldOverlayIdleIcon; it comes after the
        // main icon so it sits on top.
        if (!isActive && shouldOverlayIdleIcon || isActive && !shouldOverlayIdleIcon) {
            overlayIcon?.draw(canvas)
        }
    }

    @SuppressLint("GetContentDescriptionOverride")
    override fun getContentDescription(): CharSequence? {
        // Appends the state, so a description of Mute is read as Mute:on while the view is active.
        return super.getContentDescription().toString() + if (isActive) ":on" else ":off"
    }

    companion object {
        private var tests = false
        private var TAG = "TwoStateImageView"

        /**
         * The flag lives in the companion object, so it affects every instance created afterwards
         * in the process.
         */
        fun setupForTesting() {
            tests = true
        }
    }
}
