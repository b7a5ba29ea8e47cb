/*
 * Builds the XML text of one electronic fiscal document in the cfe.dgi.gub.uy namespace from a
 * DocumentoClass, and checks the signing certificates of companies with electronic documents
 * enabled. New stores the document in Documento_Temporal and creates a fresh WizardXML in XMLWiz.
 * It then builds the tree CFE > eDoc > (TmstFirma, Encabezado, Detalle, optional Referencia,
 * CAEData) from the inner builder classes. Each builder creates its child nodes in schema order
 * when it is constructed, so New only fills in text and removes the nodes a given document code
 * does not use. Finally it serializes the tree and strips the wrapper tags. The builders read the
 * shared fields XMLWiz, frm and Documento_Temporal, so they can only be built after New has
 * assigned them.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.CamposAdicionales.ItemCampoAdicional;
import com.renrafen.app.altocontrolmovil.Configuraciones;
import com.renrafen.app.altocontrolmovil.DepartamentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoImpuestoClass;
import com.renrafen.app.altocontrolmovil.EmpresaClass;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.MonedasClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * Every call to New overwrites the per-call state (Documento_Temporal, XMLWiz, MontoUI,
 * miEmpresa), and the inner builder classes read that state. Results from one call are therefore
 * only consistent while no other New call runs on the same instance.
 */
public class FacturaElectronica {

    /**
     * Built in New from the document's company, CFE code, series and number. Later steps read it
     * for the emitter texts, the IVA-minimum flag that removes nodes and changes IndFact, and the
     * CAE range and expiry written into CAEData.
     */
    public EmpresaClass miEmpresa;
    /**
     * Threshold taken from the general parameter "MontoUI" and parsed with Double.parseDouble, so
     * a non-numeric value throws NumberFormatException. Tickets with codes 101 to 103 or 201 to
     * 203 get a Receptor block only when totalSinImpuestosCFE is strictly greater than this value;
     * a total equal to it gets none.
     */
    public double MontoUI;
    /**
     * Accumulator for one withholding or perception code: Rcodigo is the DGI code, RMonto the
     * amount subject to it and RValor the amount withheld. New merges entries by comparing Rcodigo
     * directly, keeping one entry per code in each list.
     */
    public static class datosretencion {
        public int Rcodigo;
        public double RMonto;
        public double RValor;

        public datosretencion(int Rcodigo,double RMonto, double RValor){
            this.Rcodigo=Rcodigo;
            this.RMonto=RMonto;
            this.RValor=RValor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            datosretencion tmpret = (datosretencion) o;
            // Only the code takes part in equality, so two entries with the same Rcodigo and
            // different amounts compare equal. Objects.equals boxes both ints and compares their
            // values.
            return  Objects.equals(Rcodigo, tmpret.Rcodigo);
        }
    }

    /**
     * Context passed by the inner builder classes to their error dialogs. New takes its own frm
     * parameter and does not store it here, so the builders always use this field.
     */
    Context frm;
    /**
     * The document currently being converted, assigned at the start of New. XmlElement_eDoc,
     * XmlElement_NodoTotalesSimple and XmlElement_Encabezado.inicia all dereference it, so calling
     * them before New assigns it throws NullPointerException.
     */
    private DocumentoClass Documento_Temporal;
    /**
     * A new WizardXML is created for every New call. The field initializers of every inner builder
     * call XMLWiz.CrearElemento, so a builder constructed before New assigns this field fails with
     * NullPointerException.
     */
    private WizardXML XMLWiz;


