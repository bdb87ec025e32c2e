/*
 * Cancels a Runnable that was posted to the HandlerContext's handler by removing it from the
 * queue; if the Runnable has already run or was removed before, the call changes nothing.
 */
package app.handler;

import coroutine.Disposable;

public final class HandlerDisposable implements Disposable {
   public final HandlerContext handlerContext;
   public final Runnable block;

   public HandlerDisposable(HandlerContext handlerContext, Runnable block) {
      this.handlerContext = handlerContext;
      this.block = block;
   }

   @Override
   public final void dispose() {
      Runnable block = this.block;
      this.handlerContext.handler.removeCallbacks(block);
   }
}
