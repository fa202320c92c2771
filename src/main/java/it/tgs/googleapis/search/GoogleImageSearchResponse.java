package it.tgs.googleapis.search;

/**
 * A page of image search results; an empty page means there are no more.
 */
public class GoogleImageSearchResponse {

    private final GoogleImageBean[] lov;

    public GoogleImageSearchResponse(GoogleImageBean[] lov) {
        this.lov = lov;
    }

    public GoogleImageBean[] getLov() {
        return lov;
    }
}
