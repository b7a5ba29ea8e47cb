package com.renrafen.app.altocontrolmovil.Liquidacion.AdapterLiquidacion;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Liquidacion.LiquidacionClass;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.List;

/**
 * One liquidación of the seller as a list shows it: its number and its state.
 */
public class LiquidacionViewModel {

    /** Activas: every state but "Finalizado"; Finalizadas: only "Finalizado"; Todas: all. */
    public enum LiquidacionesViewModelVisualizar {Activas, Finalizadas, Todas}

    public long Numero;
    public String Vendedor;
    public String Estado;

    public LiquidacionViewModel(long numero, String vendedor, String estado) {
        Numero = numero;
        Vendedor = vendedor;
        Estado = estado == null ? "" : estado;
    }

    /**
     * The liquidaciones of the load (table liquidacion) for the current seller, newest first,
     * with the state LiquidacionClass gives each one, filtered as asked.
     */
    public static List<LiquidacionViewModel> CargarListadoLiquidacionesViewModel(LiquidacionesViewModelVisualizar visualizar) {
        List<LiquidacionViewModel> lista = new ArrayList<>();
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        Cursor c = base.rawQuery("SELECT DISTINCT numero FROM liquidacion WHERE TRIM(IFNULL(vendedor, '')) = ? ORDER BY numero DESC",
                new String[]{MainScreen.vendedor == null ? "" : MainScreen.vendedor.trim()});
        try {
            while (c.moveToNext()) {
                long numero = c.getLong(0);
                String estado = LiquidacionClass.EstadoLiquidacion(MainScreen.vendedor, numero, base);
                boolean finalizada = "Finalizado".equalsIgnoreCase(estado);
                if (visualizar == LiquidacionesViewModelVisualizar.Activas && finalizada) continue;
                if (visualizar == LiquidacionesViewModelVisualizar.Finalizadas && !finalizada) continue;
                lista.add(new LiquidacionViewModel(numero, MainScreen.vendedor, estado));
            }
        } finally {
            c.close();
        }
        return lista;
    }

    @Override
    public String toString() {
        return "Liquidación " + Numero;
    }
}
