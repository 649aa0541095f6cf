// Stand-in for the TagView library's Tag: the text and look of one tag.
package com.cunoraz.tagview;

public class Tag {
    public String text;
    public float tagTextSize = 14f;
    public int tagTextColor = 0xFFFFFFFF;
    public int layoutColor = 0xFF757575;
    public int layoutColorPress = 0xFF424242;
    public float radius = 0f;

    public Tag(String text) {
        this.text = text;
    }
}
