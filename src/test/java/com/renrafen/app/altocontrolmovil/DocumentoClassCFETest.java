/*
 * Robolectric tests that a sale emitted with CFE on leaves a signed CFE XML in CFEDocumentos.
 * ventaConCFE sets up the stub back office: it registers the certificate, turns CFEActivo on,
 * gives every document type the two CFE codes and adds one numbering range per code. It then opens
 * the main screen and emits a cash sale. cfeFirmado waits for the signed XML and parses it. The
 * first test checks the XML's type, issuer and signature, then runs a documents-only
 * synchronisation against a stub gateway and expects the same XML to arrive there and be marked as
 * sent.
 */
package com.renrafen.app.altocontrolmovil;

import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.emitir;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.venta;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrafen.app.altocontrolmovil.stubs.CertificadoEmpresaCFE;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGateway;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

/** A sale emitted with CFE on: its CFE is built and signed with the company's certificate,
 * and sent to the gateway when the sale is synchronised. */
@RunWith(RobolectricTestRunner.class)
public class DocumentoClassCFETest extends PruebaConApp {

    /** CFE on with the given codes for final consumers and companies; the sale is emitted and paid in cash. */
    private MainActivityMostrador ventaConCFE(CertificadoEmpresaCFE certificado, String consumidorFinal, String empresa) {
        // The certificate, its keystore and its passwords go to the back office, so the app
        // receives them with the load.
        backOffice.registrarCertificado(certificado.empresa, certificado.nombre, certificado.claveAlmacen, certificado.claveCertificado, certificado.alias, certificado.almacenBKS);
        backOffice.parametrosGenerales.put("CFEActivo", "1");
        // Every document type gets both codes, so whichever document the sale uses takes
        // consumidorFinal for a final consumer.
        for (ServidorBackOffice.Fila documento : backOffice.documentos)
            documento.con("codigocfeconsfinal", consumidorFinal).con("codigocfeempresa", empresa);
        List<ServidorBackOffice.Fila> caes = new ArrayList<>();
        // One numbering range per CFE code, from 1 to 1000 with none used yet and a far-off
        // expiry, so the sale can take a number.
        caes.add(new ServidorBackOffice.Fila().con("empresa", "1").con("tipo", consumidorFinal).con("numero", "90000001").con("serie", "A").con("desde", "1").con("hasta", "1000").con("ultimoNumero", 0).con("vence", "2099-12-31"));
        caes.add(new ServidorBackOffice.Fila().con("empresa", "1").con("tipo", empresa).con("numero", "90000002").con("serie", "A").con("desde", "1").con("hasta", "1000").con("ultimoNumero", 0).con("vence", "2099-12-31"));
        backOffice.tablasAdicionales.put("CFEConstanciaEmpresa", caes);

        MainActivityMostrador main = abrirPrincipal("9876").get();
        venta(main, "7730000000011");
        ((android.widget.EditText) main.findViewById(R.id.entregaCliente)).setText("100"); // paid in cash
        emitir(main);
        return main;
    }

    private Document cfeFirmado() throws Exception {
        // Signing can finish after emission returns, so the test polls until the column is no
        // longer null.
        esperar(() -> valor("SELECT xmlfirmado FROM CFEDocumentos") != null);
        String firmado = valor("SELECT xmlfirmado FROM CFEDocumentos");
        assertNotNull(firmado);
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed both for the getElementsByTagNameNS lookups and for
        // validating the XML-DSig signature.
        fabrica.setNamespaceAware(true);
        return fabrica.newDocumentBuilder().parse(new InputSource(new StringReader(firmado)));
    }

    @Test
    public void laVentaEmitidaConCFEQuedaFirmadaConElCertificadoDeLaEmpresa() throws Exception {
        CertificadoEmpresaCFE certificado = CertificadoEmpresaCFE.generar(1, backOffice.empresaRut, backOffice.empresaRazon);
        MainActivityMostrador main = ventaConCFE(certificado, "101", "111");
        Document xml = cfeFirmado();
        // The raw text is kept so it can be compared with the copy the gateway receives.
        String firmado = valor("SELECT xmlfirmado FROM CFEDocumentos");
        // an e-Ticket for the final consumer, from the company of the load
        assertEquals("101", xml.getElementsByTagNameNS("*", "TipoCFE").item(0).getTextContent());
        assertEquals(backOffice.empresaRut, xml.getElementsByTagNameNS("*", "RUCEmisor").item(0).getTextContent());
        NodeList firmas = xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // The first Signature element is checked against the public key of the certificate
        // generated for this test.
        DOMValidateContext contexto = new DOMValidateContext(certificado.certificado.getPublicKey(), firmas.item(0));
        contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the CFE format signs with RSA-SHA1
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));

        // Synchronised through the gateway (documents only), the invoice's CFE follows it there.
        ServidorGateway gateway = new ServidorGateway(0);
        // The stub gateway is stopped in the finally block, so it is shut down even when an
        // assertion fails.
        gateway.iniciar();
        try {
            // The app is pointed at the stub gateway as "_Movil" with "1" before the
            // synchronisation starts.
            gateway.configurarApp(main, "_Movil", "1");
            new MainScreen().load();
            // No screen starts a documents-only synchronisation (cargaSolo), the only one that
            // sends CFEs; it is started here as MiSincronizacion allows.
            new MiSincronizacion(resultado -> { }, false, true, false).execute();
            // Sending runs asynchronously, so the test waits for a CFE document to reach the
            // gateway.
            esperar(() -> !gateway.documentosDeTipo("CFE").isEmpty());
            // The gateway's copy must equal the stored signed XML, apart from surrounding
            // whitespace, which is trimmed.
            assertEquals(firmado, gateway.documentosDeTipo("CFE").get(0).xml().trim());
            // After the send, the local row's enviado flag is expected to become 1.
            esperar(() -> "1".equals(valor("SELECT enviado FROM CFEDocumentos")));
        } finally {
            gateway.detener();
        }
    }

    @Test
    public void unaVentaConCodigoDeContingenciaTambienTieneSuCFE() throws Exception {
        // Codes 201 and 211 replace 101 and 111 for this sale.
        ventaConCFE(CertificadoEmpresaCFE.generar(1, backOffice.empresaRut, backOffice.empresaRazon), "201", "211");
        Document xml = cfeFirmado();
        assertEquals("201", xml.getElementsByTagNameNS("*", "TipoCFE").item(0).getTextContent());
        // With the other code, the XML still holds exactly one eTck element.
        assertEquals(1, xml.getElementsByTagNameNS("*", "eTck").getLength());
    }
}
