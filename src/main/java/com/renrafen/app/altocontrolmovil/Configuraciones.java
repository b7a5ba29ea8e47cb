/*
 * Loads document-type and tax settings from the local SQLite tables documentos and impuestos into
 * in-memory lists, and offers static helpers that read single document codes or sequence values
 * straight from the database. The inner classes Documentos and Impuestos query through the outer
 * BasedeDatos field, so it must be assigned before cargarDocumentos or cargarImpuestos runs.
 * Numeric type codes, from the table or from XML, are mapped to the tipodocumento enum: code 2
 * becomes Stock or Caja depending on the caja flag, and code 6 becomes Stock marked as double
 * stock. Later lookups scan the loaded list by code, type, affectation flags or a client's
 * accepted codes.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Configuraciones
{

	/**
	 * Used by Load, cargarImpuestos and cargarDocumentos; while it is null, those calls throw as
	 * soon as they query.
	 */
	public SQLiteDatabase BasedeDatos;
	/**
	 * Starts empty and holds entries only after cargarDocumentos has run.
	 */
	public Documentos documentosListado = new Documentos();
	public Impuestos impuestosListado = new Impuestos();

	public enum tipodocumento{
		Venta,Cobranza,Caja,Cheque,Remito,Stock
	}


	/**
	 * The IFNULL around the subquery returns '' instead of NULL when no document has this code, so
	 * callers get an empty string, never null. For example, an unknown code yields "".
	 */
	public  static String ObtenerCorrelativoDocumento(String CodigoDocumento,SQLiteDatabase BaseSQLite)
	{
		String SQL="SELECT IFNULL((SELECT correlativo FROM documentos WHERE codigo = ?),'') AS 'CorrelativoDoc'";
		SQLiteStatement comando=BaseSQLite.compileStatement(SQL);
		comando.bindString(1, String.valueOf(CodigoDocumento));
		String CorrelativoDocumento=comando.simpleQueryForString().trim();
		comando.close();
		return CorrelativoDocumento;
	}

	/**
	 * Matches the same combination, Tipo 2 with caja 0, that the loaders map to
	 * tipodocumento.Stock, and returns '' when no such document exists.
	 */
	public static String ObtenerCodigoDocumentoStock(SQLiteDatabase BaseSQLite)
	{
		String SQLCodigoDocumento="SELECT IFNULL((SELECT codigo FROM documentos WHERE Tipo = 2 AND caja = 0 LIMIT 1 ),'') ";
		SQLiteStatement comandoDocumento=BaseSQLite.compileStatement(SQLCodigoDocumento);
		String CodigoDocumento=comandoDocumento.simpleQueryForString().trim();
		comandoDocumento.close();
		return CodigoDocumento;
	}

	public static String ObtenerCodigoDocumentoCargaCamion(SQLiteDatabase BaseSQLite)
	{
		// Looks for a Tipo 6 (double stock) document with cargadescripcion 1; the method below
		// differs only in asking for cargadescripcion 2.
		String SQLCodigoDocumento="SELECT IFNULL((SELECT codigo FROM documentos WHERE Tipo = 6 AND cargadescripcion = 1 LIMIT 1 ),'')";
		SQLiteStatement comandoDocumento=BaseSQLite.compileStatement(SQLCodigoDocumento);
		String CodigoDocumento=comandoDocumento.simpleQueryForString().trim();
		comandoDocumento.close();
		return CodigoDocumento;
	}

	public static String ObtenerCodigoDocumentodDescargaCamion(SQLiteDatabase BaseSQLite)
	{
		String SQLCodigoDocumento="SELECT IFNULL((SELECT codigo FROM documentos WHERE Tipo = 6 AND cargadescripcion = 2 LIMIT 1 ),'')";
		SQLiteStatement comandoDocumento=BaseSQLite.compileStatement(SQLCodigoDocumento);
		String CodigoDocumento=comandoDocumento.simpleQueryForString().trim();
		comandoDocumento.close();
		return CodigoDocumento;
	}

	/**
	 * A non-static inner class, so every instance is tied to an enclosing Configuraciones and
	 * queries through its BasedeDatos.
	 */
	public class ImpuestoConfiguracion
	{
		public int codigo;
		public String descripcion;
		public double porcentaje;
		public int tipo;
		public int aplicacion;
		public int codigotraduccionDGI;

		/**
		 * Reads columns by position (1 to 5 and 8), unlike cargarImpuestos, which reads them by
		 * name, so this depends on the column order of the impuestos table.
		 */
		public void Load(int _codigo)
		{
			String SqlNumeroDoc = "SELECT * FROM impuestos WHERE codigo = '" + _codigo + "'";

			Cursor c = BasedeDatos.rawQuery(SqlNumeroDoc, null);

			// If no row matches, the fields keep whatever values they already had.
			if (c.moveToFirst())
			{
				this.codigo = c.getInt(1);
				this.descripcion = c.getString(2);
				this.porcentaje = c.getDouble(3);
				this.tipo = c.getInt(4);
				this.aplicacion = c.getInt(5);
				this.codigotraduccionDGI = c.getInt(8);
			}

			c.close();
		}
	}


	public class Impuestos
	{
		public ArrayList<ImpuestoConfiguracion> ListaImpuestos = new ArrayList<ImpuestoConfiguracion>();

		/**
		 * Appends one entry per row without clearing the list first, so each extra call adds the
		 * full set again.
		 */
		public void cargarImpuestos()
		{
			String SQL_ObtenerImpuestos = "SELECT * FROM impuestos";
			Cursor ccon = BasedeDatos.rawQuery(SQL_ObtenerImpuestos, null);
			ImpuestoConfiguracion imp = null;

			while (ccon.moveToNext())
			{
				imp = new ImpuestoConfiguracion();
				imp.codigo = ccon.getInt(ccon.getColumnIndex("codigo"));
				// Expects a non-null descripcion, because trim is called on the value directly.
				imp.descripcion = ccon.getString(ccon.getColumnIndex("descripcion")).trim();
				imp.porcentaje = ccon.getDouble(ccon.getColumnIndex("porcentaje"));
				imp.tipo = ccon.getInt(ccon.getColumnIndex("tipo"));
				imp.aplicacion = ccon.getInt(ccon.getColumnIndex("aplicacion"));
				imp.codigotraduccionDGI = ccon.getInt(ccon.getColumnIndex("codtraducciondgi"));

				ListaImpuestos.add(imp);
			}

			ccon.close();

		}

		/**
		 * Linear scan that returns the first entry with this code, or null when there is none or
		 * the list has not been loaded.
		 */
		public ImpuestoConfiguracion obtenerImpuesto(int codigo) {
			for (ImpuestoConfiguracion impuesto : ListaImpuestos) {
				if (impuesto.codigo == codigo) {
					return impuesto;
				}
			}

			return null;
		}

	}


	public class DocumentoConfiguracion
	{
		String codigo;
		String descripcion;
		public int stock;
		public int ctacte;
		public int venta;
		int vias;
		int caja;
		int redondea;
		tipodocumento tipo;
		int viasaux;
		String correlativo;
		int esmanual;
		int sinlimitereng;
		public int motivoDevolucion;
		public int cargadescripcion;
		/**
		 * Stays 0 unless the type code is 6.
		 */
		public int esDobleStock = 0;
		public  String  CodigoCfeTipoContribuyenteEmpresa="111";
		public  String  CodigoCfeTipoContribuyenteConsFinal="101";
		public String getCodigo() {
			return codigo;
		}

		public String getDescripcion() {
			return descripcion;
		}

		public  int getCargadescripcion(){ return  cargadescripcion;}

		/**
		 * Builds and returns a new instance and leaves this one untouched. Each numeric attribute
		 * goes through parseInt, so non-numeric text throws NumberFormatException. redondea,
		 * sinlimitereng and cargadescripcion are never set here, so they stay 0, and the CFE codes
		 * keep their defaults.
		 */
		public DocumentoConfiguracion CreardesdeXML(Element CodigoXML)
		{
			DocumentoConfiguracion docresul = new DocumentoConfiguracion();
			WizardXML XMLWiz = new WizardXML();
			docresul.codigo = XMLWiz.ObtenerAtributo(CodigoXML, "Codigo");
			docresul.descripcion = XMLWiz.ObtenerAtributo(CodigoXML, "Descripcion");
			docresul.stock =  Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Afectastock"));
			docresul.ctacte =  Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Ctacte"));
			docresul.venta =  Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Venta"));
			docresul.vias =  Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Viasmovil"));
			docresul.caja =  Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Afectacaja"));
			docresul.motivoDevolucion= Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "MotivoDevolucion"));

			int tipdoc =  0;
			tipdoc = Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Tipodocum"));
			// caja was parsed above, which code 2 needs. For example, Tipodocum 2 with Afectacaja
			// 1 gives Caja. Codes not listed leave tipo null, so such documents never match the
			// type lookups.
			switch (tipdoc){
				case 0:
				{
					docresul.tipo = tipodocumento.Venta;
					break;
				}
				case -1:
				{
					docresul.tipo = tipodocumento.Remito;
					break;
				}
				case 2:
				{
					if (docresul.caja == 0){
						docresul.tipo = tipodocumento.Stock;
					}else{
						docresul.tipo =tipodocumento.Caja;
					}
					break;
				}
				case 5:
				{
					docresul.tipo = tipodocumento.Cobranza;
					break;
				}
				case 77:
				{
					docresul.tipo = tipodocumento.Cheque;
					break;
				}
				case 6:
				{
					docresul.tipo = tipodocumento.Stock;
					docresul.esDobleStock =1; //para poder diferenciar un movimiento de stock doble
					break;
				}

			}
			docresul.viasaux =Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Viasaux"));
			docresul.correlativo = XMLWiz.ObtenerAtributo(CodigoXML, "Correlativo");
			// Read as a plain integer here, whereas cargarDocumentos also accepts the text "true".
			docresul.esmanual = Integer.parseInt(XMLWiz.ObtenerAtributo(CodigoXML, "Cormanual"));

			return docresul;
		}


	}


	public class Documentos
	{

		public ArrayList<DocumentoConfiguracion> listaDocumentos = new ArrayList<DocumentoConfiguracion>();

		/**
		 * Appends one entry per row without clearing first. The codigo, descripcion and
		 * correlativo columns must be non-null because they are trimmed.
		 */
		public void cargarDocumentos()
		{
			String SQL_ObtenerDocumentos = "SELECT * FROM documentos";
			Cursor ccon = BasedeDatos.rawQuery(SQL_ObtenerDocumentos, null);
			DocumentoConfiguracion doc = null;

			while (ccon.moveToNext())
			{
				doc = new DocumentoConfiguracion();
				doc.codigo =ccon.getString(ccon.getColumnIndex("codigo")).trim();
				doc.descripcion = ccon.getString(ccon.getColumnIndex("descripcion")).trim();
				doc.correlativo =  ccon.getString(ccon.getColumnIndex("correlativo")).trim();
				doc.stock =  ccon.getInt(ccon.getColumnIndex("stock"));
				doc.ctacte = ccon.getInt(ccon.getColumnIndex("ctacte"));
				doc.venta = ccon.getInt(ccon.getColumnIndex("venta"));
				doc.vias = ccon.getInt(ccon.getColumnIndex("vias"));
				doc.viasaux = ccon.getInt(ccon.getColumnIndex("viasaux"));
				doc.caja = ccon.getInt(ccon.getColumnIndex("caja"));
				doc.redondea = ccon.getInt(ccon.getColumnIndex("redondea"));
				doc.sinlimitereng = ccon.getInt(ccon.getColumnIndex("sinlimitereng"));
				// Replaces the default CFE codes with the row's values.
				doc.CodigoCfeTipoContribuyenteEmpresa = ccon.getString(ccon.getColumnIndex("codigocfeempresa"));
				doc.CodigoCfeTipoContribuyenteConsFinal = ccon.getString(ccon.getColumnIndex("codigocfeconsfinal"));
				doc.motivoDevolucion= ccon.getInt(ccon.getColumnIndex("motivodevolucion"));
				doc.cargadescripcion= ccon.getInt(ccon.getColumnIndex("cargadescripcion"));

				String esmanualtmp =  ccon.getString(ccon.getColumnIndex("esmanual"));

				// The column may hold text or a number: "true" in any case, or "1", gives 1, and
				// anything else, such as "0" or "false", gives 0.
				if (esmanualtmp.equalsIgnoreCase("true") || esmanualtmp.equalsIgnoreCase("1")){
					doc.esmanual = 1;
				}else{
					doc.esmanual = 0;
				}

				int  tipdoc = ccon.getInt(ccon.getColumnIndex("tipo"));
				// Same mapping as CreardesdeXML. caja is read above, before this switch, because
				// code 2 depends on it.
				switch (tipdoc)
				{
					case 0:
					{
						doc.tipo = tipodocumento.Venta;
						break;
					}
					case -1:
					{
						doc.tipo = tipodocumento.Remito;
						break;
					}
					case 2:
					{
						if (doc.caja == 0){
							doc.tipo = tipodocumento.Stock;
						}else{
							doc.tipo =tipodocumento.Caja;
						}
						break;
					}
					case 5:
					{
						doc.tipo = tipodocumento.Cobranza;
						break;
					}
					case 77:
					{
						doc.tipo = tipodocumento.Cheque;
						break;
					}
					case 6:
					{
						doc.tipo = tipodocumento.Stock;
						doc.esDobleStock = 1; //se refiere a si el Doc. es de tipo Stock y de afectacion doble... (1-->True)
						break;
					}
				}

				listaDocumentos.add(doc);

			}

			ccon.close();


		}
		/**
		 * The loop does not stop at a match, so when codes repeat the last one wins. For example,
		 * with codes "FC" at index 0 and "FC " at index 1, both trim to "FC" and index 1 is
		 * returned. Returns null when nothing matches.
		 */
		public DocumentoConfiguracion obtenerDocumento(String codigo)
		{
			int posicion = -1;

			for (int i = 0; i< listaDocumentos.size(); i++)
			{
				DocumentoConfiguracion doctmp = listaDocumentos.get(i);
				if (doctmp.codigo.trim().equals(codigo.trim()))
				{
					posicion = i;
				}
			}

			if (posicion < 0)
			{
				return null;
			}
			DocumentoConfiguracion doctmp = listaDocumentos.get(posicion);
			return doctmp;
		}


		/**
		 * Returns a new list, which is empty when no loaded document has this type.
		 */
		public ArrayList<DocumentoConfiguracion> obtenerDocumentoPorTipo(tipodocumento _tipo)
		{
			ArrayList<DocumentoConfiguracion> lista = new ArrayList<DocumentoConfiguracion>();

			for (int i=0;i<listaDocumentos.size();i++)
			{
				DocumentoConfiguracion doctmp = listaDocumentos.get(i);
				if (doctmp.tipo == _tipo)
				{
					lista.add(doctmp);
				}
			}

			return lista;
		}

		/**
		 * A value of -1 makes that flag a wildcard. The first match in load order is returned.
		 * With no match, it throws the message for the first non-wildcard flag, checked in the
		 * order venta, caja, stock. For example, (Venta, -1, 1, -1) throws the caja message. It
		 * returns null only when all three flags are -1.
		 */
		public DocumentoConfiguracion obtenerDocumentoxConfiguracion(tipodocumento tipo, int afectacionVenta, int afectacionCaja, int afectacionStock) throws Exception {

			for (DocumentoConfiguracion documento : listaDocumentos) {

				if (documento.tipo == tipo
						&& (afectacionVenta == -1 || documento.venta == afectacionVenta)
						&& (afectacionCaja == -1 || documento.caja == afectacionCaja)
						&& (afectacionStock == -1 || documento.stock == afectacionStock)) {
					return documento;
				}

			}

			if (afectacionVenta != -1) {
				throw new Exception("La afectación de venta no es correcta o no hay documento configurado");
			}

			if (afectacionCaja != -1){
				throw new Exception("La afectación de caja no es correcta o no hay documento configurado");
			}

			if (afectacionStock != -1){
				throw new Exception("La afectación de stock no es correcta o no hay documento configurado");
			}

			return null;
		}


		/**
		 * Keeps documents of this type whose untrimmed code is in the client's
		 * documentosAceptados.
		 */
		public ArrayList<DocumentoConfiguracion> obtenerDocumentoxTipoyCliente(tipodocumento _tipo, ClienteClass _Cliente)
		{
			ArrayList<DocumentoConfiguracion> lista = new ArrayList<DocumentoConfiguracion>();

			for (int i=0;i<listaDocumentos.size();i++)
			{
				DocumentoConfiguracion doctmp = listaDocumentos.get(i);
				if (doctmp.tipo == _tipo && _Cliente.documentosAceptados.contains(doctmp.codigo))
				{
					lista.add(doctmp);
				}
			}

			return lista;
		}

		/**
		 * Same filter as obtenerDocumentoxTipoyCliente, but it collects only the codes.
		 */
		public ArrayList<String> obtenerCodigoDocumentoPorTipoYCliente(tipodocumento tipo, ClienteClass cliente)
		{
			ArrayList<String> lista = new ArrayList<String>();

			for (DocumentoConfiguracion documento : listaDocumentos) {

				if (documento.tipo == tipo
						&& cliente.documentosAceptados.contains(documento.codigo)) {
					lista.add(documento.codigo);
				}
			}

			return lista;
		}

		/**
		 * Queries the database held by the getDB singleton, not BasedeDatos. The code is
		 * uppercased first, so it only matches codes stored in upper case. Any count above zero
		 * counts as allowed.
		 */
		public Boolean permiteDocumento(String codigoDocumento)
		{
			String comandoPro="SELECT COUNT(*) cantidad FROM documentos WHERE codigo = ?" ;
			SQLiteDatabase db = getDB.getInstance().getAndroidApp();
			SQLiteStatement resultadoSqlSimple=db.compileStatement(comandoPro);
			resultadoSqlSimple.bindString(1, codigoDocumento.toUpperCase());
			boolean resultado=(int)resultadoSqlSimple.simpleQueryForLong()  != 0 ;
			resultadoSqlSimple.close();
			return resultado;
		}

		/**
		 * True only when compxdocumento holds valor exactly 1 for this document and property. A
		 * missing row or a NULL valor becomes 0, giving false; a valor of 2 also gives false. Any
		 * query error is swallowed and also yields false.
		 */
		public  boolean TieneComportamiento(String CodigoDocumento,String NombreComportamiento,SQLiteDatabase BaseSQLite)
		{
			String  QUERY=" SELECT " +
					"    IFNULL(( " +
					"      SELECT " +
					"         IFNULL(valor,0) " +
					"      FROM " +
					"         compxdocumento " +
					"      WHERE " +
					"        documento = ? AND " +
					"        propiedad = ? " +
					" ) " +
					" ,  0) AS 'TieneComportamiento'";
			boolean Respuesta=false;

			Cursor CursorComportamiento =null;

			try {
				   CursorComportamiento = BaseSQLite.rawQuery(QUERY,new String[]{CodigoDocumento.trim(),NombreComportamiento.trim()});

				if (CursorComportamiento.moveToFirst()) {
					Respuesta =CursorComportamiento.getInt(CursorComportamiento.getColumnIndex("TieneComportamiento")) == 1;
				}

			}catch (Exception ex)
			{}
			finally {
				// Closing in finally releases the cursor even when the query or the read throws.
				try {
					if (CursorComportamiento != null && !CursorComportamiento.isClosed())
					{
						 CursorComportamiento.close();
					}

				}catch (Exception ex)
				{
				}
			}

			return Respuesta;
		}

	}


}
