package com.veldaren.rocketl.settings;

/**
 * One row of the settings lists: its text, an optional icon (0 for none) with an optional tint,
 * and a data string (the engine URL for search engine rows).
 */
public class SettingsItemModel {

    String text;
    private int drawable;
    private Integer drawableTint;
    private String dataString;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public Integer getDrawableTint() {
        return drawableTint;
    }

    public void setDrawableTint(int drawableTint) {
        this.drawableTint = drawableTint;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }
}
