// A stand-in for the app's SOAP back-end service, for runs and tests: the small JSON reader and writer it needs.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the app's Ob text, a JSON array of flat objects whose values are strings (or null), e.g.
 * [{"UID":"3"}, {"Type":"setup"}], merging every member into one map (a later key wins, null
 * becomes ""). A bare object is accepted too, and numbers / true / false are kept as their text.
 * Writes the reply {"ECOUNT":[{...},...]} with every value a JSON string.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses Ob; blank text gives an empty map. Throws IllegalArgumentException on bad JSON. */
    static Map<String, String> parseOb(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isBlank()) {
            return out;
        }
        Json p = new Json(text);
        p.ws();
        char c = p.peek();
        if (c == '[') {
            p.i++;
            p.ws();
            if (p.peek() == ']') {
                p.i++;
            } else {
                while (true) {
                    p.ws();
                    if (p.peek() == 'n') {
                        p.literal("null");          // a null member adds nothing
                    } else {
                        p.object(out);
                    }
                    p.ws();
                    char d = p.next();
                    if (d == ']') break;
                    if (d != ',') throw p.error("',' or ']' expected");
                }
            }
        } else if (c == '{') {
            p.object(out);
        } else {
            throw p.error("'[' or '{' expected");
        }
        p.ws();
        if (p.i != p.s.length()) throw p.error("unexpected text after the JSON value");
        return out;
    }

    private void object(Map<String, String> out) {
        ws();
        if (next() != '{') throw error("'{' expected");
        ws();
        if (peek() == '}') {
            i++;
            return;
        }
        while (true) {
            ws();
            if (peek() != '"') throw error("a string key expected");
            String key = string();
            ws();
            if (next() != ':') throw error("':' expected");
            ws();
            out.put(key, scalar());
            ws();
            char d = next();
            if (d == '}') return;
            if (d != ',') throw error("',' or '}' expected");
        }
    }

    /** A string, null (→ ""), true/false or a number (kept as written). */
    private String scalar() {
        char c = peek();
        if (c == '"') return string();
        if (c == 'n') { literal("null"); return ""; }
        if (c == 't') { literal("true"); return "true"; }
        if (c == 'f') { literal("false"); return "false"; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        if (start == i) throw error("a string value expected");
        return s.substring(start, i);
    }

    private String string() {
        if (next() != '"') throw error("'\"' expected");
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw error("unterminated escape");
            char e = s.charAt(i++);
            switch (e) {
                case '"': b.append('"'); break;
                case '\\': b.append('\\'); break;
                case '/': b.append('/'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error("short \\u escape");
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    i += 4;
                    break;
                default:
                    throw error("bad escape \\" + e);
            }
        }
    }

    private void literal(String word) {
        if (!s.startsWith(word, i)) throw error("'" + word + "' expected");
        i += word.length();
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char peek() {
        if (i >= s.length()) throw error("unexpected end");
        return s.charAt(i);
    }

    private char next() {
        char c = peek();
        i++;
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("bad JSON at " + i + ": " + what);
    }

    // ---------------------------------------------------------------- writing

    /** {"ECOUNT":[{"k":"v",...},...]} */
    static String ecount(List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder("{\"ECOUNT\":[");
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) b.append(',');
            b.append('{');
            int k = 0;
            for (Map.Entry<String, String> e : rows.get(r).entrySet()) {
                if (k++ > 0) b.append(',');
                quote(b, e.getKey());
                b.append(':');
                quote(b, e.getValue() == null ? "" : e.getValue());
            }
            b.append('}');
        }
        return b.append("]}").toString();
    }

    static void quote(StringBuilder b, String v) {
        b.append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || Character.isSurrogate(c) && !validSurrogate(v, k)) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }

    private static boolean validSurrogate(String v, int k) {
        char c = v.charAt(k);
        if (Character.isHighSurrogate(c)) return k + 1 < v.length() && Character.isLowSurrogate(v.charAt(k + 1));
        return k > 0 && Character.isHighSurrogate(v.charAt(k - 1));
    }
}
