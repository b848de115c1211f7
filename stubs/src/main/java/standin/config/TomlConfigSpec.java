// Stand-in for Forge and NeoForge: the shared config-file logic of the Forge (ForgeConfigSpec) and NeoForge (ModConfigSpec) config stand-ins.
package standin.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A built spec: its entries (in definition order) and, once registered, the TOML file they live in. */
public abstract class TomlConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomlConfigSpec.class);
    private final List<Value<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    protected TomlConfigSpec(Builder<?> builder) {
        values = List.copyOf(builder.values);
        sectionComments = new LinkedHashMap<>(builder.sectionComments);
    }

    /**
     * Host (the loader's registerConfig): binds the spec to {@code <gameDir>/config/<fileName>}
     * (gameDir = system property minecraft.gameDir, default "run"). Every entry takes the file's
     * value when the file exists and the value is valid, else its default; then the file is written.
     */
    public void register(String fileName) {
        file = Path.of(System.getProperty("minecraft.gameDir", "run"), "config", fileName);
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try {
                read = new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR);
            } catch (Exception e) {
                LOGGER.warn("Could not read config file {}, using defaults", file, e);
            }
        }
        for (Value<?> v : values) v.load(read == null ? null : read.get(v.path));
        save();
    }

    /** Writes the current values (with comments) to the registered file; no-op before register. */
    public void save() {
        if (file == null) return;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (Value<?> v : values) {
            out.set(v.path, v.fileValue());
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        sectionComments.forEach(out::setComment);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            new TomlWriter().write(out, file, WritingMode.REPLACE);
        } catch (Exception e) {
            LOGGER.warn("Could not write config file {}", file, e);
        }
    }

    /** One entry: default, current value, comment, and a reader that turns a file value into T (null = invalid). */
    public static class Value<T> {
        private final T defaultValue;
        private final Function<Object, T> reader;
        private List<String> path;
        private String comment;
        private T value;

        protected Value(T defaultValue, Function<Object, T> reader) {
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        /** In memory only; written by save(). */
        public void set(T value) {
            this.value = value;
        }

        private void load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read != null ? read : defaultValue;
        }

        private Object fileValue() {
            if (value instanceof Enum<?> e) return e.name();
            if (value instanceof List<?> l) return new ArrayList<>(l);
            return value;
        }
    }

    /** Tracks the pushed section path and the pending comment; B is the loader's own Builder type. */
    public abstract static class Builder<B extends Builder<B>> {
        private final List<Value<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        /** Comment for the next push or define. */
        public B comment(String... lines) {
            comment = String.join("\n", lines);
            return self();
        }

        public B push(String name) {
            section.add(name);
            if (comment != null) sectionComments.put(List.copyOf(section), comment);
            comment = null;
            return self();
        }

        public B pop() {
            if (section.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            section.remove(section.size() - 1);
            return self();
        }

        protected <V extends Value<?>> V add(String key, V value) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            Value<?> v = value;
            v.path = List.copyOf(path);
            v.comment = comment;
            comment = null;
            values.add(v);
            return value;
        }

        protected static <T> Function<Object, T> ofType(Class<T> type) {
            return o -> type.isInstance(o) ? type.cast(o) : null;
        }

        /** Whole numbers (the parser gives Integer or Long) within [min, max]. */
        protected static Function<Object, Integer> intRange(int min, int max) {
            return o -> (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max ? ((Number) o).intValue() : null;
        }

        /** Any number (a whole number in the file is converted) within [min, max]. */
        protected static Function<Object, Double> doubleRange(double min, double max) {
            return o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null;
        }

        /** Stored as the constant's name; an unknown name is invalid. */
        protected static <E extends Enum<E>> Function<Object, E> enumName(Class<E> type) {
            return o -> {
                for (E e : type.getEnumConstants()) if (e == o || e.name().equals(o)) return e;
                return null;
            };
        }

        /** A list whose every element is a String accepted by the element validator. */
        protected static Function<Object, List<? extends String>> stringList(Predicate<Object> elementValidator) {
            return o -> {
                if (!(o instanceof List<?> list)) return null;
                List<String> out = new ArrayList<>();
                for (Object e : list) {
                    if (!(e instanceof String s) || !elementValidator.test(e)) return null;
                    out.add(s);
                }
                return List.copyOf(out);
            };
        }
    }
}
