package example

/** A point. */
public data class Point(val x: Int, val y: Int)

/** Draws a line. */
public fun drawLine(from: Point, to: Point, dashed: Boolean) {}

/** The bounds of [points]. */
public fun bounds(points: List<Point>): Pair<Point, Point> = points.first() to points.last()

/** A point that users can opt in to as a data class. */
@kotlinx.library.watchdog.IntentionallyDataClass(
    reason = kotlinx.library.watchdog.ExemptionReason.API_DESIGN,
    description = "Destructuring is part of the API.",
)
public data class Size(val width: Int, val height: Int)

public fun area(size: Size, scale: Int = 1): Int = size.width * size.height * scale
