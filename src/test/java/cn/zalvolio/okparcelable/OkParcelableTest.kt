/*
 * Robolectric tests send OkParcelable objects through Parcel and Bundle and check what comes back:
 * a class built through its no-argument constructor, a class without one, nested lists, nullable
 * fields, arrays, and a class name that is not OkParcelable.
 */
package cn.zalvolio.okparcelable

import android.os.BadParcelableException
import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// No no-argument constructor: allocated without one.
data class Point(val x: Int, val label: String?) : OkParcelable

open class Named(var name: String)

// All parameters have defaults: made through the no-argument constructor.
class Shape(name: String = "", var points: List<Point> = emptyList(), var center: Point? = null) : Named(name), OkParcelable {
    init { made++ }
    /**
     * Counts Shape constructions across all tests and is never reset, so tests compare deltas.
     */
    companion object { var made = 0 }
}

@RunWith(RobolectricTestRunner::class)
class OkParcelableTest {
    /**
     * Rewinds to position 0 after writing, so reads start at the first value written.
     */
    private fun parcel(write: Parcel.() -> Unit) = Parcel.obtain().apply { write(); setDataPosition(0) }

    @Test
    fun objectComesBackThroughBundle() {
        val shape = Shape("tri", listOf(Point(1, "a"), Point(2, null)), Point(0, "c"))
        val parcel = parcel { writeBundle(Bundle().apply { putParcelable("shape", shape) }) }
        // The snapshot is taken after shape is built, so the check below counts only constructions
        // made while reading.
        val made = Shape.made
        val back = parcel.readBundle(javaClass.classLoader)!!.getParcelable("shape", Shape::class.java)!!
        assertEquals(made + 1, Shape.made)
        // name lives in the superclass Named, so this also checks that inherited fields are
        // restored.
        assertEquals(listOf("tri", shape.points, shape.center), listOf(back.name, back.points, back.center))
    }

    @Test
    fun arraysComeBackWhole() {
        val points = arrayOf(Point(1, "a"), Point(2, "b"))
        val parcel = parcel { writeTypedArray(points, 0); writeParcelableArray(points, 0) }
        assertArrayEquals(points, parcel.createTypedArray(OkParcelable.CREATOR))
        assertArrayEquals(points, parcel.readParcelableArray(javaClass.classLoader, Point::class.java))
    }

    @Test
    fun otherClassIsRefused() {
        // The parcel holds only a class name, which CREATOR is expected to reject.
        val parcel = parcel { writeString("java.lang.String") }
        val e = assertThrows(BadParcelableException::class.java) { OkParcelable.CREATOR.createFromParcel(parcel) }
        assertEquals("Class java.lang.String is not an OkParcelable", e.message)
    }
}
