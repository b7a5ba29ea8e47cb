// Stands in for the certification authority behind the back office: for a company it makes its
// own RSA key pair and a self-signed X.509 certificate and keeps them in a BKS keystore, the file
// the CFE signing reads (CfeFirma), with the row of CFECertificadoMovil that opens it. The
// back-office stand-in hands both out (list: row(); file: almacenBKS).
package com.renrafen.app.altocontrolmovil.stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signing certificate of one company: the keystore bytes and what opens them.
 */
public class CertificadoEmpresaCFE {

    private static final SecureRandom azar = new SecureRandom();

    public final int empresa;
    /** Keystore file name without ".BKS". */
    public final String nombre;
    public final String claveAlmacen;
    public final String claveCertificado;
    public final String alias;
    public final X509Certificate certificado;
    public final KeyPair claves;
    /** The BKS keystore, as the app stores it in renrafen/&lt;nombre&gt;.BKS. */
    public final byte[] almacenBKS;

    private CertificadoEmpresaCFE(int empresa, String nombre, String claveAlmacen, String claveCertificado, String alias,
                                  X509Certificate certificado, KeyPair claves, byte[] almacenBKS) {
        this.empresa = empresa;
        this.nombre = nombre;
        this.claveAlmacen = claveAlmacen;
        this.claveCertificado = claveCertificado;
        this.alias = alias;
        this.certificado = certificado;
        this.claves = claves;
        this.almacenBKS = almacenBKS;
    }

    /** A certificate valid from one day ago for a year. */
    public static CertificadoEmpresaCFE generar(int empresa, String rut, String razonSocial) throws Exception {
        long ahora = System.currentTimeMillis();
        return generar(empresa, rut, razonSocial, new Date(ahora - 86400000L), new Date(ahora + 365L * 86400000L));
    }

    /** A certificate valid between desde and hasta (an expired or future one for the checks). */
    public static CertificadoEmpresaCFE generar(int empresa, String rut, String razonSocial, Date desde, Date hasta) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048, azar);
        KeyPair claves = generador.generateKeyPair();

        X500Name sujeto = new X500Name("CN=" + limpiar(razonSocial) + ", SERIALNUMBER=" + limpiar(rut) + ", O=" + limpiar(razonSocial) + ", C=UY");
        BigInteger serie = new BigInteger(63, azar).add(BigInteger.ONE);
        X509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(sujeto, serie, desde, hasta, sujeto, claves.getPublic());
        ContentSigner firmante = new JcaContentSignerBuilder("SHA256withRSA").build(claves.getPrivate());
        X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(constructor.build(firmante));

        String nombre = "CFE_" + empresa;
        String alias = "empresa" + empresa;
        String claveAlmacen = clave();
        String claveCertificado = clave();
        KeyStore almacen = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        almacen.load(null, null);
        almacen.setKeyEntry(alias, claves.getPrivate(), claveCertificado.toCharArray(), new Certificate[]{certificado});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        almacen.store(bytes, claveAlmacen.toCharArray());
        return new CertificadoEmpresaCFE(empresa, nombre, claveAlmacen, claveCertificado, alias, certificado, claves, bytes.toByteArray());
    }

    /** The row of CFECertificadoMovil for this keystore (column name to value). */
    public Map<String, Object> fila() {
        Map<String, Object> fila = new LinkedHashMap<>();
        fila.put("empresa", empresa);
        fila.put("nombre", nombre);
        fila.put("claveAlmacen", claveAlmacen);
        fila.put("claveCertificado", claveCertificado);
        fila.put("alias", alias);
        return fila;
    }

    /** The row as one element of the "Certificados" list of GET api/certificados. */
    public JSONObject json() throws Exception {
        return new JSONObject(fila());
    }

    /** Writes the keystore as &lt;carpeta&gt;/&lt;nombre&gt;.BKS. */
    public File guardar(File carpeta) throws Exception {
        carpeta.mkdirs();
        File archivo = new File(carpeta, nombre + ".BKS");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            salida.write(almacenBKS);
        }
        return archivo;
    }

    private static String clave() {
        return new BigInteger(80, azar).toString(36);
    }

    private static String limpiar(String texto) {
        return texto == null ? "" : texto.replaceAll("[,=+<>#;\"\\\\]", " ").trim();
    }
}
