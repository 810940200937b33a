/*
 * Each of these five static methods forwards its arguments unchanged to the same-named static
 * method of i and returns its result. The i. qualifier stops each call from resolving to the
 * hiding declaration here and recursing.
 */
package kotlin.v;

import java.util.List;

import kotlin.r.c.l;

public final class d_2 extends i {
   public static final <T> Iterable<T> a(c_2<? extends T> sequence) {
      return i.a(sequence);
   }

   public static final <T> c_2<T> b(c_2<? extends T> sequence, int count) {
      return i.b(sequence, count);
   }

   /**
    * mask and marker are handed on as given; this class never reads them.
    */
   public static String e(c_2 sequence, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, l function, int mask, Object marker) {
      return i.e(sequence, text1, text2, text3, count, text4, function, mask, marker);
   }

   public static final <T, R> c_2<R> f(c_2<? extends T> sequence, l<? super T, ? extends R> function) {
      return i.f(sequence, function);
   }

   public static final <T> List<T> h(c_2<? extends T> sequence) {
      return i.h(sequence);
   }
}
