package com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.localizereceipts;

import com.starmicronics.starioextension.ICommandBuilder;

/**
 * How a receipt is laid out for a language and a paper width: the character set and the number of
 * characters a line holds, with the texts of its header and footer.
 */
public class ILocalizeReceipts {
    /** The language code used by the callers for Spanish. */
    public static final int ESPANOL = 4;

    public final int idioma;
    public final int anchoPapel;
    public final int caracteresPorLinea;
    public final ICommandBuilder.InternationalType internacional;
    public final String[] textos;

    private ILocalizeReceipts(int idioma, int anchoPapel, String[] textos) {
        this.idioma = idioma;
        this.anchoPapel = anchoPapel;
        // Font A is 12 dots wide: 384 dots (58 mm) hold 32 characters, 576 dots (80 mm) 48.
        this.caracteresPorLinea = anchoPapel / 12;
        this.internacional = idioma == ESPANOL ? ICommandBuilder.InternationalType.Spain : ICommandBuilder.InternationalType.USA;
        this.textos = textos;
    }

    public static ILocalizeReceipts createLocalizeReceipts(int idioma, int anchoPapel, String texto1, String texto2, String texto3, String texto4, String texto5) {
        return new ILocalizeReceipts(idioma, anchoPapel, new String[]{texto1, texto2, texto3, texto4, texto5});
    }
}
