package com.dravavo.Raxiom;

/**
 * One row of the device list, in the {icon, text, icon, extra} form that BaseMenuActivity
 * builds from. An icon of -1 means no icon.
 */
public class ItemAdapter {

    /**
     * These are drawable ids; -1 makes setIcon hide the image.
     */
    public final int icon;
    public final String text;
    public final int rightIcon;
    /**
     * The list never reads this.
     */
    public final Object extra;

    public ItemAdapter(int icon, String text, int rightIcon, Object extra) {
        this.icon = icon;
        this.text = text;
        this.rightIcon = rightIcon;
        this.extra = extra;
    }
}
