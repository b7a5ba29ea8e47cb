/*
 * Draws a grey line below each visible row of a RecyclerView, spanning the list's width inside its
 * padding. The line is drawn over the content and no space is reserved for it.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin grey line under each row of a list, across the list's width less its padding.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint pintura = new Paint();
    private final int alto;

    public SimpleDividerItemDecoration(Context contexto) {
        pintura.setColor(0xFFDDDDDD);
        pintura.setStyle(Paint.Style.FILL);
        // The height is about one density-independent pixel: density 2.625 rounds to 3 px, and
        // density 0.75 rounds to 1, which the max then keeps.
        alto = Math.max(1, Math.round(contexto.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the visible children are walked, so the cost grows with the rows on screen, not
        // with the data.
        int izquierda = parent.getPaddingLeft();
        int derecha = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View hijo = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) hijo.getLayoutParams();
            // The line starts just below the child's bottom margin and overlaps whatever is drawn
            // there.
            int arriba = hijo.getBottom() + params.bottomMargin;
            c.drawRect(izquierda, arriba, derecha, arriba + alto, pintura);
        }
    }
}
