// Stand-in for Minecraft's EntitySelectorParser (reads @s/@p/@a/@e/@r[options], a player name or a UUID).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import java.util.UUID;
import java.util.function.Predicate;

public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.m_237115_("argument.entity.invalid"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(type -> Component.m_237110_("argument.entity.selector.unknown", type));
    public static final SimpleCommandExceptionType ERROR_MISSING_SELECTOR_TYPE =
            new SimpleCommandExceptionType(Component.m_237115_("argument.entity.selector.missing"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> Component.m_237110_("argument.entity.options.unknown", option));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS =
            new SimpleCommandExceptionType(Component.m_237115_("argument.entity.options.unterminated"));
    public static final DynamicCommandExceptionType ERROR_EXPECTED_OPTION_VALUE =
            new DynamicCommandExceptionType(option -> Component.m_237110_("argument.entity.options.valueless", option));
    public static final SimpleCommandExceptionType ERROR_LIMIT_TOO_SMALL =
            new SimpleCommandExceptionType(Component.m_237115_("argument.entity.options.limit.toosmall"));
    public static final DynamicCommandExceptionType ERROR_SORT_UNKNOWN =
            new DynamicCommandExceptionType(sort -> Component.m_237110_("argument.entity.options.sort.irreversible", sort));
    public static final DynamicCommandExceptionType ERROR_ENTITY_TYPE_INVALID =
            new DynamicCommandExceptionType(type -> Component.m_237110_("argument.entity.options.type.invalid", type));
    public static final SimpleCommandExceptionType ERROR_RANGE_EMPTY =
            new SimpleCommandExceptionType(Component.m_237115_("argument.range.empty"));
    public static final SimpleCommandExceptionType ERROR_DISTANCE_NEGATIVE =
            new SimpleCommandExceptionType(Component.m_237115_("argument.entity.options.distance.negative"));

    private final StringReader reader;
    private int maxResults;
    private boolean includesEntities;
    private boolean worldLimited;
    private Predicate<Entity> predicate = entity -> true;
    private Double minDistance;
    private Double maxDistance;
    private Double x;
    private Double y;
    private Double z;
    private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
    private boolean currentEntity;
    private String playerName;
    private UUID entityUUID;
    private boolean usesSelector;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            usesSelector = true;
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, worldLimited, predicate, minDistance, maxDistance,
                x, y, z, order, currentEntity, playerName, entityUUID, usesSelector);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        maxResults = 1;
        includesEntities = true;
        try {
            UUID uuid = UUID.fromString(text);
            // Only the full 36-character form counts as a UUID. Shorter text that UUID.fromString
            // still accepts, such as 1-2-3-4-5, falls through to the name check here, while the
            // game treats it as a UUID.
            if (text.length() == 36) {
                entityUUID = uuid;
                return;
            }
        } catch (IllegalArgumentException notUuid) {
            // a player name then
        }
        if (text.isEmpty() || text.length() > 16) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        includesEntities = false;
        playerName = text;
    }

    private void parseSelector() throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_MISSING_SELECTOR_TYPE.createWithContext(reader);
        int start = reader.getCursor();
        char type = reader.read();
        switch (type) {
            case 'p' -> {
                maxResults = 1;
                includesEntities = false;
                order = EntitySelector.Order.NEAREST;
                predicate = Entity::m_6084_;
            }
            case 'a' -> {
                maxResults = EntitySelector.INFINITE;
                includesEntities = false;
            }
            case 'r' -> {
                maxResults = 1;
                includesEntities = false;
                order = EntitySelector.Order.RANDOM;
                predicate = Entity::m_6084_;
            }
            case 's' -> {
                maxResults = 1;
                includesEntities = true;
                currentEntity = true;
            }
            case 'e' -> {
                maxResults = EntitySelector.INFINITE;
                includesEntities = true;
                predicate = Entity::m_6084_;
            }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String key = reader.readString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader, key);
            }
            reader.skip();
            reader.skipWhitespace();
            parseOption(key, start);
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            if (reader.peek() == ',') {
                reader.skip();
            } else if (reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
        reader.skip();
    }

    private boolean readNegation() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void and(Predicate<Entity> extra) {
        predicate = predicate.and(extra);
    }

    private void parseOption(String key, int keyStart) throws CommandSyntaxException {
        switch (key) {
            case "name" -> {
                boolean inverted = readNegation();
                String name = reader.readString();
                and(entity -> entity.m_5446_().getString().equals(name) != inverted);
            }
            case "distance" -> {
                int start = reader.getCursor();
                Double[] range = readRange();
                if (range[0] != null && range[0] < 0 || range[1] != null && range[1] < 0) {
                    reader.setCursor(start);
                    throw ERROR_DISTANCE_NEGATIVE.createWithContext(reader);
                }
                minDistance = range[0];
                maxDistance = range[1];
                worldLimited = true;
            }
            case "x" -> { x = reader.readDouble(); worldLimited = true; }
            case "y" -> { y = reader.readDouble(); worldLimited = true; }
            case "z" -> { z = reader.readDouble(); worldLimited = true; }
            // The game refuses limit on @s and refuses a second limit. This stub accepts both, and
            // a later limit overwrites the earlier one.
            case "limit" -> {
                int start = reader.getCursor();
                int limit = reader.readInt();
                if (limit < 1) {
                    reader.setCursor(start);
                    throw ERROR_LIMIT_TOO_SMALL.createWithContext(reader);
                }
                maxResults = limit;
            }
            case "sort" -> {
                int start = reader.getCursor();
                String sort = reader.readUnquotedString();
                switch (sort) {
                    case "nearest" -> order = EntitySelector.Order.NEAREST;
                    case "furthest" -> order = EntitySelector.Order.FURTHEST;
                    case "random" -> order = EntitySelector.Order.RANDOM;
                    case "arbitrary" -> order = EntitySelector.Order.ARBITRARY;
                    default -> {
                        reader.setCursor(start);
                        throw ERROR_SORT_UNKNOWN.createWithContext(reader, sort);
                    }
                }
            }
            case "type" -> {
                boolean inverted = readNegation();
                int start = reader.getCursor();
                // Entity type tags written as #name are not read here. The game accepts them and
                // matches entities by tag.
                ResourceLocation id = ResourceLocationArgument.read(reader);
                if (!BuiltInRegistries.f_256780_.m_7804_(id)) {
                    reader.setCursor(start);
                    throw ERROR_ENTITY_TYPE_INVALID.createWithContext(reader, id.toString());
                }
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
                if (type == EntityType.f_20532_ && !inverted) includesEntities = false;
                and(entity -> (entity.m_6095_() == type) != inverted);
            }
            // Only name, distance, x, y, z, limit, sort and type are known to this stub. The
            // game's other options, such as tag, team, gamemode, scores or dx, end up here as
            // unknown options.
            default -> {
                reader.setCursor(keyStart);
                throw ERROR_UNKNOWN_OPTION.createWithContext(reader, key);
            }
        }
    }

    /** Reads "N", "N..", "..M" or "N..M" into {min, max}; an exact N gives min = max = N. */
    private Double[] readRange() throws CommandSyntaxException {
        int start = reader.getCursor();
        Double min = readRangeNumber();
        Double max = min;
        if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
            reader.skip();
            reader.skip();
            max = readRangeNumber();
        }
        // Reversed bounds such as 5..2 raise the empty-range error here, where the game reports a
        // separate swapped-range error.
        if (min == null && max == null || min != null && max != null && min > max) {
            reader.setCursor(start);
            throw ERROR_RANGE_EMPTY.createWithContext(reader);
        }
        return new Double[]{min, max};
    }

    private Double readRangeNumber() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '-'
                || reader.peek() == '.' && !(reader.canRead(2) && reader.peek(1) == '.'))) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) return null;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw ERROR_RANGE_EMPTY.createWithContext(reader);
        }
    }

}
