// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Random numbers. With {@code -Dstandin.seed=N} every unseeded source is seeded from N and the
 * order of creation, so a run can be repeated.
 */
public interface RandomSource {
    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    static RandomSource create() {
        String seed = System.getProperty("standin.seed");
        if (seed == null) return new JavaSource(new Random());
        long base = Long.parseLong(seed.trim());
        // Example: with -Dstandin.seed=5 the first source gets seed 155, the next 156; a value
        // that isn't a whole number throws NumberFormatException.
        return new JavaSource(new Random(base * 31L + JavaSource.CREATED.getAndIncrement()));
    }

    static RandomSource create(long seed) {
        return new JavaSource(new Random(seed));
    }

    final class JavaSource implements RandomSource {
        static final AtomicLong CREATED = new AtomicLong();

        private final Random random;

        JavaSource(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
