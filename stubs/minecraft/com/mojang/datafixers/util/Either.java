// Stand-in for DataFixerUpper's Either: a left or a right value.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.function.Consumer;

public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * This stub offers only left; the real Either also has a right factory.
     */
    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        if (left != null) {
            consumer.accept(left);
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Either<?, ?> either && Objects.equals(left, either.left) && Objects.equals(right, either.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return String.valueOf(left != null ? left : right);
    }
}
