// Stand-in for Minecraft (net.minecraft): an encoder and decoder pair for network payloads.
package net.minecraft.network.codec;

/**
 * Only of and ofMember; Minecraft's StreamCodec also has composite and map.
 */
public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }

            @Override public V decode(B buf) { return decoder.decode(buf); }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buf, value) -> encoder.encode(value, buf), decoder);
    }
}
