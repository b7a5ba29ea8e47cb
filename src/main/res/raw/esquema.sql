CREATE TABLE IF NOT EXISTS ArticuloImagenes (CodigoArticulo TEXT, Orden INTEGER, VersionMovil INTEGER, RutaMovil TEXT);

CREATE TABLE IF NOT EXISTS articulos (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, descripcion TEXT, linea INTEGER, familia INTEGER, marca INTEGER, tamano INTEGER, impuesto INTEGER, codigobarra TEXT, codigounico TEXT, codigounicotipo TEXT, descripcionunidadmedidaasu TEXT, valormedida INTEGER, escombo INTEGER, combocerrado INTEGER, tieneenvase INTEGER, saldo TEXT, unidadmin TEXT, variacion TEXT, exigelote TEXT, HabilitadoVenta INTEGER, HabilitadoStock INTEGER, nuevo INTEGER, modificacion TEXT, ordenrenglon TEXT);

CREATE TABLE IF NOT EXISTS ArticulosFavoritos (codigo TEXT);

CREATE TABLE IF NOT EXISTS cajacierre (idunico TEXT, caja INTEGER, apertura TEXT, cierre TEXT, usuario TEXT, cerrada INTEGER, sincronizado INTEGER, recuento REAL);

CREATE TABLE IF NOT EXISTS CFECertificadoMovil (empresa INTEGER, nombre TEXT, claveAlmacen TEXT, claveCertificado TEXT, alias TEXT);

CREATE TABLE IF NOT EXISTS CFEConstanciaEmpresa (empresa TEXT, tipo TEXT, numero TEXT, serie TEXT, desde TEXT, hasta TEXT, ultimoNumero INTEGER);

CREATE TABLE IF NOT EXISTS cheques (empresa INTEGER, banco TEXT, serie TEXT, numero TEXT, movi TEXT, seriemov TEXT, numeromov INTEGER);

CREATE TABLE IF NOT EXISTS Cliente_Avisos (codigo TEXT, modificacion TEXT);

CREATE TABLE IF NOT EXISTS clientes (codigo TEXT, nombre TEXT, razon TEXT, ruc TEXT, direccion TEXT, direccionentrega TEXT, telefono TEXT, mail TEXT, pais TEXT, departamento INTEGER, barrio INTEGER, latitud INTEGER, longitud INTEGER, lista INTEGER, impuesto INTEGER, tipocliente INTEGER, tipocontribuyentecfe INTEGER, serief INTEGER, facturaenvases INTEGER, condicionventa INTEGER, sucursal INTEGER, documentosaceptados TEXT, ruta TEXT, posicion TEXT, nuevo INTEGER, modificacion TEXT);

CREATE TABLE IF NOT EXISTS compxdocumento (documento TEXT, propiedad TEXT, propiedad1 TEXT, valor INTEGER);

CREATE TABLE IF NOT EXISTS condicionesventa (codigo INTEGER, descripcion TEXT);

CREATE TABLE IF NOT EXISTS correlativos (empresa INTEGER, corr TEXT, emitido INTEGER, numero INTEGER, psw INTEGER);

CREATE TABLE IF NOT EXISTS correlativosa (empresa INTEGER, corr TEXT, emitido INTEGER, numero INTEGER, psw INTEGER);

CREATE TABLE IF NOT EXISTS documentos (codigo TEXT, descripcion TEXT, correlativo TEXT, tipo INTEGER, stock INTEGER, ctacte INTEGER, venta INTEGER, vias INTEGER, viasaux INTEGER, caja INTEGER, redondea INTEGER, sinlimitereng INTEGER, codigocfeempresa TEXT, codigocfeconsfinal TEXT, motivodevolucion INTEGER, cargadescripcion INTEGER, esmanual TEXT);

CREATE TABLE IF NOT EXISTS documentosanuladossincronizados (_id INTEGER, estado INTEGER);

CREATE TABLE IF NOT EXISTS documentossincronizados (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, estado INTEGER);

CREATE TABLE IF NOT EXISTS empresas (codigo INTEGER, cfeActivo INTEGER);

CREATE TABLE IF NOT EXISTS facturas (_id INTEGER PRIMARY KEY AUTOINCREMENT, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, cliente TEXT, fecha TEXT);

CREATE TABLE IF NOT EXISTS facturas_caja (_id INTEGER PRIMARY KEY AUTOINCREMENT, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, tipo INTEGER, monto REAL, detalles TEXT, anulado INTEGER);

CREATE TABLE IF NOT EXISTS imagenesVisita (orden TEXT, imagen TEXT);

CREATE TABLE IF NOT EXISTS impuestos (codigo INTEGER, descripcion TEXT, porcentaje REAL, tipo INTEGER, aplicacion REAL, codtraducciondgi INTEGER);

