// Stand-in for me.angrybyte.goose.images.Image of Goose for Android (article extraction), which no
// registry here serves. The main image of an article, by its absolute URL.
package me.angrybyte.goose.images;

public class Image {

    private final String imageSrc;

    public Image(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getImageSrc() {
        return imageSrc;
    }
}
