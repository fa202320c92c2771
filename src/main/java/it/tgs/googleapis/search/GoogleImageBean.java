package it.tgs.googleapis.search;

/**
 * One image found by the image search.
 */
public class GoogleImageBean {

    private final String url;
    private final String originalContextUrl;
    private final String title;

    public GoogleImageBean(String url, String originalContextUrl, String title) {
        this.url = url;
        this.originalContextUrl = originalContextUrl;
        this.title = title;
    }

    /**
     * @return the address of the image itself
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the address of the page that shows the image
     */
    public String getOriginalContextUrl() {
        return originalContextUrl;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "GoogleImageBean{url='" + url + "', title='" + title + "'}";
    }
}
