/*
 * Extends ReadableInterval with setters for both endpoints, for a whole interval, and for the
 * chronology.
 */
package app.auth.ui;

public interface MutableInterval extends ReadableInterval {
   void setInterval(long startInstant, long endInstant);

   void setInterval(ReadableInterval interval);

   void setChronology(CalendarSystem chronology);
}
