package com.renrafen.app.altocontrolmovil;

/**
 * One entry of the side menu: its title and its icon.
 */
public class ItemDrawer {

    private final String name;
    private final int iconId;

    public ItemDrawer(String name, int iconId) {
        this.name = name;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }
}
