// Stand-in for me.angrybyte.goose.Configuration of Goose for Android (article extraction), which no
// registry here serves. The folder that fetched images are stored in, and whether to fetch them.
package me.angrybyte.goose;

public class Configuration {

    final String cacheDirectory;
    boolean enableImageFetching = true;

    public Configuration(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public void setEnableImageFetching(boolean enableImageFetching) {
        this.enableImageFetching = enableImageFetching;
    }
}
