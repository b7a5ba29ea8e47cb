package com.renrafen.app.altocontrolmovil;

import android.view.View;

/**
 * Receives the taps on the rows of a list: the row's view and its position in the list.
 */
public interface ProductListRecyclerViewClickListener {

    void recyclerViewListClicked(View v, int position);

    void recyclerViewListLongClicked(View v, int position);
}
