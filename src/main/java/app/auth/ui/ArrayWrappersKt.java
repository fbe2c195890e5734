/*
 * Wraps each primitive array type in a matching list-like value object, one method per primitive
 * type. Every method rejects a null array through NullChecks and returns a new wrapper holding the
 * array it was given.
 */
package app.auth.ui;

public abstract class ArrayWrappersKt {
   public static final BooleanValues asBooleanList(boolean[] array) {
      // The string "array" is the parameter name handed to the check; each method here repeats
      // this pattern with its own wrapper class.
      NullChecks.checkParameterNotNull(array, "array");
      return new BooleanArrayValues(array);
   }

   public static final ByteValues asByteList(byte[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new ByteArrayValues(array);
   }

   public static final CharValues asCharList(char[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new CharArrayValues(array);
   }

   public static final DoubleValues asDoubleList(double[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new DoubleArrayValues(array);
   }

   public static final FloatValues asFloatList(float[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new FloatArrayValues(array);
   }

   public static final IntValues asIntList(int[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new IntArrayValues(array);
   }

   public static final LongValues asLongList(long[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new LongArrayValues(array);
   }

   public static final ShortValues asShortList(short[] array) {
      NullChecks.checkParameterNotNull(array, "array");
      return new ShortArrayValues(array);
   }
}
