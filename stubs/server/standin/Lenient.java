package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Reads the app's hand-built JSON: trailing commas, unescaped quotes, backslashes and newlines in
 * strings, bare words, 1.0E7 numbers; a repeated key keeps its last value.
 */
final class Lenient {
    private final String s;
    private int i;

    private Lenient(String s) {
        this.s = s;
    }

    /** The parsed value, or null when the text cannot be read. */
    static JsonElement parse(String text) {
        try {
            Lenient p = new Lenient(text);
            JsonElement e = p.value();
            p.ws();
            return p.i == p.s.length() ? e : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        ws();
        return s.charAt(i++);
    }

    private JsonElement value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            JsonObject o = new JsonObject();
            while (true) {
                ws();
                if (s.charAt(i) == '}') { i++; return o; }
                String k = s.charAt(i) == '"' ? str() : word();
                if (next() != ':') throw new IllegalStateException("':' expected");
                o.add(k, value());
                char d = next();
                if (d == '}') return o;
                if (d != ',') throw new IllegalStateException("',' expected");
            }
        }
        if (c == '[') {
            i++;
            JsonArray a = new JsonArray();
            while (true) {
                ws();
                if (s.charAt(i) == ']') { i++; return a; }
                a.add(value());
                char d = next();
                if (d == ']') return a;
                if (d != ',') throw new IllegalStateException("',' expected");
            }
        }
        if (c == '"') return new JsonPrimitive(str());
        String w = word();
        if (w.isEmpty() || w.equals("null")) return JsonNull.INSTANCE;
        if (w.equals("true") || w.equals("false")) return new JsonPrimitive(Boolean.valueOf(w));
        try {
            if (w.matches("-?\\d{1,18}")) return new JsonPrimitive(Long.parseLong(w));
            double d = Double.parseDouble(w);
            return new JsonPrimitive(Double.isFinite(d) ? d : 0.0);
        } catch (NumberFormatException e) {
            return new JsonPrimitive(w);
        }
    }

    private String word() {
        int b = i;
        while (i < s.length() && ",:}]".indexOf(s.charAt(i)) < 0) i++;
        return s.substring(b, i).trim();
    }

    /** A quote ends the string only when a separator follows it. */
    private String str() {
        i++;
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') {
                int j = i;
                while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
                if (j == s.length() || ",:}]".indexOf(s.charAt(j)) >= 0) return b.toString();
                b.append(c);
            } else if (c == '\\' && i < s.length()) {
                char e = s.charAt(i);
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) {
                    i++;
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                } else if (e == 'u' && i + 5 <= s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    b.append(c);
                }
            } else {
                b.append(c);
            }
        }
    }
}
