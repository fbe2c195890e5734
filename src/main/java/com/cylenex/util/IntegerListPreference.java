package com.cylenex.util;

import android.content.Context;
import androidx.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {
  private CharSequence summary;

  public IntegerListPreference(Context context) {
    super(context);
  }

  public IntegerListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // The value is stored as a long and exposed to ListPreference as a string
  @Override
  protected String getPersistedString(String defaultReturnValue) {
    // Returns the given default (the XML defaultValue) when nothing is stored, or "-1" without one.
    return String.valueOf(this.getPersistedLong(defaultReturnValue == null ? -1L : Long.parseLong(defaultReturnValue)));
  }

  @Override
  protected boolean persistString(String value) {
    // Throws NumberFormatException unless the value is a whole number; for example, "5.0" fails.
    return this.persistLong(Long.valueOf(value).longValue());
  }

  @Override
  public void setSummary(CharSequence newSummary) {
    // Listeners are notified only when the summary actually differs from the current one.
    if ((newSummary == null && this.summary != null) || (newSummary != null && !newSummary.equals(this.summary))) {
      this.summary = newSummary;
      this.notifyChanged();
    }
  }

  @Override
  public CharSequence getSummary() {
    return summary;
  }
}
