/*
 * Defines a request body by its content type, its length and a writeTo that streams it into a
 * sink, plus companion factories. The factories turn a ByteString into a ByteStringRequestBody and
 * a String or byte array into a ByteArrayRequestBody. Overloads that differ only in argument order
 * funnel into one constructor call each, and the static createDefault helpers fill omitted
 * arguments according to a bit mask.
 */
package app.auth.ui;

import java.nio.charset.Charset;

import okio.ByteString;

public abstract class RequestBody {
   public static final RequestBody.Companion COMPANION = new RequestBody.Companion(null);

   public abstract ContentType contentType();

   public abstract void writeTo(BufferedSinkApi sink);

   /**
    * e() and f() return false here; neither ByteArrayRequestBody nor ByteStringRequestBody
    * overrides them.
    */
   public boolean e() {
      return false;
   }

   public boolean f() {
      return false;
   }

   public abstract long contentLength();

   public static final RequestBody create(ContentType contentType, byte[] content) {
      return COMPANION.create(contentType, content);
   }

   public static final RequestBody create(ContentType contentType, ByteString content) {
      return COMPANION.create(contentType, content);
   }

   public static final class Companion {
      /**
       * The marker argument is ignored. This public constructor lets COMPANION be built with null
       * and delegates to the private one.
       */
      public Companion(DefaultArgs marker) {
         this();
      }

      private Companion() {
      }

      public final RequestBody create(ByteString content, ContentType contentType) {
         NullChecks.checkParameterNotNull(content, "<this>");
         return new ByteStringRequestBody(contentType, content);
      }

      public final RequestBody create(ContentType contentType, ByteString content) {
         NullChecks.checkParameterNotNull(content, "content");
         return this.create(content, contentType);
      }

      // Fills in offset and byteCount when their mask bits are set.
      public static RequestBody createDefault(Companion companion, ContentType contentType, byte[] content, int offset, int byteCount, int mask, Object unused) {
         // Only bits 4 and 8 are used here. create(contentType, byte[]) passes 12, so a 10-byte
         // array becomes offset 0 and byteCount 10 whatever values were passed.
         if ((mask & 4) != 0) {
            offset = 0;
         }

         if ((mask & 8) != 0) {
            byteCount = content.length;
         }

         return companion.create(contentType, content, offset, byteCount);
      }

      public final RequestBody create(String text, ContentType contentType) {
         NullChecks.checkParameterNotNull(text, "<this>");
         Charset defaultCharset = TextCharsets.UTF_8;
         ContentType resolvedType = contentType;
         Charset charset = defaultCharset;
         // A null contentType keeps UTF-8 and a null type. A type that declares a charset keeps it
         // and encodes the text with that charset. A type without one gets "; charset=utf-8"
         // appended to its string form and reparsed, so the encoding matches the declared type.
         if (contentType != null) {
            Charset declared = ContentType.charsetDefault(contentType, null, 1, null);
            if (declared == null) {
               charset = defaultCharset;
               resolvedType = ContentType.COMPANION.parse(contentType + "; charset=utf-8");
            } else {
               charset = declared;
               resolvedType = contentType;
            }
         }

         byte[] bytes = text.getBytes(charset);
         NullChecks.checkValueNotNull(bytes, "this as java.lang.String).getBytes(charset)");
         return this.create(bytes, resolvedType, 0, bytes.length);
      }

      public final RequestBody create(ContentType contentType, byte[] content) {
         NullChecks.checkParameterNotNull(content, "content");
         return createDefault(this, contentType, content, 0, 0, 12, null);
      }

      public final RequestBody create(ContentType contentType, byte[] content, int offset, int byteCount) {
         NullChecks.checkParameterNotNull(content, "content");
         return this.create(content, contentType, offset, byteCount);
      }

      public final RequestBody create(byte[] content, ContentType contentType, int offset, int byteCount) {
         NullChecks.checkParameterNotNull(content, "<this>");
         // content.length, offset and byteCount go to RangeChecks.checkOffsetAndCount before the
         // body is built; the array itself is passed on without copying.
         RangeChecks.checkOffsetAndCount(content.length, offset, byteCount);
         return new ByteArrayRequestBody(contentType, byteCount, content, offset);
      }

      // Fills in contentType, offset and byteCount when their mask bits are set.
      public static RequestBody createDefault(Companion companion, byte[] content, ContentType contentType, int offset, int byteCount, int mask, Object unused) {
         // Bit 1 clears the content type, bit 2 zeroes the offset and bit 4 uses the full length.
         // For example, mask 7 on a 3-byte array yields a null type, offset 0 and byteCount 3.
         if ((mask & 1) != 0) {
            contentType = null;
         }

         if ((mask & 2) != 0) {
            offset = 0;
         }

         if ((mask & 4) != 0) {
            byteCount = content.length;
         }

         return companion.create(content, contentType, offset, byteCount);
      }
   }
}
