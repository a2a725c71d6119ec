/*
 * Posts the prompt as a single user message in a chat completion request on a new thread. It hands
 * the first choice's message content, or an error text, to the Callback. The endpoint comes from a
 * system property with a built-in default, and the key, temperature and timeout come from the
 * caller. Both callback methods run on that new thread, so a receiver must switch to the main
 * thread before touching views.
 */
package com.norsaza.notelynxpro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Text generation through OpenAI's chat completions API. The address is read from the system
 * property "notelynx.openai.url", whose default is OpenAI's own.
 */
public class OpenAIAPI {
    public static final String URL_PROPERTY = "notelynx.openai.url";
    static final String DEFAULT_URL = "https://api.openai.com/v1/chat/completions";
    static final String MODEL = "gpt-3.5-turbo";

    /**
     * The Context given to generateText is passed back unchanged, so the receiver can use it
     * without keeping its own reference.
     */
    public interface Callback {
        void onSuccess(String generatedText, Context context);

        void onError(String errorMessage, Context context);
    }

    /**
     * Sends the prompt off the calling thread and reports the reply text, or the HTTP status as
     * text, or the error's message, to the callback together with the given context.
     */
    public static void generateText(final String prompt, final Callback callback, final Context context,
                                    final String apiKey, final float temperature, final int timeoutSeconds) {
        // Each call starts its own thread, and no limit is placed on how many run at once.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The body holds the model, the temperature widened to double, and a messages
                    // array with one user entry holding the prompt.
                    JSONObject request = new JSONObject()
                            .put("model", MODEL)
                            .put("temperature", (double) temperature)
                            .put("messages", new JSONArray().put(new JSONObject()
                                    .put("role", "user").put("content", prompt)));
                    connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
                    // The timeout applies separately to connecting and to each read. For example,
                    // 30 gives 30000 ms for each, and 0 means no timeout for HttpURLConnection.
                    connection.setConnectTimeout(timeoutSeconds * 1000);
                    connection.setReadTimeout(timeoutSeconds * 1000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                    // Closing the stream completes the request body before the status code is
                    // read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // Any status other than 200 is reported as just its number in text, such
                        // as 401, and the reply body is not read.
                        callback.onError(String.valueOf(code), context);
                        return;
                    }
                    JSONObject reply = new JSONObject(read(connection.getInputStream()));
                    // Follows choices[0].message.content. A missing key throws JSONException,
                    // which is caught and reported through onError.
                    callback.onSuccess(reply.getJSONArray("choices").getJSONObject(0)
                            .getJSONObject("message").getString("content"), context);
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so onError never
                    // receives null from this path.
                    callback.onError(String.valueOf(e.getMessage()), context);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Keeps reading until read stops returning bytes (-1 at end of stream), holding the whole
        // reply in memory before decoding it as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
