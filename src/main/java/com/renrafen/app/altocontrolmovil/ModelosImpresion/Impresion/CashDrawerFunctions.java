package com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

/**
 * The Star command that opens the cash drawer on a peripheral channel.
 */
public class CashDrawerFunctions {

    public static byte[] createData(StarIoExt.Emulation emulacion, ICommandBuilder.PeripheralChannel canal) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulacion);
        builder.beginDocument();
        builder.appendPeripheral(canal);
        builder.endDocument();
        return builder.getCommands();
    }
}
