// Stand-in for Minecraft (net.minecraft): id <-> value registry with tags; register/addToTag are host calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host: registers a value under an id (world building). */
    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        byId.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        byValue.put(value, id);
        return value;
    }

    /** Host: puts values into a tag (world building). */
    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        Set<T> set = tags.computeIfAbsent(tag, t -> new HashSet<>());
        for (T v : values) set.add(v);
    }

    /** Host: whether a value is in a tag (used by ItemStack.is(TagKey)). */
    public boolean isInTag(T value, TagKey<T> tag) {
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    public @Nullable Identifier getKey(T value) { return byValue.get(value); }

    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public Stream<T> stream() { return byValue.keySet().stream(); }
}
