/*
 * Draws the theme's list divider between items of a linear RecyclerView and adds padding around
 * it, letting each view holder choose whether it gets a divider. getItemOffsets reserves the room
 * and onDraw paints the drawable; both ask shouldDrawDivider, so the two stay in agreement. The
 * position after the first (position 1, because useFirstOffset is set) gets extra edge padding at
 * its start, and the last position gets it at its end.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private boolean showDividerByDefault;
    /**
     * Taken from the theme's android.R.attr.listDivider; its intrinsic height or width sets how
     * thick the reserved gap and the painted strip are.
     */
    private Drawable divider;
    private int orientation;
    private boolean useFirstOffset;
    private int basePadding;
    private int edgePadding;

    public interface DividerProvider {
        boolean hasDivider();
    }

    /**
     * Any orientation other than LinearLayoutManager.HORIZONTAL or VERTICAL throws
     * IllegalArgumentException. basePadding and edgePadding both start from the same
     * material_padding dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        useFirstOffset = true;
        edgePadding = basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    }


    /**
     * A holder that implements DividerProvider decides for itself. Every other holder falls back
     * to showDividerByDefault, which is false unless it is assigned.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if(holder instanceof DividerProvider) {
            return ((DividerProvider)holder).hasDivider();
        }
        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        parent.getAdapter().getItemCount();

        int extraOffsetStart;
        int extraOffsetEnd;
        // If the adapter has two items, position 1 is also the last one; this branch wins, so that
        // item gets start padding but no end padding.
        if(position == (useFirstOffset ? 1 : 0)) {
            extraOffsetStart = edgePadding;
            extraOffsetEnd = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            extraOffsetEnd = edgePadding;
            extraOffsetStart = 0;
        } else {
            extraOffsetEnd = extraOffsetStart = 0;
        }

        // Position 0 never gets divider space. Example, vertical, with padding 16 and divider
        // height 2: position 1 with a divider gets top 16+16+2=34 and bottom 0; the last of five
        // items (position 4) gets top 18 and bottom 16.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            int spacing = extraOffsetStart + basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, spacing + divider.getIntrinsicHeight(), 0, extraOffsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(spacing + divider.getIntrinsicWidth(), 0, extraOffsetEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, extraOffsetStart, 0, extraOffsetEnd);
            } else {
                outRect.set(extraOffsetStart, 0, extraOffsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starting at child index 1 skips the first attached child, whatever its adapter
            // position is.
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    final int dividerTop = view.getTop() - params.topMargin;
                    // Adding 0.5f before the int cast rounds the translation, so the divider
                    // follows a child that is moving during an animation.
                    final int translationY = (int) (view.getTranslationY() + 0.5f);
                    divider.setBounds(left, dividerTop + translationY, right, dividerTop + translationY + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    final int dividerLeft = view.getLeft() - params.leftMargin;
                    final int translationX = (int) (view.getTranslationX() + 0.5f);
                    divider.setBounds(dividerLeft + translationX, top, dividerLeft + translationX + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
