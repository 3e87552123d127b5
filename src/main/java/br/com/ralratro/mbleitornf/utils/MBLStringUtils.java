/*
 * Reads a JSON string literal in lenient mode and returns its unescaped value; the input
 * "\"a\\nb\"" gives a, a newline, then b. If the first token isn't a string, or reading fails, the
 * result is an empty string.
 */
package br.com.ralratro.mbleitornf.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public class MBLStringUtils {

    public static String parseJsonToString(String json) {

        String result = "";

        JsonReader reader = new JsonReader(new StringReader(json));

        try {
            reader.setLenient(true);

            if (reader.peek() == JsonToken.STRING) {
                result = reader.nextString();
                if (result != null) {
                    reader.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
