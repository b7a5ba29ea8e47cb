package com.renrafen.app.altocontrolmovil.ModelosImpresion;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A print model: the layout of a document's receipt, read from the XML kept in
 * mi_modelosimpresion.objetoxml (or modelosimpconf.consulta). The root's children are printed in
 * order:
 * <pre>
 * &lt;ModeloImpresion Codigo="TKT" Columnas="48"&gt;
 *   &lt;Linea Alineacion="Centro" Negrita="S" Doble="S"&gt;{EmpresaNombre}&lt;/Linea&gt;
 *   &lt;Linea&gt;{DocumentoDescripcion} {Serie}-{Numero}  {Fecha} {Hora}&lt;/Linea&gt;
 *   &lt;Separador/&gt;
 *   &lt;Renglones&gt;
 *     &lt;Columna Campo="Cantidad" Ancho="6" Alineacion="Derecha"/&gt;
 *     &lt;Columna Campo="Descripcion" Ancho="28"/&gt;
 *     &lt;Columna Campo="Total" Ancho="14" Alineacion="Derecha"/&gt;
 *   &lt;/Renglones&gt;
 *   &lt;Linea Alineacion="Derecha" Negrita="S"&gt;TOTAL {Total}&lt;/Linea&gt;
 *   &lt;Avance Lineas="2"/&gt;
 * &lt;/ModeloImpresion&gt;
 * </pre>
 * Linea: text with {Campo} fields of the document (mi_imprimir says which), Alineacion Izquierda
 * (default), Centro or Derecha, Negrita and Doble "S"/"N". Separador: a line of Caracter ("-").
 * Renglones: one row per document line, with its Columnas (fields Codigo, Descripcion, Cantidad,
 * Precio, Descuento, Total; Ancho in characters). Avance: blank lines.
 */
public class mi_modeloimpresion {

    public enum TipoElemento {Linea, Separador, Renglones, Avance}

    public enum Alineacion {Izquierda, Centro, Derecha}

    public static class Columna {
        public String campo = "";
        public int ancho = 10;
        public Alineacion alineacion = Alineacion.Izquierda;
    }

    public static class Elemento {
        public TipoElemento tipo;
        public String texto = "";
        public Alineacion alineacion = Alineacion.Izquierda;
        public boolean negrita;
        public boolean doble;
        public int lineas = 1;
        public List<Columna> columnas = new ArrayList<Columna>();
    }

    public String codigo = "";
    /** Characters per line the model was made for; 0 = the printer's own. */
    public int columnas;
    public List<Elemento> elementos = new ArrayList<Elemento>();

    public mi_modeloimpresion() {
    }

    /**
     * Reads the model from its XML. False (and no elements) when the text is not a model.
     */
    public boolean LoadPPC(String modeloXml) {
        elementos.clear();
        try {
            Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(modeloXml)));
            Element raiz = documento.getDocumentElement();
            codigo = raiz.getAttribute("Codigo");
            columnas = entero(raiz.getAttribute("Columnas"), 0);
            NodeList hijos = raiz.getChildNodes();
            for (int i = 0; i < hijos.getLength(); i++) {
                if (hijos.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element nodo = (Element) hijos.item(i);
                Elemento elemento = new Elemento();
                try {
                    elemento.tipo = TipoElemento.valueOf(nodo.getTagName());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                elemento.alineacion = alineacion(nodo.getAttribute("Alineacion"));
                elemento.negrita = "S".equalsIgnoreCase(nodo.getAttribute("Negrita"));
                elemento.doble = "S".equalsIgnoreCase(nodo.getAttribute("Doble"));
                elemento.lineas = entero(nodo.getAttribute("Lineas"), 1);
                elemento.texto = elemento.tipo == TipoElemento.Separador
                        ? ("".equals(nodo.getAttribute("Caracter")) ? "-" : nodo.getAttribute("Caracter"))
                        : nodo.getTextContent();
                NodeList cols = nodo.getElementsByTagName("Columna");
                for (int c = 0; c < cols.getLength(); c++) {
                    Element col = (Element) cols.item(c);
                    Columna columna = new Columna();
                    columna.campo = col.getAttribute("Campo");
                    columna.ancho = entero(col.getAttribute("Ancho"), 10);
                    columna.alineacion = alineacion(col.getAttribute("Alineacion"));
                    elemento.columnas.add(columna);
                }
                elementos.add(elemento);
            }
            return true;
        } catch (Exception e) {
            Log.e("mi_modeloimpresion", "Modelo de impresión inválido: " + e.getMessage());
            elementos.clear();
            return false;
        }
    }

    private static Alineacion alineacion(String texto) {
        for (Alineacion a : Alineacion.values()) {
            if (a.name().equalsIgnoreCase(texto)) return a;
        }
        return Alineacion.Izquierda;
    }

    private static int entero(String texto, int defecto) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (NumberFormatException e) {
            return defecto;
        }
    }
}
