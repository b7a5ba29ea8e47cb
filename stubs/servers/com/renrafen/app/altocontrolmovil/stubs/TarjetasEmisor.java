// Stand-in for the card issuers behind the card terminal services (used by ServidorGeocomITD and
// ServidorTransact): the card accounts a charge is authorized against and a refund returns to.
package com.renrafen.app.altocontrolmovil.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Card accounts: number, holder, brand (issuer number as the app's card list has it), credit or
 * debit, available balance in cents, blocked flag. A charge is approved when the card exists, is
 * not blocked, the instalments are allowed (1 for debit, up to 12 for credit) and the balance
 * covers it; the balance then goes down. A refund puts the amount back.
 */
public class TarjetasEmisor {

    public static class Tarjeta {
        public final String numero;
        public final String titular;
        public final int emisor;
        public final String nombreEmisor;
        public final boolean credito;
        public long saldoCentavos;
        public boolean bloqueada;

        Tarjeta(String numero, String titular, int emisor, String nombreEmisor, boolean credito, long saldoCentavos) {
            this.numero = numero;
            this.titular = titular;
            this.emisor = emisor;
            this.nombreEmisor = nombreEmisor;
            this.credito = credito;
            this.saldoCentavos = saldoCentavos;
        }

        public String enmascarado() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < numero.length() - 4; i++)
                sb.append('*');
            return sb.append(numero.substring(Math.max(0, numero.length() - 4))).toString();
        }
    }

    /**
     * The answer of an authorization: code "00" approved, "05" refused, "14" unknown card, "51"
     * insufficient funds, "57" instalments not allowed.
     */
    public static class Autorizacion {
        public final String codigo;
        public final String mensaje;
        public final String numeroAutorizacion;

        Autorizacion(String codigo, String mensaje, String numeroAutorizacion) {
            this.codigo = codigo;
            this.mensaje = mensaje;
            this.numeroAutorizacion = numeroAutorizacion;
        }

        public boolean aprobada() {
            return "00".equals(codigo);
        }
    }

    private final Map<String, Tarjeta> tarjetas = new LinkedHashMap<String, Tarjeta>();
    private int ultimaAutorizacion = 480000;

    /**
     * Starts with a few cards: a credit VISA with room, a credit MASTERCARD with little room, a
     * debit MAESTRO and a blocked OCA.
     */
    public TarjetasEmisor() {
        agregarTarjeta("4507990000004905", "JUAN PEREZ", 1, "VISA", true, 5000000);
        agregarTarjeta("5399090000000017", "MARIA GOMEZ", 2, "MASTERCARD", true, 150000);
        agregarTarjeta("6759000000000026", "ANA RODRIGUEZ", 9, "MAESTRO", false, 800000);
        agregarTarjeta("5895620000000038", "CARLOS SILVA", 4, "OCA", true, 1000000);
        bloquear("5895620000000038");
    }

    public synchronized Tarjeta agregarTarjeta(String numero, String titular, int emisor, String nombreEmisor, boolean credito, long saldoCentavos) {
        Tarjeta t = new Tarjeta(numero, titular, emisor, nombreEmisor, credito, saldoCentavos);
        tarjetas.put(numero, t);
        return t;
    }

    public synchronized void bloquear(String numero) {
        Tarjeta t = tarjetas.get(numero);
        if (t != null)
            t.bloqueada = true;
    }

    public synchronized Tarjeta obtener(String numero) {
        return tarjetas.get(numero);
    }

    /**
     * The balance in cents, or -1 for an unknown card.
     */
    public synchronized long saldo(String numero) {
        Tarjeta t = tarjetas.get(numero);
        return t == null ? -1 : t.saldoCentavos;
    }

    public synchronized Autorizacion autorizar(String numero, long montoCentavos, int cuotas) {
        Tarjeta t = tarjetas.get(numero);
        if (t == null)
            return new Autorizacion("14", "Tarjeta inexistente", "");
        if (t.bloqueada)
            return new Autorizacion("05", "No autorizada: tarjeta bloqueada", "");
        if (cuotas < 1 || (!t.credito && cuotas > 1) || cuotas > 12)
            return new Autorizacion("57", "Cantidad de cuotas no permitida", "");
        if (montoCentavos > t.saldoCentavos)
            return new Autorizacion("51", "Fondos insuficientes", "");
        t.saldoCentavos -= montoCentavos;
        ultimaAutorizacion++;
        return new Autorizacion("00", "Aprobada", String.valueOf(ultimaAutorizacion));
    }

    public synchronized Autorizacion reintegrar(String numero, long montoCentavos) {
        Tarjeta t = tarjetas.get(numero);
        if (t == null)
            return new Autorizacion("14", "Tarjeta inexistente", "");
        t.saldoCentavos += montoCentavos;
        ultimaAutorizacion++;
        return new Autorizacion("00", "Aprobada", String.valueOf(ultimaAutorizacion));
    }
}
