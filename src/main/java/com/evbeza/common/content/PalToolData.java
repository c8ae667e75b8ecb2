/*
 * Keeps one world's server-side state for the Pal tools: a profile for each player (remote Pal
 * choice, deck page, map settings, markers, recent deaths with bag tokens, discovered statues), a
 * registry of travel statues, per-cell generation attempts and a single starter plan. get returns
 * the shared instance and attaches the server. load checks every saved row and throws
 * IllegalStateException on bad or duplicate data, and m_7176_ writes the same layout back.
 * Mutators change memory and then call flush. A statue is reserved inactive, activated, and may
 * then be marked damaged, abandoned or rolled back.
 */
package com.evbeza.common.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Active Deck and private Atlas state. */
public final class PalToolData extends SavedData {
    /**
     * Per-profile caps that load enforces through validateProfile. MAX_DEATHS also caps the
     * retired bag tokens, and rememberDeath trims the oldest deaths down to it.
     */
    public static final int MAX_MARKERS = 32, MAX_DEATHS = 8;
    public static final int MAX_DISCOVERIES = 256;
    /**
     * Registry-wide cap: reserveStatue refuses a new reservation at this size, and load rejects a
     * save holding more.
     */
    public static final int MAX_STATUES = 16_384;
    /**
     * Author for statues that belong to no player. activateStatue skips the discovery step for
     * this author.
     */
    public static final UUID GENERATED_AUTHOR = new UUID(0L, 0L);
    private static final String DATA_ID = "palforge_tools";

    /**
     * Markers are matched by full record equality, so an instance whose name or icon is out of
     * date no longer matches in setMarkerIcon or removeMarker.
     */
    public record Marker(String dimension, BlockPos pos, String name, String icon) {}
    /**
     * Cycle order for cycleNewMarkerIcon, and the set of icons that validation and setMarkerIcon
     * accept.
     */
    public static final List<String> MARKER_ICONS =
            List.of("home", "chest", "star", "diamond", "heart", "mark");
    public record MapSettings(boolean minimapEnabled, boolean gridOn,
            boolean wideLayout, String newMarkerIcon) {}
    /**
     * bagToken links a death entry to its bag. It may be null, and any non-null token is unique
     * within a profile.
     */
    public record Death(String dimension, BlockPos pos, long tick, UUID bagToken) {}
    /**
     * active is false both while a statue is reserved and after it has been damaged.
     * damagedStatues tells the two cases apart.
     */
    public record Statue(UUID id, String dimension, BlockPos pos, UUID author, boolean active) {}
    /**
     * load only accepts the states "pending", "done" and "failed", with attempt between 0 and
     * PalTravelRules.STARTER_ATTEMPTS.
     */
    public record StarterPlan(int x, int z, int attempt, String state) {}

    /**
     * Mutable state for each player, created empty by profile(). The defaults here (minimap on,
     * icon "star") match the fallbacks that load uses for keys that are absent.
     */
    private static final class Profile {
        int remoteIndex; UUID remotePalId; int deckPage; UUID selectedStatue;
        boolean minimapEnabled = true, gridOn, wideLayout, worldMapReceived;
        String newMarkerIcon = "star";
        final List<Marker> markers = new ArrayList<>();
        final List<Death> deaths = new ArrayList<>();
        /**
         * Tokens whose retirement has been recorded but not finished. retireDeathBag adds a token
         * before it removes the matching death, so whatever is left here can be retried.
         */
        final Set<UUID> retiredDeathBags = new LinkedHashSet<>();
        final Set<UUID> discovered = new LinkedHashSet<>();
    }

    /**
     * LinkedHashMap and LinkedHashSet keep insertion order, so m_7176_ writes rows in a stable
     * order and repeated saves match.
     */
    private final Map<UUID, Profile> profiles = new LinkedHashMap<>();
    private final Map<UUID, Statue> statues = new LinkedHashMap<>();
    /**
     * Always a subset of the ids in statues whose records have active == false. load rejects a
     * damaged row that is still active.
     */
    private final Set<UUID> damagedStatues = new LinkedHashSet<>();
    /**
     * Both maps are keyed by PalTravelRules.cellId strings. load fills them together, and
     * rejectGenerationAttempt writes both.
     */
    private final Map<String, Integer> generationAttempts = new LinkedHashMap<>();
    private final Map<String, Integer> generationSurveys = new LinkedHashMap<>();
    /**
     * Stays null until planStarter runs. After that it is replaced only by advanceStarter.
     */
    private StarterPlan starter;
    /**
     * Set by get and left null on an instance that load alone produced, in which case flush skips
     * the server call.
     */
    private MinecraftServer server;

    private PalToolData() {}

    /**
     * load and the constructor are passed in as the loader and the factory for an empty instance.
     * The server is reassigned on each call so that flush can reach it.
     */
    public static PalToolData get(MinecraftServer server) {
        PalToolData data = server.m_129783_().m_8895_().m_164861_(PalToolData::load,
                PalToolData::new, DATA_ID);
        data.server = server;
        return data;
    }

