// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes a value into a buffer of type B and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> unit(V expected) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return expected;
            }

            @Override
            public void encode(B buffer, V value) {
                if (!value.equals(expected)) {
                    throw new IllegalStateException("Can't encode '" + value + "', expected '" + expected + "'");
                }
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                  Function<T1, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                return factory.apply(codec1.decode(buffer));
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, getter1.apply(value));
            }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                      StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                      BiFunction<T1, T2, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 first = codec1.decode(buffer);
                T2 second = codec2.decode(buffer);
                return factory.apply(first, second);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, getter1.apply(value));
                codec2.encode(buffer, getter2.apply(value));
            }
        };
    }
}
