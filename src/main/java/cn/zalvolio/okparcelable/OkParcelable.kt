/*
 * Turns any implementing object into a Parcel and back using reflection, so classes need no
 * creator code of their own. writeToParcel writes the runtime class name, then each non-static
 * field value from the class and all its superclasses. createFromParcel reads that name, builds an
 * instance and reads the values back in the same field order. Both sides rely on allFields listing
 * fields in the same order, so the sender and receiver must have the same class layout.
 */
package cn.zalvolio.okparcelable

import android.annotation.SuppressLint
import android.os.BadParcelableException
import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * 为Kotlin对象提供无Creator代码的Parcelable接口
 */
@SuppressLint("ParcelCreator")
interface OkParcelable : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val dataClass = javaClass
        parcel.writeString(dataClass.name)
        // Static fields are skipped here and in createFromParcel, so the number of values written
        // matches the number read.
        for (field in dataClass.allFields) {
            if (!Modifier.isStatic(field.modifiers)) {
                parcel.writeValue(field.accessible[this])
            }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OkParcelable> {

        private val unsafeAllocator: UnsafeAllocator by lazy { UnsafeAllocator() }

        override fun createFromParcel(parcel: Parcel): OkParcelable {
            val classLoader = OkParcelable::class.java.classLoader!!
            val className = parcel.readString()
            // Passing false loads the class without running its static initializers, and the
            // subtype check rejects any name that is not an OkParcelable.
            val cls = Class.forName(className, false, classLoader)
            if (!OkParcelable::class.java.isAssignableFrom(cls)) {
                throw BadParcelableException("Class $className is not an OkParcelable")
            }
            // A public no-arg constructor is tried first. Any failure falls back to allocation
            // that runs no constructor, so every field value comes only from the parcel.
            val any: Any = try {
                cls.getConstructor().accessible.newInstance()
            } catch (e: Exception) {
                // 没有可用的公共无参构造函数时，绕过构造函数直接分配实例
                unsafeAllocator.allocate(cls)
            }
            for (field in cls.allFields) {
                if (!Modifier.isStatic(field.modifiers)) {
                    field.accessible.set(any, parcel.readValue(classLoader))
                }
            }
            return any as OkParcelable
        }

        override fun newArray(size: Int): Array<OkParcelable?> = arrayOfNulls(size)

        /**
         * The walk ends after Object, whose superclass is null.
         */
        private val Class<*>.allFields get() = generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asList() }

        /**
         * Makes private members readable and writable through reflection.
         */
        private val <T : AccessibleObject> T.accessible: T
            get() {
                isAccessible = true
                return this
            }

        private class UnsafeAllocator {
            @SuppressLint("PrivateApi")
            private val unsafeClass: Class<*> = Class.forName("sun.misc.Unsafe")
            @SuppressLint("DiscouragedPrivateApi")
            private val unsafe: Any? = unsafeClass.getDeclaredField("theUnsafe").accessible[null]
            private val allocateInstance: Method = unsafeClass.getMethod("allocateInstance", Class::class.java)

            fun allocate(cls: Class<*>): Any = allocateInstance.invoke(unsafe, cls)
        }
    }
}
