CREATE TABLE IF NOT EXISTS ArticuloImagenes (CodigoArticulo TEXT, Orden INTEGER, VersionMovil INTEGER, RutaMovil TEXT);

CREATE TABLE IF NOT EXISTS articulos (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, descripcion TEXT, linea INTEGER, familia INTEGER, marca INTEGER, tamano INTEGER, impuesto INTEGER, codigobarra TEXT, codigounico TEXT, codigounicotipo TEXT, descripcionunidadmedidaasu TEXT, valormedida INTEGER, escombo INTEGER, combocerrado INTEGER, tieneenvase INTEGER, saldo TEXT, unidadmin TEXT, variacion TEXT, exigelote TEXT, HabilitadoVenta INTEGER, HabilitadoStock INTEGER, nuevo INTEGER, modificacion TEXT, ordenrenglon TEXT);

CREATE TABLE IF NOT EXISTS ArticulosFavoritos (codigo TEXT);

CREATE TABLE IF NOT EXISTS cajacierre (idunico TEXT, caja INTEGER, apertura TEXT, cierre TEXT, usuario TEXT, cerrada INTEGER, sincronizado INTEGER, recuento REAL);

CREATE TABLE IF NOT EXISTS CFECertificadoMovil (empresa INTEGER, nombre TEXT, claveAlmacen TEXT, claveCertificado TEXT, alias TEXT);

CREATE TABLE IF NOT EXISTS CFEConstanciaEmpresa (empresa TEXT, tipo TEXT, numero TEXT, serie TEXT, desde TEXT, hasta TEXT, ultimoNumero INTEGER, vence TEXT);

CREATE TABLE IF NOT EXISTS cheques (empresa INTEGER, banco TEXT, serie TEXT, numero TEXT, movi TEXT, seriemov TEXT, numeromov INTEGER, cliente TEXT, fecha TEXT, vence TEXT, total REAL, moneda INTEGER, totalequivalente REAL, cotizacion REAL);

CREATE TABLE IF NOT EXISTS Cliente_Avisos (codigo TEXT, modificacion TEXT, cliente TEXT, mensaje TEXT);

CREATE TABLE IF NOT EXISTS clientes (codigo TEXT, nombre TEXT, razon TEXT, ruc TEXT, direccion TEXT, direccionentrega TEXT, telefono TEXT, mail TEXT, pais TEXT, departamento INTEGER, barrio INTEGER, latitud INTEGER, longitud INTEGER, lista INTEGER, impuesto INTEGER, tipocliente INTEGER, tipocontribuyentecfe INTEGER, serief INTEGER, facturaenvases INTEGER, condicionventa INTEGER, sucursal INTEGER, documentosaceptados TEXT, ruta TEXT, posicion TEXT, nuevo INTEGER, modificacion TEXT, limitecredito REAL);

CREATE TABLE IF NOT EXISTS compxdocumento (documento TEXT, propiedad TEXT, propiedad1 TEXT, valor INTEGER);

CREATE TABLE IF NOT EXISTS condicionesventa (codigo INTEGER, descripcion TEXT);

CREATE TABLE IF NOT EXISTS correlativos (empresa INTEGER, corr TEXT, emitido INTEGER, numero INTEGER, psw INTEGER);

CREATE TABLE IF NOT EXISTS correlativosa (empresa INTEGER, corr TEXT, emitido INTEGER, numero INTEGER, psw INTEGER);

CREATE TABLE IF NOT EXISTS documentos (codigo TEXT, descripcion TEXT, correlativo TEXT, tipo INTEGER, stock INTEGER, ctacte INTEGER, venta INTEGER, vias INTEGER, viasaux INTEGER, caja INTEGER, redondea INTEGER, sinlimitereng INTEGER, codigocfeempresa TEXT, codigocfeconsfinal TEXT, motivodevolucion INTEGER, cargadescripcion INTEGER, esmanual TEXT);

CREATE TABLE IF NOT EXISTS documentosanuladossincronizados (_id INTEGER, estado INTEGER);

