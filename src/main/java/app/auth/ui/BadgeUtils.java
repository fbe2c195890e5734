/*
 * Positions badge drawables over anchor views and converts badge collections to and from saved
 * state. A badge goes into its custom parent's foreground when it has one, or into the anchor's
 * overlay otherwise, and detachBadge undoes the same choice. Both conversion methods keep each key
 * and map null entries to null.
 */
package app.auth.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BadgeUtils {
   // When set, badges always go to their custom parent instead of the view overlay.
   public static final boolean STRICT_PARENT_CHECK;

   static {
      STRICT_PARENT_CHECK = false;
   }

   /**
    * Each edge is cast to int, truncating toward zero. For center (10.5, 4) with half sizes 2.25
    * and 1, the rect becomes left 8, top 3, right 12, bottom 5.
    */
   public static void setRectFromCenter(Rect rect, float centerX, float centerY, float halfWidth, float halfHeight) {
      rect.set((int)(centerX - halfWidth), (int)(centerY - halfHeight), (int)(centerX + halfWidth), (int)(centerY + halfHeight));
   }

   public static void updateBadgeBounds(Badge badge, View anchor, FrameLayout parent) {
      Rect bounds = new Rect();
      // The anchor's drawing rect is in its own coordinates, offset by its scroll. It is handed to
      // the badge before the badge recomputes its coordinates against the parent.
      anchor.getDrawingRect(bounds);
      badge.setBounds(bounds);
      badge.updateBadgeCoordinates(anchor, parent);
   }

   public static void attachBadge(Badge badge, View anchor, FrameLayout parent) {
      // Bounds are updated before the badge is attached, so it has its placement by the time it
      // joins a parent or overlay.
      updateBadgeBounds(badge, anchor, parent);
      if (badge.getCustomBadgeParent() != null) {
         badge.getCustomBadgeParent().setForeground(badge);
      } else {
         if (STRICT_PARENT_CHECK) {
            throw new IllegalArgumentException("Trying to reference null customBadgeParent");
         }

         anchor.getOverlay().add(badge);
      }

   }

   public static void detachBadge(Badge badge, View anchor) {
      if (badge == null) {
         return;
      }

      // With the strict flag off, a badge without a custom parent is removed from the anchor's
      // overlay, matching where attachBadge put it.
      if (!STRICT_PARENT_CHECK && badge.getCustomBadgeParent() == null) {
         anchor.getOverlay().remove(badge);
      } else {
         badge.getCustomBadgeParent().setForeground(null);
      }

   }

   public static SparseArray toBadgeDrawables(Context context, SavedStateArray states) {
      // Sized to the number of saved states. A null state yields a null entry under the same key
      // rather than a skipped key.
      SparseArray badges = new SparseArray(states.size());

      for(int i = 0; i < states.size(); ++i) {
         int key = states.keyAt(i);
         BadgeState.SavedState state = (BadgeState.SavedState)states.valueAt(i);
         Badge badge;
         if (state != null) {
            badge = Badge.create(context, state);
         } else {
            badge = null;
         }

         badges.put(key, badge);
      }

      return badges;
   }

   public static SavedStateArray toBadgeStates(SparseArray badges) {
      SavedStateArray states = new SavedStateArray();

      // The inverse of toBadgeDrawables: each badge is reduced to its saved state under the same
      // key, and null badges stay null.
      for(int i = 0; i < badges.size(); ++i) {
         int key = badges.keyAt(i);
         Badge badge = (Badge)badges.valueAt(i);
         BadgeState.SavedState state;
         if (badge != null) {
            state = badge.getSavedState();
         } else {
            state = null;
         }

         states.put(key, state);
      }

      return states;
   }
}
