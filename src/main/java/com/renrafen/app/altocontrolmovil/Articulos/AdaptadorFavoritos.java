/*
 * Shows favorite articles in a RecyclerView: each row gets the item's name and its bitmap, or a
 * shared placeholder bitmap when the item has none. A tap on a row passes that item to the
 * ArticulosFavoritosListener given to the constructor. The adapter holds the caller's list by
 * reference, so changes to it show only after the RecyclerView is notified.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;

import java.util.List;

public class AdaptadorFavoritos extends RecyclerView.Adapter<AdaptadorFavoritos.MyViewHolder> {
    private ArticulosFavoritosListener interfase;
    /**
     * Decoded once when the class loads, from MainScreen.ventanaActual's resources, so that field
     * must already be set before AdaptadorFavoritos is first used; every row without its own image
     * shares this bitmap.
     */
    private static Bitmap sinImagen = BitmapFactory.decodeResource(MainScreen.ventanaActual.getResources(), R.drawable.sin_imagen_articulo);
    private List<ItemArticuloFavorito> listaArticulosFavoritos;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;
        public ImageView imagenFavorito;

        public MyViewHolder(View view) {
            super(view);
            nombre = (TextView) view.findViewById(R.id.textViewNombreFavorito);
            imagenFavorito = (ImageView) view.findViewById(R.id.imagenFavorito);
        }
    }


    public AdaptadorFavoritos(List<ItemArticuloFavorito> listaArticulosFavoritos, ArticulosFavoritosListener interfaseEvento) {
        this.listaArticulosFavoritos = listaArticulosFavoritos;
        this.interfase = interfaseEvento;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_articulo_favorito, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ItemArticuloFavorito item = listaArticulosFavoritos.get(position);
        String descripcionArticulo = item.obtenerNombre();
        holder.nombre.setText(descripcionArticulo);
        Bitmap imagen = item.obtenerImagen();
        // Both branches set a bitmap, so a recycled holder never keeps the previous row's image.
        if (imagen!=null){
            holder.imagenFavorito.setImageBitmap(imagen);
        }
        else {
            holder.imagenFavorito.setImageBitmap(sinImagen);
        }

        // The listener captures this bind's item; rebinding the holder replaces the listener, and
        // with a null interfase a tap does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interfase != null){
                    interfase.SeleccionoFavorito(item);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return listaArticulosFavoritos.size();
    }


    /**
     * The id is just the position, so an article's id changes when the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type; onCreateViewHolder ignores
     * viewType and inflates the same layout for all of them.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
