// Stand-in for materialtagview's TagModel: one tag's text.
package com.skyhope.materialtagview.model;

public class TagModel {
    private final String tagText;

    public TagModel(String tagText) {
        this.tagText = tagText;
    }

    public String getTagText() {
        return tagText;
    }
}
