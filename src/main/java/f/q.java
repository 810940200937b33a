/*
 * Static forwarding functions: each passes its arguments unchanged to a function of r or s and
 * returns that result.
 */
package f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class q {
   public static final b0 a(File file) throws FileNotFoundException {
      return r.b(file);
   }

   public static final b0 b() {
      return s.a();
   }

   public static final g_2 c(b0 sink) {
      return s.b(sink);
   }

   public static final h_2 d(d0 source) {
      return s.c(source);
   }

   public static final boolean e(AssertionError error) {
      return r.c(error);
   }

   public static final b0 g(File file, boolean append) throws FileNotFoundException {
      return r.d(file, append);
   }

   public static final b0 h(OutputStream stream) {
      return r.e(stream);
   }

   public static final b0 i(Socket socket) throws IOException {
      return r.f(socket);
   }

   public static b0 j(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
      return r.g(file, append, mask, marker);
   }

   public static final d0 k(File file) {
      return r.h(file);
   }

   public static final d0 l(InputStream stream) {
      return r.i(stream);
   }

   public static final d0 m(Socket socket) throws IOException {
      return r.j(socket);
   }

   /**
    * f is j with append false, mask 1 and a null marker, all handed unchanged to r.g.
    */
   public static final b0 f(File file) throws FileNotFoundException {
      return j(file, false, 1, null);
   }
}
