/*
 * Wraps one DOM document and a current element. crearWiz starts an empty document with a named
 * root, and crearWizCompleto parses a stream; one of them must run before any instance method that
 * reads XmlDocument. Elements are created and given attributes through that document, found by
 * name from the root or among a node's children, and serialized back to text. Comprimir3XML and
 * DescomprimirXML are inverse steps over a text: it becomes UTF-8 bytes, then GZIP, then Base64
 * without line breaks, and goes back the same way.
 */
package com.renrafen.app.altocontrolmovil;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds and reads the XML documents exchanged with the web services, and packs them: compressed
 * payloads are GZIP in Base64.
 */
public class WizardXML {
    /**
     * Replaced by each call to crearWiz or crearWizCompleto; every other instance method except
     * the compression pair reads it.
     */
    public Document XmlDocument;
    /**
     * Both builders set it to the root, and nothing here moves it afterwards.
     */
    public Element ElementoActual;

    /**
     * A new document whose root element has this name.
     */
    public void crearWiz(String raiz) {
        try {
            XmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception ex) {
            // Checked parser configuration errors are rethrown unchecked, so callers need no
            // throws clause.
            throw new RuntimeException(ex);
        }
        ElementoActual = XmlDocument.createElement(raiz);
        XmlDocument.appendChild(ElementoActual);
    }

    public void crearWizCompleto(InputStream contenido) {
        try {
            // This parser is not namespace-aware, so names compared later are qualified names with
            // their prefix, such as "soap:Body".
            XmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(contenido);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        ElementoActual = XmlDocument.getDocumentElement();
    }

    public static Document stringToDomNS(String xml) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        // Unlike crearWizCompleto, this parser keeps namespaces, so the result supports
        // namespace-aware lookups; the text is encoded as UTF-8 bytes before parsing.
        fabrica.setNamespaceAware(true);
        return fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public Element CrearElemento(String nombre) {
        return XmlDocument.createElement(nombre);
    }

    public void AgregarAtributo(Element elemento, String nombre, String valor) {
        elemento.setAttribute(nombre, valor);
    }

    /**
     * "" when the element has no such attribute.
     */
    public String ObtenerAtributo(Element elemento, String nombre) {
        return elemento.getAttribute(nombre);
    }

    public Node ObtenerElementoRaiz() {
        return XmlDocument.getDocumentElement();
    }

    /**
     * The root when it has this name, else the first element of that name, or null.
     */
    public Node ObtenerElementoRaiz(String nombre) {
        Element raiz = XmlDocument.getDocumentElement();
        // The root is checked first because getElementsByTagName searches only descendants, never
        // the element itself.
        if (raiz.getNodeName().equals(nombre)) return raiz;
        // item(0) is the first match in document order, and it is null when nothing matches.
        return raiz.getElementsByTagName(nombre).item(0);
    }

    /**
     * The first child element of the node with this name, or null.
     */
    public Node ObtenerElementoRaiz(Node padre, String nombre) {
        NodeList hijos = padre.getChildNodes();
        for (int i = 0; i < hijos.getLength(); i++) {
            // Only direct children are scanned, and the type check skips text and comment nodes.
            if (hijos.item(i).getNodeType() == Node.ELEMENT_NODE && hijos.item(i).getNodeName().equals(nombre)) {
                return hijos.item(i);
            }
        }
        return null;
    }

    /**
     * The document as text, without the XML declaration.
     */
    public String getStringFromDocument(Document documento) {
        try {
            Transformer transformador = TransformerFactory.newInstance().newTransformer();
            // Without this the output would start with an <?xml ...?> declaration.
            transformador.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter texto = new StringWriter();
            transformador.transform(new DOMSource(documento), new StreamResult(texto));
            return texto.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String Comprimir3XML(String xml) {
        try {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(salida);
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
            // close must come before toByteArray because it writes the last compressed block and
            // the GZIP trailer; without them the data cannot be decompressed.
            gzip.close();
            // NO_WRAP yields one unbroken line; DescomprimirXML decodes with DEFAULT, which also
            // accepts wrapped input.
            return Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String DescomprimirXML(String comprimido) {
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(comprimido, Base64.DEFAULT)));
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int leidos;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((leidos = gzip.read(buffer)) > 0) {
                salida.write(buffer, 0, leidos);
            }
            gzip.close();
            // All bytes are gathered before decoding, so a multibyte UTF-8 character split across
            // two reads stays whole.
            return new String(salida.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
