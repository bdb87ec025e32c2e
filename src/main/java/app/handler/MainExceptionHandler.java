/*
 * Forwards a coroutine exception to the thread's uncaught-exception pre-handler on Android
 * versions below 28, and does nothing on 28 and later. The pre-handler getter is looked up on
 * Thread by reflection only once, and the result is cached in preHandler. That field starts out
 * holding the instance itself, which marks that no lookup has run yet. Anything thrown along the
 * way is rethrown unchanged through sneakyThrow.
 */
package app.handler;

import android.os.Build;

import coroutine.ExceptionHandler;
import coroutine.ExceptionHandlerKey;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.h_2;

public final class MainExceptionHandler extends kotlin.coroutines.a_2 implements ExceptionHandler {
   // Holds this instance until the reflective lookup has run, then the found method or null.
   private volatile Object preHandler;

   public MainExceptionHandler() {
      super(ExceptionHandlerKey.INSTANCE);
      // The instance itself marks "not looked up yet", because null already means that the lookup
      // ran and found nothing.
      this.preHandler = this;
   }

   @Override
   public final void handleException(Throwable exception, h_2 context) {
      try {
         if (Build.VERSION.SDK_INT < 28) {
            Object cached = this.preHandler;
            Method getter;
            if (cached != this) {
               getter = (Method) cached;
            } else {
               try {
                  getter = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                  // Only a public static getter is kept, because it is invoked below with a null
                  // receiver; any other method is cached as null and never tried again.
                  if (!Modifier.isPublic(getter.getModifiers()) || !Modifier.isStatic(getter.getModifiers())) {
                     getter = null;
                  }
               } catch (Throwable lookupError) {
                  getter = null;
               }

               this.preHandler = getter;
            }

            Object result;
            if (getter != null) {
               // Each call asks for the current pre-handler rather than caching it, so a
               // pre-handler installed later is still picked up.
               result = getter.invoke(null);
            } else {
               result = null;
            }

            Thread.UncaughtExceptionHandler handler = null;
            if (result instanceof Thread.UncaughtExceptionHandler) {
               handler = (Thread.UncaughtExceptionHandler) result;
            }

            if (handler != null) {
               handler.uncaughtException(Thread.currentThread(), exception);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked reflection exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
