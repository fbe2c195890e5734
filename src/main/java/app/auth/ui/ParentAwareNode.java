/*
 * Job node that attaches to a parent job when it is built and records once whether it counts as
 * nested. It is nested when the first job up its chain of parent handles reports being nested
 * itself. The walk follows ChildLink handles and stops at the first handle that is not one, or at
 * a link with no job. isCompletable always returns true.
 */
package app.auth.ui;

public class ParentAwareNode extends BaseJob implements CompletableHandle {

    private final boolean nested;

    public ParentAwareNode(JobHandle parentKeyable) {
        super(true);
        attachParent(parentKeyable);
        // Must run after attachParent, because the walk starts from the parent handle it sets.
        // Later changes to the chain are not reflected.
        this.nested = computeNested();
    }

    // walks up the parent chain; true as soon as one ancestor reports being nested
    private boolean computeNested() {
        ChildLink link;
        ParentHandle value = getParentHandle();
        if (value instanceof ChildLink) {
            link = (ChildLink) value;
        } else {
            link = null;
        }
        if (link == null) return false;

        BaseJob parent = link.getJob();
        if (parent == null) return false;

        do {
            // Each ancestor's own isNested answer is trusted, so one nested ancestor makes this
            // node nested without walking any further.
            if (parent.isNested()) return true;
            value = parent.getParentHandle();
            if (value instanceof ChildLink) {
                link = (ChildLink) value;
            } else {
                link = null;
            }
            if (link == null) return false;
            parent = link.getJob();
        } while (parent != null);
        return false;
    }

    @Override
    public boolean isNested() {
        return nested;
    }

    @Override
    public boolean isCompletable() {
        return true;
    }
}
