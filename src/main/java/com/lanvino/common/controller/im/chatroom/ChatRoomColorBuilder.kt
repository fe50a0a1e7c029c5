/*
 * Turns a string into a repeatable opaque ARGB colour: salted hashes pick lightness, chroma and
 * hue, which pass through Lab and XYZ into clamped sRGB channels packed in one Int.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Generates a colour from a given string. For an input string, it will always produce the same colour.
 * The algorithm is as follows:
 * Hash the string into an integer.
 * Map this number to a L, C and H value, in ranges 60-80, 30-80 and 0-360 respectively.
 * Convert this L, C & H value to an RGB triple.
 */
object ChatRoomColorBuilder {

    const val TAG: String = "ChatRoomColorBuilder"
    private const val whitePointX = 0.95047
    private const val whitePointY = 1
    private const val whitePointZ = 1.08883
    /**
     * Constants of the linear segment labXyz uses below the threshold when inverting the Lab
     * curve.
     */
    private const val labOffset = 0.137931034
    private const val labThreshold = 0.206896552
    private const val labLinearScale = 0.12841855

    /**
     * Computes result * 31 + byte over the string's bytes with wrapping Int overflow.
     */
    private fun getHashCode(s: String): Int {
        var result = 0
        /* ktlint-disable */
        s.toByteArray().forEach { result = (result shl 5) - result + it }
        /* ktlint-enable */

        return result
    }

    /**
     * Example: a normalised hash of 0.5 on 60..80 gives floor(0.5 * 21) + 60 = 70.
     */
    private fun getIntInRangeFromHash(string: String, low: Int, high: Int): Double {
        val hash: Double = Math.abs(getHashCode(string)) / Int.MAX_VALUE.toDouble()
        return Math.floor(hash * (high - low + 1)) + low
    }

    fun getColorFromString(s: String): Int {
        // Distinct suffixes make the three components vary independently for one input.
        val lightness = getIntInRangeFromHash(s + "lumina", 60, 80)
        val saturation = getIntInRangeFromHash(s + "saturm", 30, 80)
        val hue = getIntInRangeFromHash(s + "hubris", 0, 360)

        return lch2Rgb(lightness, saturation, hue)
    }

    private fun lch2Rgb(lightness: Double, chroma: Double, hue: Double): Int {
        val lab = Triple(lightness, chroma, hue).lch2Lab()
        val rgbTriple = lab.lab2Rgb()

        val alpha = 0xFF shl 24
        // Channels are clamped to 0..255, so each fits its 8-bit slot.
        val r = Math.round(rgbTriple.first).toInt()
        val g = Math.round(rgbTriple.second).toInt()
        val b = Math.round(rgbTriple.third).toInt()

        // Set all values into 1 int
        return (alpha or (r shl 16) or (g shl 8) or b)
    }

    private fun Triple<Double, Double, Double>.lch2Lab(): Triple<Double, Double, Double> {
        // Polar to Cartesian: hue 90, chroma 50 gives a ≈ 0, b = 50.
        val radians: Double = Math.toRadians(this.third)
        val l = this.first
        val a = Math.cos(radians) * this.second
        val b = Math.sin(radians) * this.second
        return Triple(l, a, b)
    }

    private fun Triple<Double, Double, Double>.lab2Rgb(): Triple<Double, Double, Double> {
        // Inverts the Lab formulas; the zero checks yield the same value the general expressions
        // would.
        var y = (this.first + 16) / 116f
        var x = if (this.second == 0.0) y else y + this.second / 500
        var z = if (this.third == 0.0) y else y - this.third / 200

        y = whitePointY * labXyz(y)
        x = whitePointX * labXyz(x)
        z = whitePointZ * labXyz(z)

        // Linear XYZ to sRGB matrix, gamma encoding, then clamping out-of-gamut values into
        // 0..255, e.g. 270 becomes 255.
        val r: Double = xyzRgb(3.2404542 * x - 1.5371385 * y - 0.4985314 * z).clamp(255)
        val g: Double = xyzRgb(-0.9692660 * x + 1.8760108 * y + 0.0415560 * z).clamp(255)
        val b: Double = xyzRgb(0.0556434 * x - 0.2040259 * y + 1.0572252 * z).clamp(255)

        return Triple(r, g, b)
    }

    private fun Double.clamp(max: Int): Double {
        return Math.max(Math.min(this, max.toDouble()), 0.0)
    }

    private fun xyzRgb(component: Double): Double =
        (255 * (if (component <= 0.00304) 12.92 * component else 1.055 * Math.pow(component, 1 / 2.4) - 0.055)).toDouble()

    /**
     * Cubes values above labThreshold, otherwise maps them linearly.
     */
    private fun labXyz(component: Double): Double =
        if (component > labThreshold) component * component * component else labLinearScale * (component - labOffset)
}