CREATE TABLE IF NOT EXISTS documentossincronizados (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, estado INTEGER, fecha TEXT);

CREATE TABLE IF NOT EXISTS empresas (codigo INTEGER, cfeActivo INTEGER, rut TEXT, razon TEXT, nombre TEXT, telefono TEXT, mail TEXT, direccion TEXT, localidad TEXT, departamento TEXT, cfesucursal TEXT, ivaminimo INTEGER, descuentoley INTEGER);

CREATE TABLE IF NOT EXISTS facturas (_id INTEGER PRIMARY KEY AUTOINCREMENT, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, cliente TEXT, fecha TEXT, documento TEXT, idunico TEXT, sucursal INTEGER, lista INTEGER, moneda INTEGER, deposito INTEGER, vendedor TEXT, caja INTEGER, entrega TEXT, vencimiento TEXT, subtotal REAL, descuentos REAL, impuestos REAL, total REAL, totalsinredondear REAL, descglobal REAL, recglobal REAL, clienteimpuesto REAL, clienteimpuestocodigo INTEGER, impuestoclientesubtotal REAL, observacion TEXT, camposadicionales TEXT, documentoenvase INTEGER, codigocfe TEXT, numerocfe TEXT, estadocfe INTEGER, anulado INTEGER, tipoanulacion TEXT, motivoanulacion TEXT, latitud REAL, longitud REAL, desdepdv INTEGER, cfe INTEGER, cajacierre TEXT, netobasico REAL, netominimo REAL, ivabasico REAL, ivaminimo REAL);

CREATE TABLE IF NOT EXISTS facturas_caja (_id INTEGER PRIMARY KEY AUTOINCREMENT, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, tipo INTEGER, monto REAL, detalles TEXT, anulado INTEGER, emitido INTEGER, renglon INTEGER, moneda INTEGER, cotizacion REAL, tarjeta TEXT, numerotarjeta TEXT, transaccion TEXT, fecha TEXT);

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

CREATE TABLE IF NOT EXISTS monedas (descripcion TEXT, cotizacion REAL, base TEXT, codigo INTEGER, simbolo TEXT, codigodgi TEXT);

CREATE TABLE IF NOT EXISTS movcaja (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, documento TEXT, tipo TEXT, fecha TEXT, rubro INTEGER, monto REAL, observacion TEXT, detalle TEXT, usuario TEXT, anulado INTEGER, cajacierre TEXT);

CREATE TABLE IF NOT EXISTS movstock (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, documento TEXT, fecha TEXT, origen INTEGER, destino INTEGER, doblestock INTEGER, envase INTEGER, vendedor TEXT, liquidacion INTEGER);

CREATE TABLE IF NOT EXISTS otrosvend (codigo TEXT, nombre TEXT);

CREATE TABLE IF NOT EXISTS pagos (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, idunico TEXT, fecha TEXT, cliente TEXT, sucursal INTEGER, total REAL, moneda INTEGER, codigocfe TEXT);

CREATE TABLE IF NOT EXISTS parametros (clicomodin TEXT);

CREATE TABLE IF NOT EXISTS parametrosgenerales (parametro TEXT PRIMARY KEY, valor TEXT);

CREATE TABLE IF NOT EXISTS permisos (accion TEXT, permiso INTEGER);

CREATE TABLE IF NOT EXISTS politems (politica TEXT, articulo TEXT, cantidad REAL, descuento REAL);