    /**
     * Creates a detached ns0:CFE_Adenda element carrying the schema location and namespace
     * attributes. If adding an attribute throws, the message is shown in a dialog and the element
     * is still returned, possibly without the remaining attributes.
     */
    public Element XmlElement_CFE_Adenda(WizardXML XMLWiz, Object frm){
        Element E_XML= XMLWiz.CrearElemento("ns0:CFE_Adenda");
        try {
            XMLWiz.AgregarAtributo(E_XML, "xsi:schemaLocation", "http://cfe.dgi.gub.uy CFEEmpresas_v1.8.xsd ");
            XMLWiz.AgregarAtributo(E_XML, "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
            XMLWiz.AgregarAtributo(E_XML, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            XMLWiz.AgregarAtributo(E_XML, "xmlns:ns0", "http://cfe.dgi.gub.uy");
        }catch (Exception ex){
            // frm must be an android Context. Any other object makes this cast throw
            // ClassCastException from inside the catch, and that exception propagates to the
            // caller.
            new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
        }

        return E_XML;
    }
    /**
     * Creates the detached ns0:CFE element with version 1.0 and the ns0 namespace declaration. New
     * later appends it under the wizard document's root.
     */
    public Element XmlElement_CFE(WizardXML XMLWiz, Object frm){
        Element E_XML= XMLWiz.CrearElemento("ns0:CFE");
        try {
            XMLWiz.AgregarAtributo(E_XML, "version", "1.0");
            XMLWiz.AgregarAtributo(E_XML, "xmlns:ns0", "http://cfe.dgi.gub.uy");
        }catch (Exception ex){
            new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
        }

        return E_XML;
    }
    /**
     * Chooses the document element from the numeric CFE code: 100 to 110 give eTck, 111 to 120
     * eFact, 121 to 123 eFact_Exp, and 181 eRem; a contingency code (the same code plus 100) gives
     * the same element. Any other code returns null. A code that is not an integer throws
     * NumberFormatException. Documento_Temporal must already be set.
     */
    public Element XmlElement_eDoc(WizardXML XMLWiz){
        Element E_XML=null;
        int codigoCFE = Integer.parseInt(Documento_Temporal.CodigoCfeTipoContribuyente.trim());

        if (codigoCFE>=100 && codigoCFE<=110 || codigoCFE>=201 && codigoCFE<=210){
            E_XML = XMLWiz.CrearElemento("ns0:eTck");
        }



        if (codigoCFE>=111 && codigoCFE<=120 || codigoCFE>=211 && codigoCFE<=220){
            E_XML= XMLWiz.CrearElemento("ns0:eFact");
        }

        if (codigoCFE>=121 && codigoCFE<=123 || codigoCFE>=221 && codigoCFE<=223){
            E_XML= XMLWiz.CrearElemento("ns0:eFact_Exp");
        }

        if (codigoCFE==181 || codigoCFE==281){
            E_XML= XMLWiz.CrearElemento("ns0:eRem");
        }
        return E_XML;
    }
    /**
     * Creates an element whose name is "ns0:" plus the trimmed NombreNodo. When AppendTo is
     * non-null it appends the element as the last child, so the order of calls fixes the child
     * order. The builder classes rely on this: the order of their field declarations is the order
     * the children appear in the output.
     */
    public Element XmlElement_NodoSimple(WizardXML XMLWiz,String NombreNodo,Element AppendTo, Object frm){
        Element E_XML= XMLWiz.CrearElemento("ns0:"+NombreNodo.trim());
        if (AppendTo!=null){
            try {
                AppendTo.appendChild(E_XML);
            }catch (Exception ex){
                new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
            }

        }
        return E_XML;
    }
    /**
     * Works like XmlElement_NodoSimple, except that the minimum-rate and basic-rate IVA nodes are
     * attached only when the document has a positive net amount for that rate. Otherwise the
     * element is returned detached. MontoNF and any other name are always appended. Because it
     * reads Documento_Temporal when called, the Totales builder that uses it must be constructed
     * after New sets the document.
     */
    public Element XmlElement_NodoTotalesSimple(WizardXML XMLWiz,String NombreNodo,Element AppendTo, Object frm){
        Element E_XML= XMLWiz.CrearElemento("ns0:"+NombreNodo.trim());
        if (AppendTo!=null){
            try {
                //Agrego el elemento si es necesario.
                if (NombreNodo.trim().equalsIgnoreCase("MntNetoIVATasaMin") || NombreNodo.trim().equalsIgnoreCase("MntIVATasaMin")){
                    // Names are compared ignoring case, so Totales' "MntNetoIvaTasaMin" matches
                    // here. For example, with CFE_MontoNetoIvaTasaMinima at 0, both
                    // MntNetoIVATasaMin and MntIVATasaMin stay detached, and New never touches
                    // them because its own minimum-rate branch also requires a positive amount.
                    if (Documento_Temporal.CFE_MontoNetoIvaTasaMinima>0) {
                        AppendTo.appendChild(E_XML);
                    }
                }
                else if (NombreNodo.trim().equalsIgnoreCase("MntNetoIVATasaBasica") || NombreNodo.trim().equalsIgnoreCase("MntIVATasaBasica")){
                    if (Documento_Temporal.CFE_MontoNetoIvaTasaBasica>0) {
                        AppendTo.appendChild(E_XML);
                    }
                }
                else if (NombreNodo.trim().equalsIgnoreCase("MontoNF")) {
                    AppendTo.appendChild(E_XML);
                }
                else{
                    AppendTo.appendChild(E_XML);
                }
            }catch (Exception ex){
                new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
            }

        }
        return E_XML;
    }


    /**
     * Unlike the other helpers, it uses NombreNodo exactly as given, so callers pass the "ns0:"
     * prefix themselves. Text is set only when the trimmed value is non-empty, so "" yields an
     * empty container element, as used for RetencPercep. A null AppendTo leaves the element
     * detached so the caller can insert it at a chosen position. A null Valor throws inside the
     * try, which shows a dialog and returns the bare element.
     */
    public Element CrearNodoExterno(WizardXML XMLWiz,String NombreNodo,String Valor,Element AppendTo,Object frm){
        Element E_XML= XMLWiz.CrearElemento(NombreNodo.trim());
        try {
            if (Valor.trim().length()>0){
                E_XML.setTextContent(Valor);
            }
            if (AppendTo!=null){
                AppendTo.appendChild(E_XML);
            }
        }catch (Exception ex){
            new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
        }

        return E_XML;
    }




    //region public class CXmlElement_Encabezado

    //***************************************************************************
    //****************************************************** Encabezado
    //***************************************************************************

    public class XmlElement_Encabezado_IdDoc{
        /**
         * MiRepresentacion stays null until iniciar runs, and callers append MiRepresentacion, so
         * iniciar must be called first. Every child listed below is attached to E_XML in
         * declaration order as soon as the object is constructed.
         */
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:IdDoc");
        Element TipoCFE=XmlElement_NodoSimple(XMLWiz,"TipoCFE",E_XML,frm);
        Element Serie=XmlElement_NodoSimple(XMLWiz,"Serie",E_XML,frm);
        Element Nro=XmlElement_NodoSimple(XMLWiz,"Nro",E_XML,frm);
        Element NroInterno=XmlElement_NodoSimple(XMLWiz,"NroInterno",E_XML,frm);
        Element FchEmis=XmlElement_NodoSimple(XMLWiz,"FchEmis",E_XML,frm);
        /**
         * TipoTraslado and FmaPago are both created, and New removes one of them: codes 181 and
         * 281 keep TipoTraslado with value 1, and every other code keeps FmaPago. MntBruto is
         * removed unless the IVA-minimum condition holds.
         */
        Element tipoTraslado=XmlElement_NodoSimple(XMLWiz,"TipoTraslado",E_XML,frm);
        Element MntBruto=XmlElement_NodoSimple(XMLWiz,"MntBruto",E_XML,frm);
        Element FmaPago=XmlElement_NodoSimple(XMLWiz,"FmaPago",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }


    public class XmlElement_Encabezado_Emisor{
        /**
         * Every child here is filled by New from miEmpresa, except EmiSucursal, which gets a fixed
         * text.
         */
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Emisor");
        Element RUCEmisor=XmlElement_NodoSimple(XMLWiz,"RUCEmisor",E_XML,frm);
        Element RznSoc=XmlElement_NodoSimple(XMLWiz,"RznSoc",E_XML,frm);
        Element NomComercial=XmlElement_NodoSimple(XMLWiz,"NomComercial",E_XML,frm);
        Element Telefono=XmlElement_NodoSimple(XMLWiz,"Telefono",E_XML,frm);
        Element CorreoEmisor=XmlElement_NodoSimple(XMLWiz,"CorreoEmisor",E_XML,frm);
        Element EmiSucursal=XmlElement_NodoSimple(XMLWiz,"EmiSucursal",E_XML,frm);
        Element CdgDGISucur=XmlElement_NodoSimple(XMLWiz,"CdgDGISucur",E_XML,frm);
        Element DomFiscal=XmlElement_NodoSimple(XMLWiz,"DomFiscal",E_XML,frm);
        Element Ciudad=XmlElement_NodoSimple(XMLWiz,"Ciudad",E_XML,frm);
        Element Departamento=XmlElement_NodoSimple(XMLWiz,"Departamento",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    public class XmlElement_Encabezado_Receptor{
        /**
         * Constructed only by Encabezado.inicia, for invoice-range codes or for tickets above
         * MontoUI. Otherwise Encabezado.Receptor stays null, which is why New guards its CompraID
         * write with a null check.
         */
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Receptor");
        Element TipoDocRecep=XmlElement_NodoSimple(XMLWiz,"TipoDocRecep",E_XML,frm);
        Element CodPaisRecep=XmlElement_NodoSimple(XMLWiz,"CodPaisRecep",E_XML,frm);
        Element DocRecep=XmlElement_NodoSimple(XMLWiz,"DocRecep",E_XML,frm);
        Element RznSocRecep=XmlElement_NodoSimple(XMLWiz,"RznSocRecep",E_XML,frm);
        Element DirRecep=XmlElement_NodoSimple(XMLWiz,"DirRecep",E_XML,frm);
        Element CiudadRecep=XmlElement_NodoSimple(XMLWiz,"CiudadRecep",E_XML,frm);
        Element DeptoRecep=XmlElement_NodoSimple(XMLWiz,"DeptoRecep",E_XML,frm);
        Element PaisRecep=XmlElement_NodoSimple(XMLWiz,"PaisRecep",E_XML,frm);
        Element LugarDestEnt=XmlElement_NodoSimple(XMLWiz,"LugarDestEnt",E_XML,frm);
        Element CompraID=XmlElement_NodoSimple(XMLWiz,"CompraID",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    public class XmlElement_Encabezado_Totales{
        /**
         * Declaration order here fixes the Totales child order. New later inserts RetencPercep
         * nodes before MontoNF and MntTotRetenido before CantLinDet, and removes the nodes a
         * document does not use. The four rate-amount nodes built through
         * XmlElement_NodoTotalesSimple may be left detached.
         */
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Totales");
        Element  TpoMoneda=XmlElement_NodoSimple(XMLWiz,"TpoMoneda",E_XML,frm);
        Element  TpoCambio=XmlElement_NodoSimple(XMLWiz,"TpoCambio",E_XML,frm);
        Element  MntNoGrv=XmlElement_NodoSimple(XMLWiz,"MntNoGrv",E_XML,frm);
        Element  MntExpoyAsim=XmlElement_NodoSimple(XMLWiz,"MntExpoyAsim",E_XML,frm);
        Element  MntImpuestoPerc=XmlElement_NodoSimple(XMLWiz,"MntImpuestoPerc",E_XML,frm);
        Element  MntIVaenSusp=XmlElement_NodoSimple(XMLWiz,"MntIVaenSusp",E_XML,frm);
        Element  MntNetoIVATasaMin=XmlElement_NodoTotalesSimple(XMLWiz,"MntNetoIvaTasaMin",E_XML,frm);
        Element  MntNetoIVATasaBasica=XmlElement_NodoTotalesSimple(XMLWiz,"MntNetoIVATasaBasica",E_XML,frm);
        Element  IVATasaMin=XmlElement_NodoSimple(XMLWiz,"IVATasaMin",E_XML,frm);
        Element  IVATasaBasica=XmlElement_NodoSimple(XMLWiz,"IVATasaBasica",E_XML,frm);
        Element  MntIVATasaMin=XmlElement_NodoTotalesSimple(XMLWiz,"MntIVATasaMin",E_XML,frm);
        Element  MntIVATasaBasica=XmlElement_NodoTotalesSimple(XMLWiz,"MntIVATasaBasica",E_XML,frm);
        /**
         * MntIVAOtra matches none of the special names in XmlElement_NodoTotalesSimple, so it is
         * always attached. New removes it again before serializing in every case.
         */
        Element  MntIVAOtra=XmlElement_NodoTotalesSimple(XMLWiz,"MntIVAOtra",E_XML,frm);
        Element  MntTotal=XmlElement_NodoSimple(XMLWiz,"MntTotal",E_XML,frm);
        Element  CantLinDet=XmlElement_NodoSimple(XMLWiz,"CantLinDet",E_XML,frm);
        Element  MontoNF=XmlElement_NodoTotalesSimple(XMLWiz,"MontoNF",E_XML,frm);
        Element  MntPagar=XmlElement_NodoSimple(XMLWiz,"MntPagar",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }


    public class XmlElement_Encabezado{
        /**
         * Holds the four sub-builders. inicia constructs them in output order: IdDoc, Emisor, an
         * optional Receptor, then Totales.
         */
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Encabezado");
        XmlElement_Encabezado_IdDoc IdDoc;
        XmlElement_Encabezado_Emisor Emisor;
        XmlElement_Encabezado_Receptor Receptor;
        XmlElement_Encabezado_Totales Totales;

        public void inicia(){
            try {
                // Reads MontoUI again from the parameter, so the receptor check below uses the
                // same threshold that New applies later when filling the receptor texts.
                MontoUI=Double.parseDouble(MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MontoUI").Valor);
                IdDoc=new XmlElement_Encabezado_IdDoc();
                IdDoc.iniciar();
                E_XML.appendChild(IdDoc.MiRepresentacion);

                Emisor=new XmlElement_Encabezado_Emisor();
                Emisor.iniciar();
                E_XML.appendChild(Emisor.MiRepresentacion);
                // A code that is not numeric throws here. The exception is caught below and shown
                // in a dialog, which leaves MiRepresentacion null.
                int codigoCFE = Integer.parseInt(Documento_Temporal.CodigoCfeTipoContribuyente.trim());
                // && binds tighter than ||, so this reads as 111 to 120, 211 to 220, or 181.
                if (codigoCFE>=111 && codigoCFE<=120 || codigoCFE>=211 && codigoCFE<=220 || codigoCFE==181){
                    Receptor=new XmlElement_Encabezado_Receptor();
                    Receptor.iniciar();
                    E_XML.appendChild(Receptor.MiRepresentacion);
                }
                //Si la e-boleta supera la UI Agrego receptor
                if (codigoCFE == 101 || codigoCFE == 102 || codigoCFE == 103 || codigoCFE >= 201 && codigoCFE <= 203){

                    // The ticket ranges 101 to 103 and 201 to 203 do not overlap the invoice
                    // ranges above, so at most one Receptor is created. For example, with MontoUI
                    // 5000 and a total without taxes of 6200, code 101 gets a Receptor, while a
                    // total of exactly 5000 does not.
                    double totalSinImpuestos = Documento_Temporal.totalSinImpuestosCFE();

                    if (totalSinImpuestos > MontoUI){
                        Receptor=new XmlElement_Encabezado_Receptor();
                        Receptor.iniciar();
                        E_XML.appendChild(Receptor.MiRepresentacion);
                    }
                }


                // Totales must be built here, after Documento_Temporal is set, because its
                // rate-amount nodes decide at construction whether to attach themselves.
                Totales=new XmlElement_Encabezado_Totales();
                Totales.iniciar();
                E_XML.appendChild(Totales.MiRepresentacion);


                // Set only when every step above succeeded. After any exception MiRepresentacion
                // stays null.
                MiRepresentacion=E_XML;
            }catch (Exception ex){
                new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
            }
        }
    }

    //endregion



    public class XmlElement_Detalle_Item_CodItem{
        Element MiRepresentacion;
        /**
         * Fixed pair of children TpoCod and Cod under ns0:CodItem.
         */
        Element E_XML=XMLWiz.CrearElemento("ns0:CodItem");
        Element TpoCod=XmlElement_NodoSimple(XMLWiz,"TpoCod",E_XML,frm);
        Element Cod=XmlElement_NodoSimple(XMLWiz,"Cod",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    public class XmlElement_Detalle_Item{
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Item");
        /**
         * Both CodItem and CodItemBarras are ns0:CodItem elements. New fills the first with the
         * internal code and the second with the article's unique code, or removes the second.
         * Retention nodes for the row are inserted just before MontoItem, so they land after the
         * discount nodes.
         */
        Element NroLinDet=XmlElement_NodoSimple(XMLWiz,"NroLinDet",E_XML,frm);
        Element CodItem=XmlElement_NodoSimple(XMLWiz,"CodItem",E_XML,frm);
        Element CodItemBarras=XmlElement_NodoSimple(XMLWiz,"CodItem",E_XML,frm);


        Element IndFact=XmlElement_NodoSimple(XMLWiz,"IndFact",E_XML,frm);
        Element NomItem=XmlElement_NodoSimple(XMLWiz,"NomItem",E_XML,frm);
        Element DscItem=XmlElement_NodoSimple(XMLWiz,"DscItem",E_XML,frm);
        Element Cantidad=XmlElement_NodoSimple(XMLWiz,"Cantidad",E_XML,frm);
        Element UniMed=XmlElement_NodoSimple(XMLWiz,"UniMed",E_XML,frm);
        Element PrecioUnitario=XmlElement_NodoSimple(XMLWiz,"PrecioUnitario",E_XML,frm);
        Element DescuentoPct=XmlElement_NodoSimple(XMLWiz,"DescuentoPct",E_XML,frm);
        Element DescuentoMonto=XmlElement_NodoSimple(XMLWiz,"DescuentoMonto",E_XML,frm);
        Element MontoItem=XmlElement_NodoSimple(XMLWiz,"MontoItem",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    public class XmlElement_Detalle{
        Element MiRepresentacion;
        /**
         * Empty ns0:Detalle container. New appends one Item per emitted row, bonus line, other-IVA
         * line and rounding line.
         */
        Element E_XML=XMLWiz.CrearElemento("ns0:Detalle");
        public void iniciar(){
            try {
                MiRepresentacion=E_XML;
            }catch (Exception ex){
                new AlertDialog.Builder((android.content.Context) frm).setMessage(ex.getMessage()).setPositiveButton("Doc",null).show();
            }
        }
    }


    public class XmlElement_Encabezado_Referencias{
        Element MiRepresentacion;
        /**
         * Wrapper element named ns0:Referencia. XmlElement_Referencia_Item also creates an
         * ns0:Referencia, so the single reference item is nested inside an element of the same
         * name.
         */
        Element E_XML=XMLWiz.CrearElemento("ns0:Referencia");

        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    public class XmlElement_Referencia_Item{
        Element MiRepresentacion;
        Element E_XML=XMLWiz.CrearElemento("ns0:Referencia");
        /**
         * Only NroLinRef, IndGlobal and RazonRef survive. New removes the document type, series,
         * number and date children for every reference it adds.
         */
        Element NroLinRef =XmlElement_NodoSimple(XMLWiz,"NroLinRef",E_XML,frm);
        Element IndGlobal=XmlElement_NodoSimple(XMLWiz,"IndGlobal",E_XML,frm);
        Element RazonRef=XmlElement_NodoSimple(XMLWiz,"RazonRef",E_XML,frm);
        Element TpoDocRef=XmlElement_NodoSimple(XMLWiz,"TpoDocRef",E_XML,frm);
        Element Serie=XmlElement_NodoSimple(XMLWiz,"Serie",E_XML,frm);
        Element NroCFERef=XmlElement_NodoSimple(XMLWiz,"NroCFERef",E_XML,frm);
        Element FechaCFEref=XmlElement_NodoSimple(XMLWiz,"FechaCFEref",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }

    //*********************************************************************************************
    //********************************************************************************** CAEData
    //*********************************************************************************************
    public class XmlElement_CAEData{
        Element MiRepresentacion;
        /**
         * CAEEspecial is kept only for IVA-minimum companies whose code is not 181, 124 or 281. It
         * is removed in every other case.
         */
        Element E_XML=XMLWiz.CrearElemento("ns0:CAEData");
        Element CAE_ID =XmlElement_NodoSimple(XMLWiz,"CAE_ID",E_XML,frm);
        Element DNro =XmlElement_NodoSimple(XMLWiz,"DNro",E_XML,frm);
        Element HNro =XmlElement_NodoSimple(XMLWiz,"HNro",E_XML,frm);
        Element FecVenc =XmlElement_NodoSimple(XMLWiz,"FecVenc",E_XML,frm);
        Element CAEEspecial =XmlElement_NodoSimple(XMLWiz,"CAEEspecial",E_XML,frm);
        public void iniciar(){
            MiRepresentacion=E_XML;
        }
    }
    //*********************************************************************************************







    public String New(DocumentoClass Documento, Object  frm) throws Exception{


        // New returns the finished XML string and rethrows any exception that escapes its own
        // steps. Errors inside the builder helpers are only shown in dialogs and do not stop the
        // build.
        MontoUI=Double.parseDouble(MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MontoUI").Valor);
        // Must be assigned before any builder is constructed, because XmlElement_eDoc,
        // Encabezado.inicia and the Totales constructor read it.
        this.Documento_Temporal=Documento;


        DepartamentoClass miDepartamento;
        Element RetencPer;
        // Stays null until the first row tax of type 3 or 5 is found. It then holds one merged
        // entry per DGI code across all rows, and those entries feed the document-level
        // RetencPercep nodes in Totales.
        ArrayList<datosretencion> listaretenciones = null;
        double CFE_MntRetenidoTotal=0;


        BigDecimal MntTotalTmp;

        int SumaTmpRenglones;

        XmlElement_Encabezado Encabezado1;


        MonedasClass.Moneda miMoneda;

        try
        {


            XMLWiz=new WizardXML();
            // Creates the document with a "Paquete" root that only wraps the CFE while building.
            // Its tags are stripped from the returned string.
            XMLWiz.crearWiz("Paquete");




            Element Cfe=XmlElement_CFE(XMLWiz,frm);

            ///Agrego eTicket o eFactura
            Element eDoc=XmlElement_eDoc(XMLWiz);
            //Agrego Fecha Firma.
            Element TmstFirma = XmlElement_NodoSimple(XMLWiz,"TmstFirma",eDoc,frm);
            Cfe.appendChild(eDoc);


            ///Agrego a eDoc Encabezado
            Encabezado1=new XmlElement_Encabezado();
            // inicia shows its own errors in a dialog instead of throwing, so a failure there
            // surfaces only at the appendChild below.
            Encabezado1.inicia();
            eDoc.appendChild(Encabezado1.MiRepresentacion);


            ///Detalle
            XmlElement_Detalle Detalle=new XmlElement_Detalle();
            Detalle.iniciar();
            eDoc.appendChild(Detalle.MiRepresentacion);


            ///Referencia
            XmlElement_Encabezado_Referencias Referencias=new XmlElement_Encabezado_Referencias();
            //Verifico si debo cargar referencias.
            ArrayList<String> ListaDevoluciones = new ArrayList<>(Arrays.asList("102","112","103","113","121","122","123","202","212","203","213","221","222","223"));
            // The list holds the return codes and export codes, each in its normal and contingency
            // form. The check compares trimmed strings, so " 112" matches but "0112" does not. The
            // same list decides again near the end whether to add the reference item.
            if (ListaDevoluciones.contains(Documento.CodigoCfeTipoContribuyente.trim()) ) {
                Referencias.iniciar();
                eDoc.appendChild(Referencias.MiRepresentacion);
            }


            //Agrego CAEData
            XmlElement_CAEData CAEData = new XmlElement_CAEData();
            CAEData.iniciar();
            eDoc.appendChild(CAEData.MiRepresentacion);


            // The tree is attached to the root before any text is filled in. Because DOM nodes are
            // live, every later setTextContent and removeChild still shows up in the document.
            XMLWiz.XmlDocument.getFirstChild().appendChild(Cfe);

            /// Datos Generales

            Encabezado1.IdDoc.TipoCFE.setTextContent(Documento.CodigoCfeTipoContribuyente.trim());
            // NumeroCfe is expected as "series,number", for example "A,1234" gives series "A" and
            // number "1234". A value without a comma throws ArrayIndexOutOfBoundsException, which
            // New rethrows.
            String[] PartesNumeroCFE=Documento.NumeroCfe.split(",");
            String CfeSerie=PartesNumeroCFE[0];
            String CfeNumero=PartesNumeroCFE[1];
            Encabezado1.IdDoc.Serie.setTextContent(CfeSerie);
            Encabezado1.IdDoc.Nro.setTextContent(CfeNumero);
            Encabezado1.IdDoc.NroInterno.setTextContent(String.valueOf(Documento.Numero));
            // Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900.
            // Month index 2 becomes "03" and day 7 becomes "07", producing yyyy-MM-dd.
            String FechaEmiMesTmp = Integer.toString(Documento.Fecha.getMonth()+1);
            if (FechaEmiMesTmp.trim().length()<2){
                FechaEmiMesTmp="0"+FechaEmiMesTmp;
            }
            String FechaEmiDiaTmp=Integer.toString(Documento.Fecha.getDate());
            if (FechaEmiDiaTmp.trim().length()<2){
                FechaEmiDiaTmp="0"+FechaEmiDiaTmp;
            }
            String FechaEmiTmp=Integer.toString(Documento.Fecha.getYear()+1900)+"-"+FechaEmiMesTmp.trim()+"-"+FechaEmiDiaTmp.trim();

            // Obtengo la fecha actual
            Calendar calendar = Calendar.getInstance();
            // The signature timestamp is the device's current time in its default time zone,
            // formatted as yyyy-MM-dd HH:mm:ss. The space is replaced by "T" and a fixed "-03:00"
            // offset is appended whatever the device's zone is.
            SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date fecha = new Date();

            fecha = calendar.getTime();

            String FechaFormateada =  df3.format(fecha.getTime());
            String FechaFormateada1 =  FechaFormateada.replace(" ", "T");
            FechaFormateada1 =  FechaFormateada1 + "-03:00";



            //Agregar TmstFirma
            TmstFirma.setTextContent(FechaFormateada1);

            //Agregar Fecha
            Encabezado1.IdDoc.FchEmis.setTextContent(FechaEmiTmp.trim());


            //Forma de pago
            if (Documento.Ccd==0){
                Encabezado1.IdDoc.FmaPago.setTextContent("1");
            }else {
                Encabezado1.IdDoc.FmaPago.setTextContent("2");
            }



            ///Emisor
            //Tengo los datos de la empresa.
            miEmpresa = new EmpresaClass(Documento.Empresa,Documento.CodigoCfeTipoContribuyente,CfeSerie,CfeNumero);
            miDepartamento = new DepartamentoClass();
            miDepartamento.BasedeDatos=Documento.BasedeDatos;
            // Loads the customer's department from the customer's country, department and
            // neighbourhood. Its DescripcionDepartamento is later written to both CiudadRecep and
            // DeptoRecep.
            miDepartamento.load(Documento.Cliente.pais,Documento.Cliente.departamento,Documento.Cliente.barrio);
            miMoneda = new MonedasClass().new Moneda(Documento.getMoneda());


            //-Agrego datos al elemento.
            Encabezado1.Emisor.RUCEmisor.setTextContent(miEmpresa.rut);
            Encabezado1.Emisor.RznSoc.setTextContent(miEmpresa.razon);
            Encabezado1.Emisor.NomComercial.setTextContent(miEmpresa.nombre);
            Encabezado1.Emisor.Telefono.setTextContent(miEmpresa.telefono);
            Encabezado1.Emisor.CorreoEmisor.setTextContent(miEmpresa.mail);
            Encabezado1.Emisor.EmiSucursal.setTextContent("Casa Central");
            Encabezado1.Emisor.CdgDGISucur.setTextContent(miEmpresa.cfeSucursal.trim());
            Encabezado1.Emisor.DomFiscal.setTextContent(miEmpresa.direccion);
            Encabezado1.Emisor.Ciudad.setTextContent(miEmpresa.localidad);
            Encabezado1.Emisor.Departamento.setTextContent(miEmpresa.departamento);


            //region "Receptor Solo e-Factura"
            //***************************************************************
            //******************************************************** Receptor
            //***************************************************************





            int codigocfe = Integer.parseInt(Documento_Temporal.CodigoCfeTipoContribuyente.trim());
            // Exactly one of FmaPago and TipoTraslado remains in IdDoc after this branch.
            // removeChild would throw if the node were no longer a child, so this must run only
            // once per IdDoc.
            if (codigocfe == 181 || codigocfe == 281){
                //Elimino forma de pago

                Encabezado1.IdDoc.E_XML.removeChild(Encabezado1.IdDoc.FmaPago);
                Encabezado1.IdDoc.tipoTraslado.setTextContent("1");
            }else{
                //Elimino Tipo Traslado.
                Encabezado1.IdDoc.E_XML.removeChild(Encabezado1.IdDoc.tipoTraslado);
            }

            //----------------------------------
            //CAE Especial
            if ((codigocfe != 181 && codigocfe != 124 && codigocfe != 281) && miEmpresa.ContribuyenteIVAMinimo){
                // Special-CAE case, used only for IVA-minimum companies on codes other than 181,
                // 124 and 281. MntBruto is written as 3, and CAEEspecial gets the IVAMinimo value,
                // 2. The same condition later drops the rate-amount nodes and sets IndFact 16 on
                // every row.
                Encabezado1.IdDoc.MntBruto.setTextContent("3");
                CAEData.CAEEspecial.setTextContent(String.valueOf(CAESEspeciales.IVAMinimo.getValue()));
            }
            else{
                //Elimino el nodo mntBruto
                //Elimino el nodo CAEespecial
                Encabezado1.IdDoc.E_XML.removeChild(Encabezado1.IdDoc.MntBruto);
                CAEData.E_XML.removeChild(CAEData.CAEEspecial);
            }
            //----------------------------------

            //Verifico si el Codigo CFE Corresponde a una e-Factura.
            if ((codigocfe >=111 && codigocfe <=120) || (codigocfe >=211 && codigocfe <=220) || codigocfe==181){
                // Type 2 for 111 to 120 and 211 to 220. For 181 the customer's tipoContribuyenteCFE
                // decides: 0 gives 2, anything else gives 3.
                String TipoReceptor = "2";
                //Agrego Receptor
                //Si es un RUT pongo 2, si es no Contribuyente o Critero Especial, pongo 3




                if (codigocfe == 181){
                    if (Documento.Cliente.tipoContribuyenteCFE != 0){
                        TipoReceptor = "3";
                    }else{
                        TipoReceptor = "2";
                    }
                }else{
                    TipoReceptor = "2";
                }

                // Encabezado.inicia created Receptor for exactly this code range, so it is
                // non-null here unless inicia failed. CiudadRecep gets the department description,
                // the same text as DeptoRecep.
                Encabezado1.Receptor.TipoDocRecep.setTextContent(TipoReceptor);
                Encabezado1.Receptor.CodPaisRecep.setTextContent("UY");
                Encabezado1.Receptor.DocRecep.setTextContent(Documento.Cliente.ruc.trim());
                Encabezado1.Receptor.RznSocRecep.setTextContent(Documento.Cliente.razon);
                Encabezado1.Receptor.DirRecep.setTextContent(Documento.Cliente.direccion);
                Encabezado1.Receptor.CiudadRecep.setTextContent(miDepartamento.DescripcionDepartamento);
                Encabezado1.Receptor.DeptoRecep.setTextContent(miDepartamento.DescripcionDepartamento);
                Encabezado1.Receptor.PaisRecep.setTextContent("UY");
            }

            //Primero verifico si corresponde agregar receptor
            if (codigocfe == 101 || codigocfe == 102 || codigocfe == 103 || codigocfe >= 201 && codigocfe <= 203){

                double totalSinImpuestos = Documento_Temporal.totalSinImpuestosCFE();

                if (totalSinImpuestos > MontoUI){
                    // Same ticket condition and threshold as in Encabezado.inicia, so Receptor
                    // exists here. Tickets always get document type 3 with the customer's ruc as
                    // the document number.
                    Encabezado1.Receptor.TipoDocRecep.setTextContent("3");
                    Encabezado1.Receptor.CodPaisRecep.setTextContent("UY");
                    Encabezado1.Receptor.DocRecep.setTextContent(Documento.Cliente.ruc.trim());
                    Encabezado1.Receptor.RznSocRecep.setTextContent(Documento.Cliente.razon);
                    Encabezado1.Receptor.DirRecep.setTextContent(Documento.Cliente.direccion);
                    Encabezado1.Receptor.CiudadRecep.setTextContent(miDepartamento.DescripcionDepartamento);
                    Encabezado1.Receptor.DeptoRecep.setTextContent(miDepartamento.DescripcionDepartamento);
                    Encabezado1.Receptor.PaisRecep.setTextContent("UY");
                }
            }
            String InformacionDevolucion="";
            // Custom fields are matched by trimmed, upper-cased code. COMPRAID fills CompraID and
            // copies the customer's delivery address into LugarDestEnt, using "" for nulls. If no
            // COMPRAID field exists, both receptor nodes stay as empty elements. For
            // INFORMACIONDEVOLUCION the last matching field wins.
            for (ItemCampoAdicional imprenglon:Documento_Temporal.listaCamposAdicionales){

                if ("COMPRAID".equals(imprenglon.codigo.toString().toUpperCase().trim())){
                    if (Encabezado1.Receptor != null) {
                        Encabezado1.Receptor.CompraID.setTextContent((imprenglon.valor==null ? "" : imprenglon.valor));
                        Encabezado1.Receptor.LugarDestEnt.setTextContent(((Documento_Temporal.Cliente.direccionEntrega==null ? "" : Documento_Temporal.Cliente.direccionEntrega)));
                    }
                }
                if ("INFORMACIONDEVOLUCION".equals(imprenglon.codigo.toString().toUpperCase().trim())){
                    InformacionDevolucion = (imprenglon.valor == null ? "" : imprenglon.valor);
                }
            }
            //------------------------------------------------------ Receptor
            //-----------------------------------
            //endregion



            //Agrego Totales.
            Encabezado1.Totales.TpoMoneda.setTextContent(miMoneda.codigoDgi);
            // Double.toString gives the raw rate, for example 39.5 becomes "39.5". The
            // exchange-rate node is removed for UYU and for an empty currency code, and an empty
            // code is also rewritten to UYU.
            Encabezado1.Totales.TpoCambio.setTextContent(Double.toString(miMoneda.cotizacion));

            if (miMoneda.codigoDgi.equalsIgnoreCase("UYU") ){
                //Elimino tipocambio.
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.TpoCambio);

            }
            else if (miMoneda.codigoDgi.equalsIgnoreCase("")) {
                Encabezado1.Totales.TpoMoneda.setTextContent("UYU");
                //Elimino tipocambio.
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.TpoCambio);

            }

            BigDecimal MntNetoIVATasaBasicaTmp;
            BigDecimal MntIVATasaBasicaTmp;
            BigDecimal MntNetoIVATasaMinTmp;
            BigDecimal montoNoGravado;
            BigDecimal MntNeto0Tmp;
            BigDecimal MntIVATasaMinTmp;
            // Running sum of every tax bucket rounded to two decimals. It becomes the MntTotal
            // text and, together with retentions and the other-IVA amount, is compared with the
            // document total to obtain the rounding difference.
            BigDecimal MntTotalSinRedondearTmp = new BigDecimal(0);

            //Verifico si hay que mostrar o no el nodo Tasa Basica
            if (Documento.CFE_MontoNetoIvaTasaBasica > 0){
                // Redondear returns a double, and new BigDecimal(double) keeps its full binary
                // expansion, so setScale(2, HALF_UP) is what yields a two-decimal value. For
                // example, 1180.456 becomes 1180.46.
                MntNetoIVATasaBasicaTmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoNetoIvaTasaBasica,2)).setScale(2, RoundingMode.HALF_UP);
                MntIVATasaBasicaTmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MntIVATasaBasica,2)).setScale(2, RoundingMode.HALF_UP);

                //Verifico si Debo quitar nodo
                if ((codigocfe != 181 && codigocfe != 124 && codigocfe != 281) && miEmpresa.ContribuyenteIVAMinimo){
                    //Removo los Nodos
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntNetoIVATasaBasica);
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntIVATasaBasica);
                }
                else{
                    Encabezado1.Totales.MntNetoIVATasaBasica.setTextContent(MntNetoIVATasaBasicaTmp.toString());
                    Encabezado1.Totales.MntIVATasaBasica.setTextContent(MntIVATasaBasicaTmp.toString());
                    MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntIVATasaBasicaTmp);
                    MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntNetoIVATasaBasicaTmp);
                }
                Encabezado1.Totales.IVATasaBasica.setTextContent("22.00");
            }
            else
            {
                Encabezado1.Totales.IVATasaBasica.setTextContent("22.00");
            }


            //Verifico si hay que mostrar o no el nodo Tasa Minima
            if (Documento.CFE_MontoNetoIvaTasaMinima > 0){
                // Mirrors the basic-rate branch for the minimum rate, with the rate text fixed at
                // 10.00. These nodes exist in Totales only because the same positive-amount test
                // attached them at construction.
                MntNetoIVATasaMinTmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoNetoIvaTasaMinima,2)).setScale(2, RoundingMode.HALF_UP);
                MntIVATasaMinTmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MntIVATasaMinima,2)).setScale(2, RoundingMode.HALF_UP);

                //Verifico si Debo quitar nodo
                if ((codigocfe != 181 && codigocfe != 124 && codigocfe != 281) && miEmpresa.ContribuyenteIVAMinimo){
                    //Removo los Nodos
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntNetoIVATasaMin);
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntIVATasaMin);
                }
                else{
                    Encabezado1.Totales.MntNetoIVATasaMin.setTextContent(MntNetoIVATasaMinTmp.toString());
                    Encabezado1.Totales.MntIVATasaMin.setTextContent(MntIVATasaMinTmp.toString());
                    MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntIVATasaMinTmp);
                    MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntNetoIVATasaMinTmp);
                }
                Encabezado1.Totales.IVATasaMin.setTextContent("10.00");
            }
            else{
                Encabezado1.Totales.IVATasaMin.setTextContent("10.00");
            }

