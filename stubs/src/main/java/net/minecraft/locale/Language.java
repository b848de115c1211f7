// Stand-in for Minecraft (net.minecraft): en_us translations from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.logging.LogUtils;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        // The vanilla strings the mod and the launcher rely on (the game's own lang file is not on the class path).
        table.put("gui.done", "Done");
        table.put("block.minecraft.air", "Air");
        table.put("item.minecraft.air", "Air");
        table.put("item.minecraft.dirt", "Dirt");
        table.put("item.minecraft.spyglass", "Spyglass");
        table.put("block.minecraft.water", "Water");
        table.put("block.minecraft.lava", "Lava");
        table.put("block.minecraft.chest", "Chest");
        table.put("block.minecraft.cauldron", "Cauldron");
        table.put("item.minecraft.cobblestone", "Cobblestone");
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Language.class.getClassLoader();
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) loadRoot(roots.nextElement());
        } catch (IOException e) {
            LogUtils.getLogger().warn("Could not list language files", e);
        }
    }

    /**
     * Built lazily on first call by scanning the class path, whereas the game's getInstance
     * returns the language last set through inject.
     */
    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    public boolean has(String key) { return table.containsKey(key); }

    private void loadRoot(URL assets) throws IOException {
        if ("file".equals(assets.getProtocol())) {
            try (Stream<Path> namespaces = Files.list(Path.of(java.net.URI.create(assets.toString())))) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path lang = ns.resolve("lang/en_us.json");
                    if (Files.isRegularFile(lang)) load(Files.readString(lang, StandardCharsets.UTF_8), lang.toString());
                }
            }
        } else if ("jar".equals(assets.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) assets.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                    if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                        try (InputStream in = jar.getInputStream(e)) { load(new String(in.readAllBytes(), StandardCharsets.UTF_8), e.getName()); }
                    }
                }
            }
        }
    }

    private void load(String json, String source) {
        try {
            // Values are stored exactly as written, whereas the game's loader also rewrites %d and
            // %f format specifiers in each value to %s.
            new FlatJson(json).readObject(table);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Bad language file {}: {}", source, e.getMessage());
        }
    }

    /** Parser for a flat JSON object of string keys to string values. */
    private static final class FlatJson {
        private final String s;
        private int i;

        FlatJson(String s) { this.s = s; }

        void readObject(Map<String, String> into) {
            expect('{');
            if (peek() == '}') { i++; return; }
            while (true) {
                String k = readString();
                expect(':');
                String v = readString();
                into.put(k, v);
                char c = next();
                if (c == '}') return;
                if (c != ',') throw new IllegalArgumentException("expected , or } at " + (i - 1));
            }
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private char next() { char c = peek(); i++; return c; }

        private void expect(char c) { if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e); // \" \\ \/
                }
            }
        }
    }
}
