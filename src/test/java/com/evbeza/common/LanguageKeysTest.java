/*
 * Gathers the translation keys the main sources send and asserts that every one has an English
 * text. Sources are read with comments and char literals blanked and string case labels dropped.
 * They are then scanned for whole key literals, for prefixes joined to a method parameter, which
 * callers' literal arguments complete, and for prefixes joined to a record accessor, which that
 * record's constructor calls in the same file complete.
 */
package com.evbeza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Every key the sources send has an English text: keys written out whole, keys a helper builds as
 * prefix + its parameter from the literals its callers pass, and keys built from a record's
 * component from the literals the same file constructs the record with.
 */
class LanguageKeysTest {
    /**
     * Strings come first in the alternation, so comment markers inside them stay text; only
     * strings (group 1) survive, while char literals and comments become a space, so a quote char
     * literal cannot open a string.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "(\"(?:\\\\.|[^\"\\\\])*\")|'(?:\\\\.|[^'\\\\])'|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    /**
     * Case labels are matched against rather than sent, so they are blanked before scanning.
     */
    private static final Pattern CASE = Pattern.compile("case\\s+(\"[^\"]*\"\\s*,\\s*)*\"[^\"]*\"\\s*(->|:)");
    private static final String SPACE = "(?:evbeza|breeding\\.palforge|palforge\\.mount|(?:item|block|entity)\\.palforge)\\.";
    /**
     * The lookahead rejects a literal followed by +, which leaves concatenated prefixes to PREFIX.
     */
    private static final Pattern KEY = Pattern.compile("\"(" + SPACE + "[\\w.]*\\w)\"(?!\\s*\\+)");
    /**
     * For "evbeza.a." + rule.gear()) the groups are the prefix, rule and gear; a bare variable
     * before the comma or parenthesis leaves group 3 null.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "\"(" + SPACE + "(?:[\\w.]*\\.)?)\"\\s*\\+\\s*(\\w+)(?:\\.(\\w+)\\(\\))?\\s*[,)]");
    private static final Pattern HEADER = Pattern.compile("(\\w+)\\s*\\(([^()]*)\\)\\s*\\{");
    private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"(?!\\s*\\+)");

    @Test
    void everyKeyTheSourcesSendHasAText() throws IOException {
        Set<String> texts = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream(
                "/assets/palforge/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject().keySet();
        Map<String, String> sources = new HashMap<>();
        // The path is relative, so the test must run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList())
                sources.put(file.getFileName().toString().replace(".java", ""), CASE.matcher(TOKEN.matcher(
                        Files.readString(file)).replaceAll(m -> m.group(1) == null ? " "
                        : Matcher.quoteReplacement(m.group(1)))).replaceAll(" "));
        }
        Set<String> sent = new TreeSet<>();
        sources.forEach((name, code) -> {
            KEY.matcher(code).results().forEach(key -> sent.add(key.group(1)));
            for (MatchResult built : PREFIX.matcher(code).results().toList()) {
                if (built.group(3) == null) {
                    // A helper method: prefix + one of its parameters, filled in by its callers.
                    MatchResult header = HEADER.matcher(code.substring(0, built.start())).results()
                            .filter(m -> !Set.of("if", "for", "while", "switch", "catch").contains(m.group(1)))
                            .reduce((first, last) -> last).orElse(null);
                    int index = header == null ? -1 : parameter(header.group(2), built.group(2));
                    // Locals and fields are not parameters, so callers cannot fill them in and
                    // they are skipped.
                    if (index < 0) continue;
                    // Same-file calls use the bare name, not after a word character or dot; other
                    // files must write Name.method(. Each match ends at the opening parenthesis
                    // that literals starts from.
                    sources.forEach((caller, text) -> Pattern.compile((caller.equals(name) ? "(?<![\\w.])"
                            : "\\b" + name + "\\.") + header.group(1) + "\\s*\\(").matcher(text).results()
                            .forEach(call -> literals(text, call.end() - 1, index, built.group(1), sent)));
                } else {
                    // A component of a record this file declares the variable as and constructs.
                    for (MatchResult record : Pattern.compile("record\\s+(\\w+)\\s*\\(([^)]*)\\)")
                            .matcher(code).results().toList()) {
                        int index = parameter(record.group(2), built.group(3));
                        // Needs a declaration such as Rule rule in the file to tie the accessor to
                        // that record.
                        if (index >= 0 && Pattern.compile("\\b" + record.group(1) + "\\s+" + built.group(2)
                                + "\\b").matcher(code).find()) Pattern.compile("new\\s+" + record.group(1) + "\\s*\\(").matcher(code)
                                .results().forEach(call -> literals(code, call.end() - 1, index, built.group(1), sent));
                    }
                }
            }
        });
        sent.removeAll(texts);
        assertEquals(Set.of(), sent);
    }

    private static int parameter(String parameters, String name) {
        // In "String action, long argument" the name argument ends the second entry, so the index
        // is 1; no match gives -1.
        String[] list = parameters.split(",");
        for (int i = 0; i < list.length; i++)
            if (list[i].trim().endsWith(" " + name)) return i;
        return -1;
    }

    /** Adds prefix + each literal written at the top level of argument {@code index} of the call. */
    private static void literals(String code, int open, int index, String prefix, Set<String> sent) {
        List<StringBuilder> arguments = new ArrayList<>(List.of(new StringBuilder()));
        int depth = 0;
        // Ends when depth drops below zero at the call's closing parenthesis; only depth-zero text
        // is kept, so literals in nested calls or lambdas are ignored.
        for (int i = open + 1; depth >= 0 && i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"') {
                int end = code.indexOf('"', i + 1);
                while (code.charAt(end - 1) == '\\') end = code.indexOf('"', end + 1);
                if (depth == 0) arguments.get(arguments.size() - 1).append(code, i, end + 1);
                i = end;
            } else if (c == '(' || c == '{') depth++;
            else if (c == ')' || c == '}') depth--;
            else if (c == ',' && depth == 0) arguments.add(new StringBuilder());
            else if (depth == 0) arguments.get(arguments.size() - 1).append(c);
        }
        // A call with fewer arguments than the index adds nothing.
        if (index < arguments.size())
            LITERAL.matcher(arguments.get(index)).results().forEach(literal -> sent.add(prefix + literal.group(1)));
    }
}
