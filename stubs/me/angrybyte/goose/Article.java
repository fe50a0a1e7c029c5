// Stand-in for me.angrybyte.goose.Article of Goose for Android (article extraction), which no
// registry here serves. What ContentExtractor found in one page.
package me.angrybyte.goose;

import me.angrybyte.goose.images.Image;

public class Article {

    private final String title;
    private final String metaDescription;
    private final String cleanedArticleText;
    private final Image topImage;

    Article(String title, String metaDescription, String cleanedArticleText, Image topImage) {
        this.title = title;
        this.metaDescription = metaDescription;
        this.cleanedArticleText = cleanedArticleText;
        this.topImage = topImage;
    }

    public String getTitle() {
        return title;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public String getCleanedArticleText() {
        return cleanedArticleText;
    }

    /** Null when the page names no image. */
    public Image getTopImage() {
        return topImage;
    }
}
