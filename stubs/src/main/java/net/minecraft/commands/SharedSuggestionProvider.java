// Stand-in for Minecraft's SharedSuggestionProvider (helpers that offer matching candidates as completions).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** suggest(Iterable): candidates matching the typed text (see matchesSubStr). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    /** suggest(Stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    /** suggest(String[]) */
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }

    /** True when the candidate starts with the typed text, or one of its parts after '_', '.', '/' or ':' does. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; i >= 0 && i < candidate.length(); ) {
            if (candidate.startsWith(typed, i)) return true;
            int next = -1;
            for (char separator : new char[]{'_', '.', '/', ':'}) {
                int at = candidate.indexOf(separator, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            i = next < 0 ? -1 : next + 1;
        }
        return typed.isEmpty();
    }
}