    public static PalToolData load(CompoundTag root) {
        // Only layout version 1 is understood. Any other value, including a missing one that reads
        // as 0, stops the load.
        if (root.m_128451_("version") != 1) throw new IllegalStateException("Unsupported Pal tool save version");
        PalToolData data = new PalToolData();
        // The 10 is the NBT compound tag type, so each list is read as compound rows.
        for (Tag raw : root.m_128437_("statues", 10)) {
            CompoundTag row = (CompoundTag) raw;
            UUID id = row.m_128342_("id");
            Statue statue = new Statue(id, row.m_128461_("dimension"),
                    new BlockPos(row.m_128451_("x"), row.m_128451_("y"), row.m_128451_("z")),
                    row.m_128342_("author"), row.m_128471_("active"));
            validateStatue(statue);
            // putIfAbsent returns the earlier record when an id repeats, which is how duplicate
            // statue ids are detected.
            if (data.statues.putIfAbsent(id, statue) != null) {
                throw new IllegalStateException("Duplicate travel statue identity");
            }
            if (row.m_128471_("damaged")) {
                if (statue.active()) throw new IllegalStateException("Active damaged statue record");
                data.damagedStatues.add(id);
            }
        }
        // The cap is checked after every row has been read, so an oversized registry fails even
        // when each row is valid.
        if (data.statues.size() > MAX_STATUES) throw new IllegalStateException("Too many travel statues");
        for (Tag raw : root.m_128437_("profiles", 10)) {
            CompoundTag row = (CompoundTag) raw;
            UUID owner = row.m_128342_("owner");
            Profile profile = new Profile();
            profile.remoteIndex = row.m_128451_("remoteIndex");
            profile.remotePalId = row.m_128403_("remotePalId") ? row.m_128342_("remotePalId") : null;
            profile.deckPage = row.m_128451_("deckPage");
            profile.selectedStatue = row.m_128403_("selectedStatue") ? row.m_128342_("selectedStatue") : null;
            // Defaults to true when m_128441_ is false for the key, so saves without the key keep
            // the minimap on.
            profile.minimapEnabled = !row.m_128441_("minimapEnabled") || row.m_128471_("minimapEnabled");
            profile.gridOn = row.m_128471_("gridOn");
            profile.wideLayout = row.m_128471_("wideLayout");
            profile.worldMapReceived = row.m_128471_("worldMapReceived");
            profile.newMarkerIcon = row.m_128441_("newMarkerIcon")
                    ? row.m_128461_("newMarkerIcon") : "star";
            for (Tag markerRaw : row.m_128437_("markers", 10)) {
                CompoundTag marker = (CompoundTag) markerRaw;
                profile.markers.add(new Marker(marker.m_128461_("dimension"),
                        new BlockPos(marker.m_128451_("x"), marker.m_128451_("y"), marker.m_128451_("z")),
                        marker.m_128461_("name"), marker.m_128441_("icon")
                        ? marker.m_128461_("icon") : "mark"));
            }
            for (Tag deathRaw : row.m_128437_("deaths", 10)) {
                    CompoundTag death = (CompoundTag) deathRaw;
                    profile.deaths.add(new Death(death.m_128461_("dimension"),
                    new BlockPos(death.m_128451_("x"), death.m_128451_("y"), death.m_128451_("z")),
                    death.m_128454_("tick"),
                    death.m_128403_("bagToken") ? death.m_128342_("bagToken") : null));
            }
            for (Tag retiredRaw : row.m_128437_("retiredDeathBags", 10)) {
                UUID token = ((CompoundTag) retiredRaw).m_128342_("token");
                if (!profile.retiredDeathBags.add(token)) {
                    throw new IllegalStateException("Duplicate retired death receipt");
                }
            }
            for (Tag idRaw : row.m_128437_("discovered", 10)) {
                UUID id = ((CompoundTag) idRaw).m_128342_("id");
                if (!profile.discovered.add(id)) {
                    throw new IllegalStateException("Duplicate travel discovery");
                }
            }
            // validateProfile runs after all lists are filled, because its duplicate and size
            // checks need the whole profile.
            validateProfile(profile);
            if (data.profiles.putIfAbsent(owner, profile) != null) {
                throw new IllegalStateException("Duplicate Pal tool profile");
            }
        }
        for (Tag raw : root.m_128437_("generationAttempts", 10)) {
            CompoundTag row = (CompoundTag) raw;
            String cell = row.m_128461_("cell"); int attempt = row.m_128451_("attempt");
            int survey = row.m_128451_("survey");
            // Each cell must be canonical, its attempt must lie in 1..CANDIDATES and its survey in
            // 0..SURVEY, and it must appear only once. The putIfAbsent at the end of the condition
            // records the attempt only when every earlier test has passed.
            if (!PalTravelRules.canonicalCell(cell) || attempt < 1
                    || attempt > PalTravelRules.CANDIDATES || survey < 0
                    || survey > PalTravelRules.SURVEY
                    || data.generationAttempts.putIfAbsent(cell, attempt) != null) {
                throw new IllegalStateException("Invalid travel generation attempt");
            }
            // The survey is stored only for cells whose attempt row passed, so both maps always
            // hold the same keys.
            data.generationSurveys.put(cell, survey);
        }
        if (root.m_128425_("starter", 10)) {
            CompoundTag plan = root.m_128469_("starter");
            // The values are read before the type checks. A missing key reads as 0 here but is
            // still rejected by the checks below.
            int x = plan.m_128451_("x"), z = plan.m_128451_("z"), attempt = plan.m_128451_("attempt");
            String state = plan.m_128461_("state");
            // 3 is the NBT int tag type
            if (!plan.m_128425_("x", 3) || !plan.m_128425_("z", 3)
                    || !plan.m_128425_("attempt", 3)
                    || Math.abs((long) x) > 29_999_000L || Math.abs((long) z) > 29_999_000L
                    || attempt < 0 || attempt > PalTravelRules.STARTER_ATTEMPTS
                    || !Set.of("pending", "done", "failed").contains(state)) {
                throw new IllegalStateException("Invalid travel starter plan; preserved");
            }
            data.starter = new StarterPlan(x, z, attempt, state);
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        // Matches the single version that load accepts.
        root.m_128405_("version", 1);
        ListTag statueRows = new ListTag();
        for (Statue statue : statues.values()) {
            CompoundTag row = new CompoundTag(); row.m_128362_("id", statue.id());
            row.m_128359_("dimension", statue.dimension());
            row.m_128405_("x", statue.pos().m_123341_()); row.m_128405_("y", statue.pos().m_123342_());
            row.m_128405_("z", statue.pos().m_123343_()); row.m_128362_("author", statue.author());
            row.m_128379_("active", statue.active());
            // The key is written only when the statue is damaged. On load an absent key reads as
            // false.
            if (damagedStatues.contains(statue.id())) row.m_128379_("damaged", true);
            statueRows.add(row);
        }
        root.m_128365_("statues", statueRows);
        ListTag profileRows = new ListTag();
        for (Map.Entry<UUID, Profile> entry : profiles.entrySet()) {
            Profile profile = entry.getValue();
            CompoundTag row = new CompoundTag(); row.m_128362_("owner", entry.getKey());
            row.m_128405_("remoteIndex", profile.remoteIndex);
            if (profile.remotePalId != null) row.m_128362_("remotePalId", profile.remotePalId);
            row.m_128405_("deckPage", profile.deckPage);
            if (profile.selectedStatue != null) row.m_128362_("selectedStatue", profile.selectedStatue);
            row.m_128379_("minimapEnabled", profile.minimapEnabled);
            row.m_128379_("gridOn", profile.gridOn);
            row.m_128379_("wideLayout", profile.wideLayout);
            row.m_128379_("worldMapReceived", profile.worldMapReceived);
            // Always written, so a round trip keeps the icon instead of falling back to the "star"
            // default in load.
            row.m_128359_("newMarkerIcon", profile.newMarkerIcon);
            ListTag markerRows = new ListTag();
            for (Marker marker : profile.markers) {
                CompoundTag markerTag = new CompoundTag(); markerTag.m_128359_("dimension", marker.dimension());
                markerTag.m_128405_("x", marker.pos().m_123341_()); markerTag.m_128405_("y", marker.pos().m_123342_());
                markerTag.m_128405_("z", marker.pos().m_123343_()); markerTag.m_128359_("name", marker.name());
                markerTag.m_128359_("icon", marker.icon());
                markerRows.add(markerTag);
            }
            row.m_128365_("markers", markerRows);
            ListTag deaths = new ListTag();
            for (Death death : profile.deaths) {
                    CompoundTag deathTag = new CompoundTag();
                    deathTag.m_128359_("dimension", death.dimension());
                    deathTag.m_128405_("x", death.pos().m_123341_()); deathTag.m_128405_("y", death.pos().m_123342_());
                    deathTag.m_128405_("z", death.pos().m_123343_()); deathTag.m_128356_("tick", death.tick());
                    if (death.bagToken() != null) deathTag.m_128362_("bagToken", death.bagToken());
                deaths.add(deathTag);
            }
            row.m_128365_("deaths", deaths);
            ListTag retiredDeaths = new ListTag();
            for (UUID token : profile.retiredDeathBags) {
                CompoundTag retired = new CompoundTag(); retired.m_128362_("token", token);
                retiredDeaths.add(retired);
            }
            row.m_128365_("retiredDeathBags", retiredDeaths);
            ListTag discoveries = new ListTag();
            for (UUID id : profile.discovered) {
                CompoundTag idTag = new CompoundTag(); idTag.m_128362_("id", id);
                discoveries.add(idTag);
            }
            row.m_128365_("discovered", discoveries);
            profileRows.add(row);
        }
        root.m_128365_("profiles", profileRows);
        ListTag attempts = new ListTag();
        for (Map.Entry<String, Integer> entry : generationAttempts.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("cell", entry.getKey()); row.m_128405_("attempt", entry.getValue());
            // Every key should have a survey value, because load and rejectGenerationAttempt write
            // both maps. The 0 default is only a guard.
            row.m_128405_("survey", generationSurveys.getOrDefault(entry.getKey(), 0));
            attempts.add(row);
        }
        root.m_128365_("generationAttempts", attempts);
        if (starter != null) {
            CompoundTag plan = new CompoundTag(); plan.m_128405_("x", starter.x()); plan.m_128405_("z", starter.z());
            plan.m_128405_("attempt", starter.attempt()); plan.m_128359_("state", starter.state());
            root.m_128365_("starter", plan);
        }
        return root;
    }

    public int selectedRemoteIndex(UUID owner, int partySize) {
        // floorMod keeps the result in 0..partySize-1 even when the party has shrunk. For example,
        // a stored index 4 with partySize 3 gives 1. An empty party gives 0.
        if (partySize <= 0) return 0; return Math.floorMod(profile(owner).remoteIndex, partySize);
    }

    /**
     * Acts as a getter that can also write. When the stored id is null or no longer in the party,
     * the selection resets to the first member and is flushed. An empty party throws with the key
     * "evbeza.remote.no_party".
     */
    public UUID selectedRemotePal(UUID owner, List<UUID> party) {
        if (party.isEmpty()) throw new IllegalArgumentException("evbeza.remote.no_party");
        Profile profile = profile(owner);
        if (!party.contains(profile.remotePalId)) {
            profile.remotePalId = party.get(0); profile.remoteIndex = 0; flush();
        }
        return profile.remotePalId;
    }

    public UUID cycleRemotePal(UUID owner, List<UUID> party) {
        if (party.isEmpty()) throw new IllegalArgumentException("evbeza.remote.no_party");
        Profile profile = profile(owner);
        // An unknown or null current id counts as index 0, so the cycle moves to party.get(1). For
        // example, a party of 3 with an unknown id selects the second member, and a party of 1
        // stays on index 0.
        int current = party.indexOf(profile.remotePalId); if (current < 0) current = 0;
        profile.remoteIndex = (current + 1) % party.size();
        profile.remotePalId = party.get(profile.remoteIndex); flush(); return profile.remotePalId;
    }

    /**
     * A palId that is not in party throws "evbeza.remote.party_changed" and leaves the profile as
     * it was.
     */
    public void selectRemotePal(UUID owner, List<UUID> party, UUID palId) {
        int index = party.indexOf(palId);
        if (index < 0) throw new IllegalStateException("evbeza.remote.party_changed");
        Profile profile = profile(owner);
        profile.remoteIndex = index; profile.remotePalId = palId; flush();
    }

    public int cycleRemote(UUID owner, int partySize) {
        if (partySize <= 0) throw new IllegalArgumentException("evbeza.remote.no_party");
        Profile profile = profile(owner);
        // The stored index is normalised first and then advanced with wrap-around. For example,
        // index 4 with partySize 3 becomes 1 and then 2.
        profile.remoteIndex = (Math.floorMod(profile.remoteIndex, partySize) + 1) % partySize;
        flush(); return profile.remoteIndex;
    }

    /**
     * Returns the page to show now and stores the next one. For example, deckPage 3 with pageCount
     * 4 returns 3 and stores 0. pageCount must be positive, because floorMod by zero throws
     * ArithmeticException.
     */
    public int nextDeckPage(UUID owner, int pageCount) {
        Profile profile = profile(owner);
        int current = Math.floorMod(profile.deckPage, pageCount);
        profile.deckPage = (current + 1) % pageCount; flush(); return current;
    }

    public boolean minimapEnabled(UUID owner) { return profile(owner).minimapEnabled; }
    public boolean worldMapReceived(UUID owner) { return profile(owner).worldMapReceived; }
    /**
     * A one-way flag. flush runs only on the first call that sets it.
     */
    public void markWorldMapReceived(UUID owner) {
        Profile profile = profile(owner); if (profile.worldMapReceived) return;
        profile.worldMapReceived = true; flush();
    }
    /**
     * Returns a snapshot. Later toggles do not change an instance that has already been returned.
     */
    public MapSettings mapSettings(UUID owner) {
        Profile profile = profile(owner);
        return new MapSettings(profile.minimapEnabled, profile.gridOn,
                profile.wideLayout, profile.newMarkerIcon);
    }

    public boolean toggleMinimap(UUID owner) {
        Profile profile = profile(owner); profile.minimapEnabled = !profile.minimapEnabled;
        flush(); return profile.minimapEnabled;
    }

    public boolean toggleGrid(UUID owner) {
        Profile profile = profile(owner); profile.gridOn = !profile.gridOn;
        flush(); return profile.gridOn;
    }

    public boolean toggleWideLayout(UUID owner) {
        Profile profile = profile(owner); profile.wideLayout = !profile.wideLayout;
        flush(); return profile.wideLayout;
    }

    /**
     * An icon that is not in MARKER_ICONS gives indexOf -1, so the cycle restarts at "home". From
     * "mark", the last icon, it wraps to "home".
     */
    public String cycleNewMarkerIcon(UUID owner) {
        Profile profile = profile(owner);
        int index = MARKER_ICONS.indexOf(profile.newMarkerIcon);
        profile.newMarkerIcon = MARKER_ICONS.get((index + 1) % MARKER_ICONS.size());
        flush(); return profile.newMarkerIcon;
    }

    public List<Marker> markers(UUID owner, String dimension) {
        // Stream.toList returns an unmodifiable list, so callers cannot edit the profile through
        // it.
        return profile(owner).markers.stream().filter(marker -> marker.dimension().equals(dimension)).toList();
    }

    public List<Marker> allMarkers(UUID owner) { return List.copyOf(profile(owner).markers); }

    public List<Death> deaths(UUID owner, String dimension) {
        return profile(owner).deaths.stream().filter(death -> death.dimension().equals(dimension)).toList();
    }

    /**
     * Static, so it looks up the instance through the player's server. Each death gets a fresh
     * random bag token. When a 9th death is added, index 0 (the oldest) is dropped, and its token
     * is also removed from retiredDeathBags.
     */
    public static UUID rememberDeath(ServerPlayer player) {
        PalToolData data = get(player.m_20194_()); Profile profile = data.profile(player.m_20148_());
        UUID token = UUID.randomUUID();
        profile.deaths.add(new Death(PalToolTravel.dimension(player.m_284548_()), player.m_20183_().m_7949_(),
                player.m_284548_().m_46467_(), token));
        while (profile.deaths.size() > MAX_DEATHS) {
            Death removed = profile.deaths.remove(0); profile.retiredDeathBags.remove(removed.bagToken());
        }
        data.flush(); return token;
    }

    /**
     * Moves the death entry that carries token to the bag's actual position. Nothing happens when
     * the token is null or unknown, or when the stored position already matches. A
     * RuntimeException from flush is caught and m_77762_ is still called, so the moved entry stays
     * in memory.
     */
    public void locateDeathBag(UUID owner, UUID token, String dimension, BlockPos pos) {
        if (token == null) return; Profile profile = profile(owner);
        for (int i = 0; i < profile.deaths.size(); i++) {
            Death death = profile.deaths.get(i);
            if (!token.equals(death.bagToken())) continue;
            if (death.dimension().equals(dimension) && death.pos().equals(pos)) return;
            profile.deaths.set(i, new Death(dimension, pos.m_7949_(), death.tick(), token));
            try {
                flush();
            } catch (RuntimeException unavailable) {
                m_77762_();
            }
            return;
        }
    }

    /**
     * Returns true when nothing remains to retire, that is, the token is neither pending nor
     * attached to a death. Otherwise it works in two flushed steps: first the token is recorded as
     * retiring, then the death and the token are removed. If the second flush fails, the deaths
     * list and the token are restored so retryDeathBagRetirements can try again. In both failure
     * branches it returns false.
     */
    public boolean retireDeathBag(UUID owner, UUID token) {
        if (token == null) return false; Profile profile = profile(owner);
        if (!profile.retiredDeathBags.contains(token)
                && profile.deaths.stream().noneMatch(death -> token.equals(death.bagToken()))) return true;
        profile.retiredDeathBags.add(token);
        try {
            flush();
        } catch (RuntimeException unavailable) {
            m_77762_(); return false;
        }
        List<Death> before = List.copyOf(profile.deaths);
        profile.deaths.removeIf(death -> token.equals(death.bagToken()));
        profile.retiredDeathBags.remove(token);
        try {
            flush(); return true;
        } catch (RuntimeException unavailable) {
            profile.deaths.clear(); profile.deaths.addAll(before); profile.retiredDeathBags.add(token);
            m_77762_(); return false;
        }
    }

    public void retryDeathBagRetirements(UUID owner) {
        // Iterates over a copy because retireDeathBag removes tokens from the set while the loop
        // runs.
        for (UUID token : List.copyOf(profile(owner).retiredDeathBags)) retireDeathBag(owner, token);
    }

    /**
     * Acts as a toggle. A marker at the exact dimension and position is removed and the method
     * returns false. Otherwise a marker is added and it returns true. Adding past MAX_MARKERS
     * throws the "marker_limit" key.
     */
    public boolean toggleMarker(UUID owner, String dimension, BlockPos pos) {
        Profile profile = profile(owner);
        for (int i = 0; i < profile.markers.size(); i++) {
            Marker marker = profile.markers.get(i);
            if (marker.dimension().equals(dimension) && marker.pos().equals(pos)) {
                profile.markers.remove(i); flush(); return false;
            }
        }
        if (profile.markers.size() >= MAX_MARKERS) throw new IllegalStateException("evbeza.runtime.error.marker_limit");
        profile.markers.add(new Marker(dimension, pos,
                "Lugar " + (profile.markers.size() + 1), profile.newMarkerIcon));
        flush(); return true;
    }

    /**
     * The icon is checked before the profile is looked up. A Marker that no longer equals a stored
     * one throws "marker_changed" and nothing is modified.
     */
    public void setMarkerIcon(UUID owner, Marker expected, String icon) {
        if (!MARKER_ICONS.contains(icon)) {
            throw new IllegalArgumentException("evbeza.runtime.error.marker_icon");
        }
        Profile profile = profile(owner);
        int index = profile.markers.indexOf(expected);
        if (index < 0) throw new IllegalStateException("evbeza.runtime.error.marker_changed");
        profile.markers.set(index, new Marker(expected.dimension(), expected.pos(),
                expected.name(), icon));
        flush();
    }

    public void removeMarker(UUID owner, Marker expected) {
        Profile profile = profile(owner);
        if (!profile.markers.remove(expected)) {
            throw new IllegalStateException("evbeza.runtime.error.marker_changed");
        }
        flush();
    }

    /**
     * Returns how many markers were removed. flush runs only when there was something to clear.
     */
    public int clearMarkers(UUID owner) {
        Profile profile = profile(owner); int count = profile.markers.size();
        if (count > 0) { profile.markers.clear(); flush(); }
        return count;
    }

    /**
     * Refuses when the registry is full or the dimension already holds a statue of any state in
     * the same 384-block cell. floorDiv rounds toward negative infinity, so x = -1 falls in cell
     * -1 and x = 383 in cell 0. The new statue starts inactive and is passed through
     * validateStatue before it is stored.
     */
    public UUID reserveStatue(UUID author, String dimension, BlockPos pos) {
        if (statues.size() >= MAX_STATUES)
            throw new IllegalStateException("evbeza.travel.registry_full");
        if (statues.values().stream().anyMatch(s -> s.dimension().equals(dimension)
                && Math.floorDiv(s.pos().m_123341_(), 384)
                        == Math.floorDiv(pos.m_123341_(), 384)
                && Math.floorDiv(s.pos().m_123343_(), 384)
                        == Math.floorDiv(pos.m_123343_(), 384))) {
            throw new IllegalStateException("evbeza.travel.cell_occupied");
        }
        UUID id = UUID.randomUUID(); Statue statue = new Statue(id, dimension, pos.m_7949_(), author, false);
        validateStatue(statue); statues.put(id, statue); flush(); return id;
    }

    /**
     * Only a statue that is reserved, inactive and undamaged can be activated. For a player
     * author, the discovery cap is checked before anything changes, so a full list throws without
     * activating. The author then gains the statue as a discovery.
     */
    public void activateStatue(UUID id) {
        Statue statue = statues.get(id);
        if (statue == null || statue.active() || damagedStatues.contains(id))
            throw new IllegalStateException("evbeza.travel.reservation_changed");
        Profile owner = statue.author().equals(GENERATED_AUTHOR) ? null : profile(statue.author());
        if (owner != null && !owner.discovered.contains(id)
                && owner.discovered.size() >= MAX_DISCOVERIES) {
            throw new IllegalStateException("evbeza.travel.discovery_full");
        }
        statues.put(id, new Statue(id, statue.dimension(), statue.pos(), statue.author(), true));
        if (owner != null) owner.discovered.add(id); flush();
    }

    /**
     * This overload always uses the "minecraft:overworld" dimension id.
     */
    public boolean hasStatueInCell(int cellX, int cellZ) { return hasStatueInCell("minecraft:overworld", cellX, cellZ); }

    public boolean hasStatueInCell(String dimension, int cellX, int cellZ) {
        return statueInCell(dimension, cellX, cellZ) != null;
    }

    /**
     * Linear scan over the whole registry. It matches statues in every state, using the same
     * 384-block cell division as reserveStatue.
     */
    public Statue statueInCell(String dimension, int cellX, int cellZ) {
        for (Statue statue : statues.values()) {
            if (statue.dimension().equals(dimension)
                    && Math.floorDiv(statue.pos().m_123341_(), 384) == cellX
                    && Math.floorDiv(statue.pos().m_123343_(), 384) == cellZ) {
                return statue;
            }
        }
        return null;
    }

    /**
     * Statues that are reserved but never activated. Damaged ones are excluded even though they
     * are also inactive.
     */
    public List<Statue> pendingStatues() {
        return statues.values().stream()
                .filter(statue -> !statue.active() && !damagedStatues.contains(statue.id()))
                .toList();
    }

    /**
     * Ignores missing and inactive statues. An active statue becomes inactive and is flagged
     * damaged, which also blocks it from activateStatue and abandonStatue.
     */
    public void markStatueDamaged(UUID id) {
        Statue statue = statues.get(id);
        if (statue == null || !statue.active()) return;
        statues.put(id, new Statue(id, statue.dimension(), statue.pos(), statue.author(), false));
        damagedStatues.add(id); flush();
    }

    public int generationAttempt(int cellX, int cellZ) { return generationAttempt("minecraft:overworld", cellX, cellZ); }
    public void rejectGenerationAttempt(int cellX, int cellZ, int expectedAttempt) {
        rejectGenerationAttempt("minecraft:overworld", cellX, cellZ, expectedAttempt);
    }

    /**
     * Returns the stored attempt only when the cell's survey equals PalTravelRules.SURVEY. A cell
     * with no entry, or one recorded under a different survey, reads as 0.
     */
    public int generationAttempt(String dimension, int cellX, int cellZ) {
        String cell = PalTravelRules.cellId(dimension, cellX, cellZ);
        return generationSurveys.getOrDefault(cell, 0) == PalTravelRules.SURVEY
                ? generationAttempts.getOrDefault(cell, 0) : 0;
    }

    /**
     * Works as compare-and-advance. expectedAttempt must equal the current value and be below
     * CANDIDATES. For example, a fresh cell reads 0, so rejecting attempt 0 stores 1, and the
     * survey is stamped with the current SURVEY.
     */
    public void rejectGenerationAttempt(String dimension, int cellX, int cellZ, int expectedAttempt) {
        String cell = PalTravelRules.cellId(dimension, cellX, cellZ);
        if (generationAttempt(dimension, cellX, cellZ) != expectedAttempt
                || expectedAttempt >= PalTravelRules.CANDIDATES) {
            throw new IllegalStateException("Intento de generación cambiado");
        }
        generationAttempts.put(cell, expectedAttempt + 1);
        generationSurveys.put(cell, PalTravelRules.SURVEY); flush();
    }

    public StarterPlan starter() { return starter; }

    /**
     * Runs only once, and ignores coordinates beyond ±29,999,000. The plan starts as "done" when
     * the overworld cell under x and z, divided by PalTravelRules.CELL_SIZE, already holds a
     * statue.
     */
    public void planStarter(int x, int z) {
        if (starter != null) return;
        if (Math.abs((long) x) > 29_999_000L
                || Math.abs((long) z) > 29_999_000L) return;
        starter = new StarterPlan(x, z, 0,
                hasStatueInCell(Math.floorDiv(x, PalTravelRules.CELL_SIZE),
                        Math.floorDiv(z, PalTravelRules.CELL_SIZE)) ? "done" : "pending");
        flush();
    }

    /**
     * The caller must pass the current attempt of a pending plan. Success keeps the attempt and
     * marks the plan "done". Failure advances the attempt, capped at the candidate count. For
     * example, with 3 candidates and expectedAttempt 2, a failure stores 3 and marks the plan
     * "failed".
     */
    public void advanceStarter(int expectedAttempt, boolean success) {
        if (starter == null || !starter.state().equals("pending")
                || starter.attempt() != expectedAttempt) {
            throw new IllegalStateException("Travel starter identity changed");
        }
        int limit = PalTravelRules.starterCandidates(starter.x(), starter.z()).size();
        int next = success ? expectedAttempt : Math.min(limit, expectedAttempt + 1);
        starter = new StarterPlan(starter.x(), starter.z(), next,
                success ? "done" : next >= limit ? "failed" : "pending"); flush();
    }

    /**
     * Drops only a pending reservation. Active or damaged statues, and unknown ids, are left
     * alone.
     */
    public void abandonStatue(UUID id) {
        Statue statue = statues.get(id);
        if (statue == null || statue.active() || damagedStatues.contains(id)) return;
        statues.remove(id); flush();
    }

    /**
     * Removes the statue in any state and clears it from the damaged set and from every profile's
     * discoveries. A selectedStatue that pointed at it then reads as null through selectedStatue.
     */
    public void rollbackPlacement(UUID id) {
        if (statues.remove(id) != null) {
            damagedStatues.remove(id);
            profiles.values().forEach(profile -> profile.discovered.remove(id));
            flush();
        }
    }

    /**
     * Returns only active statues at the exact position.
     */
    public Statue statueAt(String dimension, BlockPos pos) {
        for (Statue statue : statues.values()) {
            if (statue.active() && statue.dimension().equals(dimension)
                    && statue.pos().equals(pos)) {
                return statue;
            }
        }
        return null;
    }

    public Statue statue(UUID id) { return statues.get(id); }

    /**
     * Returns active statues in one dimension, filtered and sorted by the value m_123331_ gives
     * against center, nearest first.
     */
    public List<Statue> statuesNear(String dimension, BlockPos center, double maxDistanceSquared) {
        return statues.values().stream().filter(Statue::active)
                .filter(statue -> statue.dimension().equals(dimension))
                .filter(statue -> statue.pos().m_123331_(center) <= maxDistanceSquared)
                .sorted(Comparator.comparingDouble(statue -> statue.pos().m_123331_(center)))
                .toList();
    }

    /**
     * Returns false when the statue is missing, inactive or already discovered. It throws only
     * when a new discovery would exceed MAX_DISCOVERIES.
     */
    public boolean discover(UUID owner, UUID statueId) {
        Statue statue = statues.get(statueId);
        if (statue == null || !statue.active()) return false;
        Profile profile = profile(owner);
        if (profile.discovered.contains(statueId)) return false;
        if (profile.discovered.size() >= MAX_DISCOVERIES)
            throw new IllegalStateException("evbeza.travel.discovery_full");
        profile.discovered.add(statueId); flush();
        return true;
    }

    public Set<UUID> discoveredIds(UUID owner) { return Set.copyOf(profile(owner).discovered); }

    /**
     * Ids whose statue was removed, or is now inactive, are skipped. Sorting by x and then z gives
     * cycleStatue a stable order.
     */
    public List<Statue> discoveredStatues(UUID owner, String dimension) {
        Profile profile = profile(owner);
        return profile.discovered.stream().map(statues::get).filter(Objects::nonNull)
                .filter(Statue::active).filter(statue -> statue.dimension().equals(dimension))
                .sorted(Comparator.comparingInt((Statue statue) -> statue.pos().m_123341_())
                        .thenComparingInt(statue -> statue.pos().m_123343_()))
                .toList();
    }

    /**
     * Reads as null unless the stored choice is still active, in this dimension and discovered, so
     * a stale selection never needs clearing.
     */
    public Statue selectedStatue(UUID owner, String dimension) {
        Profile profile = profile(owner);
        if (profile.selectedStatue == null) return null;
        Statue statue = statues.get(profile.selectedStatue);
        return statue != null && statue.active() && statue.dimension().equals(dimension)
                && profile.discovered.contains(statue.id()) ? statue : null;
    }

    public void selectStatue(UUID owner, String dimension, UUID statueId) {
        Profile profile = profile(owner); Statue statue = statues.get(statueId);
        if (statue == null || !statue.active() || !statue.dimension().equals(dimension)
                || !profile.discovered.contains(statueId)) {
            throw new IllegalStateException("evbeza.runtime.error.destination_missing");
        }
        profile.selectedStatue = statueId; flush();
    }

    /**
     * Excludes the source statue. When the current selection is not among the choices, current
     * stays -1 and index 0 is chosen. With 3 choices and the selection at index 2, it wraps to
     * index 0.
     */
    public Statue cycleStatue(UUID owner, String dimension, UUID sourceId) {
        List<Statue> choices = discoveredStatues(owner, dimension).stream()
                .filter(statue -> !statue.id().equals(sourceId)).toList();
        if (choices.isEmpty()) throw new IllegalStateException("evbeza.runtime.error.destination_empty");
        Profile profile = profile(owner); int current = -1;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).id().equals(profile.selectedStatue)) current = i;
        }
        Statue next = choices.get((current + 1) % choices.size());
        profile.selectedStatue = next.id(); flush(); return next;
    }

    /**
     * Creates and stores an empty profile on first access, even for read-only calls. That profile
     * is written on the next save even if nothing flushes.
     */
    private Profile profile(UUID owner) { return profiles.computeIfAbsent(owner, key -> new Profile()); }

    /**
     * Calls m_77762_ and then, when get has attached a server, makes a further call through that
     * server's storage chain.
     */
    private void flush() {
        m_77762_();
        if (server != null) server.m_129783_().m_8895_().m_78151_();
    }
    /**
     * Rejects a null id or author, an unknown dimension, |x| or |z| above 29,999,000, and y
     * outside -63..315.
     */
    private static void validateStatue(Statue statue) {
        if (statue.id() == null || statue.author() == null
                || !PalTravelRules.DIMENSIONS.contains(statue.dimension())
                || Math.abs(statue.pos().m_123341_()) > 29_999_000
                || Math.abs(statue.pos().m_123343_()) > 29_999_000
                || statue.pos().m_123342_() < -63 || statue.pos().m_123342_() > 315) {
            throw new IllegalStateException("Invalid travel statue record");
        }
    }
    private static void validateProfile(Profile profile) {
        // remoteIndex must be in 0..4 and deckPage in 0..3. The icon and the list sizes are
        // checked against the same caps used at runtime.
        if (profile.remoteIndex < 0 || profile.remoteIndex >= 5
                || profile.deckPage < 0 || profile.deckPage >= 4
                || !MARKER_ICONS.contains(profile.newMarkerIcon)
                || profile.markers.size() > MAX_MARKERS
                || profile.deaths.size() > MAX_DEATHS
                || profile.retiredDeathBags.size() > MAX_DEATHS
                || profile.discovered.size() > MAX_DISCOVERIES) {
            throw new IllegalStateException("Invalid Pal tool profile");
        }
        Set<String> positions = new LinkedHashSet<>();
        for (Marker marker : profile.markers) {
            // Each marker name must be 1 to 32 characters. The dimension-plus-position string key
            // makes a second marker at the same spot a duplicate.
            if (marker.dimension().length() > 128 || marker.name().isEmpty()
                    || marker.name().length() > 32
                    || !MARKER_ICONS.contains(marker.icon())
                    || !positions.add(marker.dimension() + "@" + marker.pos())) {
                throw new IllegalStateException("Invalid or duplicate Atlas marker");
            }
        }
        Set<UUID> deathTokens = new LinkedHashSet<>();
        for (Death death : profile.deaths) {
            if (death.dimension().length() > 128 || death.tick() < 0) {
                throw new IllegalStateException("Invalid Atlas death marker");
            }
            // A null bagToken is allowed any number of times. Only non-null tokens must be unique.
            if (death.bagToken() != null && !deathTokens.add(death.bagToken())) {
                throw new IllegalStateException("Duplicate Atlas death receipt");
            }
        }
    }
}