CREATE TABLE IF NOT EXISTS informe (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS lineas (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS liquidacion (numero INTEGER, vendedor TEXT, estado TEXT);

CREATE TABLE IF NOT EXISTS listas (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS lotes (codigo TEXT, articulo TEXT, vencimiento TEXT);

CREATE TABLE IF NOT EXISTS lotespallet (codigo TEXT, lote TEXT, articulo TEXT, saldo REAL, deposito INTEGER, cantidadavender REAL);

CREATE TABLE IF NOT EXISTS mi_modelosimpresion (codigo TEXT, objetoxml TEXT);

CREATE TABLE IF NOT EXISTS mi_modelosxdocumento (documento TEXT, empresa INTEGER, modelo TEXT);

CREATE TABLE IF NOT EXISTS modelosimpconf (codigo INTEGER, consulta TEXT);

CREATE TABLE IF NOT EXISTS monedas (descripcion TEXT, cotizacion REAL, base TEXT);

CREATE TABLE IF NOT EXISTS movcaja (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER);

CREATE TABLE IF NOT EXISTS movstock (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER);

CREATE TABLE IF NOT EXISTS otrosvend (codigo TEXT, nombre TEXT);

CREATE TABLE IF NOT EXISTS pagos (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER);

CREATE TABLE IF NOT EXISTS parametros (clicomodin TEXT);

CREATE TABLE IF NOT EXISTS parametrosgenerales (parametro TEXT PRIMARY KEY, valor TEXT);

CREATE TABLE IF NOT EXISTS permisos (accion TEXT, permiso INTEGER);

CREATE TABLE IF NOT EXISTS politems (politica TEXT);

CREATE TABLE IF NOT EXISTS politicas (codigo TEXT, activa INTEGER, dfecha TEXT, hfecha TEXT, modificacion TEXT);

CREATE TABLE IF NOT EXISTS politicasbonificaciones (politica TEXT);

CREATE TABLE IF NOT EXISTS precios (articulo TEXT, lista INTEGER, precio REAL);

CREATE TABLE IF NOT EXISTS RegistroXActividad (ID TEXT, Vendedor TEXT, Liquidacion INTEGER, Tipo TEXT, Fecha TEXT, Mensaje TEXT);

CREATE TABLE IF NOT EXISTS RegistroXCheque (ID TEXT, Vendedor TEXT, Liquidacion INTEGER, Tipo TEXT, Fecha TEXT, Mensaje TEXT, Banco TEXT, Serie TEXT, Numero TEXT, IDUnico TEXT);

CREATE TABLE IF NOT EXISTS RegistroXDocumento (ID TEXT, Vendedor TEXT, Liquidacion INTEGER, Tipo TEXT, Fecha TEXT, Mensaje TEXT, Empresa INTEGER, Correlativo TEXT, Serie TEXT, Numero TEXT, Emitido INTEGER, IDUnico TEXT);

CREATE TABLE IF NOT EXISTS RegistroXInteraccion (ID TEXT, Orden INTEGER, Fecha TEXT, Ventana TEXT, Elemento TEXT, Mensaje TEXT);

CREATE TABLE IF NOT EXISTS rutas (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS seriesaux (serie TEXT);

CREATE TABLE IF NOT EXISTS tipoanulacion (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS tiposcliente (codigo INTEGER, descripcion TEXT);

-- filled by a positional INSERT: code first, then description
CREATE TABLE IF NOT EXISTS unidadASU (codigo TEXT, descripcionasu TEXT);

CREATE TABLE IF NOT EXISTS usuarios (codigo TEXT, pass TEXT, nombre TEXT, topeDescuento REAL, supervisor INTEGER, ListaPrecio INTEGER);

CREATE TABLE IF NOT EXISTS usuariosPermisos (usuario TEXT, permiso TEXT, habilitado TEXT);

CREATE TABLE IF NOT EXISTS vendedor (codigo TEXT, nombre TEXT, pass TEXT, serie TEXT, stocklinea TEXT, desdecli INTEGER, hastacli INTEGER, caja INTEGER, empresa INTEGER, deposito INTEGER, depositosecundario INTEGER, controlacierrecaja INTEGER, pendientesrecibe INTEGER, pendientesenvia INTEGER, pendientesdesdepdvs TEXT);

CREATE TABLE IF NOT EXISTS visitas (id TEXT, cliente TEXT);
CREATE TABLE IF NOT EXISTS familias (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS marcas (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS tamanos (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS clientescomodin (codigo TEXT, nombre TEXT, razon TEXT, ruc TEXT, direccion TEXT);

CREATE TABLE IF NOT EXISTS departamentos (pais TEXT, codigo INTEGER, descripcion TEXT);

CREATE TABLE IF NOT EXISTS depositos (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS controlliquidacion (vendedor TEXT, liquidacion INTEGER, tipo TEXT, finalizado INTEGER);

-- start-up: the first start reads recibirCarga before any load arrives
INSERT INTO parametrosgenerales (parametro, valor) VALUES ('recibirCarga', '0');
