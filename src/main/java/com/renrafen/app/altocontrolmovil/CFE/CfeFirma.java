/*
 * Signs CFE XML documents with a company's certificate and checks that certificate's validity. The
 * constructor reads one company's keystore file name, keystore password, key password and alias
 * from the CFECertificadoMovil table. certificadoValido and firmar then both open that BKS
 * keystore. firmar parses the plain XML, appends an enveloped RSA-SHA1 XML signature to its root
 * and returns the canonical signed text. As a side effect it stores the reference's digest value,
 * with each "+" encoded, in CodigoSeguridadQR, so that field only has a value after a successful
 * firmar call.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import android.database.Cursor;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CfeFirma {
    /**
     * Empty until firmar succeeds; it then holds the signed document's DigestValue with "+"
     * written as "%2B".
     */
    public String CodigoSeguridadQR="";
    private String KEYSTORE_PASSWORD;
    private String PRIVATE_KEY_PASSWORD;
    private String PRIVATE_KEY_ALIAS;
    private static final String KEYSTORE_TYPE="BKS";
    private String KEYSTORE_FILE;
    private int empresa;
    public CfeFirma(int codigoEmpresa){
        // The company code is an int, so concatenating it gives a plain numeric comparison. Only
        // the first matching row is read. If no row matches, every key field stays null:
        // certificadoValido then returns its access-failure message and firmar throws.
        String comandoPro= "SELECT * FROM CFECertificadoMovil WHERE empresa = " + codigoEmpresa;
        Cursor cursor  =  getDB.getInstance().getAndroidApp().rawQuery(comandoPro,null);

        if(cursor.moveToFirst()){
            this.empresa=codigoEmpresa;
            String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
            // The keystore file is the trimmed "nombre" plus ".BKS", read from the "renrafen"
            // folder on external storage.
            this.KEYSTORE_FILE= nombre.trim() + ".BKS";
            this.KEYSTORE_PASSWORD = cursor.getString(cursor.getColumnIndex("claveAlmacen"));
            this.PRIVATE_KEY_PASSWORD = cursor.getString(cursor.getColumnIndex("claveCertificado"));
            this.PRIVATE_KEY_ALIAS = cursor.getString(cursor.getColumnIndex("alias"));
        }
        cursor.close();

    }


    /**
     * Returns an empty string when the certificate under the alias is within its validity period.
     * Otherwise it returns a Spanish message: one for a missing alias; one giving the expiry or
     * start instant as day/month/year hours:minutes:seconds; and one for any failure to open the
     * keystore, such as a missing file or a wrong password.
     */
    public String certificadoValido(){
        X509Certificate cert;

        /* Recuperar el certificado Digital */
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            String ubicacionBk = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/";
            String sCAStoreFileName = ubicacionBk  + KEYSTORE_FILE.trim();
            try (FileInputStream fis = new FileInputStream(sCAStoreFileName)) {
                ks.load(fis, KEYSTORE_PASSWORD.toCharArray()); }
            cert = (X509Certificate) ks.getCertificate(PRIVATE_KEY_ALIAS);
            if (cert==null) return "no se encontró el certificado";
            SimpleDateFormat fecha= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            try {cert.checkValidity(); return "";}
            catch (CertificateExpiredException expirado){
                return "certificado expirado el " + fecha.format(cert.getNotAfter());}
            catch (CertificateNotYetValidException invalido) {
                return "certificado no válido hasta " + fecha.format(cert.getNotBefore()); }

        }catch (Exception e){
            return "no se pudo acceder al certificado";
        }
    }
    public String firmar(String XMLDocumentoPlano)throws Exception{
        InputStream is;
        X509Certificate cert;
        Document doc = null;
        // Init.init must run before the Apache XML Security classes are used to build or sign the
        // signature.
        Init.init();
        /* Recuperar el certificado Digital */
        KeyStore ks = KeyStore.getInstance("BKS");;
        String UbicacionBk= Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/";
        String filepath = UbicacionBk + KEYSTORE_FILE.trim();
        try (FileInputStream fis = new FileInputStream(filepath)) {
            ks.load(fis, KEYSTORE_PASSWORD.toCharArray()); }
        cert = (X509Certificate) ks.getCertificate(PRIVATE_KEY_ALIAS);
        //Si el certificado de la empresa está expirado no firma.
        try {
            // Validity is checked against the current time. A certificate that is not yet valid
            // also stops signing, and so does an expired one; either way this happens before the
            // private key is read.
            cert.checkValidity();
        } catch (Exception e){
            throw new Exception("El certificado de la empresa no es válido");
        }

        /* Obtener la llave Privada */
        PrivateKey pKey = (PrivateKey) ks.getKey(PRIVATE_KEY_ALIAS,
                PRIVATE_KEY_PASSWORD.toCharArray());

        /* Recuperar el archivo XML a firmar */
        is = new ByteArrayInputStream(XMLDocumentoPlano.getBytes(Charset.forName("utf-8")));


        /* Parsear el archivo XML */
        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
        // The signature library works on namespace-aware DOM trees, so the parser must be
        // namespace aware.
        dbf.setNamespaceAware(true);
        // Sets the library's private static ignoreLineBreaks flag through reflection. Base64
        // values such as the digest, signature value and certificate are then written without
        // embedded line breaks, for the whole process.
        Field f =XMLUtils.class.getDeclaredField("ignoreLineBreaks");
        f.setAccessible(true);
        f.set(null, true);

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(is);

        } catch (Exception e) {
            throw e;
        }
        /* Hace referencia al elemento raíz del documento */
        Element root = doc.getDocumentElement();

        /* Se crea un elemento firma con el método de canonicalización */
        // Method Canonical XML 1.0
        Element canonElem = XMLUtils.createElementInSignatureSpace(doc,Constants._TAG_CANONICALIZATIONMETHOD);
        // Canonical XML 1.0 without comments is the method recorded in SignedInfo.
        canonElem.setAttributeNS(null, Constants._ATT_ALGORITHM,
                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

        /* Se crea el objeto que creará la firma con la información previa definida */
        SignatureAlgorithm signatureAlgorithm = new SignatureAlgorithm(doc, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);

        // The base URI is null. Appending the Signature element as the root's last child is what
        // makes this an enveloped signature.
        XMLSignature sig = new XMLSignature(doc, null,signatureAlgorithm.getElement(), canonElem);
        root.appendChild(sig.getElement());

        /* Se indical al objeto firma, qué documento se va a firmar */
        Transforms transforms = new Transforms(doc);
        // Proceso para enveloped XML Signature
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);

        // The empty URI references the whole document. The enveloped-signature transform removes
        // the Signature element itself before the SHA-1 digest is computed, so the signature does
        // not cover itself.
        sig.addDocument("", transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
        X509Data x509data = new X509Data(doc);
        // KeyInfo identifies the certificate three ways: a KeyName holding the serial number in
        // decimal, the issuer name with the serial, and the full certificate.
        x509data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert
                .getSerialNumber());
        x509data.addCertificate(cert);
        sig.getKeyInfo().addKeyName(cert.getSerialNumber().toString());
        sig.getKeyInfo().add(x509data);

        /* Efectuar la firma */
        sig.sign(pKey);

        /* Imprimir el nuevo documento firmado */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The signed tree is serialized canonically with comments kept, then decoded as UTF-8 into
        // the returned string.
        XMLUtils.outputDOMc14nWithComments(doc, bos);
        String Resultado= new String(bos.toByteArray(),"utf-8");



        // ------------------------------------
        // Obtenemos el Código de Seguridad para el qr
        // ------------------------------------


        WizardXML XMLWiz=new WizardXML();
        //Parsear el Resultado para sacar el CodigoSeguridad para el qr
        Field f2 =XMLUtils.class.getDeclaredField("ignoreLineBreaks");
        f2.setAccessible(true);
        f2.set(null, true);
        // Reparses the signed text so the digest can be read back by node position.
        Document docqr= WizardXML.stringToDomNS(Resultado);
        XMLWiz.XmlDocument= docqr;
        XMLWiz.ElementoActual=XMLWiz.XmlDocument.getDocumentElement();

        // Walks by position. The root's child at index 1 is taken as Signature, which holds only
        // when the root has exactly one node before it. Within SignedInfo, index 2 is Reference,
        // after CanonicalizationMethod and SignatureMethod. Within Reference, index 2 is
        // DigestValue, after Transforms and DigestMethod. Any whitespace text node would shift
        // these indexes.
        Node DEBUG_CódigoSeguridad=XMLWiz.XmlDocument.getFirstChild();
        Node NodoSignature=DEBUG_CódigoSeguridad.getChildNodes().item(1);
        Node NodoSignedInfo= NodoSignature.getChildNodes().item(0);
        Node NodoReference= NodoSignedInfo.getChildNodes().item(2);
        Node NodoDigestValue= NodoReference.getChildNodes().item(2);
        String CodigoSeguridad=NodoDigestValue.getTextContent();
        // "%2B" is the percent-encoding of "+", so for example "ab+c=" becomes "ab%2Bc="; "/" and
        // "=" are left as they are.
        String CodigoSeguridad1= CodigoSeguridad.replace("+","%2B");
        CodigoSeguridadQR=CodigoSeguridad1;


        return Resultado;

    }
}
