package com.mojang.datafixers.util;

/** Stand-in for DataFixerUpper's Pair (not part of the mod). */
public record Pair<F, S>(F first, S second) {
}
