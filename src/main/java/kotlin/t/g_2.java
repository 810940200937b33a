/*
 * Each of these eight static methods passes its arguments unchanged to the same-named static
 * method of i and returns the result. The i. prefix is required, because this class extends i and
 * redeclares those methods, so an unqualified call would recurse into itself.
 */
package kotlin.t;

public final class g_2 extends i {
   public static final int b(int first, int second) {
      return i.b(first, second);
   }

   public static final int c(int first, int second) {
      return i.c(first, second);
   }

   public static final long d(long first, long second) {
      return i.d(first, second);
   }

   public static final int e(int first, int second, int third) {
      return i.e(first, second, third);
   }

   public static final d_2 f(int first, int second) {
      return i.f(first, second);
   }

   public static final int g(f_2 range, kotlin.s.c_2 source) {
      return i.g(range, source);
   }

   public static final d_2 h(d_2 progression, int step) {
      return i.h(progression, step);
   }

   public static final f_2 i(int first, int second) {
      return i.i(first, second);
   }
}
