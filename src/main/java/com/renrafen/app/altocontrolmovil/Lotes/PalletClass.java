package com.renrafen.app.altocontrolmovil.Lotes;

/**
 * One pallet of a lot (a row of lotespallet): its code, its saldo in the deposit and the quantity
 * taken from it by the document being written.
 */
public class PalletClass {

    private String _codigo;
    private double _saldo;
    private final double _saldoOriginal;
    private int _deposito;
    private double _cantidadAVender;

    public PalletClass(String codigo, double saldo, Integer deposito, Double cantidadAVender) {
        _codigo = codigo;
        _saldo = saldo;
        _saldoOriginal = saldo;
        _deposito = deposito == null ? 0 : deposito;
        _cantidadAVender = cantidadAVender == null ? 0 : cantidadAVender;
    }

    public String get_codigo() { return _codigo; }

    public double get_saldo() { return _saldo; }

    public int get_deposito() { return _deposito; }

    public double get_cantidadAVender() { return _cantidadAVender; }

    public void set_cantidadAVender(double x) { _cantidadAVender = x; }

    /** Nothing of this pallet is taken by the document any more. */
    public void ReiniciarCantidadAVender() { _cantidadAVender = 0; }

    /** Back to the saldo the pallet had when it was read. */
    public void reiniciarSaldo() { _saldo = _saldoOriginal; }
}
