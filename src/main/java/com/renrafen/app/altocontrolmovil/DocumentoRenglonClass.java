package com.renrafen.app.altocontrolmovil;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of a document. PrecioLista is the list price without tax; PrecioUnitario is the price
 * with tax, discount and surcharge; SubTotal is PrecioLista by Cantidad, SubTotalSinImpuestos the
 * same after discount and surcharge, and Total what the line charges with its taxes.
 */
public class DocumentoRenglonClass {

    public enum TipoDocumentoRenglon {Venta, Devolucion, DevolucionVoucher}

    public TipoDocumentoRenglon tipoDocumentoRenglon = TipoDocumentoRenglon.Venta;
    public ArticuloClass Articulo;
    public int PosicionLista;
    public double Cantidad;
    public double Cantidad2;
    public double CantidadStock;
    public double Bonificacion;
    public double PrecioLista;
    public double PrecioUnitario;
    public double PrecioSinImpuestos;
    public double precioTotalSinDescuentos;
    public double Dto;
    public double Rec;
    public double SubTotal;
    public double SubTotalSinImpuestos;
    public double TotalImpuestos;
    public double Total;
    public boolean esPrecioManual;
    /** The DGI billing indicator of the line (1 exempt, 2 minimum rate, 3 basic rate, ...). */
    public int IndiceFacturacion;
    public List<DocumentoImpuestoClass> Impuestos = new ArrayList<DocumentoImpuestoClass>();
    public ArrayList<Object> PoliticasdelRenglon = new ArrayList<Object>();
    public ArrayList<Object> CalculosDelRenglon = new ArrayList<Object>();
    public Object PolItemValue;
}
