/*
 * Gathers string and character-sequence helpers in one class by forwarding each static call, with
 * its arguments unchanged, to the same-named static method on q, p, h_2, i, o or s and returning
 * that method's result. No method here holds state or checks its input, so null, empty or
 * out-of-range arguments reach the target as given, and anything the target throws reaches the
 * caller. The trailing mask and marker parameters are passed through without being read.
 */
package kotlin.w;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import kotlin.r.d.x;

public final class g_2 extends s {
   public static boolean A(CharSequence text, char ch, boolean flag, int mask, Object marker) {
      return q.A(text, ch, flag, mask, marker);
   }

   public static boolean B(CharSequence text, CharSequence other, boolean flag, int mask, Object marker) {
      return q.B(text, other, flag, mask, marker);
   }

   public static int L(CharSequence text, char ch, int index, boolean flag, int mask, Object marker) {
      return q.L(text, ch, index, flag, mask, marker);
   }

   public static int M(CharSequence text, String other, int index, boolean flag, int mask, Object marker) {
      return q.M(text, other, index, flag, mask, marker);
   }

   public static int Q(CharSequence text, char ch, int index, boolean flag, int mask, Object marker) {
      return q.Q(text, ch, index, flag, mask, marker);
   }

   /**
    * This is the only method here with no result, and it declares IOException, so each caller must
    * catch or rethrow it; whatever h_2.a throws reaches the caller unchanged.
    */
   public static final <T> void a(Appendable appendable, T element, kotlin.r.c.l<? super T, ? extends CharSequence> function) throws IOException {
      h_2.a(appendable, element, function);
   }

   public static final String a0(String text, CharSequence other) {
      return q.a0(text, other);
   }

   public static final String b0(String text, CharSequence other) {
      return q.b0(text, other);
   }

   public static final String c0(String text, CharSequence other) {
      return q.c0(text, other);
   }

   public static String e(String text, String other, int mask, Object marker) {
      return i.e(text, other, mask, marker);
   }

   public static final Integer f(String text) {
      return o.f(text);
   }

   public static boolean i(String text, String other, boolean flag, int mask, Object marker) {
      return p.i(text, other, flag, mask, marker);
   }

   public static List i0(CharSequence text, char[] chars, boolean flag, int count, int mask, Object marker) {
      return q.i0(text, chars, flag, count, mask, marker);
   }

   public static final boolean j(String text, String other, boolean flag) {
      return p.j(text, other, flag);
   }

   public static List j0(CharSequence text, String[] strings, boolean flag, int count, int mask, Object marker) {
      return q.j0(text, strings, flag, count, mask, marker);
   }

   /**
    * Hands the x instance to p.k and returns the Comparator built there; this class keeps no
    * reference to either.
    */
   public static final Comparator<String> k(x instance) {
      return p.k(instance);
   }

   public static boolean n(String text, int offset, String other, int otherOffset, int length, boolean flag, int mask, Object marker) {
      return p.n(text, offset, other, otherOffset, length, flag, mask, marker);
   }

   public static final String o(CharSequence text, int count) {
      return p.o(text, count);
   }

   public static String r(String text, char oldChar, char newChar, boolean flag, int mask, Object marker) {
      return p.r(text, oldChar, newChar, flag, mask, marker);
   }

   /**
    * r0, s0 and u0 pass the fallback string along with the other arguments; whatever q returns,
    * including that fallback, comes back unchanged.
    */
   public static String r0(String text, char ch, String fallback, int mask, Object marker) {
      return q.r0(text, ch, fallback, mask, marker);
   }

   public static String s(String text, String oldValue, String newValue, boolean flag, int mask, Object marker) {
      return p.s(text, oldValue, newValue, flag, mask, marker);
   }

   public static String s0(String text, String other, String fallback, int mask, Object marker) {
      return q.s0(text, other, fallback, mask, marker);
   }

   public static boolean t(String text, String other, int index, boolean flag) {
      return p.t(text, other, index, flag);
   }

   public static boolean u(String text, String other, boolean flag) {
      return p.u(text, other, flag);
   }

   public static String u0(String text, char ch, String fallback, int mask, Object marker) {
      return q.u0(text, ch, fallback, mask, marker);
   }

   public static boolean v(String text, String other, int index, boolean flag, int mask, Object marker) {
      return p.v(text, other, index, flag, mask, marker);
   }

   public static CharSequence v0(CharSequence text) {
      return q.v0(text);
   }

   public static boolean w(String text, String other, boolean flag, int mask, Object marker) {
      return p.w(text, other, flag, mask, marker);
   }

   /**
    * The call is qualified as s.w0 on purpose: this class extends s and declares w0 with the same
    * parameters, so an unqualified call would reach this method again and recurse until the stack
    * overflows.
    */
   public static final String w0(String text, int count) {
      return s.w0(text, count);
   }
}
