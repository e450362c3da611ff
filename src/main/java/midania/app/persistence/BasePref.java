/*
 * Base for preference-backed stores: it opens one private SharedPreferences file per subclass and
 * converts objects to and from JSON strings kept under keys in it. Subclasses write through the
 * shared editor and read through fromJson, and a Gson adapter maps Joda DateTime values to a
 * one-field JSON object so dates survive the round trip.
 */
package midania.app.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

import org.joda.time.DateTime;

import midania.app.App;
import midania.app.DataTranslator;

public abstract class BasePref {

    private String prefFile;
    SharedPreferences preference;
    /**
     * One editor is created up front and reused by every write the subclass makes.
     */
    SharedPreferences.Editor editor;
    final Gson gson;

    protected BasePref(String prefFile) {
        this.prefFile = prefFile;
        preference = App.getInstance().getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        editor = preference.edit();
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTime.class, new JodaTimeTypeAdater());
        gson = gsonBuilder.create();
    }

    public String toJson(Object o) {
        return gson.toJson(o);
    }

    @Nullable
    public Object fromJson(Type c, String key) {
        final String json = preference.getString(key, null);
        return json != null? gson.fromJson(json, c) : null;

    }

    public void clear() {
        // commit writes synchronously, unlike the apply calls used for ordinary saves.
        editor.clear().commit();
    }

    private class JodaTimeTypeAdater extends TypeAdapter<DateTime> {

       private final static String NODE_PUBLISHED_DATE = "publishedDate";

        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            out.beginObject();
            // A DateTime becomes an object such as {"publishedDate": "<date string>"}, and read
            // expects exactly this shape.
            out.name(NODE_PUBLISHED_DATE).value(DataTranslator.toDateString(value));
            out.endObject();
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            DateTime dateTime = null;
            in.beginObject();
            try {
                while (in.hasNext()) {
                    switch (in.nextName()) {
                        case NODE_PUBLISHED_DATE:
                            dateTime = DataTranslator.fromDateString(in.nextString());
                            return dateTime;

                    }
                }
            } finally {
                try {
                    in.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return dateTime;
        }
    }
}
