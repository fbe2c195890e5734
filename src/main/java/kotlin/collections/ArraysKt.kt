/*
 * Gives each companion method a static form for Java callers through @JvmStatic. Each method
 * passes its arguments, in the same order, to the same-named method of ArraysKt___ArraysKt or
 * ArraysKt___ArraysJvmKt and returns that result unchanged. No method here checks, copies or
 * converts its arguments, so the behaviour on empty arrays, bad indices or null elements is that
 * of the target method. Because the class also extends ArraysKt___ArraysKt, the inherited members
 * sit beside these forwarders.
 */
package kotlin.collections

import kotlin.jvm.functions.Function1

/**
 * Subclass of ArraysKt___ArraysKt whose own members all live in the companion object.
 */
class ArraysKt : ArraysKt___ArraysKt() {
  /**
   * Companion members are reached as ArraysKt.A and so on, from both Kotlin and Java.
   */
  companion object {
    /**
     * The List comes straight from ArraysKt___ArraysKt.A.
     */
    @JvmStatic
    fun A(array: Array<Any?>): List<*> {
      return ArraysKt___ArraysKt.A(array)
    }

    /**
     * The Int comes from ArraysKt___ArraysKt.D.
     */
    @JvmStatic
    fun D(array: Array<Any?>): Int {
      return ArraysKt___ArraysKt.D(array)
    }

    /**
     * index passes through unchecked, so ArraysKt___ArraysKt.E alone decides what an out-of-range
     * value gives.
     */
    @JvmStatic
    fun E(array: Array<Any?>, index: Int): Any? {
      return ArraysKt___ArraysKt.E(array, index)
    }

    @JvmStatic
    fun F(array: ByteArray, element: Byte): Int {
      return ArraysKt___ArraysKt.F(array, element)
    }

    /**
     * IntArray form of that shape, forwarded to ArraysKt___ArraysKt.H.
     */
    @JvmStatic
    fun H(array: IntArray, element: Int): Int {
      return ArraysKt___ArraysKt.H(array, element)
    }

    /**
     * LongArray form, forwarded to ArraysKt___ArraysKt.I.
     */
    @JvmStatic
    fun I(array: LongArray, element: Long): Int {
      return ArraysKt___ArraysKt.I(array, element)
    }

    /**
     * ShortArray form, forwarded to ArraysKt___ArraysKt.K.
     */
    @JvmStatic
    fun K(array: ShortArray, element: Short): Int {
      return ArraysKt___ArraysKt.K(array, element)
    }

    /**
     * All ten arguments, buffer included, reach ArraysKt___ArraysKt.N in order, and the Appendable
     * it gives back is returned as it is.
     */
    @JvmStatic
    fun N(
      array: Array<Any?>,
      buffer: Appendable,
      separator: CharSequence?,
      prefix: CharSequence?,
      postfix: CharSequence?,
      limit: Int,
      truncated: CharSequence?,
      transform: Function1<*, *>?,
      defaultMask: Int,
      defaultMarker: Any?
    ): Appendable {
      return ArraysKt___ArraysKt.N(array, buffer, separator, prefix, postfix, limit, truncated, transform,
          defaultMask, defaultMarker)
    }

    /**
     * Takes N's arguments without buffer and returns the String built by ArraysKt___ArraysKt.P.
     */
    @JvmStatic
    fun P(
      array: Array<Any?>,
      separator: CharSequence?,
      prefix: CharSequence?,
      postfix: CharSequence?,
      limit: Int,
      truncated: CharSequence?,
      transform: Function1<*, *>?,
      defaultMask: Int,
      defaultMarker: Any?
    ): String {
      return ArraysKt___ArraysKt.P(array, separator, prefix, postfix, limit, truncated, transform,
          defaultMask, defaultMarker)
    }

    @JvmStatic
    fun Q(array: ByteArray, element: Byte): Int {
      return ArraysKt___ArraysKt.Q(array, element)
    }

    /**
     * IntArray form, forwarded to ArraysKt___ArraysKt.S.
     */
    @JvmStatic
    fun S(array: IntArray, element: Int): Int {
      return ArraysKt___ArraysKt.S(array, element)
    }

    /**
     * LongArray form, forwarded to ArraysKt___ArraysKt.T.
     */
    @JvmStatic
    fun T(array: LongArray, element: Long): Int {
      return ArraysKt___ArraysKt.T(array, element)
    }

    /**
     * ShortArray form, forwarded to ArraysKt___ArraysKt.U.
     */
    @JvmStatic
    fun U(array: ShortArray, element: Short): Int {
      return ArraysKt___ArraysKt.U(array, element)
    }

    /**
     * The nullable Int passes through, so callers must handle a null result.
     */
    @JvmStatic
    fun W(array: IntArray): Int? {
      return ArraysKt___ArraysKt.W(array)
    }

    /**
     * Same nullable Int contract as W, with the result from ArraysKt___ArraysKt.X.
     */
    @JvmStatic
    fun X(array: IntArray): Int? {
      return ArraysKt___ArraysKt.X(array)
    }

    /**
     * The Char comes from ArraysKt___ArraysKt.Y.
     */
    @JvmStatic
    fun Y(array: CharArray): Char {
      return ArraysKt___ArraysKt.Y(array)
    }

    /**
     * The result may be null, as the target allows.
     */
    @JvmStatic
    fun Z(array: Array<Any?>): Any? {
      return ArraysKt___ArraysKt.Z(array)
    }

    /**
     * First forwarder into ArraysKt___ArraysJvmKt rather than ArraysKt___ArraysKt.
     */
    @JvmStatic
    fun c(array: Array<Any?>): List<*> {
      return ArraysKt___ArraysJvmKt.c(array)
    }

    /**
     * The five arguments reach ArraysKt___ArraysJvmKt.d in order, with no offset or index checks
     * made here.
     */
    @JvmStatic
    fun d(
      source: ByteArray,
      destination: ByteArray,
      destinationOffset: Int,
      startIndex: Int,
      endIndex: Int
    ): ByteArray {
      return ArraysKt___ArraysJvmKt.d(source, destination, destinationOffset, startIndex, endIndex)
    }

    /**
     * The List comes from ArraysKt___ArraysKt.d0.
     */
    @JvmStatic
    fun d0(array: Array<Any?>): List<*> {
      return ArraysKt___ArraysKt.d0(array)
    }

    /**
     * Array<Any?> counterpart of d, forwarded to ArraysKt___ArraysJvmKt.e.
     */
    @JvmStatic
    fun e(
      source: Array<Any?>,
      destination: Array<Any?>,
      destinationOffset: Int,
      startIndex: Int,
      endIndex: Int
    ): Array<Any?> {
      return ArraysKt___ArraysJvmKt.e(source, destination, destinationOffset, startIndex, endIndex)
    }

    /**
     * The List comes from ArraysKt___ArraysKt.e0.
     */
    @JvmStatic
    fun e0(array: Array<Any?>): List<*> {
      return ArraysKt___ArraysKt.e0(array)
    }

    /**
     * Takes d's arguments plus defaultMask and defaultMarker, all passed on to
     * ArraysKt___ArraysJvmKt.f.
     */
    @JvmStatic
    fun f(
      source: ByteArray,
      destination: ByteArray,
      destinationOffset: Int,
      startIndex: Int,
      endIndex: Int,
      defaultMask: Int,
      defaultMarker: Any?
    ): ByteArray {
      return ArraysKt___ArraysJvmKt.f(source, destination, destinationOffset, startIndex, endIndex,
          defaultMask, defaultMarker)
    }

    /**
     * Takes e's arguments plus the same two extra values, forwarded to ArraysKt___ArraysJvmKt.g.
     */
    @JvmStatic
    fun g(
      source: Array<Any?>,
      destination: Array<Any?>,
      destinationOffset: Int,
      startIndex: Int,
      endIndex: Int,
      defaultMask: Int,
      defaultMarker: Any?
    ): Array<Any?> {
      return ArraysKt___ArraysJvmKt.g(source, destination, destinationOffset, startIndex, endIndex,
          defaultMask, defaultMarker)
    }

    /**
     * Returns a Set, not a List, as given by ArraysKt___ArraysKt.g0.
     */
    @JvmStatic
    fun g0(array: Array<Any?>): Set<*> {
      return ArraysKt___ArraysKt.g0(array)
    }

    /**
     * fromIndex and toIndex reach ArraysKt___ArraysJvmKt.h unchecked.
     */
    @JvmStatic
    fun h(array: ByteArray, fromIndex: Int, toIndex: Int): ByteArray {
      return ArraysKt___ArraysJvmKt.h(array, fromIndex, toIndex)
    }

    /**
     * Array<Any?> counterpart of h, forwarded to ArraysKt___ArraysJvmKt.i.
     */
    @JvmStatic
    fun i(array: Array<Any?>, fromIndex: Int, toIndex: Int): Array<Any?> {
      return ArraysKt___ArraysJvmKt.i(array, fromIndex, toIndex)
    }

    /**
     * Returns no value, so its whole effect lies in ArraysKt___ArraysJvmKt.j.
     */
    @JvmStatic
    fun j(array: IntArray, value: Int, fromIndex: Int, toIndex: Int) {
      ArraysKt___ArraysJvmKt.j(array, value, fromIndex, toIndex)
    }

    /**
     * Array<Any?> counterpart of j, which also returns nothing.
     */
    @JvmStatic
    fun k(array: Array<Any?>, value: Any?, fromIndex: Int, toIndex: Int) {
      ArraysKt___ArraysJvmKt.k(array, value, fromIndex, toIndex)
    }

    /**
     * Takes j's arguments plus defaultMask and defaultMarker.
     */
    @JvmStatic
    fun l(array: IntArray, value: Int, fromIndex: Int, toIndex: Int, defaultMask: Int, defaultMarker: Any?) {
      ArraysKt___ArraysJvmKt.l(array, value, fromIndex, toIndex, defaultMask, defaultMarker)
    }

    /**
     * Takes k's arguments plus the same two extra values.
     */
    @JvmStatic
    fun m(array: Array<Any?>, value: Any?, fromIndex: Int, toIndex: Int, defaultMask: Int, defaultMarker: Any?) {
      ArraysKt___ArraysJvmKt.m(array, value, fromIndex, toIndex, defaultMask, defaultMarker)
    }

    /**
     * Passes both IntArrays to ArraysKt___ArraysJvmKt.n and returns the IntArray it gives back.
     */
    @JvmStatic
    fun n(array: IntArray, elements: IntArray): IntArray {
      return ArraysKt___ArraysJvmKt.n(array, elements)
    }

    /**
     * The Iterable comes from ArraysKt___ArraysKt.q.
     */
    @JvmStatic
    fun q(array: Array<Any?>): Iterable<*> {
      return ArraysKt___ArraysKt.q(array)
    }

    /**
     * r, t, u, v and w share an (array, element) to Boolean shape over Byte, Int, Long, object and
     * Short arrays.
     */
    @JvmStatic
    fun r(array: ByteArray, element: Byte): Boolean {
      return ArraysKt___ArraysKt.r(array, element)
    }

    /**
     * IntArray form, forwarded to ArraysKt___ArraysKt.t.
     */
    @JvmStatic
    fun t(array: IntArray, element: Int): Boolean {
      return ArraysKt___ArraysKt.t(array, element)
    }

    /**
     * LongArray form, forwarded to ArraysKt___ArraysKt.u.
     */
    @JvmStatic
    fun u(array: LongArray, element: Long): Boolean {
      return ArraysKt___ArraysKt.u(array, element)
    }

    /**
     * Object-array form, in which element may be null.
     */
    @JvmStatic
    fun v(array: Array<Any?>, element: Any?): Boolean {
      return ArraysKt___ArraysKt.v(array, element)
    }

    /**
     * ShortArray form, forwarded to ArraysKt___ArraysKt.w.
     */
    @JvmStatic
    fun w(array: ShortArray, element: Short): Boolean {
      return ArraysKt___ArraysKt.w(array, element)
    }

    /**
     * Takes an IntArray and returns the List from ArraysKt___ArraysKt.y.
     */
    @JvmStatic
    fun y(array: IntArray): List<*> {
      return ArraysKt___ArraysKt.y(array)
    }

    /**
     * count passes through unchecked, so a negative value is for ArraysKt___ArraysKt.z to deal
     * with.
     */
    @JvmStatic
    fun z(array: Array<Any?>, count: Int): List<*> {
      return ArraysKt___ArraysKt.z(array, count)
    }
  }
}
