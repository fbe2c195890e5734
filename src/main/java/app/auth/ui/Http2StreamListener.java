/*
 * Receives per-stream HTTP/2 events: request headers, response headers, data and resets, each
 * tagged with its stream id. The header and data callbacks answer with a boolean.
 * ACCEPT_ALL_LISTENER returns true for every event and drops data.
 */
package app.auth.ui;

import java.util.List;

import okhttp3.internal.http2.ErrorCode;

public interface Http2StreamListener {
   Http2StreamListener.Companion COMPANION = Http2StreamListener.Companion.INSTANCE;
   /**
    * A shared instance built once with the interface. It holds no state, so one object serves all
    * callers.
    */
   Http2StreamListener ACCEPT_ALL_LISTENER = new Http2StreamListener.Companion.AcceptAllListener();

   boolean onRequestHeaders(int streamId, List requestHeaders);

   boolean onResponseHeaders(int streamId, List responseHeaders, boolean last);

   boolean onData(int streamId, BufferedSourceApi source, int byteCount, boolean last);

   void onReset(int streamId, ErrorCode errorCode);

   final class Companion {
      static final Http2StreamListener.Companion INSTANCE = new Http2StreamListener.Companion();

      private Companion() {
      }

      private static final class AcceptAllListener implements Http2StreamListener {
         @Override
         public boolean onData(int streamId, BufferedSourceApi source, int byteCount, boolean last) {
            NullChecks.checkParameterNotNull(source, "source");
            // The data is skipped rather than left in the source, so the source moves past these
            // byteCount bytes even though nothing reads them.
            source.skip(byteCount);
            return true;
         }

         @Override
         public boolean onRequestHeaders(int streamId, List requestHeaders) {
            NullChecks.checkParameterNotNull(requestHeaders, "requestHeaders");
            return true;
         }

         @Override
         public boolean onResponseHeaders(int streamId, List responseHeaders, boolean last) {
            NullChecks.checkParameterNotNull(responseHeaders, "responseHeaders");
            return true;
         }

         @Override
         public void onReset(int streamId, ErrorCode errorCode) {
            // Resets are ignored once the error code passes the null check.
            NullChecks.checkParameterNotNull(errorCode, "errorCode");
         }

         public AcceptAllListener() {
         }
      }
   }
}
