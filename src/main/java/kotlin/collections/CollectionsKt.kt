/*
 * Gives each companion method a static form for Java callers through @JvmStatic. Each method
 * passes its arguments unchanged and in order to the same-named method of one of six classes:
 * CollectionsKt___CollectionsKt, CollectionsKt__CollectionsKt, CollectionsKt__CollectionsJVMKt,
 * CollectionsKt__MutableCollectionsKt, CollectionsKt__MutableCollectionsJVMKt or
 * CollectionsKt__IterablesKt. Nothing here checks sizes, indices or null elements, so the results
 * on empty or bad input are those of the target. The class also extends
 * CollectionsKt___CollectionsKt, so its inherited members sit beside these forwarders.
 */
package kotlin.collections

import kotlin.jvm.functions.Function1
import kotlin.ranges.IntRange
import kotlin.sequences.Sequence

/**
 * Subclass of CollectionsKt___CollectionsKt whose own members all live in the companion object.
 */
class CollectionsKt : CollectionsKt___CollectionsKt() {
  /**
   * Companion members are reached as CollectionsKt.B and so on, from both Kotlin and Java.
   */
  companion object {
    /**
     * B, C, D and E forward to CollectionsKt__MutableCollectionsKt, where B and E take a
     * predicate.
     */
    @JvmStatic
    fun B(list: List<*>, predicate: Function1<*, *>): Boolean {
      return CollectionsKt__MutableCollectionsKt.B(list, predicate)
    }

    /**
     * The result may be null, as the target allows.
     */
    @JvmStatic
    fun C(list: List<*>): Any? {
      return CollectionsKt__MutableCollectionsKt.C(list)
    }

    /**
     * The nullable result comes from CollectionsKt__MutableCollectionsKt.D.
     */
    @JvmStatic
    fun D(list: List<*>): Any? {
      return CollectionsKt__MutableCollectionsKt.D(list)
    }

    /**
     * Iterable form of B's (collection, predicate) to Boolean shape.
     */
    @JvmStatic
    fun E(iterable: Iterable<*>, predicate: Function1<*, *>): Boolean {
      return CollectionsKt__MutableCollectionsKt.E(iterable, predicate)
    }

    /**
     * From M through Y, targets switch to CollectionsKt___CollectionsKt.
     */
    @JvmStatic
    fun M(iterable: Iterable<*>): Boolean {
      return CollectionsKt___CollectionsKt.M(iterable)
    }

    /**
     * The Sequence comes from CollectionsKt___CollectionsKt.N.
     */
    @JvmStatic
    fun N(iterable: Iterable<*>): Sequence<*> {
      return CollectionsKt___CollectionsKt.N(iterable)
    }

    /**
     * element may be null and is passed on as it is.
     */
    @JvmStatic
    fun O(iterable: Iterable<*>, element: Any?): Boolean {
      return CollectionsKt___CollectionsKt.O(iterable, element)
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.P.
     */
    @JvmStatic
    fun P(iterable: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.P(iterable)
    }

    /**
     * count passes through unchecked, so a negative value is for the target to deal with.
     */
    @JvmStatic
    fun Q(list: List<*>, count: Int): List<*> {
      return CollectionsKt___CollectionsKt.Q(list, count)
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.R.
     */
    @JvmStatic
    fun R(iterable: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.R(iterable)
    }

    /**
     * The result may be null, so callers must handle it.
     */
    @JvmStatic
    fun U(list: List<*>): Any? {
      return CollectionsKt___CollectionsKt.U(list)
    }

    /**
     * The nullable result comes from CollectionsKt___CollectionsKt.V.
     */
    @JvmStatic
    fun V(list: List<*>): Any? {
      return CollectionsKt___CollectionsKt.V(list)
    }

    /**
     * index reaches CollectionsKt___CollectionsKt.W without a bounds check here.
     */
    @JvmStatic
    fun W(list: List<*>, index: Int): Any? {
      return CollectionsKt___CollectionsKt.W(list, index)
    }

    /**
     * The Int result comes from CollectionsKt___CollectionsKt.Y, with element passed on even if
     * null.
     */
    @JvmStatic
    fun Y(list: List<*>, element: Any?): Int {
      return CollectionsKt___CollectionsKt.Y(list, element)
    }

    /**
     * Forwards to CollectionsKt__CollectionsJVMKt rather than CollectionsKt___CollectionsKt.
     */
    @JvmStatic
    fun a(list: List<*>): List<*> {
      return CollectionsKt__CollectionsJVMKt.a(list)
    }

    /**
     * All ten arguments, buffer included, reach CollectionsKt___CollectionsKt.a0 in order, and the
     * Appendable it gives back is returned as it is.
     */
    @JvmStatic
    fun a0(
      iterable: Iterable<*>,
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
      return CollectionsKt___CollectionsKt.a0(iterable, buffer, separator, prefix, postfix, limit,
          truncated, transform, defaultMask, defaultMarker)
    }

    /**
     * Takes no arguments and returns the List from CollectionsKt__CollectionsJVMKt.c.
     */
    @JvmStatic
    fun c(): List<*> {
      return CollectionsKt__CollectionsJVMKt.c()
    }

    /**
     * Takes a0's arguments without buffer and returns the String built by
     * CollectionsKt___CollectionsKt.c0.
     */
    @JvmStatic
    fun c0(
      iterable: Iterable<*>,
      separator: CharSequence?,
      prefix: CharSequence?,
      postfix: CharSequence?,
      limit: Int,
      truncated: CharSequence?,
      transform: Function1<*, *>?,
      defaultMask: Int,
      defaultMarker: Any?
    ): String {
      return CollectionsKt___CollectionsKt.c0(iterable, separator, prefix, postfix, limit, truncated,
          transform, defaultMask, defaultMarker)
    }

    /**
     * capacity reaches CollectionsKt__CollectionsJVMKt.d unchecked.
     */
    @JvmStatic
    fun d(capacity: Int): List<*> {
      return CollectionsKt__CollectionsJVMKt.d(capacity)
    }

    /**
     * The nullable result comes from CollectionsKt___CollectionsKt.d0.
     */
    @JvmStatic
    fun d0(list: List<*>): Any? {
      return CollectionsKt___CollectionsKt.d0(list)
    }

    /**
     * A single element, possibly null, goes to CollectionsKt__CollectionsJVMKt.e.
     */
    @JvmStatic
    fun e(element: Any?): List<*> {
      return CollectionsKt__CollectionsJVMKt.e(element)
    }

    /**
     * The nullable result comes from CollectionsKt___CollectionsKt.e0.
     */
    @JvmStatic
    fun e0(list: List<*>): Any? {
      return CollectionsKt___CollectionsKt.e0(list)
    }

    /**
     * size and array are passed on together, and the returned array comes from the target.
     */
    @JvmStatic
    fun f(size: Int, array: Array<Any?>): Array<Any?> {
      return CollectionsKt__CollectionsJVMKt.f(size, array)
    }

    /**
     * The result is a nullable Comparable from CollectionsKt___CollectionsKt.f0.
     */
    @JvmStatic
    fun f0(iterable: Iterable<*>): Comparable<*>? {
      return CollectionsKt___CollectionsKt.f0(iterable)
    }

    /**
     * Takes a Collection and an Iterable and returns the List from the target.
     */
    @JvmStatic
    fun g0(collection: Collection<*>, elements: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.g0(collection, elements)
    }

    /**
     * Like g0 but with a single element, which may be null.
     */
    @JvmStatic
    fun h0(collection: Collection<*>, element: Any?): List<*> {
      return CollectionsKt___CollectionsKt.h0(collection, element)
    }

    /**
     * fromIndex and toIndex, plus defaultMask and defaultMarker, go to
     * CollectionsKt__CollectionsKt.i unchecked.
     */
    @JvmStatic
    fun i(
      list: List<*>,
      element: Comparable<*>?,
      fromIndex: Int,
      toIndex: Int,
      defaultMask: Int,
      defaultMarker: Any?
    ): Int {
      return CollectionsKt__CollectionsKt.i(list, element, fromIndex, toIndex, defaultMask, defaultMarker)
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.i0.
     */
    @JvmStatic
    fun i0(iterable: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.i0(iterable)
    }

    /**
     * Takes no arguments and returns the List from CollectionsKt__CollectionsKt.j.
     */
    @JvmStatic
    fun j(): List<*> {
      return CollectionsKt__CollectionsKt.j()
    }

    /**
     * The nullable result comes from CollectionsKt___CollectionsKt.j0.
     */
    @JvmStatic
    fun j0(iterable: Iterable<*>): Any? {
      return CollectionsKt___CollectionsKt.j0(iterable)
    }

    /**
     * The IntRange comes from CollectionsKt__CollectionsKt.k.
     */
    @JvmStatic
    fun k(collection: Collection<*>): IntRange {
      return CollectionsKt__CollectionsKt.k(collection)
    }

    /**
     * The Int comes from CollectionsKt__CollectionsKt.l.
     */
    @JvmStatic
    fun l(list: List<*>): Int {
      return CollectionsKt__CollectionsKt.l(list)
    }

    /**
     * The nullable result comes from CollectionsKt___CollectionsKt.l0.
     */
    @JvmStatic
    fun l0(list: List<*>): Any? {
      return CollectionsKt___CollectionsKt.l0(list)
    }

    /**
     * The spread operator hands each element on as its own vararg; without it the array would
     * arrive as one single element.
     */
    @JvmStatic
    fun m(vararg elements: Any?): List<*> {
      return CollectionsKt__CollectionsKt.m(*elements)
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.m0.
     */
    @JvmStatic
    fun m0(iterable: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.m0(iterable)
    }

    /**
     * Same vararg spread as m, needed for the same reason.
     */
    @JvmStatic
    fun n(vararg elements: Any?): List<*> {
      return CollectionsKt__CollectionsKt.n(*elements)
    }

    /**
     * comparator is passed on unchanged to CollectionsKt___CollectionsKt.n0.
     */
    @JvmStatic
    fun n0(iterable: Iterable<*>, comparator: Comparator<*>): List<*> {
      return CollectionsKt___CollectionsKt.n0(iterable, comparator)
    }

    /**
     * Same vararg spread as m and n.
     */
    @JvmStatic
    fun o(vararg elements: Any?): List<*> {
      return CollectionsKt__CollectionsKt.o(*elements)
    }

    /**
     * count passes through unchecked to CollectionsKt___CollectionsKt.o0.
     */
    @JvmStatic
    fun o0(iterable: Iterable<*>, count: Int): List<*> {
      return CollectionsKt___CollectionsKt.o0(iterable, count)
    }

    /**
     * The IntArray comes from CollectionsKt___CollectionsKt.q0.
     */
    @JvmStatic
    fun q0(collection: Collection<*>): IntArray {
      return CollectionsKt___CollectionsKt.q0(collection)
    }

    /**
     * Takes no arguments and returns nothing, so its whole effect lies in
     * CollectionsKt__CollectionsKt.r.
     */
    @JvmStatic
    fun r() {
      CollectionsKt__CollectionsKt.r()
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.r0.
     */
    @JvmStatic
    fun r0(iterable: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.r0(iterable)
    }

    /**
     * Like r, takes nothing and returns nothing, with its effect lying in
     * CollectionsKt__CollectionsKt.s.
     */
    @JvmStatic
    fun s() {
      CollectionsKt__CollectionsKt.s()
    }

    /**
     * The only forwarder into CollectionsKt__IterablesKt, where defaultSize is passed on
     * unchanged.
     */
    @JvmStatic
    fun t(iterable: Iterable<*>, defaultSize: Int): Int {
      return CollectionsKt__IterablesKt.t(iterable, defaultSize)
    }

    /**
     * The List comes from CollectionsKt___CollectionsKt.t0.
     */
    @JvmStatic
    fun t0(collection: Collection<*>): List<*> {
      return CollectionsKt___CollectionsKt.t0(collection)
    }

    /**
     * Returns nothing, so its effect on list lies in CollectionsKt__MutableCollectionsJVMKt.u.
     */
    @JvmStatic
    fun u(list: List<*>) {
      CollectionsKt__MutableCollectionsJVMKt.u(list)
    }

    /**
     * Returns a Set from CollectionsKt___CollectionsKt.u0.
     */
    @JvmStatic
    fun u0(iterable: Iterable<*>): Set<*> {
      return CollectionsKt___CollectionsKt.u0(iterable)
    }

    /**
     * Also returns nothing, with list and comparator going to
     * CollectionsKt__MutableCollectionsJVMKt.v.
     */
    @JvmStatic
    fun v(list: List<*>, comparator: Comparator<*>) {
      CollectionsKt__MutableCollectionsJVMKt.v(list, comparator)
    }

    /**
     * Returns a Set from CollectionsKt___CollectionsKt.v0.
     */
    @JvmStatic
    fun v0(iterable: Iterable<*>): Set<*> {
      return CollectionsKt___CollectionsKt.v0(iterable)
    }

    /**
     * The Boolean comes from CollectionsKt__MutableCollectionsKt.w.
     */
    @JvmStatic
    fun w(collection: Collection<*>, elements: Iterable<*>): Boolean {
      return CollectionsKt__MutableCollectionsKt.w(collection, elements)
    }

    /**
     * Takes two Iterables and returns the List from CollectionsKt___CollectionsKt.w0.
     */
    @JvmStatic
    fun w0(iterable: Iterable<*>, other: Iterable<*>): List<*> {
      return CollectionsKt___CollectionsKt.w0(iterable, other)
    }

    /**
     * Array form of w, with the Boolean from CollectionsKt__MutableCollectionsKt.x.
     */
    @JvmStatic
    fun x(collection: Collection<*>, elements: Array<Any?>): Boolean {
      return CollectionsKt__MutableCollectionsKt.x(collection, elements)
    }

    /**
     * The Collection comes from CollectionsKt__MutableCollectionsKt.y.
     */
    @JvmStatic
    fun y(iterable: Iterable<*>): Collection<*> {
      return CollectionsKt__MutableCollectionsKt.y(iterable)
    }
  }
}
