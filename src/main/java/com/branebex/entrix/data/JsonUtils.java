/*
 * Reads typed values out of Gson trees, falling back to a default or null when the structure is
 * missing or of another kind. Each field getter checks, in order, that the element is non-null,
 * that it is an object, that it has the field, that the field isn't JSON null, and that the field
 * is of the expected kind. The two-argument overloads delegate with a zero-like default ("", 0,
 * 0.0, false). The list helpers copy array elements into ArrayLists, and parseJson and
 * jsonToString convert between text and trees.
 */
package com.branebex.entrix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class JsonUtils {

    /**
     * Null-safe accessors: when the element or the field is missing, null or of
     * another type, the default value (or null) is returned.
     */

    public static JsonObject asObject(JsonElement je) {
        // Returns null for arrays, primitives and JsonNull, where getAsJsonObject would throw
        // IllegalStateException.
        if (je == null) return null;
        if (!je.isJsonObject())
            return null;
        return je.getAsJsonObject();
    }

    public static JsonArray asArray(JsonElement je) {
        if (je == null) return null;
        if (!je.isJsonArray())
            return null;
        return je.getAsJsonArray();
    }

    public static String getString(JsonElement je, String name, String defaultValue) {
        if (je == null) return defaultValue;
        if (!je.isJsonObject())
            return defaultValue;

        JsonObject jo = je.getAsJsonObject();
        // has() is true for a field that is present with a JSON null value, hence the separate
        // isJsonNull check that follows.
        if (!jo.has(name))
            return defaultValue;
        if (jo.get(name).isJsonNull()) return defaultValue;
        if (!jo.get(name).isJsonPrimitive())
            return defaultValue;
        // getAsString also converts number and boolean primitives, so {"id": 42} gives "42" and
        // {"ok": true} gives "true".
        return jo.get(name).getAsString();
    }

    public static String getString(JsonObject jo, String name) {
        return getString(jo, name,"");
    }

    public static int getInt(JsonElement je, String name, int defaultValue) {
        if (je == null) return defaultValue;
        if (!je.isJsonObject())
            return defaultValue;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return defaultValue;
        if (jo.get(name).isJsonNull()) return defaultValue;
        if (!jo.get(name).isJsonPrimitive())
            return defaultValue;
        // The primitive check doesn't confirm a number. A string field such as "12" yields 12, but
        // "abc" makes Gson throw NumberFormatException instead of returning the default.
        return jo.get(name).getAsInt();
    }
    public static int getInt(JsonObject jo, String name) {
        return getInt(jo, name,0);
    }

    public static long getLong(JsonElement je, String name, int defaultValue) {
        if (je == null) return defaultValue;
        if (!je.isJsonObject())
            return defaultValue;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return defaultValue;
        if (jo.get(name).isJsonNull()) return defaultValue;
        if (!jo.get(name).isJsonPrimitive())
            return defaultValue;
        // The value is read as a long, so numbers past the int range, such as 3000000000, come
        // through intact.
        return jo.get(name).getAsLong();
    }

    public static long getLong(JsonObject jo, String name) {
        return getLong(jo, name,0);
    }

    public static double getDouble(JsonElement je, String name, double defaultValue) {
        if (je == null) return defaultValue;
        if (!je.isJsonObject())
            return defaultValue;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return defaultValue;
        if (jo.get(name).isJsonNull()) return defaultValue;
        if (!jo.get(name).isJsonPrimitive())
            return defaultValue;
        // Integer fields are read here too, so {"p": 5} returns 5.0.
        return jo.get(name).getAsDouble();
    }

    public static double getDouble(JsonObject jo, String name) {
        return getDouble(jo, name,0.0);
    }

    public static boolean getBoolean(JsonElement je, String name, boolean defaultValue) {
        if (je == null) return defaultValue;
        if (!je.isJsonObject())
            return defaultValue;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return defaultValue;
        if (jo.get(name).isJsonNull()) return defaultValue;
        if (!jo.get(name).isJsonPrimitive())
            return defaultValue;
        // Gson reads a non-boolean primitive through its string form with Boolean.parseBoolean, so
        // only "true" in any letter case yields true, while 1 or "yes" give false.
        return jo.get(name).getAsBoolean();
    }

    public static boolean getBoolean(JsonElement je, String name) {
        return getBoolean(je, name,false);
    }


    public static JsonArray getArray(JsonElement je, String name) {

        if (je == null) return null;
        if (!je.isJsonObject())
            return null;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return null;
        if (jo.get(name).isJsonNull()) return null;
        // Unlike the scalar getters, a field of the wrong kind gives null here, so callers must
        // null-check the result.
        if (!jo.get(name).isJsonArray())
            return null;
        return jo.get(name).getAsJsonArray();
    }

    public static JsonObject getObject(JsonElement je, String name) {
        if (je == null) return null;
        if (!je.isJsonObject())
            return null;

        JsonObject jo = je.getAsJsonObject();
        if (!jo.has(name))
            return null;
        if (jo.get(name).isJsonNull()) return null;
        if (!jo.get(name).isJsonObject())
            return null;
        return jo.get(name).getAsJsonObject();
    }


    public static ArrayList<JsonElement> getArrayList(JsonElement je, String name) {
        // Null propagates through: a missing or non-array field returns null rather than an empty
        // list.
        return getArrayList(JsonUtils.getArray(je, name));
    }

    public static ArrayList<JsonElement> getArrayList(JsonArray jarr) {
        if (jarr == null) {
            return null;
        }

        // The new list holds the same JsonElement instances as the array. Changing an element
        // therefore changes the tree, but adding or removing list entries doesn't touch the array.
        ArrayList<JsonElement> list = new ArrayList<>();
        for (int i = 0; i < jarr.size(); i++) {
            list.add(jarr.get(i));
        }
        return list;
    }

    public static ArrayList<JsonElement> appendToArrayList(JsonArray jarr,
                                                           ArrayList<JsonElement> list) {
        // Appends in place and returns the same list. A null array leaves the list unchanged, and
        // a null list returns null with nothing added.
        if (jarr == null)
            return list;
        if (list == null)
            return list;

        for (int i = 0; i < jarr.size(); i++) {
            list.add(jarr.get(i));
        }
        return list;
    }

    public static ArrayList<JsonObject> arrayListFromJsonArray(JsonArray jArray){

        // Expects a non-null array whose elements are all objects. A null array throws
        // NullPointerException, and any non-object element makes getAsJsonObject throw
        // IllegalStateException.
        ArrayList<JsonObject> res = new ArrayList<>();
        for (int i = 0; i <jArray.size() ; i++) {
            res.add(jArray.get(i).getAsJsonObject());

        }

        return res;
    }

    public static JsonElement parseJson(String s){
        JsonParser parser = new JsonParser();
        // Malformed text makes Gson throw JsonSyntaxException. Valid text may yield an object, an
        // array, a primitive or JsonNull, so callers check the kind before use.
        return parser.parse(s);
    }

    public static String jsonToString(JsonObject jsonObject){
        // toString produces compact JSON without pretty-printing.
        return jsonObject.toString();
    }

    public static String jsonToString(JsonArray jsonArray){
        return jsonArray.toString();
    }

}
