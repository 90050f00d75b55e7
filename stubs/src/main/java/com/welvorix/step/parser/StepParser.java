// Replacement of the maker's STEP/IFC model (not available): holds only what the loader calls.
package com.welvorix.step.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of STEP Part 21 (ISO 10303-21) clear text files: the header's FILE_SCHEMA and the
 * instances of the DATA sections. Parameter values become: null ($ and *), Long, Double,
 * String (strings as written between the quotes, binaries as written between the double quotes),
 * {@link EnumValue} (.X.), {@link Reference} (#n), {@link TypedValue} (NAME(value)) and
 * ArrayList (nested lists). Complex instances #n=(A(..)B(..)); are skipped.
 */
public class StepParser {

    /** A reference #id to another instance. */
    public static final class Reference {
        public final long id;

        Reference(long id) {
            this.id = id;
        }
    }

    /** An enumeration value .NAME. (also .T., .F. and .U.), NAME in upper case. */
    public static final class EnumValue {
        public final String name;

        EnumValue(String name) {
            this.name = name;
        }
    }

    /** A value with an explicit type, e.g. IFCLENGTHMEASURE(2.); value is its single parameter. */
    public static final class TypedValue {
        public final String type;
        public final Object value;

        TypedValue(String type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /** An instance #id=TYPE(parameters); of the DATA section. */
    public static final class Instance {
        public final long id;
        public final String type;
        public final List<Object> parameters;

        Instance(long id, String type, List<Object> parameters) {
            this.id = id;
            this.type = type;
            this.parameters = parameters;
        }
    }

    private final List<String> schemas = new ArrayList<String>();
    private final List<Instance> instances = new ArrayList<Instance>();
    private final Map<String, String> names = new HashMap<String, String>();
    private String source;
    private char[] s;
    private int p;

    /**
     * Reads a file. Throws an IOException when it is missing, is not a Part 21 file or is malformed.
     */
    public void parse(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException("STEP file not found: " + file);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (CharacterCodingException e) {
            text = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        source = file.toString();
        parse(text);
    }

    /** The schema names of the header's FILE_SCHEMA, as written. */
    public List<String> getSchemas() {
        return schemas;
    }

    /** The simple instances of the DATA sections, in file order. */
    public List<Instance> getInstances() {
        return instances;
    }

    private void parse(String text) throws IOException {
        s = text.toCharArray();
        p = 0;
        skip();
        if (!"ISO-10303-21".equals(keyword(false))) {
            throw new IOException("Not a STEP Part 21 file (no ISO-10303-21 at its start): " + source);
        }
        expect(';');
        while (true) {
            skip();
            if (p >= s.length) {
                return;
            }
            String section = keyword(true);
            if (section.equals("END-ISO-10303-21")) {
                return;
            }
            skip();
            if (p < s.length && s[p] == '(') {
                list();
            }
            expect(';');
            boolean header = section.equals("HEADER");
            if (!header && !section.equals("DATA")) {
                throw error("unexpected section " + section);
            }
            while (true) {
                skip();
                if (header || peek() != '#') {
                    String name = keyword(true);
                    if (name.equals("ENDSEC")) {
                        expect(';');
                        break;
                    }
                    if (!header) {
                        throw error("instance expected");
                    }
                    skip();
                    List<Object> params = list();
                    expect(';');
                    if (name.equals("FILE_SCHEMA") && !params.isEmpty() && params.get(0) instanceof List) {
                        for (Object o : (List<?>) params.get(0)) {
                            schemas.add(String.valueOf(o));
                        }
                    }
                }
                else {
                    instance();
                }
            }
        }
    }

    private void instance() throws IOException {
        p++;
        long id = integer();
        skip();
        expect('=');
        skip();
        if (peek() == '(') {
            // A complex instance (several partial entity values): not needed, skipped.
            int depth = 0;
            do {
                char c = peek();
                if (c == '\'' || c == '"') {
                    value();
                    continue;
                }
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                p++;
            }
            while (depth > 0);
        }
        else {
            String type = keyword(true);
            skip();
            instances.add(new Instance(id, type, list()));
        }
        expect(';');
    }

    private List<Object> list() throws IOException {
        expect('(');
        ArrayList<Object> result = new ArrayList<Object>();
        skip();
        if (peek() == ')') {
            p++;
            return result;
        }
        while (true) {
            skip();
            result.add(value());
            skip();
            char c = peek();
            p++;
            if (c == ')') {
                return result;
            }
            if (c != ',') {
                p--;
                throw error("',' or ')' expected");
            }
        }
    }

    private Object value() throws IOException {
        char c = peek();
        int start = p;
        switch (c) {
            case '$':
            case '*':
                p++;
                return null;
            case '#':
                p++;
                return new Reference(integer());
            case '(':
                return list();
            case '\'':
                p++;
                while (true) {
                    if (p >= s.length) {
                        throw error("unterminated string");
                    }
                    if (s[p++] == '\'') {
                        if (p < s.length && s[p] == '\'') {
                            p++;
                        }
                        else {
                            return new String(s, start + 1, p - start - 2);
                        }
                    }
                }
            case '"':
            case '.':
                p++;
                while (p < s.length && s[p] != c) {
                    p++;
                }
                if (p++ >= s.length) {
                    throw error("unterminated value");
                }
                String text = new String(s, start + 1, p - start - 2);
                return c == '"' ? text : new EnumValue(name(text.trim().toUpperCase()));
            default:
                if (Character.isLetter(c) || c == '_') {
                    String type = keyword(true);
                    skip();
                    List<Object> params = list();
                    return new TypedValue(type, params.size() == 1 ? params.get(0) : params);
                }
                boolean real = false;
                while (p < s.length && (Character.isDigit(s[p]) || "+-.eE".indexOf(s[p]) >= 0)) {
                    real |= s[p] == '.' || s[p] == 'e' || s[p] == 'E';
                    p++;
                }
                if (p == start) {
                    throw error("value expected");
                }
                String number = new String(s, start, p - start);
                try {
                    if (!real && p - start < 19) {
                        return Long.valueOf(Long.parseLong(number));
                    }
                    return Double.valueOf(Double.parseDouble(number));
                }
                catch (NumberFormatException e) {
                    p = start;
                    throw error("bad number " + number);
                }
        }
    }

    private long integer() throws IOException {
        int start = p;
        while (p < s.length && Character.isDigit(s[p])) {
            p++;
        }
        if (p == start) {
            throw error("number expected");
        }
        return Long.parseLong(new String(s, start, p - start));
    }

    /** Reads a keyword (letters, digits, '_' and '-'), upper case, shared. */
    private String keyword(boolean required) throws IOException {
        int start = p;
        while (p < s.length && (Character.isLetterOrDigit(s[p]) || s[p] == '_' || s[p] == '-')) {
            p++;
        }
        if (p == start && required) {
            throw error("keyword expected");
        }
        return name(new String(s, start, p - start).toUpperCase());
    }

    private String name(String n) {
        String shared = names.get(n);
        if (shared == null) {
            names.put(n, n);
            shared = n;
        }
        return shared;
    }

    /** Skips white space and comments. */
    private void skip() {
        while (p < s.length) {
            char c = s[p];
            if (c == '/' && p + 1 < s.length && s[p + 1] == '*') {
                p += 2;
                while (p < s.length && !(s[p] == '*' && p + 1 < s.length && s[p + 1] == '/')) {
                    p++;
                }
                p = Math.min(p + 2, s.length);
            }
            else if (Character.isWhitespace(c)) {
                p++;
            }
            else {
                return;
            }
        }
    }

    private char peek() throws IOException {
        if (p >= s.length) {
            throw error("unexpected end of file");
        }
        return s[p];
    }

    private void expect(char c) throws IOException {
        skip();
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        p++;
    }

    private IOException error(String message) {
        int line = 1;
        for (int i = 0; i < p && i < s.length; i++) {
            if (s[i] == '\n') {
                line++;
            }
        }
        return new IOException("STEP syntax error in " + source + " at line " + line + ": " + message);
    }
}
