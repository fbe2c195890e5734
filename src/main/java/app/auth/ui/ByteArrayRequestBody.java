/*
 * A request body over a slice of a byte array. It reports byteCount as its length and writes
 * byteCount bytes of content, starting at offset, to the sink.
 */
package app.auth.ui;

public final class ByteArrayRequestBody extends RequestBody {
   final ContentType contentType;
   final int byteCount;
   /**
    * Stored by reference, so changes made to the array before writeTo are what gets written.
    */
   final byte[] content;
   final int offset;

   ByteArrayRequestBody(ContentType contentType, int byteCount, byte[] content, int offset) {
      this.contentType = contentType;
      this.byteCount = byteCount;
      this.content = content;
      this.offset = offset;
   }

   @Override
   public long contentLength() {
      return this.byteCount;
   }

   @Override
   public ContentType contentType() {
      return this.contentType;
   }

   @Override
   public void writeTo(BufferedSinkApi sink) {
      NullChecks.checkParameterNotNull(sink, "sink");
      sink.writeBytes(this.content, this.offset, this.byteCount);
   }
}
