/*
 * Builds Handlers on a looper whose messages are asynchronous, so they are not held behind
 * synchronization barriers. When the class loads, it tries to build a HandlerContext on the main
 * looper. API 28 and later use Handler.createAsync through reflection. Older versions use the
 * hidden constructor that takes an async flag, and fall back to a plain synchronous Handler when
 * that constructor is missing.
 */
package app.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

import kotlin.p_2;
import kotlin.r_2;

public abstract class MainHandlers {
   public static final int ZERO_VALUE = 0;
   private static volatile Choreographer choreographer;

   static {
      Object result;
      try {
         // Any throwable from building the handler is caught here, so loading this class does not
         // fail because of it.
         result = p_2.b(new HandlerContext(createMainHandler(Looper.getMainLooper())));
      } catch (Throwable e) {
         result = p_2.b(r_2.a(e));
      }
      HandlerContext mainContext = (HandlerContext) (p_2.d(result) ? null : result);
   }

   public static final Handler createMainHandler(Looper looper) {
      try {
         if (Build.VERSION.SDK_INT >= 28) {
            Class[] parameterTypes = {Looper.class};
            Object handler = Handler.class.getDeclaredMethod("createAsync", parameterTypes).invoke(null, looper);
            return (Handler) handler;
         }

         Constructor<Handler> constructor;
         try {
            Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
            constructor = Handler.class.getDeclaredConstructor(parameterTypes);
         } catch (NoSuchMethodException e) {
            return new Handler(looper);
         }

         // The true argument is the constructor's async flag; the null callback leaves message
         // handling to the Handler itself.
         return constructor.newInstance(looper, null, Boolean.TRUE);
      } catch (Throwable thrown) {
         // Reflection failures other than a missing constructor leave this method as their
         // original exception, unwrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked reflection exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
