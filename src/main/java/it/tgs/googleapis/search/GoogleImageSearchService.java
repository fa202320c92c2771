package it.tgs.googleapis.search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.library.util.IOUtils;

/**
 * Image search in the shape of the old AJAX image search API: GET
 * utility/searchImages?v=1.0&amp;rsz=8&amp;start=..&amp;q=.., answered with responseData.results.
 * The search is served by the app's server (setting FaceSmashApp.KEY_SERVICE_HOST), which searches
 * the images it holds.
 */
public class GoogleImageSearchService {

    public static final int PAGE_SIZE = 8;

    private String query;
    private int start;

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @param start how many results were already shown
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Runs the search on the calling thread.
     */
    public GoogleImageSearchResponse execute() throws IOException, JSONException {
        URL url = new URL("https://" + FaceSmashApp.serviceHost() + "/utility/searchImages?v=1.0&rsz=" + PAGE_SIZE
                + "&start=" + start + "&q=" + URLEncoder.encode(query, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Image search replied " + connection.getResponseCode());
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            JSONArray results = new JSONObject(out.toString("UTF-8")).getJSONObject("responseData").getJSONArray("results");
            GoogleImageBean[] lov = new GoogleImageBean[results.length()];
            for (int i = 0; i < lov.length; i++) {
                JSONObject result = results.getJSONObject(i);
                lov[i] = new GoogleImageBean(result.getString("unescapedUrl"), result.optString("originalContextUrl"), result.optString("title"));
            }
            return new GoogleImageSearchResponse(lov);
        } finally {
            IOUtils.closeQuietly(in);
            connection.disconnect();
        }
    }
}
