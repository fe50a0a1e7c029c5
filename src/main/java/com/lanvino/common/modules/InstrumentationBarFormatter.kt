package com.lanvino.common.modules

// Renders a duration as a bar of '*' characters, scaled by the given factor
internal class InstrumentationBarFormatter(private val scale: Double) : (Long) -> String {
    override fun invoke(time: Long): String {
        // Truncates toward zero; with scale 0.5, 5 becomes 2 stars; zero or negative gives "".
        val msec = (time * scale).toInt()
        return (1..msec).map { "*" }.fold("") { x, y -> x + y }
    }
}