CREATE TABLE IF NOT EXISTS politicas (codigo TEXT, activa INTEGER, dfecha TEXT, hfecha TEXT, modificacion TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS politicasbonificaciones (politica TEXT, articulo TEXT, cantidad REAL, articulobonificado TEXT, cantidadbonificada REAL);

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

-- lines and taxes of the documents in facturas (same key: empresa, correlativo, serie, numero, emitido)
CREATE TABLE IF NOT EXISTS facturasrenglones (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, renglon INTEGER, articulo TEXT, descripcion TEXT, tipo INTEGER, cantidad REAL, cantidad2 REAL, cantidadstock REAL, preciolista REAL, preciounitario REAL, preciosinimpuestos REAL, dto REAL, rec REAL, subtotal REAL, subtotalsinimpuestos REAL, totalimpuestos REAL, total REAL, preciomanual INTEGER, indicefacturacion INTEGER, bonificacion REAL);

CREATE TABLE IF NOT EXISTS facturasimpuestos (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, renglon INTEGER, impuesto INTEGER, porcentaje REAL, base REAL, total REAL);

-- documents that settle other ones (cancelaciones) and documents emitted together (a sale with its return)
CREATE TABLE IF NOT EXISTS facturascancelaciones (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, iddoc TEXT, importe REAL, cancelacion REAL);

CREATE TABLE IF NOT EXISTS documentosasociados (empresa INTEGER, serie TEXT, correlativo TEXT, numero INTEGER, empresaasociado INTEGER, serieasociado TEXT, correlativoasociado TEXT, numeroasociado INTEGER);
CREATE TABLE IF NOT EXISTS cajacierremonedas (idunico TEXT, moneda INTEGER, recuento REAL);

CREATE TABLE IF NOT EXISTS rubroscaja (codigo INTEGER, descripcion TEXT);

-- barcode masks by document (empty documento: every document), tipo Venta, Pallet or Caja, in mascara
-- a digit must match, A is article, L lot, T pallet, C quantity, P price, any other letter is skipped
CREATE TABLE IF NOT EXISTS mascaras (documento TEXT, tipo TEXT, mascara TEXT, decimalescantidad INTEGER, decimalesprecio INTEGER);
CREATE TABLE IF NOT EXISTS movstockrenglones (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, articulo TEXT, cantidad REAL);

CREATE TABLE IF NOT EXISTS movstocklotes (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, articulo TEXT, lote TEXT, pallet TEXT, deposito INTEGER, cantidad REAL);
CREATE TABLE IF NOT EXISTS postransacciones (idunico TEXT PRIMARY KEY, proveedor TEXT, codigopos TEXT, estado TEXT, numerotarjeta TEXT, numeroticket TEXT, tipotarjeta TEXT, tipocobro TEXT, codigoauth TEXT, mensaje TEXT, tokenvalidacion TEXT, montocobrado REAL, montofactura REAL, montoneto REAL, montoiva REAL, consumidorfinal INTEGER, cuotas INTEGER, fecha TEXT, poshash TEXT, numerofactura TEXT, nombretitular TEXT, operacion TEXT, idoriginal TEXT, url TEXT);
CREATE TABLE IF NOT EXISTS CFEDocumentos (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, tipocfe TEXT, numerocfe TEXT, xmlfirmado TEXT, codigoseguridad TEXT, enviado INTEGER);
-- payments: banks and cards of the load (card tipo 1 credit, 2 debit), kinds of discount voucher
-- (barcode = codigo + voucher code of largocodigo digits + amount in cents of largomonto digits)
-- and the vouchers each document used
CREATE TABLE IF NOT EXISTS bancos (codigo TEXT, descripcion TEXT);

CREATE TABLE IF NOT EXISTS tarjetas (codigo TEXT, descripcion TEXT, tipo INTEGER);

CREATE TABLE IF NOT EXISTS vouchers (codigo TEXT, descripcion TEXT, largocodigo INTEGER, largomonto INTEGER, devolucion INTEGER);

CREATE TABLE IF NOT EXISTS vouchersdocumento (codigovoucher TEXT, codigobarras TEXT, definicion TEXT, fecha TEXT, monto REAL, porcentaje REAL, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER);
CREATE TABLE IF NOT EXISTS controlliquidacion (vendedor TEXT, liquidacion INTEGER, tipo TEXT, finalizado INTEGER);

-- start-up: the first start reads recibirCarga before any load arrives
INSERT INTO parametrosgenerales (parametro, valor) VALUES ('recibirCarga', '0');
