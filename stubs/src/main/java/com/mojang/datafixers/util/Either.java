// Stand-in for DataFixerUpper's Either (a value that is either a left or a right).
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public abstract Optional<L> left();

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.of(value); }

        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> other && Objects.equals(value, other.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }
}
