/*
 * Static helpers that read, convert and write values in JSON data, held either as a Gson
 * JsonElement tree or as nested LinkedTreeMap maps of the kind Gson builds. The scalar converters
 * turn a loose Object (String, Double, Integer, Long, Boolean) into a String, double, Integer,
 * Long or Boolean, with a fixed fallback for null and for other types. The path getters and
 * setters flatten their varargs path with TcnJsonGetPathParts, walk the maps key by key, and pass
 * the leaf to the matching scalar converter. The setters and the remover add missing intermediate
 * maps, so they change the map passed in.
 */
package solraren.library.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TncJson {

    /**
     * Every item, the last one included, is followed by a tab, so ["a","b"] gives "a\tb\t". A null
     * or empty list gives "".
     */
    public static String TcnJsonArrayListToString(ArrayList<String> mylist) {
        String Result = "";
        if (mylist == null) return "";
        for (Object item : mylist) {
            Result = Result + TcnJsonGetStringValue(item) + '\t';
        }
        return Result;
    }

    /**
     * The path is split on '.', '[' and ']', so "a.b[2].c" yields "a", "b", "2", "", "c", and the
     * empty piece is skipped. A primitive reached before the path ends is returned as it is, and
     * the remaining keys are ignored.
     */
    public static JsonElement TcnGetJsonElement(JsonElement jsonElement, String jsonPath) {
        for (String keyStr : jsonPath.split("\\.|\\[|\\]")) {
            keyStr = keyStr.trim(); // clean any whitespace
            if (keyStr.isEmpty()) continue;  // skip empty keys
            // This branch is reached only when a missing key is followed by another key. A missing
            // last key leaves jsonElement null, and null is returned.
            if (jsonElement == null) {
                return JsonNull.INSTANCE; // Use JsonNull.INSTANCE, the Gson equivalent of null in JSON
            } else if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                jsonElement = jsonObject.get(keyStr);
            } else if (jsonElement.isJsonArray()) {
                // array indexes in the path are 1-based
                int keyInt = Integer.valueOf(keyStr) - 1;
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                // "[2]" reads index 1. "[0]" gives -1 and an index past the end is out of range,
                // so JsonArray.get throws; a non-numeric key makes Integer.valueOf throw
                // NumberFormatException.
                jsonElement = jsonArray.get(keyInt);
            } else {
                break;  // primitives can just return...
            }
        }
        return jsonElement;
    }

    /**
     * Each key that starts with prefix adds "rest=value;", where rest is the key with the prefix
     * cut off. For example, prefix "x_" and {x_a: 1.0, b: 2} give "a=1.0;". Values use toString,
     * not TcnJsonGetStringValue, so a Double prints as "1.0" and null prints as "null".
     */
    public static String TcnJsonGetValuesPrefixSplitted(LinkedTreeMap jsonMap, String prefix) {
        String Result = "";
        if (jsonMap == null) return "";
        Iterator entries = jsonMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) entries.next();
            if ((thisEntry.getKey().toString()).startsWith(prefix)) {
                Result = Result + (thisEntry.getKey().toString()).substring(prefix.length()) + "=" + thisEntry.getValue() + ";";
            }
        }
        return Result;
    }

    public static String TcnJsonGetStringValue(Object item) {
        if (item == null) return "NULL";
        String Result;
        // A new DecimalFormat is built on every call. Its default pattern groups thousands and
        // keeps at most three fraction digits under the default locale, so 3.0 gives "3" and
        // 1234.5678 gives "1,234.568" in a US locale.
        DecimalFormat df = new DecimalFormat();
        df.setDecimalSeparatorAlwaysShown(false);
        if (item instanceof String) {
            Result = (String) item;
        } else if (item instanceof Double) {
            Result = df.format(item);
        } else if (item instanceof Integer || item instanceof Long) {
            Result = String.valueOf(item);
        } else if (item instanceof Boolean) {
            Result = String.valueOf(item);
        } else {
            // Any other type gives this label instead of a value.
            Result = "Object " + item.getClass().getName();
        }
        return Result;
    }

    /**
     * The values of the map entries are joined in iteration order with " - " between them, each
     * passed through TcnJsonGetStringValue. For example, {a: "x", b: 2.0} gives "x - 2". A
     * non-null argument that is not a LinkedTreeMap gives "".
     */
    public static String TcnJsonGetStringArrayValues(Object jsonObject) {
        if (jsonObject == null) return "NULL";
        String Result = "";
        if (jsonObject instanceof LinkedTreeMap) {
            LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
            for (Iterator iterator = jsonMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String labelValue = TcnJsonGetStringValue(entry.getValue());
                Result = Result + labelValue;
                if (iterator.hasNext()) Result = Result + " - ";
            }
        }
        return Result;
    }


    /**
     * A null argument and any type not listed here give 0.
     */
    public static double TcnJsonGetDoubleValue(Object item) {
        double Result = 0;
        if (item == null) return Result;
        if (item instanceof String) {
            // A non-numeric string throws NumberFormatException.
            Result = Double.parseDouble((String) item);
        } else if (item instanceof Double) {
            Result = (Double) item;
        } else if (item instanceof Integer) {
            Result = (Integer) item;
        } else if (item instanceof Long) {
            Result = (Long) item;
        } else if (item instanceof Boolean) {
            Result = TcnNumbersConversion.TcnBooToInt((Boolean) item);
        }
        return Result;
    }

    /**
     * A Long outside the int range makes Math.toIntExact throw ArithmeticException. A Double is
     * rounded half up, so 2.5 gives 3 and -2.5 gives -2. A null argument and any type not listed
     * give 0.
     */
    public static Integer TcnJsonGetIntegerValue(Object item) {
        Integer Result = 0;
        if (item == null) return Result;
        if (item instanceof String) {
            Result = TcnNumbersConversion.TcnStrToIntDef((String) item);
        } else if (item instanceof Long) {
            Result = Math.toIntExact((Long) item);
        } else if (item instanceof Double) {
            Result = (int) Math.round((Double) item);
        } else if (item instanceof Integer) {
            Result = (Integer) item;
        } else if (item instanceof Boolean) {
            Result = TcnNumbersConversion.TcnBooToInt((Boolean) item);
        }
        return Result;
    }

    /**
     * A String is passed to TcnStrToLongDef with 0 as the fallback. A Double is rounded with
     * Math.round, so 7.5 gives 8.
     */
    public static Long TcnJsonGetLongValue(Object item) {
        Long Result = 0L;
        if (item == null) return Result;
        if (item instanceof String) {
            Result = TcnNumbersConversion.TcnStrToLongDef((String) item, Result);
        } else if (item instanceof Long) {
            Result = (Long) item;
        } else if (item instanceof Double) {
            Result = Math.round((Double) item);
        } else if (item instanceof Integer) {
            Result = Long.valueOf((Integer) item);
        } else if (item instanceof Boolean) {
            Result = Long.valueOf(TcnNumbersConversion.TcnBooToInt((Boolean) item));
        }
        return Result;
    }

    /**
     * A Double is rounded before the test, so 0.4 gives false and 0.5 gives true. A non-null value
     * of any type not listed, such as a map or a list, gives true.
     */
    public static Boolean TcnJsonGetBooleanValue(Object item) {
        boolean Result = false;
        if (item == null) return Result;
        if (item instanceof String) {
            Result = TcnNumbersConversion.TcnStrToBoolean((String) item);
        } else if (item instanceof Long) {
            Result = ((Long) item != 0);
        } else if (item instanceof Double) {
            Result = (Math.round((Double) item) != 0);
        } else if (item instanceof Integer) {
            Result = (Long.valueOf((Integer) item) != 0);
        } else if (item instanceof Boolean) {
            Result = (Boolean) item;
        } else if (item != null) {
            Result = true;
        }
        return Result;
    }

    /**
     * The parts are joined with dots and split again, so a part may itself be dotted: ("a.b", "c")
     * gives ["a", "b", "c"]. split drops trailing empty strings, so ("") gives an empty array,
     * while no parts at all give [""].
     */
    public static String[] TcnJsonGetPathParts(String... parts) {
        String Path = "";

        for (String part : parts) {
            Path = Path + part + ".";
        }
        return Path.split("\\.");
    }

    /**
     * Every part except the last must name a nested LinkedTreeMap; a missing or non-map level
     * returns false. A jsonObject that is not a LinkedTreeMap makes the cast throw
     * ClassCastException.
     */
    public static Boolean TcnJsonGetBooleanValue(Object jsonObject, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        Boolean DefaultResult = false;
        if (JsonParts.length < 1) return DefaultResult;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return DefaultResult;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) return DefaultResult;
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return DefaultResult;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        return TcnJsonGetBooleanValue(jsonMap.get(JsonParts[JsonParts.length - 1]));
    }

    /**
     * Only an empty path or a missing or non-map intermediate level gives "". A missing leaf
     * reaches the scalar overload with null and gives "NULL".
     */
    public static String TcnJsonGetStringValue(Object jsonObject, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return "";
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return "";
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) return "";
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return "";
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        return TcnJsonGetStringValue(jsonMap.get(JsonParts[JsonParts.length - 1]));
    }

    /**
     * A missing leaf is converted from null and so also gives 0.
     */
    public static Long TcnJsonGetLongValue(Object jsonObject, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return Long.valueOf(0);
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return Long.valueOf(0);
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) return Long.valueOf(0);
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return Long.valueOf(0);
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        return TcnJsonGetLongValue(jsonMap.get(JsonParts[JsonParts.length - 1]));
    }

    /**
     * The leaf is returned without conversion, so the caller gets the raw map value, which may be
     * a nested map.
     */
    public static Object TcnJsonGetObjectValue(Object jsonObject, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return null;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return null;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) return null;
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return null;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        return jsonMap.get(JsonParts[JsonParts.length - 1]);
    }

    /**
     * A missing intermediate level gets a new empty map before the walk goes on. A path that later
     * fails still leaves those new maps in place. The method refuses to replace a leaf that is a
     * map.
     */
    public static Object TcnJsonSetValue(Object jsonObject, Long jsonNewValue, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return null;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return null;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) {
                LinkedTreeMap newLinkedTreeMap = new LinkedTreeMap();
                jsonMap.put(JsonParts[counter], newLinkedTreeMap);
            }
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return null;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        Object jsonOldValue = jsonMap.get(JsonParts[JsonParts.length - 1]);
        if ((jsonOldValue != null) && (jsonOldValue instanceof LinkedTreeMap)) return null;
        // This is a reference comparison. Writing the same object again, or null over a missing
        // leaf, changes nothing and returns null; equal values held in different objects are
        // written again and returned.
        if (jsonOldValue != jsonNewValue) {
            jsonMap.put(JsonParts[JsonParts.length - 1], jsonNewValue);
            return jsonNewValue;
        }
        return null;
    }

    /**
     * This mirrors the Long overload. A String argument picks this overload instead of the Object
     * one, so it too never replaces a map leaf.
     */
    public static Object TcnJsonSetValue(Object jsonObject, String jsonNewValue, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return null;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return null;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) {
                LinkedTreeMap newLinkedTreeMap = new LinkedTreeMap();
                jsonMap.put(JsonParts[counter], newLinkedTreeMap);
            }
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return null;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        Object jsonOldValue = jsonMap.get(JsonParts[JsonParts.length - 1]);
        if ((jsonOldValue != null) && (jsonOldValue instanceof LinkedTreeMap)) return null;
        if (jsonOldValue != jsonNewValue) {
            jsonMap.put(JsonParts[JsonParts.length - 1], jsonNewValue);
            return jsonNewValue;
        }
        return null;
    }

    /**
     * Unlike the Long and String overloads, this one has no map check on the old leaf, so it can
     * replace a nested map or store a map as the new value.
     */
    public static Object TcnJsonSetValue(Object jsonObject, Object jsonNewValue, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return null;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return null;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) {
                // A missing level is a map whatever the value, as the walk goes down through maps.
                LinkedTreeMap newLinkedTreeMap = new LinkedTreeMap();
                jsonMap.put(JsonParts[counter], newLinkedTreeMap);
            }
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return null;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        Object jsonOldValue = jsonMap.get(JsonParts[JsonParts.length - 1]);
        if (jsonOldValue != jsonNewValue) {
            jsonMap.put(JsonParts[JsonParts.length - 1], jsonNewValue);
            return jsonNewValue;
        }
        return null;
    }

    /**
     * Missing intermediate levels are created here as well, so removing a path that does not exist
     * leaves new empty maps behind. The result is null whether or not anything was removed.
     */
    public static Object TcnJsonRemoveValue(Object jsonObject, String... jsonPath) {
        String[] JsonParts = TcnJsonGetPathParts(jsonPath);
        if (JsonParts.length < 1) return null;
        LinkedTreeMap jsonMap = (LinkedTreeMap) jsonObject;
        if (jsonMap == null) return null;
        for (int counter = 0; counter < JsonParts.length - 1; counter++) {
            if (jsonMap.get(JsonParts[counter]) == null) {
                LinkedTreeMap newLinkedTreeMap = new LinkedTreeMap();
                jsonMap.put(JsonParts[counter], newLinkedTreeMap);
            }
            if (!(jsonMap.get(JsonParts[counter]) instanceof LinkedTreeMap)) return null;
            jsonMap = (LinkedTreeMap) jsonMap.get(JsonParts[counter]);
        }
        jsonMap.remove(JsonParts[JsonParts.length - 1]);
        return null;
    }

    /**
     * Each list element is cast to LinkedTreeMap, and any other element type throws
     * ClassCastException. Elements without the key are skipped. Each value is converted by
     * TcnJsonGetIntegerValue before adding, so two Doubles of 1.4 each round down to 1 and sum to
     * 2.
     */
    public static Integer TcnJsonGetIntegerTotal(ArrayList jsonMap, String jsonKey) {
        Integer Result = 0;
        if (jsonMap == null) return Result;
        Iterator<LinkedTreeMap> iterator = jsonMap.iterator();
        while (iterator.hasNext()) {
            LinkedTreeMap thisLinkedTreeMap = iterator.next();
            if (thisLinkedTreeMap.get(jsonKey) != null) {
                Result = Result + TcnJsonGetIntegerValue(thisLinkedTreeMap.get(jsonKey));
            }
        }
        return Result;
    }

}
