/*
 * Describes how text is measured for precomputed layout. Params gathers a TextPaint, a text
 * direction heuristic, a break strategy and a hyphenation frequency. It decides whether two such
 * settings measure text the same way, using API-level branches for the fields each Android version
 * supports. A platform PrecomputedText.Params is kept only on API 29 and later; when Params is
 * constructed from parts, one is built from its own values. Builder supplies defaults and produces
 * Params through the package-private constructor.
 */
package app.auth.ui;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public abstract class PrecomputedTextCompat implements Spannable {
   public static final class Params {
      private final TextPaint paint;
      private final TextDirectionHeuristic textDirection;
      private final int breakStrategy;
      private final int hyphenationFrequency;
      /**
       * Null below API 29, so any caller that uses it must check the API level or null first.
       */
      final PrecomputedText.Params params;

      public int getBreakStrategy() {
         return this.breakStrategy;
      }

      public int getHyphenationFrequency() {
         return this.hyphenationFrequency;
      }

      public TextDirectionHeuristic getTextDirection() {
         return this.textDirection;
      }

      public TextPaint getTextPaint() {
         return this.paint;
      }

      /**
       * Compares every field that affects measurement except the text direction. On API 23 and
       * later, break strategy and hyphenation frequency are checked first; older versions skip
       * them.
       */
      public boolean isSameMeasurement(PrecomputedTextCompat.Params param) {
         int sdkInt = Build.VERSION.SDK_INT;
         if (sdkInt >= 23) {
            if (this.breakStrategy != param.getBreakStrategy()) {
               return false;
            }

            if (this.hyphenationFrequency != param.getHyphenationFrequency()) {
               return false;
            }
         }

         // Paint attributes are compared in a fixed order, and the first difference returns false.
         // Floats are compared with !=, so any difference in size, scale, skew or spacing counts.
         if (this.paint.getTextSize() != param.getTextPaint().getTextSize()) {
            return false;
         } else if (this.paint.getTextScaleX() != param.getTextPaint().getTextScaleX()) {
            return false;
         } else if (this.paint.getTextSkewX() != param.getTextPaint().getTextSkewX()) {
            return false;
         } else if (this.paint.getLetterSpacing() != param.getTextPaint().getLetterSpacing()) {
            return false;
         } else if (!TextUtils.equals(this.paint.getFontFeatureSettings(), param.getTextPaint().getFontFeatureSettings())) {
            return false;
         } else if (this.paint.getFlags() != param.getTextPaint().getFlags()) {
            return false;
         } else if (sdkInt >= 24) {
            if (!this.paint.getTextLocales().equals(param.getTextPaint().getTextLocales())) {
               return false;
            }
         } else if (!this.paint.getTextLocale().equals(param.getTextPaint().getTextLocale())) {
            return false;
         }

         // A null typeface matches only another null typeface; otherwise Typeface.equals decides.
         if (this.paint.getTypeface() == null) {
            if (param.getTextPaint().getTypeface() != null) {
               return false;
            }
         } else if (!this.paint.getTypeface().equals(param.getTextPaint().getTypeface())) {
            return false;
         }

         return true;
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("{");
         builder.append("textSize=" + this.paint.getTextSize());
         builder.append(", textScaleX=" + this.paint.getTextScaleX());
         builder.append(", textSkewX=" + this.paint.getTextSkewX());
         int sdkInt = Build.VERSION.SDK_INT;
         builder.append(", letterSpacing=" + this.paint.getLetterSpacing());
         builder.append(", elegantTextHeight=" + this.paint.isElegantTextHeight());
         if (sdkInt >= 24) {
            builder.append(", textLocale=" + this.paint.getTextLocales());
         } else {
            builder.append(", textLocale=" + this.paint.getTextLocale());
         }

         builder.append(", typeface=" + this.paint.getTypeface());
         // Font variation settings are read only on API 26 and later.
         if (sdkInt >= 26) {
            builder.append(", variationSettings=" + this.paint.getFontVariationSettings());
         }

         builder.append(", textDir=" + this.textDirection);
         builder.append(", breakStrategy=" + this.breakStrategy);
         builder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
         builder.append("}");
         return builder.toString();
      }

      @Override
      public boolean equals(Object other) {
         if (other == this) {
            return true;
         } else {
            if (other instanceof PrecomputedTextCompat.Params) {
               PrecomputedTextCompat.Params param = (PrecomputedTextCompat.Params)other;
               if (!this.isSameMeasurement(param)) {
                  return false;
               }

               // Direction heuristics are compared by identity. For example, two Params with
               // identical paints, one FIRSTSTRONG_LTR and one LTR, are the same measurement but
               // not equal.
               if (this.textDirection == param.getTextDirection()) {
                  return true;
               }
            }

            return false;
         }
      }

      @Override
      public int hashCode() {
         // The two branches hash the same attributes and differ only in the locale: the locale
         // list on API 24 and later, the single locale before.
         return Build.VERSION.SDK_INT >= 24 ? ObjectsUtil.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocales(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency) : ObjectsUtil.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocale(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
      }

      public Params(PrecomputedText.Params platformParams) {
         this.paint = platformParams.getTextPaint();
         this.textDirection = platformParams.getTextDirection();
         this.breakStrategy = platformParams.getBreakStrategy();
         this.hyphenationFrequency = platformParams.getHyphenationFrequency();
         PrecomputedText.Params kept;
         // The platform object is kept only from API 29. Below that, params stays null even though
         // the four values were copied.
         if (Build.VERSION.SDK_INT < 29) {
            kept = null;
         } else {
            kept = platformParams;
         }

         this.params = kept;
      }

      Params(TextPaint paint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
         // On API 29 and later, a platform Params is built from the same four values so both
         // representations agree. The fields are then assigned on every version.
         if (Build.VERSION.SDK_INT >= 29) {
            this.params = ParamsBuilderFactory.create(paint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirection).build();
         } else {
            this.params = null;
         }

         this.paint = paint;
         this.textDirection = textDirection;
         this.breakStrategy = breakStrategy;
         this.hyphenationFrequency = hyphenationFrequency;
      }

      /**
       * Collects settings for a Params. Each setter returns the builder for chaining, and build
       * reads the values current at that moment.
       */
      public static class Builder {
         private final TextPaint paint;
         private TextDirectionHeuristic textDirection;
         private int breakStrategy;
         private int hyphenationFrequency;

         public PrecomputedTextCompat.Params build() {
            return new PrecomputedTextCompat.Params(this.paint, this.textDirection, this.breakStrategy, this.hyphenationFrequency);
         }

         public PrecomputedTextCompat.Params.Builder setBreakStrategy(int breakStrategy) {
            this.breakStrategy = breakStrategy;
            return this;
         }

         public PrecomputedTextCompat.Params.Builder setHyphenationFrequency(int hyphenationFrequency) {
            this.hyphenationFrequency = hyphenationFrequency;
            return this;
         }

         public PrecomputedTextCompat.Params.Builder setTextDirection(TextDirectionHeuristic textDirection) {
            this.textDirection = textDirection;
            return this;
         }

         public Builder(TextPaint paint) {
            this.paint = paint;
            // Break strategy and hyphenation frequency default to 1 on API 23 and later and to 0
            // before. textDirection always starts as FIRSTSTRONG_LTR.
            if (Build.VERSION.SDK_INT >= 23) {
               this.breakStrategy = 1;
               this.hyphenationFrequency = 1;
            } else {
               this.hyphenationFrequency = 0;
               this.breakStrategy = 0;
            }

            this.textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
         }
      }
   }
}
