/*
 * Sends bodiless requests to the backend's REST API with the app id and master key headers and
 * returns each reply as text. reset asks for every class schema and then purges each class in
 * turn, so a test starts from empty classes.
 */
package com.galreno.toastic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The test's view of the local backend, with its master key: a clean start for each test. */
public final class Backend {

    private static final String URL = "http://127.0.0.1:1337/parse";

    private Backend() {
    }

    /** Deletes every object of every class. */
    public static void reset() throws Exception {
        JSONArray classes = new JSONObject(call("GET", "/schemas")).getJSONArray("results");
        for (int i = 0; i < classes.length(); i++) {
            call("DELETE", "/purge/" + classes.getJSONObject(i).getString("className"));
        }
    }

    public static String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "morningdj");
        c.setRequestProperty("X-Parse-Master-Key", "morningdj-master");
        // Replies of status 400 or above keep their body on the error stream; reading it means an
        // error reply comes back as text instead of throwing from getInputStream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
        // reads still decodes whole.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
