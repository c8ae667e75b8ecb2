/*
 * Builds a per-player HUD data record on the server and carries it across the network. capture
 * reads trainer, tool, base, farm, breeding and player-service data to work out the active pal's
 * stats, party neighbours, base worker needs, the looked-at base station, climate, sky and up to
 * eight map markers. write and read then encode and decode every field in one fixed order. On the
 * receiving side, the one piece of shared state is a static Consumer; it is a no-op until
 * installClientReceiver replaces it, and deliverToClient hands each decoded snapshot to it.
 */
package com.evbeza.common.hud;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.base.BaseStationKind;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.base.PalFarmService;
import com.evbeza.common.breeding.BreedingNests;
import com.evbeza.common.breeding.BreedingWorldData;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalCompassService;
import com.evbeza.common.content.PalToolData;
import com.evbeza.common.content.PartyRemoteItem;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalShieldService;
import com.evbeza.common.progression.PalProgression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bars use fixed scales. palHealth and trainerProgress are per-mille (0 to 1000). palFood, hunger,
 * energy and sanity are percentages, and palHealth also uses -1 to mean no value. baseMode is 0
 * for none, 1 production, 2 logging site, 3 feed box, 4 crop station and 5 farm plot.
 */
public record PalHudSnapshot(String species, String name, int level, int palHealth, int palFood, Component status,
                             int trainerLevel, int trainerProgress, int researchPoints, int stamina, int shield,
                             int shieldMax, boolean baseVisible, int workers, int hunger, int energy, int sanity,
                             int baseMode, Component baseTitle, Component baseStock, Component baseAction,
                             String previousSpecies, String nextSpecies, String elementPrimary, String elementSecondary,
                             String palHealthText,
                             String palFoodText, Component hint, String climate, String sky, boolean remoteCanCycle,
                             Component navigation,
                             List<Marker> markers) {
    /**
     * Shared cap: capture trims the sorted list to this size, and read rejects any larger count
     * before allocating.
     */
    private static final int MAX_MARKERS = 8;

    /**
     * When capture finds no active pal, the placeholder species starts with hidden and level stays
     * 0, so either test alone rules it out. An active pal whose species lacked the palforge:
     * prefix gets a blank species and is also treated as absent.
     */
    public boolean hasCompanion() {
        return level > 0 && !species.isBlank() && !species.startsWith("hidden");
    }

    public Component displayName() {
        return hasCompanion() ? PalDisplayNames.of(species, name) : tr("no_companion");
    }

    /**
     * Prefixes every HUD key with evbeza.hud., so callers pass only the suffix, such as
     * no_companion; args pass through unchanged.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("evbeza.hud." + key, args);
    }

    public record Marker(String kind, int x, int z, Component label) {
    }

    /**
     * The default lambda discards snapshots, so deliverToClient can be called before any receiver
     * is installed.
     */
    private static Consumer<PalHudSnapshot> clientReceiver = value -> {
    };

    /**
     * Replaces any earlier receiver; only the last one installed is called.
     */
    public static void installClientReceiver(Consumer<PalHudSnapshot> receiver) {
        clientReceiver = receiver;
    }

    public static void deliverToClient(PalHudSnapshot value) {
        clientReceiver.accept(value);
    }

    /**
     * Sections run in order because later ones reuse earlier results: the trainer record, the tool
     * data, the active pal and the base view.
     */
    public static PalHudSnapshot capture(ServerPlayer player) {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        int trainerLevel = trainer.level();
        // Progress toward the next level, in per-mille. It stays 1000 at level 80 and above, where
        // no next threshold is looked up. Example: thresholds 1000 and 2000 with 1500 xp give 500
        // * 1000 / 1000 = 500. The clamp keeps out-of-band xp within 0..1000, and equal thresholds
        // give 0 instead of a division by zero.
        int trainerProgress = 1000;
        if (trainerLevel < 80) {
            long start = PalProgression.trainerXpForLevel(trainerLevel);
            long end = PalProgression.trainerXpForLevel(trainerLevel + 1);
            trainerProgress = end > start ? (int) Math.max(0, Math.min(1000, (trainer.xp - start) * 1000 / (end - start))) : 0;
        }
        TrainerData.PalRecord active = null;
        var tools = PalToolData.get(player.m_20194_());
        int selectedIndex = -1;
        // With an empty party, active stays null. Otherwise the selection comes from the tool
        // data, and a pal reserved by death recovery is dropped, so the HUD shows the no-companion
        // state for it.
        if (!trainer.party.isEmpty()) {
            UUID selected = tools.selectedRemotePal(player.m_20148_(), trainer.party);
            selectedIndex = trainer.party.indexOf(selected);
            active = trainer.pals.get(selected);
            if (active != null && PalDeathRecovery.reserved(active)) {
                active = null;
            }
        }
        // Defaults for the no-active-pal case: the hidden prefixes keep hasCompanion false, and -1
        // marks health and food as absent.
        String species = "hidden", name = "", previous = "hiddenprev", next = "hiddennext", elementPrimary = "none", elementSecondary = "none", palHealthText = "HP -- / --", palFoodText = "--";
        Component status = tr("party_empty"), hint = tr("find_pal");
        int level = 0, palHealth = -1, palFood = -1;
        if (active != null) {
            species = active.species.startsWith("palforge:") ? active.species.substring("palforge:".length()) : "";
            name = active.name == null ? "" : active.name;
            level = active.level();
            // The state name is lowercased with Locale.ROOT so the translation key does not depend
            // on the default locale. The position shown is one-based, e.g. index 0 in a three-pal
            // party shows 1 of 3.
            status = tr("party_state", selectedIndex + 1, trainer.party.size(), tr("state." + active.state.name().toLowerCase(java.util.Locale.ROOT)));
            hint = tr("hint." + active.state.name().toLowerCase(java.util.Locale.ROOT));
            var elements = elements(species);
            elementPrimary = elements[0];
            elementSecondary = elements[1];
            // Neighbour portraits wrap around the party. With three pals and index 0, previous is
            // floorMod(-1, 3) = 2 and next is 1. A single-pal party keeps the hidden placeholders.
            if (trainer.party.size() > 1) {
                previous = portrait(trainer.pals.get(trainer.party.get(Math.floorMod(selectedIndex - 1, trainer.party.size()))));
                next = portrait(trainer.pals.get(trainer.party.get((selectedIndex + 1) % trainer.party.size())));
            }
            // The stored ratio is clamped to 0..1 and scaled to per-mille, e.g. 0.456 becomes 456.
            // This is replaced below when a matching live entity exists.
            palHealth = Math.round(Math.max(0f, Math.min(1f, active.healthRatio)) * 1000f);
            palFood = needPercent(active.hunger);
            // Estimated maximum: species base health, plus 5% per level above 1, plus up to 30% at
            // an IV of 100, times 1.2 for alpha, floored at 1. Example: base 100, level 11, IV 50
            // and alpha give 100 * 1.5 * 1.15 * 1.2 = 207.
            int maxHealth = Math.max(1, (int) Math.round(PalSpecies.get(species).baseHealth()
                    * (1.0 + 0.05 * (level - 1))
                    * (1.0 + 0.30 * active.hpIv / 100.0)
                    * (active.alpha ? 1.2 : 1.0)));
            int health = Math.round(maxHealth * active.healthRatio);
            // Live values win only when the entity found by entityId carries this record's pal id,
            // the same generation and this player as owner, so an entity from another generation
            // or owner is ignored. The entity's maximum is floored at 1 before dividing, to avoid
            // dividing by zero.
            if (active.entityId != null && player.m_284548_().m_8791_(active.entityId) instanceof PalEntity pal
                    && pal.getPalId() != null && pal.getPalId().equals(active.id)
                    && pal.getPalGeneration() == active.generation && player.m_20148_().equals(pal.getOwnerUUID())) {
                palHealth = Math.round(pal.m_21223_() / Math.max(1f, pal.m_21233_()) * 1000f);
                health = Math.round(pal.m_21223_());
                maxHealth = Math.round(pal.m_21233_());
            }
            palHealthText = health + " / " + maxHealth + " HP";
            // Food text is built from the pal's own hunger; the base section below may change
            // palFood but does not rebuild this text.
            palFoodText = palFood < 0 ? "--" : (palFood + " / 100");
        }
        PalBaseService.BaseView base = PalBaseService.get(player);
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        String climate = climate(player);
        // Cycling needs at least two party members and a held stack, from m_21205_, whose item is
        // a PartyRemoteItem.
        boolean remoteCanCycle = trainer.party.size() > 1 && player.m_21205_().m_41720_() instanceof PartyRemoteItem;
        // Only in the Level.f_46428_ dimension: the value from m_46468_ is reduced modulo 24000,
        // and remainders below 13000 or from 23000 up read as sun. Example: 30000 gives 6000,
        // which is sun; 14000 gives moon. Every other dimension reports none.
        String sky = player.m_9236_().m_46472_().equals(Level.f_46428_)
                ? ((Math.floorMod(player.m_9236_().m_46468_(), 24_000L) < 13_000
                || Math.floorMod(player.m_9236_().m_46468_(), 24_000L) >= 23_000) ? "sun" : "moon")
                : "none";
        // Visible only in the base's dimension and inside a 48-by-48 square centred on the base
        // origin, on the same axes as the marker x and z. The lower bound is inclusive and the
        // upper exclusive: with origin x 100, x 76 is inside and x 124 is not.
        boolean baseVisible = base != null && base.dimension().toString().equals(dimension)
                && player.m_146903_() >= base.origin().m_123341_() - 24
                && player.m_146903_() < base.origin().m_123341_() + 24
                && player.m_146907_() >= base.origin().m_123343_() - 24
                && player.m_146907_() < base.origin().m_123343_() + 24;
        int workers = baseVisible ? base.workers() : 0;
        int hunger = -1;
        int energy = -1;
        int sanity = -1;
        int baseMode = 0;
        Component baseTitle = tr("base");
        Component baseStock = Component.m_237119_();
        Component baseAction = tr("unassigned");
        if (baseVisible) {
            // Only the first worker's role sets the action. The listed roles map to their own key,
            // the three crop roles share the crops key, and any other role falls back to idle.
            if (!base.workerDetails().isEmpty()) {
                var primary = base.workerDetails().get(0);
                baseAction = tr("work." + switch (primary.role()) {
                    case "mining", "lumbering", "transporting", "handiwork", "kindling", "medicine", "generating_electricity" -> primary.role();
                    case "planting", "watering", "gathering" -> "crops";
                    default -> "idle";
                });
            }
            // Each need is averaged over all workers and converted to percent. The list is
            // non-empty here, so the -1 fallback is not reached. If the active pal is not among
            // the workers, palFood becomes -1.
            if (!base.workerDetails().isEmpty()) {
                hunger = needPercent(base.workerDetails().stream().mapToDouble(PalBaseService.WorkerView::hunger).average().orElse(-1));
                energy = needPercent(base.workerDetails().stream().mapToDouble(PalBaseService.WorkerView::energy).average().orElse(-1));
                sanity = needPercent(base.workerDetails().stream().mapToDouble(PalBaseService.WorkerView::sanity).average().orElse(-1));
                if (active != null) {
                    UUID activeId = active.id;
                    palFood = base.workerDetails().stream().filter(worker -> worker.palId().equals(activeId))
                            .findFirst().map(worker -> needPercent(worker.hunger())).orElse(-1);
                }
            }
            // Station details replace the defaults only when the looked-at block entity is a
            // BaseStructureBlockEntity owned by this player and a station matches its id, kind and
            // origin. The loop stops at the first match even when that station's kind fits none of
            // the three branches.
            var look = player.m_19907_(6.0, 0.0F, false);
            if (look instanceof BlockHitResult block
                    && player.m_284548_().m_7702_(block.m_82425_()) instanceof BaseStructureBlockEntity member
                    && player.m_20148_().equals(member.owner())) {
                for (var station : base.stations()) {
                    if (station.id().equals(member.structureId()) && station.kind().equals(member.kind())
                            && station.position().equals(member.origin())) {
                        var kind = BaseStationKind.byId(station.kind());
                        if (kind != null && kind.category() == BaseStationKind.Category.PRODUCTION) {
                            // logging_site is the one production kind given mode 2; every other
                            // production kind is mode 1.
                            baseMode = station.kind().equals("logging_site") ? 2 : 1;
                            baseTitle = Component.m_237115_("block.palforge." + station.kind());
                            baseStock = tr("stock_count", station.stock(), station.capacity());
                            baseAction = tr("station_actions");
                        } else if (station.kind().equals("feed_box")) {
                            baseMode = 3;
                            baseTitle = Component.m_237115_("block.palforge.feed_box");
                            baseStock = tr("food_count", station.stock());
                            baseAction = tr("feed_actions");
                        } else if (station.kind().endsWith("_crop")) {
                            baseMode = 4;
                            baseTitle = Component.m_237115_("block.palforge." + station.kind());
                            baseStock = tr("harvest_count", station.stock(), station.capacity());
                            baseAction = tr("crop_actions");
                        }
                        break;
                    }
                }
                // Checked after the station loop, so a farm plot overrides any station mode, but
                // only if the farm sits at the member's origin. States other than placing,
                // removing and damaged show the seed, ready and worker counts.
                if (member.kind().startsWith("farm_plot_")) {
                    var farm = PalFarmService.get(player, member.structureId());
                    if (farm != null && farm.position().equals(member.origin())) {
                        baseMode = 5;
                        baseTitle = Component.m_237115_("block.palforge.farm_plot_" + farm.crop());
                        baseStock = tr("harvest_count", farm.stock(), farm.capacity());
                        baseAction = switch (farm.state()) {
                            case "placing" -> tr("farm.placing");
                            case "removing" -> tr("farm.removing");
                            case "damaged" -> tr("farm.damaged");
                            default -> tr("farm.status", farm.seeds(), farm.ready(), farm.workers().size());
                        };
                    }
                }
            }
        }
        // Markers come from saved targets, the last entry in the death list, the palbox in this
        // dimension at any distance, discovered statues and the nearest nest.
        List<Marker> markers = new ArrayList<>();
        for (var marker : tools.markers(player.m_20148_(), dimension)) {
            markers.add(new Marker("target", marker.pos().m_123341_(), marker.pos().m_123343_(),
                    Component.m_237113_(marker.name())));
        }
        var deaths = tools.deaths(player.m_20148_(), dimension);
        if (!deaths.isEmpty()) {
            BlockPos death = deaths.get(deaths.size() - 1).pos();
            markers.add(new Marker("death", death.m_123341_(), death.m_123343_(), tr("death")));
        }
        if (base != null && base.dimension().toString().equals(dimension)) {
            markers.add(new Marker("base", base.origin().m_123341_(), base.origin().m_123343_(),
                    tr("palbox")));
        }
        for (var statue : tools.discoveredStatues(player.m_20148_(), dimension)) {
            markers.add(new Marker("statue", statue.pos().m_123341_(), statue.pos().m_123343_(),
                    tr("statue")));
        }
        var nearestNest = BreedingNests.nearest(player);
        if (nearestNest.isPresent()) {
            BreedingWorldData.Nest nest = nearestNest.get();
            markers.add(new Marker("nest", nest.pos().m_123341_(), nest.pos().m_123343_(),
                    Component.m_237115_("block.palforge." + nest.egg() + "_egg_nest")));
        }
        // Death markers sort first and the rest by Manhattan distance from the player; a marker at
        // (10, -5) seen from (0, 0) scores 15. Because trimming happens after sorting, the death
        // marker and the nearest others survive.
        markers.sort(Comparator
                .comparingInt((Marker marker) -> marker.kind().equals("death") ? 0 : 1)
                .thenComparingInt(marker -> Math.abs(marker.x - player.m_146903_()) + Math.abs(marker.z - player.m_146907_())));
        if (markers.size() > MAX_MARKERS) markers = new ArrayList<>(markers.subList(0, MAX_MARKERS));
        // Research points are clamped to Integer.MAX_VALUE before the int cast, so a large total
        // cannot wrap negative. The shield values are rounded, and the markers are copied into an
        // unmodifiable list.
        return new PalHudSnapshot(species, name, level, palHealth, palFood, status,
                trainerLevel, trainerProgress, (int) Math.min(Integer.MAX_VALUE, trainer.researchPoints),
                PalDodgeService.stamina(player), Math.round(PalShieldService.charge(player)),
                Math.round(PalShieldService.capacity(player)), baseVisible, workers, hunger, energy, sanity,
                baseMode, baseTitle, baseStock, baseAction, previous, next, elementPrimary, elementSecondary,
                palHealthText, palFoodText, hint, climate, sky, remoteCanCycle,
                PalCompassService.guide(player), List.copyOf(markers));
    }

    /**
     * Dimension f_46429_ is hot, and any dimension other than f_46428_ is unknown. In f_46428_,
     * only biome ids in the minecraft namespace are matched, by substring, in this order: cold,
     * then hot, then mild. So snowy_taiga contains snow and is cold even though taiga is on the
     * mild list.
     */
    private static String climate(ServerPlayer player) {
        if (player.m_9236_().m_46472_().equals(Level.f_46429_)) return "hot";
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return "unknown";
        String biome = player.m_284548_().m_204166_(player.m_20183_()).m_203543_()
                .map(key -> key.m_135782_().toString()).orElse("");
        if (!biome.startsWith("minecraft:")) return "unknown";
        String id = biome.substring("minecraft:".length());
        if (containsAny(id, "snow", "frozen", "ice", "cold", "jagged_peaks")) return "cold";
        if (containsAny(id, "desert", "badlands", "mesa", "savanna")) return "hot";
        if (containsAny(id, "plains", "forest", "taiga", "river", "ocean", "beach", "swamp",
                "jungle", "meadow", "grove", "cherry", "caves", "mushroom", "deep_dark", "mountain"))
            return "mild";
        return "unknown";
    }

    private static boolean containsAny(String id, String... parts) {
        for (String part : parts) if (id.contains(part)) return true;
        return false;
    }

    /**
     * Both null records and species without the palforge: prefix give unknown.
     */
    private static String portrait(TrainerData.PalRecord pal) {
        return pal != null && pal.species.startsWith("palforge:")
                ? pal.species.substring("palforge:".length()) : "unknown";
    }

    /**
     * Fixed element pairs keyed by the stripped species id; unlisted ids, the empty string
     * included, get none for both.
     */
    private static String[] elements(String species) {
        return switch (species) {
            case "cattiva", "lamball", "chikipi", "eikthyrdeer", "vixy", "ribunny" ->
                    new String[]{"neutral", "none"};
            case "eikthyrdeer_terra", "anubis" -> new String[]{"ground", "none"};
            case "lifmunk", "ribunny_botan" -> new String[]{"grass", "none"};
            case "jetragon", "elphidran" -> new String[]{"dragon", "none"};
            case "elphidran_aqua" -> new String[]{"dragon", "water"};
            case "gumoss" -> new String[]{"grass", "ground"};
            case "sekhmet" -> new String[]{"ground", "none"};
            case "fuack" -> new String[]{"water", "none"};
            case "fuack_ignis" -> new String[]{"water", "fire"};
            case "sparkit" -> new String[]{"electric", "none"};
            case "mossanda" -> new String[]{"grass", "none"};
            case "mossanda_lux" -> new String[]{"electric", "none"};
            case "katress" -> new String[]{"dark", "none"};
            case "katress_ignis" -> new String[]{"dark", "fire"};
            case "depresso" -> new String[]{"dark", "none"};
            case "polapup" -> new String[]{"ice", "water"};
            case "polapup_terra" -> new String[]{"ice", "ground"};
            case "relaxaurus" -> new String[]{"dragon", "water"};
            case "relaxaurus_lux" -> new String[]{"dragon", "electric"};
            case "chillet" -> new String[]{"ice", "dragon"};
            default -> new String[]{"none", "none"};
        };
    }

    /**
     * Rounds and clamps to 0..100, while NaN, infinities and negatives map to -1, the no-value
     * marker. Example: 37.6 gives 38 and 150 gives 100.
     */
    private static int needPercent(double value) {
        return Double.isFinite(value) && value >= 0 ? (int) Math.round(Math.max(0, Math.min(100, value))) : -1;
    }

    /**
     * Field order and string length limits must match read exactly, since the stream carries no
     * field tags. Any new record component must be added to both methods in the same place.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(species, 32);
        buf.m_130072_(name, 64);
        buf.m_130130_(level);
        buf.m_130130_(palHealth);
        buf.m_130130_(palFood);
        buf.m_130083_(status);
        buf.m_130130_(trainerLevel);
        buf.m_130130_(trainerProgress);
        buf.m_130130_(researchPoints);
        buf.m_130130_(stamina);
        buf.m_130130_(shield);
        buf.m_130130_(shieldMax);
        buf.writeBoolean(baseVisible);
        buf.m_130130_(workers);
        buf.m_130130_(hunger);
        buf.m_130130_(energy);
        buf.m_130130_(sanity);
        buf.m_130130_(baseMode);
        buf.m_130083_(baseTitle);
        buf.m_130083_(baseStock);
        buf.m_130083_(baseAction);
        buf.m_130072_(previousSpecies, 24);
        buf.m_130072_(nextSpecies, 24);
        buf.m_130072_(elementPrimary, 12);
        buf.m_130072_(elementSecondary, 12);
        buf.m_130072_(palHealthText, 24);
        buf.m_130072_(palFoodText, 12);
        buf.m_130083_(hint);
        buf.m_130072_(climate, 8);
        buf.m_130072_(sky, 8);
        buf.writeBoolean(remoteCanCycle);
        buf.m_130083_(navigation);
        buf.m_130130_(markers.size());
        for (Marker marker : markers) {
            buf.m_130072_(marker.kind, 12);
            // Coordinates use the fixed four-byte writeInt, unlike the other integers, and read
            // uses readInt for them.
            buf.writeInt(marker.x);
            buf.writeInt(marker.z);
            buf.m_130083_(marker.label);
        }
    }

    /**
     * Mirrors write field by field, with the same length limits.
     */
    public static PalHudSnapshot read(FriendlyByteBuf buf) {
        String species = buf.m_130136_(32);
        String name = buf.m_130136_(64);
        int level = buf.m_130242_();
        int palHealth = buf.m_130242_();
        int palFood = buf.m_130242_();
        Component status = buf.m_130238_();
        int trainerLevel = buf.m_130242_();
        int trainerProgress = buf.m_130242_();
        int researchPoints = buf.m_130242_();
        int stamina = buf.m_130242_();
        int shield = buf.m_130242_();
        int shieldMax = buf.m_130242_();
        boolean baseVisible = buf.readBoolean();
        int workers = buf.m_130242_();
        int hunger = buf.m_130242_();
        int energy = buf.m_130242_();
        int sanity = buf.m_130242_();
        int baseMode = buf.m_130242_();
        Component baseTitle = buf.m_130238_();
        Component baseStock = buf.m_130238_();
        Component baseAction = buf.m_130238_();
        String previousSpecies = buf.m_130136_(24);
        String nextSpecies = buf.m_130136_(24);
        String elementPrimary = buf.m_130136_(12);
        String elementSecondary = buf.m_130136_(12);
        String palHealthText = buf.m_130136_(24);
        String palFoodText = buf.m_130136_(12);
        Component hint = buf.m_130238_();
        String climate = buf.m_130136_(8);
        String sky = buf.m_130136_(8);
        boolean remoteCanCycle = buf.readBoolean();
        Component navigation = buf.m_130238_();
        int count = buf.m_130242_();
        // Negative or oversized counts are rejected before the list is allocated, matching the
        // limit capture trims to.
        if (count < 0 || count > MAX_MARKERS) throw new IllegalArgumentException("Invalid HUD marker count");
        List<Marker> markers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            markers.add(new Marker(buf.m_130136_(12), buf.readInt(), buf.readInt(), buf.m_130238_()));
        }
        return new PalHudSnapshot(species, name, level, palHealth, palFood, status,
                trainerLevel, trainerProgress, researchPoints, stamina, shield, shieldMax,
                baseVisible, workers, hunger, energy, sanity, baseMode, baseTitle, baseStock, baseAction,
                previousSpecies, nextSpecies, elementPrimary, elementSecondary, palHealthText, palFoodText, hint, climate, sky, remoteCanCycle, navigation,
                List.copyOf(markers));
    }
}
