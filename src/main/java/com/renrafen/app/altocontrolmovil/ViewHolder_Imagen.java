package com.renrafen.app.altocontrolmovil;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a row of the stock movement's article list with the article's image.
 */
public class ViewHolder_Imagen {
    public TextView txtProduct;
    public TextView txtCode;
    public ImageView imgProduct;
}
