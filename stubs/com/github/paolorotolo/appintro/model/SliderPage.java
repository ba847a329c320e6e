// Stand-in for AppIntro's SliderPage: the title, description, image and background colour of one slide.
package com.github.paolorotolo.appintro.model;

/**
 * Carries no title or description colours or typefaces, unlike AppIntro's SliderPage.
 */
public class SliderPage {
    private String title, description;
    private int imageDrawable, bgColor;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getImageDrawable() { return imageDrawable; }
    public void setImageDrawable(int imageDrawable) { this.imageDrawable = imageDrawable; }
    public int getBgColor() { return bgColor; }
    public void setBgColor(int bgColor) { this.bgColor = bgColor; }
}
