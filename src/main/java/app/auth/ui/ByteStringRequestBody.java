/*
 * A request body backed by an okio ByteString. The ByteString's size is the content length, and
 * the whole ByteString is written to the sink in one call.
 */
package app.auth.ui;

import okio.ByteString;

public final class ByteStringRequestBody extends RequestBody {
   final ContentType contentType;
   final ByteString content;

   ByteStringRequestBody(ContentType contentType, ByteString content) {
      this.contentType = contentType;
      this.content = content;
   }

   @Override
   public long contentLength() {
      return this.content.size();
   }

   @Override
   public ContentType contentType() {
      return this.contentType;
   }

   @Override
   public void writeTo(BufferedSinkApi sink) {
      NullChecks.checkParameterNotNull(sink, "sink");
      sink.writeByteString(this.content);
   }
}
