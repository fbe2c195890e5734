/*
 * Holds one page of a JSON listing: the child items under key "value" and the link to the next
 * page under "@odata.nextLink". Equality and hashing use both fields; null equals null and hashes
 * to 0.
 */
package app.auth.ui;

import java.util.List;

public final class ChildrenPage {
   @JsonKey("value")
   private List<ChildItem> children;
   @JsonKey("@odata.nextLink")
   private String nextLink;

   public final List getChildren() {
      return this.children;
   }

   public final String getNextLink() {
      return this.nextLink;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ChildrenPage)) {
         return false;
      } else {
         ChildrenPage page = (ChildrenPage)other;
         if (!NullChecks.areEqual(this.children, page.children)) {
            return false;
         } else {
            return NullChecks.areEqual(this.nextLink, page.nextLink);
         }
      }
   }

   @Override
   public int hashCode() {
      int childrenHash = this.children == null ? 0 : this.children.hashCode();
      String link = this.nextLink;
      int linkHash;
      if (link == null) {
         linkHash = 0;
      } else {
         linkHash = link.hashCode();
      }

      // For example, null children with a null link hash to 0, and null children with link "a"
      // hash to "a".hashCode().
      return childrenHash * 31 + linkHash;
   }

   @Override
   public String toString() {
      List children = this.children;
      String link = this.nextLink;
      return "Children(Children=" + children + ", Odata_nextLink=" + link + ")";
   }
}