            //Verifico si hay que mostrar Otra Tasa
            if (Documento.CFE_MontoNetoIvaOtraTasa>0){
                // The other-rate, perceived and suspended buckets only add their net and tax
                // amounts to the running sum here; montoNoGravado and MntNeto0Tmp are reused as
                // temporaries. Their Totales nodes are filled or removed after the detail lines.
                montoNoGravado=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoNetoIvaOtraTasa,2)).setScale(2, RoundingMode.HALF_UP);
                MntNeto0Tmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MntIVAOtraTasa,2)).setScale(2, RoundingMode.HALF_UP);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(montoNoGravado);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntNeto0Tmp);
            }
            //Verifico si hay que agregar Impuesto Percibido
            if (Documento.CFE_MontoIVAPercibido>0){
                montoNoGravado=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoIVAPercibido,2)).setScale(2, RoundingMode.HALF_UP);
                MntNeto0Tmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MntIVAPercibido,2)).setScale(2, RoundingMode.HALF_UP);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(montoNoGravado);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntNeto0Tmp);
            }
            //Verifico si hay que agregar IVA Suspenso
            if (Documento.CFE_MontoIVASuspenso>0){
                montoNoGravado=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoIVASuspenso,2)).setScale(2, RoundingMode.HALF_UP);
                MntNeto0Tmp=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MntIVASuspenso,2)).setScale(2, RoundingMode.HALF_UP);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(montoNoGravado);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(MntNeto0Tmp);
            }
            if (Documento.CFE_MontoNoGravado>0){
                // A positive exempt amount is added to the sum and written with two decimals. A
                // zero or negative amount removes the node for codes 181 and 281 and writes "0"
                // for every other code.
                montoNoGravado=new BigDecimal(DocumentoClass.Redondear(Documento.CFE_MontoNoGravado,2)).setScale(2, RoundingMode.HALF_UP);
                MntTotalSinRedondearTmp = MntTotalSinRedondearTmp.add(montoNoGravado);
                Encabezado1.Totales.MntNoGrv.setTextContent(montoNoGravado.toString());
            } else {
                if (codigocfe == 181 || codigocfe == 281){
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntNoGrv);
                }else{
                    Encabezado1.Totales.MntNoGrv.setTextContent("0");
                }
            }



            // MntExpoyAsim is removed from every document.
            Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntExpoyAsim);


            //Calculo el Redondeo.
            //Obtengo el documento de Compras y Devoluciones con configuracion para redondear.
            int Redondea = 0;
            Cursor cComportamiento=null;

            try {
                if (!"Caja".equalsIgnoreCase("Caja")){
                    // Si no es caja.
                    String SqlNumeroDoc="SELECT valor FROM compxdocumento WHERE propiedad = 'MonedaRedondea' AND documento = '" + Documento.Documento.trim().toString() + "' AND propiedad1 = '" +Documento.getMoneda() + "'  ";
                    cComportamiento=Documento.BasedeDatos.rawQuery(SqlNumeroDoc, null);
                    if (cComportamiento.moveToFirst()){
                        Redondea=cComportamiento.getShort(0);
                    }
                }
            }catch (Exception e1){

            }
            finally {
                // The cursor is closed in finally whatever happened to the query, and lookup
                // errors are swallowed so Redondea simply stays 0.
                if (cComportamiento != null){
                    cComportamiento.close();
                    cComportamiento=null;
                }

                //Redondeo si es necesario en el documento.
                if (Redondea==1){
                    Documento.Total = Math.round(Documento.Total);
                }
            }




            // Two-decimal document total. It becomes MntPagar and is the target that the rounding
            // difference is measured against.
            MntTotalTmp=new BigDecimal(DocumentoClass.Redondear(Documento.Total,2)).setScale(2, RoundingMode.HALF_UP);

            ////Detalle
            ////*************************************************************************************
            //********************************************* Renglones
            //*************************************************************************************

            XmlElement_Detalle_Item DetalleItem;
            BigDecimal MontoItemBD;
            BigDecimal PrecioUnitarioBD;
            BigDecimal DescuentoMontoBD;
            BigDecimal DescuentoPorcBD;
            int sumaPosicion = 0;

            // NroLinDet is the position plus 1, plus the bonus lines already emitted, minus the
            // rows skipped without a bonus. With rows A
            // (with a bonus) and B, A gets 1, its bonus 2, and B 3.
            for (int posicion=0;posicion <Documento.Renglones.size() ;posicion++){
                // A fresh Item builder is created for every row. Its NroLinDet is set before the
                // code knows whether the row will be emitted, and a row that is not emitted is
                // simply never appended to Detalle.
                DetalleItem=new XmlElement_Detalle_Item();
                DetalleItem.iniciar();
                /////////////////////RETENCIONES
                ArrayList<datosretencion>  listaretencionrenglon=null;

                DetalleItem.NroLinDet.setTextContent(Integer.toString((posicion+1+sumaPosicion)));



                //Agrego el codigo en el orden que corresponde.
                CrearNodoExterno(XMLWiz,"ns0:TpoCod","INT1",DetalleItem.CodItem,frm);
                CrearNodoExterno(XMLWiz,"ns0:Cod",Documento.Renglones.get(posicion).Articulo.codigo.trim(),DetalleItem.CodItem,frm);
                if (Documento.Renglones.get(posicion).Articulo.codigoUnico.trim().length()>0){
                    CrearNodoExterno(XMLWiz,"ns0:TpoCod",Documento.Renglones.get(posicion).Articulo.codigoUnicoTipo.trim(),DetalleItem.CodItemBarras,frm);
                    CrearNodoExterno(XMLWiz,"ns0:Cod",Documento.Renglones.get(posicion).Articulo.codigoUnico.trim(),DetalleItem.CodItemBarras,frm);
                }
                else{
                    DetalleItem.E_XML.removeChild(DetalleItem.CodItemBarras);
                }

                //Agrego Indice de Facturacion
                //Si es eDoc eResguardo o e-Remito, pongo 8
                if ((codigocfe != 181 && codigocfe != 124 && codigocfe != 281) && miEmpresa.ContribuyenteIVAMinimo){
                    DetalleItem.IndFact.setTextContent("16");
                }
                else
                {
                    if ((codigocfe == 181 || codigocfe == 124 || codigocfe == 281)){
                        Configuraciones.DocumentoConfiguracion configuracion = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumento(Documento.Documento);
                        if (configuracion.stock == 1){
                            DetalleItem.IndFact.setTextContent("8");
                        }
                        else{
                            DetalleItem.E_XML.removeChild(DetalleItem.IndFact);
                        }

                    }else{
                        DetalleItem.IndFact.setTextContent(Integer.toString(Documento.Renglones.get(posicion).IndiceFacturacion));
                    }
                }


                // The article description is trimmed, so a null description throws
                // NullPointerException, which New rethrows.
                DetalleItem.NomItem.setTextContent(Documento.Renglones.get(posicion).Articulo.descripcion.trim());

                //Agregar el Detalle de la Asociacion al Item.
                if (Documento.Renglones.get(posicion).Articulo.valorMedida>0){

                    Integer valorMedidaEntero = Documento.Renglones.get(posicion).Articulo.valorMedida;

                    //Agrego el detalle a la descripcion.
                    String DscAsu = "[";
                    // The whole part is zero-padded to three digits: 5 gives "[005CS]", 12 gives
                    // "[012CS]" and 150 gives "[150CS]". 1234 is not padded and gives "[1234CS]".
                    if (valorMedidaEntero >= 0 && valorMedidaEntero <= 9){
                        DscAsu = DscAsu + "00";
                    }
                    else if (valorMedidaEntero >= 10 && valorMedidaEntero <= 99){
                        DscAsu = DscAsu + "0";
                    }
                    DscAsu = DscAsu + valorMedidaEntero  + "CS]";

                    DetalleItem.DscItem.setTextContent(DscAsu);



                }
                else{
                    //Eliminar Nodo.
                    DetalleItem.E_XML.removeChild(DetalleItem.DscItem);
                }


                String codigoUnidadMedida ="N/A";
                // A null unit description falls back to "N/A". An empty string is written as it
                // is.
                if  (Documento.Renglones.get(posicion).Articulo.descripcionUnidadMedidaASU!=null) {
                    codigoUnidadMedida = Documento.Renglones.get(posicion).Articulo.descripcionUnidadMedidaASU;
                    DetalleItem.UniMed.setTextContent(codigoUnidadMedida);
                } else DetalleItem.UniMed.setTextContent(codigoUnidadMedida);




                // Locale.US forces a dot as the decimal separator whatever the device locale is,
                // so 2.5 becomes "2.50".
                DetalleItem.Cantidad.setTextContent(String.format(Locale.US,"%.2f",Documento.Renglones.get(posicion).Cantidad));



                BigDecimal _PrecioUnitario;
                double _DesctmpPorc;

                // The price and amount source depends on the row. A row Total of 0 writes price
                // and amount 0 and skips the discount. A row whose IndFact text is 16 uses
                // PrecioUnitario and Total. Every other row uses PrecioLista and
                // SubTotalSinImpuestos. When IndFact was removed its text is still empty, so it
                // falls into the last case.
                if (Documento.Renglones.get(posicion).Total==0) {
                    //no utilizo nada.
                    _PrecioUnitario=(BigDecimal.valueOf(0)); //Dejo el precio en cero.
                    MontoItemBD=(BigDecimal.valueOf(0)); //dejo el monto en 0
                    _DesctmpPorc = 0;
                }
                else if (DetalleItem.IndFact.getTextContent().equals("16")) {
                    //Estamos trabajando con un contribuyente que no paga impuestos
                    _PrecioUnitario = BigDecimal.valueOf(Documento.Renglones.get(posicion).PrecioUnitario).setScale(2, RoundingMode.HALF_UP);
                    MontoItemBD = BigDecimal.valueOf(Documento.Renglones.get(posicion).Total).setScale(2, RoundingMode.HALF_UP);
                    _DesctmpPorc = (Documento.Renglones.get(posicion).SubTotal - Documento.Renglones.get(posicion).SubTotalSinImpuestos);
                }
                else{
                    _PrecioUnitario = BigDecimal.valueOf(Documento.Renglones.get(posicion).PrecioLista).setScale(2, RoundingMode.HALF_UP);
                    MontoItemBD = BigDecimal.valueOf(Documento.Renglones.get(posicion).SubTotalSinImpuestos).setScale(2, RoundingMode.HALF_UP);
                    _DesctmpPorc = (Documento.Renglones.get(posicion).SubTotal - Documento.Renglones.get(posicion).SubTotalSinImpuestos);
                }

                double _Desccalculado = 0;

                // Both the difference and the derived percentage must exceed 0.20. For example,
                // SubTotal 100 and SubTotalSinImpuestos 82 give a difference of 18 and a
                // percentage of 18.00, so both nodes read 18.00. A difference of 0.15 writes 0 to
                // both nodes. With SubTotal at 0 or below the percentage stays 0, so both nodes
                // read 0.
                if (_DesctmpPorc > 0.20d) {
                    //Verifico que el descuento sea mayor a 20 centimos.
                    if (Documento.Renglones.get(posicion).SubTotal > 0) {
                        //verifico que el item 'Subtotal' sea mayor a 0 para evitar divisiones por 0.
                        _Desccalculado = (_DesctmpPorc / Documento.Renglones.get(posicion).SubTotal) * 100;
                    }

                    if (_Desccalculado > 0.20d) {
                        //Verifico si el porcentaje de descuento calculado es mayor a 0.20.
                        DescuentoMontoBD=BigDecimal.valueOf(_DesctmpPorc).setScale(2, RoundingMode.HALF_UP);
                        DescuentoPorcBD=new BigDecimal(_Desccalculado).setScale(2, RoundingMode.HALF_UP);

                        DetalleItem.DescuentoPct.setTextContent(DescuentoPorcBD.toString());
                        DetalleItem.DescuentoMonto.setTextContent(DescuentoMontoBD.toString());
                    } else {
                        //Si el porcentaje es menor, pongo 0
                        DetalleItem.DescuentoPct.setTextContent("0");
                        DetalleItem.DescuentoMonto.setTextContent("0");
                    }
                } else {
                    DetalleItem.DescuentoPct.setTextContent("0");
                    DetalleItem.DescuentoMonto.setTextContent("0");
                }


                PrecioUnitarioBD=_PrecioUnitario;

                // The price was scaled to two decimals, except in the zero-total case, where
                // BigDecimal.valueOf(0) prints as "0".
                DetalleItem.PrecioUnitario.setTextContent(PrecioUnitarioBD.toString());

                //RETENCIONES Y PERCEPCIONES **********
                if (Documento.Renglones.get(posicion).Impuestos.size()>0) {
                    // Each row tax is looked up in the system tax configuration by its code, and
                    // only types 3 and 5 count as retention or perception. The DGI code comes from
                    // codigotraduccionDGI, the amount subject to it is the row's Total, and the
                    // withheld value is the tax's own Total.
                    for (DocumentoImpuestoClass imprenglon:Documento.Renglones.get(posicion).Impuestos){
                        // verifico que sea una retención o percepción.
                        Configuraciones.ImpuestoConfiguracion configuracionImpuesto = MainScreen.ConfiguraciondelSistema.impuestosListado.obtenerImpuesto(imprenglon.ImpuestoCodigo);

                        if (configuracionImpuesto.tipo==5 || configuracionImpuesto.tipo==3) {
                            int RetencionCodigo=0;
                            double RetencionMontoImp=0;
                            double RetencionRetenido=0;


                            RetencionCodigo = configuracionImpuesto.codigotraduccionDGI;
                            RetencionMontoImp = Documento.Renglones.get(posicion).Total;
                            RetencionRetenido = imprenglon.Total;

                            CFE_MntRetenidoTotal +=RetencionRetenido;
                            datosretencion nuevaretencion=null;
                            boolean existerenencion = false;

                            // Document-wide merge: the first entry for a code keeps the row Total
                            // it was created with, and later rows only add to RValor. For example,
                            // rows totalling 100 and 200 with code 5 withholding 2 and 4 end as
                            // one entry with RMonto 100 and RValor 6.
                            if (listaretenciones==null){
                                listaretenciones = new ArrayList<>();
                            }

                            for (datosretencion retentmp:listaretenciones){
                                if (retentmp.Rcodigo==RetencionCodigo){
                                    existerenencion=true;
                                    nuevaretencion=retentmp;
                                }
                            }
                            if (existerenencion){
                                nuevaretencion.RValor+=RetencionRetenido;
                            }else{
                                nuevaretencion=new datosretencion(RetencionCodigo,RetencionMontoImp,RetencionRetenido);
                                listaretenciones.add(nuevaretencion);
                            }

                            //Agrego la retencion al renglon.
                            existerenencion = false;
                            // The per-row list is declared inside the row loop, so it starts empty
                            // for every row. Two taxes on one row with the same DGI code merge
                            // into a single RetencPercep for that row.
                            nuevaretencion = null;
                            if (listaretencionrenglon == null){
                                listaretencionrenglon = new ArrayList<>();
                            }
                            for (datosretencion retentmp:listaretencionrenglon){
                                if (retentmp.Rcodigo == RetencionCodigo) {
                                    existerenencion = true;
                                    nuevaretencion = retentmp;
                                }
                            }
                            if (existerenencion){
                                nuevaretencion.RValor = nuevaretencion.RValor + RetencionRetenido;
                            }
                            else {
                                nuevaretencion = new datosretencion(RetencionCodigo,RetencionMontoImp,RetencionRetenido);
                                listaretencionrenglon.add(nuevaretencion);
                            }
                        }
                    }
                }

                if (listaretencionrenglon!=null) {
                    if (listaretencionrenglon.size()>0){
                        for (datosretencion retentmp:listaretencionrenglon) {

                            // Each per-row entry becomes a detached RetencPercep container with
                            // CodRet, MntSujetoaRet and ValRetPerc, inserted just before
                            // MontoItem. new BigDecimal(double) with setScale(2, HALF_UP) produces
                            // the two-decimal text.
                            RetencPer = CrearNodoExterno(XMLWiz,"ns0:RetencPercep","",null,frm);
                            BigDecimal MntSujeto=new  BigDecimal(retentmp.RMonto).setScale(2, RoundingMode.HALF_UP);
                            BigDecimal ValRetPerc2=new BigDecimal(retentmp.RValor).setScale(2, RoundingMode.HALF_UP);


                            CrearNodoExterno(XMLWiz,"ns0:CodRet",String.valueOf(retentmp.Rcodigo),RetencPer,frm);
                            CrearNodoExterno(XMLWiz,"ns0:MntSujetoaRet",String.valueOf(MntSujeto),RetencPer,frm);
                            CrearNodoExterno(XMLWiz,"ns0:ValRetPerc",String.valueOf(ValRetPerc2),RetencPer,frm);
                            DetalleItem.E_XML.insertBefore(RetencPer,DetalleItem.MontoItem);
                        }
                    }
                }
                DetalleItem.MontoItem.setTextContent(MontoItemBD.toString());

                // Rows with Cantidad 0 or below are not appended. When such a row also has no
                // bonus, sumaPosicion drops by one so numbering stays continuous: rows A (quantity
                // 2), B (quantity 0) and C (quantity 1) are numbered 1 and 2, with C getting
                // 2+1-1.
                if (Documento.Renglones.get(posicion).Cantidad > 0){
                    Detalle.MiRepresentacion.appendChild(DetalleItem.MiRepresentacion);
                }
                else if (Documento.Renglones.get(posicion).Bonificacion <= 0){
                    sumaPosicion -= 1;
                }

                //Verifico si es e-Resguardo para quitar los nodos.
                if (codigocfe == 181 || codigocfe == 281){
                    DetalleItem.E_XML.removeChild(DetalleItem.PrecioUnitario);
                    DetalleItem.E_XML.removeChild(DetalleItem.DescuentoPct);
                    DetalleItem.E_XML.removeChild(DetalleItem.DescuentoMonto);
                    DetalleItem.E_XML.removeChild(DetalleItem.MontoItem);
                }




                //Agregar Items por Bonificación.
                //Bonificaciones *********************************************

                if (Documento.Renglones.get(posicion).Bonificacion > 0){

                    // The number is bumped only when the main row was emitted. If the row's
                    // Cantidad is 0 or below, its bonus line reuses the row's own number: a first
                    // row with quantity 0 and bonus 1 gives a bonus line numbered 1.
                    if (Documento.Renglones.get(posicion).Cantidad > 0){
                        sumaPosicion += 1;
                    }

                    XmlElement_Detalle_Item DetalleItemBonificacion=new XmlElement_Detalle_Item();
                    DetalleItemBonificacion.iniciar();

                    DetalleItemBonificacion.NroLinDet.setTextContent(Integer.toString((posicion+1+sumaPosicion)));



                    //Agrego el codigo en el orden que corresponde.
                    CrearNodoExterno(XMLWiz,"ns0:TpoCod","INT1",DetalleItemBonificacion.CodItem,frm);
                    CrearNodoExterno(XMLWiz,"ns0:Cod",Documento.Renglones.get(posicion).Articulo.codigo.trim(),DetalleItemBonificacion.CodItem,frm);
                    // Bonus lines take their second code from codigobarra with the fixed type EAN,
                    // not from codigoUnico as main rows do. A blank barcode removes the node.
                    if (Documento.Renglones.get(posicion).Articulo.codigobarra.trim().length()>0){
                        CrearNodoExterno(XMLWiz,"ns0:TpoCod","EAN",DetalleItemBonificacion.CodItemBarras,frm);
                        CrearNodoExterno(XMLWiz,"ns0:Cod",Documento.Renglones.get(posicion).Articulo.codigobarra.trim(),DetalleItemBonificacion.CodItemBarras,frm);
                    }
                    else{
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.CodItemBarras);
                    }


                    // Bonus lines always carry IndFact 5, switched to 8 only for codes 181 and 281
                    // whose document configuration has stock 1. Unlike main rows, the IVA-minimum
                    // value 16 and code 124 play no part here.
                    DetalleItemBonificacion.IndFact.setTextContent("5");
                    //Si es eDoc eResguardo o e-Remito, pongo 8
                    if (codigocfe == 181 || codigocfe == 281){
                        Configuraciones.DocumentoConfiguracion configuracion = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumento(Documento.Documento);
                        if (configuracion.stock == 1){
                            DetalleItemBonificacion.IndFact.setTextContent("8");
                        }
                    }

                    DetalleItemBonificacion.NomItem.setTextContent(Documento.Renglones.get(posicion).Articulo.descripcion.trim());

                    //Agregar el Detalle de la Asociacion al Item.
                    if (Documento.Renglones.get(posicion).Articulo.valorMedida>0){

                        Integer valorMedidaEntero = Documento.Renglones.get(posicion).Articulo.valorMedida;

                        //Agrego el detalle a la descripcion.
                        String DscAsu = "[";
                        if (valorMedidaEntero >= 0 && valorMedidaEntero <= 9){
                            DscAsu = DscAsu + "00";
                        }
                        else if (valorMedidaEntero >= 10 && valorMedidaEntero <= 99){
                            DscAsu = DscAsu + "0";
                        }
                        DscAsu = DscAsu + valorMedidaEntero  + "CS]";

                        DetalleItemBonificacion.DscItem.setTextContent(DscAsu);

                    }
                    else{
                        //Eliminar Nodo.
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.DscItem);
                    }

                    // The bonus quantity comes from Bonificacion with the same Locale.US
                    // formatting. Price, discount and amount are all fixed at "0".
                    DetalleItemBonificacion.Cantidad.setTextContent(String.format(Locale.US,"%.2f",Documento.Renglones.get(posicion).Bonificacion));
                    String codigoUnidadMedida1 = Documento.Renglones.get(posicion).Articulo.descripcionUnidadMedidaASU != null ? Documento.Renglones.get(posicion).Articulo.descripcionUnidadMedidaASU : "N/A";
                    DetalleItemBonificacion.UniMed.setTextContent(codigoUnidadMedida1);

                    DetalleItemBonificacion.DescuentoPct.setTextContent("0");
                    DetalleItemBonificacion.DescuentoMonto.setTextContent("0");
                    DetalleItemBonificacion.PrecioUnitario.setTextContent("0");
                    DetalleItemBonificacion.MontoItem.setTextContent("0");
                    Detalle.MiRepresentacion.appendChild(DetalleItemBonificacion.MiRepresentacion);

                    //Verifico si es e-Resguardo para quitar los nodos.
                    if (codigocfe == 181 || codigocfe == 281){
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.PrecioUnitario);
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.DescuentoPct);
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.DescuentoMonto);
                        DetalleItemBonificacion.E_XML.removeChild(DetalleItemBonificacion.MontoItem);
                    }



                }


                //***************************************


            }
            // Counts emitted rows plus bonus lines. It is rewritten below once the other-IVA line
            // is known.
            Encabezado1.Totales.CantLinDet.setTextContent(Integer.toString(Documento.Renglones.size()+sumaPosicion));
            //Verifico si tengo Impuesto Percibido para agregar.
            if (Documento.CFE_MontoIVAPercibido>0){
                // The perceived total adds the tax and the net amount, for example 3.5 and 100
                // give "103.50". The node is written only when the perceived net amount is
                // positive and is removed otherwise.
                Double TotalPercibido=Documento.CFE_MntIVAPercibido+Documento.CFE_MontoIVAPercibido;
                BigDecimal TotalPercibidoTmp = new  BigDecimal(TotalPercibido).setScale(2, RoundingMode.HALF_UP);
                Encabezado1.Totales.MntImpuestoPerc.setTextContent(TotalPercibidoTmp.toString());
            }
            else{
                //Elimino el Nodo
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntImpuestoPerc);
            }
            //Verifico si agrego Iva Suspenso
            if (Documento.CFE_MntIVASuspenso>0 || Documento.CFE_MontoIVASuspenso>0){
                // Unlike the perceived case, a positive value in either the suspended tax or the
                // suspended net amount keeps the node.
                Double TotalSuspenso=Documento.CFE_MntIVASuspenso+Documento.CFE_MontoIVASuspenso;
                BigDecimal TotalSuspensoTmp = new  BigDecimal(TotalSuspenso).setScale(2, RoundingMode.HALF_UP);
                Encabezado1.Totales.MntIVaenSusp.setTextContent(TotalSuspensoTmp.toString());
            }
            else{
                //Elimino el Nodo
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntIVaenSusp);
            }
            // Counts the extra other-IVA line so that CantLinDet and the rounding line's number
            // account for it.
            SumaTmpRenglones = 0;
            XmlElement_Detalle_Item DetalleItem1;
            //Agrego otro Iva.
            if (Documento.CFE_MntIVAOtraTasa>0){

                String TmpRedondeoDesc = "";




                //Item de otro IVA.
                DetalleItem1=new XmlElement_Detalle_Item();
                DetalleItem1.iniciar();
                SumaTmpRenglones+=1;
                DetalleItem1.NroLinDet.setTextContent(Integer.toString((Documento.Renglones.size()+1+sumaPosicion)));



                //Agrego el codigo en el orden que corresponde.
                CrearNodoExterno(XMLWiz,"ns0:TpoCod","INT1",DetalleItem1.CodItem,frm);
                CrearNodoExterno(XMLWiz,"ns0:Cod","",DetalleItem1.CodItem,frm);

                DetalleItem1.E_XML.removeChild(DetalleItem1.CodItemBarras);
                DetalleItem1.IndFact.setTextContent("6");

                TmpRedondeoDesc = "Otros ";

                DetalleItem1.NomItem.setTextContent(TmpRedondeoDesc );
                DetalleItem1.Cantidad.setTextContent("1");
                DetalleItem1.UniMed.setTextContent("N/A");


                PrecioUnitarioBD=BigDecimal.valueOf(Documento.CFE_MntIVAOtraTasa).setScale(2, RoundingMode.HALF_UP);
                MontoItemBD = PrecioUnitarioBD;
                DetalleItem1.DescuentoPct.setTextContent("0");
                DetalleItem1.DescuentoMonto.setTextContent("0");
                DetalleItem1.PrecioUnitario.setTextContent(PrecioUnitarioBD.toString());
                DetalleItem1.MontoItem.setTextContent(PrecioUnitarioBD.toString());
                Detalle.MiRepresentacion.appendChild(DetalleItem1.MiRepresentacion);

                //Agrego el total de renglones + el restante del iva
                Encabezado1.Totales.CantLinDet.setTextContent(Integer.toString((Documento.Renglones.size()+1+sumaPosicion)));
            }
            //Quito el nodo de otra tasa
            Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntIVAOtra);

            //Setear Retenciones.
            double TotalRetenido = 0;
            // Document-level RetencPercep nodes carry only CodRet and ValRetPerc, without the
            // amount subject to them, and each is inserted before MontoNF. The total withheld goes
            // into MntTotRetenido before CantLinDet, which places it right after MntTotal.
            if (listaretenciones!=null) {
                if (listaretenciones.size() > 0){
                    for (datosretencion retentmp:listaretenciones) {
                        Element NodoRetencion_TMP = CrearNodoExterno(XMLWiz,"ns0:RetencPercep","",null,frm);
                        BigDecimal ValRetPerc=new BigDecimal(retentmp.RValor).setScale(2, RoundingMode.HALF_UP);


                        CrearNodoExterno(XMLWiz,"ns0:CodRet",String.valueOf(retentmp.Rcodigo),NodoRetencion_TMP,frm);
                        CrearNodoExterno(XMLWiz,"ns0:ValRetPerc",String.valueOf(ValRetPerc),NodoRetencion_TMP,frm);
                        Encabezado1.Totales.E_XML.insertBefore(NodoRetencion_TMP,Encabezado1.Totales.MontoNF);
                        TotalRetenido += retentmp.RValor;
                    }


                    BigDecimal MntTotRetenidoD=new BigDecimal(TotalRetenido).setScale(2, RoundingMode.HALF_UP);
                    Element NodoTotRetencion_TMP = CrearNodoExterno(XMLWiz,"ns0:MntTotRetenido",String.valueOf(MntTotRetenidoD),null,frm);
                    Encabezado1.Totales.E_XML.insertBefore(NodoTotRetencion_TMP,Encabezado1.Totales.CantLinDet);
                }
            }



            // MntTotal is written before retentions are added to the sum. With no positive bucket
            // at all it prints as "0", because the sum starts as new BigDecimal(0).
            Encabezado1.Totales.MntTotal.setTextContent(MntTotalSinRedondearTmp.toString());

            //Si hay retenciones las sumo al total sin redondear.
            if (TotalRetenido>0){
                BigDecimal montoTotRetenido=new BigDecimal(DocumentoClass.Redondear(TotalRetenido,2)).setScale(2, RoundingMode.HALF_UP);
                MntTotalSinRedondearTmp= MntTotalSinRedondearTmp.add(montoTotRetenido);
            }

            BigDecimal montoOtroIva = BigDecimal.valueOf(Documento.CFE_MntIVAOtraTasa).setScale(2, RoundingMode.HALF_UP); // agrego otros iva.

            Double RedondeoCalculado=0d;
            boolean tieneRedondeo = false;
            BigDecimal RedondeoTmp = new BigDecimal(0);
            // BigDecimal.equals also compares scale, but every operand here has scale 2 after the
            // add. For example, a total of 1000.00 against a sum of 999.97 and other IVA of 0.00
            // gives a difference of 0.03.
            if (MntTotalSinRedondearTmp.add(montoOtroIva).equals(MntTotalTmp)==false) {
                RedondeoTmp = MntTotalTmp.subtract((MntTotalSinRedondearTmp.add(montoOtroIva))).setScale(2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
                tieneRedondeo=true;
            }

            RedondeoCalculado = RedondeoTmp.doubleValue();

            //Pongo el otro iva en Monto No Facturable.
            RedondeoCalculado=RedondeoCalculado+Documento.CFE_MntIVAOtraTasa;

            BigDecimal MontoNFFinal = new BigDecimal(RedondeoCalculado).setScale(2, RoundingMode.HALF_UP);
            Encabezado1.Totales.MontoNF.setTextContent(MontoNFFinal.toString());

            // Line count is rows plus the other-IVA line plus sumaPosicion. The rounding line
            // below raises it by one more when that line is emitted.
            Encabezado1.Totales.CantLinDet.setTextContent(Integer.toString(Documento.Renglones.size()+SumaTmpRenglones+sumaPosicion));
            Encabezado1.Totales.MntPagar.setTextContent(MntTotalTmp.toString());

            //Verifico si debo agregar el redondeo al precio.
            if (tieneRedondeo || (Documento.Total - Documento.TotalSinRedondear) !=0){

                //Item de Redondeo.
                DetalleItem1 = new XmlElement_Detalle_Item();
                DetalleItem1.iniciar();

                DetalleItem1.NroLinDet.setTextContent(Integer.toString((Documento.Renglones.size()+1+SumaTmpRenglones+sumaPosicion) ));



                //Agrego el codigo en el orden que corresponde.
                CrearNodoExterno(XMLWiz,"ns0:TpoCod","INT1",DetalleItem1.CodItem,frm);
                CrearNodoExterno(XMLWiz,"ns0:Cod","Redondeo",DetalleItem1.CodItem,frm);

                DetalleItem1.E_XML.removeChild(DetalleItem1.CodItemBarras);
                BigDecimal RedondeoTMP;

                if (RedondeoTmp.setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(0)) != 0){
                    RedondeoTMP = RedondeoTmp;
                }
                else{
                    RedondeoTMP = BigDecimal.valueOf((Documento.Total - Documento.TotalSinRedondear));
                }

                if ((RedondeoTMP.setScale(2, RoundingMode.HALF_UP)).compareTo((new BigDecimal(0))) == 1) {
                    //Redondeo Positivo
                    DetalleItem1.IndFact.setTextContent("6");
                } else {
                    //Redondeo Negativo
                    DetalleItem1.IndFact.setTextContent("7");
                }
                DetalleItem1.NomItem.setTextContent("Redondeo" );
                DetalleItem1.Cantidad.setTextContent("1");
                DetalleItem1.UniMed.setTextContent("N/A");


                PrecioUnitarioBD=RedondeoTMP.setScale(2, RoundingMode.HALF_UP).abs();
                MontoItemBD = PrecioUnitarioBD;
                DetalleItem1.DescuentoPct.setTextContent("0");
                DetalleItem1.DescuentoMonto.setTextContent("0");
                DetalleItem1.PrecioUnitario.setTextContent(PrecioUnitarioBD.toString());
                DetalleItem1.MontoItem.setTextContent(MontoItemBD.toString());

                //Le agrego el renglon solo si es mayor a cero.
                if (PrecioUnitarioBD.compareTo(new BigDecimal(0))==1) {
                    Detalle.MiRepresentacion.appendChild(DetalleItem1.MiRepresentacion);
                    //Agrego el total de renglones + el redondeo
                    Encabezado1.Totales.CantLinDet.setTextContent(Integer.toString(Documento.Renglones.size()+1+SumaTmpRenglones+sumaPosicion) );
                }
            }


            //Elimino el nodo MONTO NO FACTURABLE
            if (RedondeoCalculado==0){
                if (codigocfe == 181 || codigocfe == 281){
                    Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MontoNF);
                }

            }


            //Si es e-Resguardo
            //No Calculo I.V.A.
            //No pongo moneda
            if (codigocfe == 181 || codigocfe == 281){

                // Codes 181 and 281 carry no currency, IVA rates or totals. Together with the
                // earlier removals, their Totales keeps only the line count, any retention nodes
                // and a nonzero MontoNF.
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.TpoMoneda);
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.IVATasaMin);
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.IVATasaBasica);
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntTotal);
                Encabezado1.Totales.E_XML.removeChild(Encabezado1.Totales.MntPagar);


            }



            //------------
            //Agregar Referencias
            //-----------
            if (ListaDevoluciones.contains(Documento.CodigoCfeTipoContribuyente.trim())){
                /// Agrego cada referencia
                XmlElement_Referencia_Item DetalleRef = new XmlElement_Referencia_Item();
                // One global reference line is written with reason text from the
                // INFORMACIONDEVOLUCION field, or "Devolucion" when that field is empty or absent.
                DetalleRef.iniciar();

                DetalleRef.NroLinRef.setTextContent("1"); // debo colocar el 1
                DetalleRef.IndGlobal.setTextContent("1"); // debo colocar el 1
                DetalleRef.RazonRef.setTextContent(InformacionDevolucion.equalsIgnoreCase("") ? "Devolucion" : InformacionDevolucion);

                DetalleRef.E_XML.removeChild(DetalleRef.TpoDocRef);
                DetalleRef.E_XML.removeChild(DetalleRef.Serie);
                DetalleRef.E_XML.removeChild(DetalleRef.NroCFERef);
                DetalleRef.E_XML.removeChild(DetalleRef.FechaCFEref);

                Referencias.MiRepresentacion.appendChild(DetalleRef.MiRepresentacion);
            }



            // CAE_Vence is read by position, not by separator: characters 6 to 9 are the year, 3
            // to 4 the month and 0 to 1 the day. A value shaped like DD/MM/YYYY therefore becomes
            // YYYY-MM-DD, and anything shorter than ten characters throws
            // StringIndexOutOfBoundsException.
            String CaeVence = miEmpresa.CAE_Vence.substring(6, 6+4) + "-" + miEmpresa.CAE_Vence.substring(3, 3+2) + "-" + miEmpresa.CAE_Vence.substring(0, 0+2);


            CAEData.CAE_ID.setTextContent(miEmpresa.CAE_Id);
            CAEData.DNro.setTextContent(miEmpresa.CAE_Desde);
            CAEData.HNro.setTextContent(miEmpresa.CAE_Hasta);
            CAEData.FecVenc.setTextContent(CaeVence);


            //----------------------------------------------------------------------
            //---------- OBTENGO EL STRING ORDENADO
            String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
            // The temporary Paquete wrapper is removed by plain text replacement, so the string
            // holds the CFE element without that root.
            tmpxml=tmpxml.replace("<Paquete>","").replace("</Paquete>","");

            return tmpxml;


        }catch (Exception ex){


            // Rethrown unchanged, so callers see the original exception type, for example a
            // NumberFormatException from the document code.
            throw ex;
        }
    }


    /**
     * Numeric codes 1 to 4 for special CAE kinds. New uses only IVAMinimo, written into
     * CAEEspecial.
     */
    public enum CAESEspeciales {Exonerado(1), IVAMinimo(2),Monotributo(3), MonotributoMIDES(4);

        private int value;

        private CAESEspeciales(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }




    /**
     * Queries the shared database for companies with cfeActivo set to 1 and asks CfeFirma whether
     * each certificate is valid. A non-empty message is stored under the company code, so an empty
     * map means no company reported a problem. The cursor is closed after the loop.
     */
    public Map<Integer, String> verificarCertificados(){

        Map<Integer, String> resultado = new HashMap<>();

        String sql = "SELECT codigo FROM empresas WHERE cfeActivo = 1";
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, null);

        while (cursor.moveToNext()){

            // The column index is resolved by name on every row. The query selects only codigo, so
            // it always refers to that column.
            int codigo = cursor.getInt(cursor.getColumnIndex("codigo"));

            CfeFirma cfeFirma = new CfeFirma(codigo);
            String mensaje = cfeFirma.certificadoValido();
            // certificadoValido must return a non-null string; an empty string means the company
            // is left out of the result.
            if (!mensaje.isEmpty()){
                resultado.put(codigo, mensaje);
            }
        }
        cursor.close();

        return resultado;
    }



}
