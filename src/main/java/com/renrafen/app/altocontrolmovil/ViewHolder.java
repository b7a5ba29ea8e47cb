package com.renrafen.app.altocontrolmovil;

import android.widget.TextView;

/**
 * The views of a row of the stock movement's article list: description and quantity.
 */
public class ViewHolder {
    public TextView txtProduct;
    public TextView txtCode;
}
