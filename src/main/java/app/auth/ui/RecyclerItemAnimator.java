/*
 * Gives a RecyclerView four per-kind animators: removed items fade out, added items fade in,
 * changed items cross-fade while the old view slides toward the new position, and moved items
 * slide back to zero translation. Each animate call records the starting view state and queues an
 * info with addPendingInfo; startAnimation turns a queued info into a ViewAnimations animation
 * passed to runAnimation. The cancel, skip and finish hooks restore alpha and translation so a
 * reused view is not left faded or offset.
 */
package app.auth.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Item animator that fades added and removed items in and out and slides moved and changed items.
 */
public class RecyclerItemAnimator extends SimpleItemAnimatorBase {

    /**
     * This class keeps no state of its own, so clearing the animators is the whole reset.
     */
    @Override
    protected void resetAnimations() {
        clearAllAnimators();
    }

    /**
     * Each per-kind animator is built with this instance as its AnimatorHost; replacing one here
     * changes the effect for that kind of update only.
     */
    @Override
    protected void initAnimators() {
        setAddAnimator(new AddAnimator(this));
        setRemoveAnimator(new RemoveAnimator(this));
        setChangeAnimator(new ChangeAnimator(this));
        setMoveAnimator(new MoveAnimator(this));
    }

    /**
     * Non-empty payloads mean a partial rebind, so the same holder is reused and the change
     * animates in place rather than needing separate old and new views; with no payloads the base
     * class decides.
     */
    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder, List payloads) {
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    protected static class RemoveAnimator extends AbstractRemoveAnimator {

        public RemoveAnimator(AnimatorHost host) {
            super(host);
        }

        /**
         * On the skip path the view is made fully opaque again so the holder shows correctly after
         * reuse.
         */
        protected void resetState(RemoveInfo info, RecyclerView.ViewHolder holder) {
            holder.itemView.setAlpha(1);
        }

        protected void cancelRemove(RemoveInfo pending, RecyclerView.ViewHolder holder) {
        }

        protected void finishRemove(RemoveInfo info, RecyclerView.ViewHolder holder) {
            // A finished fade leaves the view at alpha 0, so opacity is restored before the holder
            // is reused.
            holder.itemView.setAlpha(1);
        }

        @Override
        protected void onAnimationCanceled(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            cancelRemove((RemoveInfo) info, holder);
        }

        @Override
        protected void onAnimationSkipped(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetState((RemoveInfo) info, holder);
        }

        @Override
        protected void onAnimationFinished(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            finishRemove((RemoveInfo) info, holder);
        }

        @Override
        protected void startAnimation(ItemAnimatorInfo info) {
            startRemoveAnimation((RemoveInfo) info);
        }

        protected void startRemoveAnimation(RemoveInfo info) {
            var holder = info.holder;
            var animation = ViewAnimations.animate(holder.itemView);
            animation.setInterpolator(getInterpolator());
            animation.alpha(0);
            runAnimation(info, holder, animation);
        }

        @Override
        public boolean animateRemove(RecyclerView.ViewHolder holder) {
            dispatchPreAnimate(holder);
            // The item is queued rather than animated now; returning true tells RecyclerView that
            // pending work awaits a later run.
            addPendingInfo(new RemoveInfo(holder));
            return true;
        }
    }

    protected static class AddAnimator extends AbstractAddAnimator {

        public AddAnimator(AnimatorHost host) {
            super(host);
        }

        protected void cancelAdd(AddInfo pending, RecyclerView.ViewHolder holder) {
            // Cancelling mid-fade would leave the view partly transparent, so alpha is forced back
            // to 1.
            holder.itemView.setAlpha(1);
        }

        protected void resetState(AddInfo info, RecyclerView.ViewHolder holder) {
            holder.itemView.setAlpha(1);
        }

        protected void finishAdd(AddInfo info, RecyclerView.ViewHolder holder) {
        }

        @Override
        protected void onAnimationCanceled(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            cancelAdd((AddInfo) info, holder);
        }

        @Override
        protected void onAnimationSkipped(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetState((AddInfo) info, holder);
        }

        @Override
        protected void onAnimationFinished(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            finishAdd((AddInfo) info, holder);
        }

        @Override
        protected void startAnimation(ItemAnimatorInfo info) {
            startAddAnimation((AddInfo) info);
        }

        protected void startAddAnimation(AddInfo addInfo) {
            var holder = addInfo.holder;
            var moveAnimation = ViewAnimations.animate(holder.itemView);
            // Only alpha changes here, rising from the 0 that animateAdd set to fully opaque.
            moveAnimation.alpha(1);
            moveAnimation.setInterpolator(getInterpolator());
            runAnimation(addInfo, holder, moveAnimation);
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            dispatchPreAnimate(holder);
            // Hiding the view before queueing keeps it from flashing at full opacity before the
            // fade starts.
            holder.itemView.setAlpha(0);
            addPendingInfo(new AddInfo(holder));
            return true;
        }
    }

    protected static class ChangeAnimator extends AbstractChangeAnimator {


        public ChangeAnimator(AnimatorHost host) {
            super(host);
        }

        @Override
        protected void animateChangeOldView(ChangeInfo info) {
            var holder = info.oldHolder;
            var animation = ViewAnimations.animate(holder.itemView);
            // The old view slides by the full layout distance while fading out; fromX 0 and toX
            // 100 end at translationX 100.
            animation.translationX(info.toX - info.fromX);
            animation.translationY(info.toY - info.fromY);
            animation.setInterpolator(getInterpolator());
            animation.alpha(0);
            runAnimation(info, holder, animation);
        }

        @Override
        protected void animateChangeNewView(ChangeInfo info) {
            final var holder = info.newHolder;
            var animation = ViewAnimations.animate(holder.itemView);
            animation.setInterpolator(getInterpolator());
            animation.translationX(0);
            animation.translationY(0);
            animation.alpha(1);
            runAnimation(info, holder, animation);
        }

        protected void cancelChange(ChangeInfo info, RecyclerView.ViewHolder holder) {
        }

        protected void resetOldView(ChangeInfo change, RecyclerView.ViewHolder holder) {
            holder.itemView.setAlpha(1);
            holder.itemView.setTranslationX(0);
            holder.itemView.setTranslationY(0);
        }

        /**
         * Same reset as resetOldView; used on finish so the view is left opaque and unshifted.
         */
        protected void resetNewView(ChangeInfo change, RecyclerView.ViewHolder holder) {
            holder.itemView.setAlpha(1);
            holder.itemView.setTranslationX(0);
            holder.itemView.setTranslationY(0);
        }

        @Override
        protected void onAnimationCanceled(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            cancelChange((ChangeInfo) info, holder);
        }

        @Override
        protected void onAnimationSkipped(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetOldView((ChangeInfo) info, holder);
        }

        @Override
        protected void onAnimationFinished(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetNewView((ChangeInfo) info, holder);
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
            // Translation and alpha are read before dispatchPreAnimate and written back after it,
            // so an interrupted change continues from where the old view visibly is, whatever that
            // call does to it.
            final float prevTranslationX = oldHolder.itemView.getTranslationX();
            final float prevTranslationY = oldHolder.itemView.getTranslationY();
            final float prevAlpha = oldHolder.itemView.getAlpha();

            dispatchPreAnimate(oldHolder);
            // The delta subtracts the existing translation and truncates to int: fromX 0, toX 100
            // with prevTranslationX 20 gives deltaX 80.
            int deltaX = (int) (toX - fromX - prevTranslationX);
            int deltaY = (int) (toY - fromY - prevTranslationY);

            oldHolder.itemView.setTranslationX(prevTranslationX);
            oldHolder.itemView.setTranslationY(prevTranslationY);
            oldHolder.itemView.setAlpha(prevAlpha);

            // With a null newHolder only the old view is prepared.
            if (newHolder != null) {
                dispatchPreAnimate(newHolder);
                // The new view is pulled back by the delta and hidden, so it appears at the old
                // spot and slides and fades into place; deltaX 80 starts it at translationX -80.
                newHolder.itemView.setTranslationX(-deltaX);
                newHolder.itemView.setTranslationY(-deltaY);
                newHolder.itemView.setAlpha(0);
            }

            addPendingInfo(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
            return true;
        }
    }

    protected static class MoveAnimator extends AbstractMoveAnimator {

        public MoveAnimator(AnimatorHost host) {
            super(host);
        }

        protected void resetTranslation(MoveInfo pendingMoveInfo, RecyclerView.ViewHolder holder) {
            var holderView = holder.itemView;
            holderView.setTranslationY(0);
            holderView.setTranslationX(0);
        }

        protected void resetPendingMove(MoveInfo pendingMoveInfo, RecyclerView.ViewHolder holder) {
            // Cancel path: for each axis that moves, the animator target and the translation are
            // both set to 0, so the view lands at its laid-out position instead of stopping
            // mid-slide.
            final int dX = pendingMoveInfo.toX - pendingMoveInfo.fromX;
            final int dY = pendingMoveInfo.toY - pendingMoveInfo.fromY;
            final View view = holder.itemView;
            if (dX != 0)
                ViewAnimations.animate(view).translationX(0);
            if (dY != 0)
                ViewAnimations.animate(view).translationY(0);
            if (dX != 0)
                view.setTranslationX(0);
            if (dY != 0)
                view.setTranslationY(0);
        }

        protected void finishMove(MoveInfo moveInfo, RecyclerView.ViewHolder holder) {
        }

        @Override
        protected void onAnimationCanceled(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetPendingMove((MoveInfo) info, holder);
        }

        @Override
        protected void onAnimationSkipped(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            resetTranslation((MoveInfo) info, holder);
        }

        @Override
        protected void onAnimationFinished(ItemAnimatorInfo info, RecyclerView.ViewHolder holder) {
            finishMove((MoveInfo) info, holder);
        }

        @Override
        protected void startAnimation(ItemAnimatorInfo info) {
            startMoveAnimation((MoveInfo) info);
        }

        protected void startMoveAnimation(MoveInfo moveInfo) {
            var holder = moveInfo.holder;
            final View view = holder.itemView;
            final int deltaX = moveInfo.toX - moveInfo.fromX;
            final int deltaY = moveInfo.toY - moveInfo.fromY;
            // Only axes with a nonzero delta get a target, so an axis that did not move keeps its
            // translation.
            if (deltaX != 0)
                ViewAnimations.animate(view).translationX(0);
            if (deltaY != 0)
                ViewAnimations.animate(view).translationY(0);
            var animation = ViewAnimations.animate(view);
            animation.setInterpolator(getInterpolator());
            runAnimation(moveInfo, holder, animation);
        }

        @Override
        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            final View view = holder.itemView;
            // Adding the current translation makes fromX and fromY the visible position of a view
            // caught mid-animation; the compound assignment truncates the float to int. fromY 200
            // with translationY -30 becomes 170.
            fromX += view.getTranslationX();
            fromY += holder.itemView.getTranslationY();
            dispatchPreAnimate(holder);
            final int deltaX = toX - fromX;
            final int deltaY = toY - fromY;
            final var pendingMove = new MoveInfo(holder, fromX, fromY, toX, toY);
            // With no distance to cover, the move is reported and finished at once, and false
            // tells RecyclerView nothing was queued.
            if (deltaX == 0 && deltaY == 0) {
                dispatchNoopMove(pendingMove, pendingMove.holder);
                pendingMove.finish(pendingMove.holder);
                return false;
            }
            // The view is offset back to its old visible spot: fromY 170 and toY 100 give deltaY
            // -70, so translationY becomes 70 and startMoveAnimation later slides it to 0.
            if (deltaX != 0)
                view.setTranslationX(-deltaX);
            if (deltaY != 0)
                view.setTranslationY(-deltaY);
            addPendingInfo(pendingMove);
            return true;
        }
    }
}
