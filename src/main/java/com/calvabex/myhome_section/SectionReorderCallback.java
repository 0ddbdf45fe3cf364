/*
 * Drives drag-to-reorder and right-swipe for the rows of a section list through ItemTouchHelper.
 * Every move, swipe, selection and release goes to the one OnSectionDragDropListener given at
 * construction. Header rows get no movement flags, so only the other rows can move. While a row is
 * being swiped, a coloured strip with an icon and a label is painted in the space it reveals. The
 * listener's isRowSelected decides whether that strip reads as remove (red) or add (green).
 */
package com.calvabex.myhome_section;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.mflib_common.R;

public class SectionReorderCallback extends ItemTouchHelper.Callback {
    /**
     * Positions passed here are adapter positions. The value returned by onRowMoved becomes
     * onMove's result, which tells ItemTouchHelper whether the move was accepted.
     */
    public interface OnSectionDragDropListener{
        boolean onRowMoved(int fromPosition, int toPosition);
        void onRowSwiped(int position);

        void onRowSelected(RecyclerView.ViewHolder myViewHolder);
        void onRowCleared(RecyclerView.ViewHolder myViewHolder);
        boolean isRowSelected(int position);
    }

    private final OnSectionDragDropListener dragDropListener;
    public SectionReorderCallback(OnSectionDragDropListener listener){
        dragDropListener = listener;
    }

    /**
     * A long press does not start a drag here, so a drag has to be started some other way, through
     * ItemTouchHelper.startDrag.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,int actionState,
                            boolean isCurrentlyActive) {
        // Drags fall through to the default drawing below.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Clipping to the strip between the row's left edge and left+dX keeps the background,
            // icon and text inside the revealed area. For example, dX of 120 limits all drawing to
            // the first 120 pixels of the row.
            c.clipRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(),viewHolder.itemView.getLeft()+(int) dX,viewHolder.itemView.getBottom() );
                ColorDrawable colorDrawable;

                Drawable d;
                String msg;
                if(dragDropListener.isRowSelected(viewHolder.getAdapterPosition())){
                    colorDrawable = new ColorDrawable(Color.rgb(170, 0, 0));
                    d = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_remove_circle).mutate();
                    msg = "REMOVE SECTION";
                }else{
                    colorDrawable = new ColorDrawable(Color.rgb(0, 102, 0));
                    d = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_add_circle).mutate();
                    msg = "ADD SECTION";
                }
                colorDrawable.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft()+(int) dX, viewHolder.itemView.getBottom());
                colorDrawable.draw(c);

                int buffer = recyclerView.getContext().getResources().getDimensionPixelOffset(R.dimen.sideMargin);
                // Icon and label are drawn only once the swipe is wide enough to show them
                if(dX > buffer){

                        d.setTint(Color.WHITE);

                        int intrinsicHeight = d.getIntrinsicHeight();
                        // Centres the icon vertically. A row from 100 to 300 with a 48-pixel icon
                        // gives 100 + (100 - 24) = 176.
                        int top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - intrinsicHeight / 2);
                        int left = viewHolder.itemView.getLeft()+ buffer;
                        d.setBounds(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
                        d.draw(c);

                        TextPaint textPaint = new TextPaint();
                        textPaint.setAntiAlias(true);
                        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, recyclerView.getContext().getResources().getDisplayMetrics()));
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        // This is the text baseline, set half the text size below the row's
                        // vertical centre. A 200-pixel row at top 100 with 48-pixel text gives 100
                        // + 100 + 24 = 224.
                        int x = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop())/2.0 + (textPaint.getTextSize() / 2));

                        int textStartX = left +intrinsicHeight + (intrinsicHeight>0 ? buffer/2:0);
                        c.drawText(msg,textStartX , x, textPaint);


                }

            // The row itself is shifted by the swipe distance, in place of the translation that
            // super.onChildDraw would apply.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only section rows are reported to the listener, but super.clearView still runs for every
        // row so that its view is reset.
        if(viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder)
            dragDropListener.onRowCleared(viewHolder);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with ACTION_STATE_IDLE when the row is released. That call is
        // not forwarded, because release reaches the listener through clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder) {
            dragDropListener.onRowSelected(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags make both header kinds immovable: they can be neither dragged nor swiped.
        if(viewHolder instanceof MyHomeEditPageAdapter.ListHeaderViewHolder
                ||viewHolder instanceof MyHomeEditPageAdapter.MoreTopicsHeaderViewHolder)
            return 0;
        // Rows can only be swiped to the right, which matches onChildDraw, where the strip is
        // drawn from the left edge out to a positive dX.
        int swipeFlags = ItemTouchHelper.RIGHT;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPos = source.getAdapterPosition();
        int toPos = target.getAdapterPosition();
        return dragDropListener.onRowMoved(fromPos, toPos);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The direction argument is not used, since RIGHT is the only swipe direction allowed.
        dragDropListener.onRowSwiped(viewHolder.getAdapterPosition());
    }
}
