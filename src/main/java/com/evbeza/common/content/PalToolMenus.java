/*
 * Builds the server-side chest-style screens of the pal tool: the Paldeck grid and its species
 * pages, combat orders, care and capture upgrades, a pal's detail and skill pages, the team, and
 * the palbox storage. Each open method reads a snapshot from TrainerData and related stores, fills
 * a fresh View (a 54-slot container whose stacks carry an EvbezaUi tag for the client), registers
 * click callbacks, and hands it to show, which opens a PalToolMenu. Callbacks apply their change
 * right away, then reopen a screen through next, which defers to the server thread and drops the
 * reopen if the player died, changed dimension, switched hotbar slot or swapped the item. Actions
 * that write data re-read live records and pass revisions or generations, so a screen built from
 * an older snapshot is rejected rather than applied.
 */
package com.evbeza.common.content;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.base.BaseWorkSuitability;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.breeding.BreedingWorldData;
import com.evbeza.common.breeding.PalGrowth;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalDisplayNames;
import com.evbeza.common.collection.PalRecoveryJournal;
import com.evbeza.common.collection.PalStorageRules;
import com.evbeza.common.collection.PalStorageService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.combat.PalCombatMode;
import com.evbeza.common.combat.PalCombatOrders;
import com.evbeza.common.combat.PalSkillService;
import com.evbeza.common.combat.PalSkills;
import com.evbeza.common.merchant.MerchantData;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.partner.RosterPartnerData;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.progression.PalProgression;
import com.evbeza.common.progression.PalStats;
import com.evbeza.common.progression.PalTrainerAttributeRules;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PalToolMenus {
    /**
     * Number of storage cells on one palbox page: a layout cell index divided by 40 gives its page
     * and the remainder its position, so cell 87 sits on page 2 at position 7.
     */
    private static final int STORAGE_PAGE_SIZE = 40;
    private static final int STATUE_PAGE_SIZE = 8;

    private PalToolMenus() {
    }

    /**
     * One screen under construction. display holds the shown stacks, actions maps a container slot
     * to its click callback, buttonActions maps a menu button id (not tied to a slot) to its
     * callback, and trainerLevel caps the level used for stat numbers. Every open method builds a
     * new View and show passes these same map objects to PalToolMenu, so a View is never reused
     * between screens.
     */
    private static final class View {
        final SimpleContainer display = new SimpleContainer(54);
        final Map<Integer, BiConsumer<ServerPlayer, Integer>> actions = new HashMap<>();
        final Map<Integer, BiConsumer<ServerPlayer, Integer>> buttonActions = new HashMap<>();
        final int trainerLevel;

        View() {
            // Uses the top level 80, so the cap in palInfo has no effect for pals at level 80 or
            // below.
            this(80);
        }

        View(int trainerLevel) {
            // Clamps into 1..80: View(0) stores 1 and View(120) stores 80.
            this.trainerLevel = Math.max(1, Math.min(80, trainerLevel));
        }

        /**
         * Registers a callback for a menu button id. A null action is skipped so a control can be
         * left inert, and a second registration for the same id replaces the first, because the
         * map keeps one callback per key.
         */
        void menuButton(int id, BiConsumer<ServerPlayer, Integer> action) {
            if (action != null) {
                buttonActions.put(id, action);
            }
        }

        /**
         * Puts a new stack in the slot, replacing whatever stack was there, and flags it
         * actionable only when a callback is given. A null action registers nothing, so a slot
         * with no callback stays display-only; it also leaves in place any callback stored earlier
         * for that slot.
         */
        void button(int slot, Item icon, String title, BiConsumer<ServerPlayer, Integer> action, String... lore) {
            display.m_6836_(slot, PalMenuItems.button(
                    icon,
                    title,
                    action != null,
                    lore));
            if (action != null) {
                actions.put(slot, action);
            }
        }

        /**
         * Same as the String overload, but the title and lore are translatable components built by
         * translatedDisplay.
         */
        void button(int slot, Item icon, Component title, BiConsumer<ServerPlayer, Integer> action, Component... lore) {
            display.m_6836_(slot, translatedDisplay(icon, title, action != null, lore));
            if (action != null) {
                actions.put(slot, action);
            }
        }

        /**
         * Tags the stack already in the slot with a client icon path, so it must run after button
         * or pal has filled that slot; on an emptied slot the tag would land on a stack that is
         * not shown.
         */
        void art(int slot, String path) {
            display.m_8020_(slot).m_41698_("EvbezaUi").m_128359_("icon", path);
        }

        /**
         * Marks the slot's stack as the highlighted choice for the client, again on whatever stack
         * the slot already holds.
         */
        void selected(int slot, boolean selected) {
            display.m_8020_(slot).m_41698_("EvbezaUi").m_128379_("selected", selected);
        }

        void pal(int slot, TrainerData.PalRecord pal, BiConsumer<ServerPlayer, Integer> action) {
            // Title shows name and level; lore shows state and health as a rounded percentage, so
            // a healthRatio of 0.734 shows 73. palInfo then adds the full data tag to the same
            // stack.
            button(
                    slot,
                    palIcon(pal.species),
                    text("pal_level", palName(pal), pal.level()),
                    action,
                    text("state", palState(pal)),
                    text("health", Math.round(pal.healthRatio * 100.0F)));

            palInfo(slot, pal);
        }

        /**
         * Writes everything the client shows for one pal into the slot's EvbezaUi tag. The
         * species id is assumed to start with "palforge:", because the prefix is cut without
         * checking it.
         */
        void palInfo(int slot, TrainerData.PalRecord pal) {
            CompoundTag tag = display.m_8020_(slot).m_41698_("EvbezaUi");
            tag.m_128362_("palId", pal.id);
            tag.m_128359_("species", pal.species.substring("palforge:".length()));
            tag.m_128359_("name", pal.name);
            tag.m_128359_("state", pal.state.name());
            tag.m_128405_("level", pal.level());
            // Stats use the lower of the pal's and trainer's level: a level 50 pal under a level
            // 30 trainer is computed as level 30, while the tag still reports level 50.
            int effectiveLevel = Math.min(pal.level(), trainerLevel);
            tag.m_128405_("effectiveLevel", effectiveLevel);
            tag.m_128379_("maxLevel", pal.level() == 80);
            tag.m_128405_("health", Math.round(pal.healthRatio * 100.0F));
            tag.m_128405_("hpIv", pal.hpIv);
            tag.m_128405_("attackIv", pal.attackIv);
            tag.m_128405_("defenseIv", pal.defenseIv);
            int affection = PalTrainerAttributes.affection(pal);
            tag.m_128405_("affection", affection);
            tag.m_128347_("growth", PalGrowth.value(pal));
            tag.m_128405_("hunger", (int) Math.round(pal.hunger));
            tag.m_128405_("energy", (int) Math.round(pal.energy));
            tag.m_128405_("sanity", (int) Math.round(pal.sanity));
            tag.m_128379_("deathReserved", PalDeathRecovery.reserved(pal));
            // XP progress runs from this level's threshold to the next one's. At level 80 both
            // bounds are equal, so the percent is fixed at 100 below instead of dividing by zero.
            long minXp = PalProgression.palXpForLevel(pal.level());
            long maxXp = pal.level() < 80 ? PalProgression.palXpForLevel(pal.level() + 1) : minXp;
            // Example: if palXpForLevel gives 1000 and 1500 and the pal has 1250 XP, (250 * 100) /
            // 500 = 50. Values outside the band are clamped to 0 and 100.
            tag.m_128405_("xpPercent", maxXp <= minXp
                    ? 100
                    : (int) Math.max(0L, Math.min(100L, (pal.xp - minXp) * 100L / (maxXp - minXp))));
            String species = pal.species.substring("palforge:".length());
            // The species stat times the bond multiplier from affection, formatted with two
            // decimals as ×1.25; Locale.ROOT keeps a dot as the decimal separator whatever the
            // server locale is.
            tag.m_128359_("attack", String.format(
                    Locale.ROOT,
                    "×%.2f",
                    PalStats.attack(species, effectiveLevel, pal.attackIv)
                            * PalTrainerAttributeRules.bondAttack(affection)));
            tag.m_128359_("defense", String.format(
                    Locale.ROOT,
                    "×%.2f",
                    PalStats.defense(species, effectiveLevel, pal.defenseIv)
                            * PalTrainerAttributeRules.bondDefense(affection)));
            // Only jobs where the species has a suitability above zero are listed, in this fixed
            // order, each as a job name with its level.
            ListTag work = new ListTag();
            for (String job : List.of(
                    "handiwork", "mining", "lumbering", "transporting", "planting",
                    "gathering", "watering", "kindling", "generating_electricity", "medicine", "cooling",
                    "farming")) {
                int level = BaseWorkSuitability.level(species, job);
                if (level > 0) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("job", job);
                    entry.m_128405_("level", level);
                    work.add(entry);
                }
            }
            tag.m_128365_("work", work);
        }
    }

    private static ItemStack icon(Item item, String title, String... lore) {
        return PalMenuItems.display(item, title, lore);
    }

    private static Component text(String key, Object... arguments) {
        // Keys are prefixed with evbeza.collection.ui. and the arguments are filled into the
        // translation when the text is rendered.
        return Component.m_237110_("evbeza.collection.ui." + key, arguments);
    }

    private static Item palIcon(String speciesId) {
        // Accepts ids with or without the palforge namespace and looks up the item
        // palforge:<local>_spawn_egg, so palforge:foo and foo both map to palforge:foo_spawn_egg;
        // a species with no such item gets the fixed fallback item.
        String local = speciesId.startsWith("palforge:") ? speciesId.substring(9) : speciesId;
        return BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation("palforge", local + "_spawn_egg"))
                .orElse(Items.f_42656_);
    }

    private static Item markerIcon(String icon) {
        // Any name not listed here, unknown ones included, takes the default item.
        return switch (icon) {
            case "home" -> Items.f_42570_;
            case "chest" -> Items.f_42009_;
            case "star" -> Items.f_42686_;
            case "diamond" -> Items.f_42415_;
            case "heart" -> Items.f_42497_;
            default -> Items.f_42727_;
        };
    }

    private static void show(ServerPlayer player, InteractionHand hand, String title, View view) {
        // The provider captures the view's display and both action maps and passes them, with the
        // player and hand, to PalToolMenu; opening it replaces whatever container the player had
        // open. The title is a literal string in this overload.
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) -> new PalToolMenu(
                id,
                inventory,
                view.display,
                view.actions,
                view.buttonActions,
                player,
                hand), Component.m_237113_(title)));
    }

    private static void show(ServerPlayer player, InteractionHand hand, Component title, View view) {
        // Same as the overload above, but with a title component that may be translated.
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) -> new PalToolMenu(
                id,
                inventory,
                view.display,
                view.actions,
                view.buttonActions,
                player,
                hand), title));
    }

    /**
     * Builds a display stack: hover name from the title, the EvbezaUi action flag, and lore lines
     * stored as JSON text strings in the display Lore list, the form item lore uses. With no lore
     * lines the Lore list is not written.
     */
    private static ItemStack translatedDisplay(Item icon, Component title, boolean actionable, Component... lore) {
        var stack = new ItemStack(icon);
        stack.m_41714_(title);
        stack.m_41698_("EvbezaUi").m_128379_("action", actionable);
        if (lore.length > 0) {
            var lines = new ListTag();
            for (Component line : lore) {
                lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
            }
            stack.m_41698_("display").m_128365_("Lore", lines);
        }
        return stack;
    }

    private static Component deckText(String key, Object... arguments) {
        // Keys are prefixed with evbeza.paldeck.ui., separate from the collection keys used by
        // text.
        return Component.m_237110_("evbeza.paldeck.ui." + key, arguments);
    }

    /**
     * Reopening a screen after a click goes through here. The dimension and selected hotbar slot
     * are captured now, and the action runs later on the server thread only if the player is
     * alive, in the same dimension, still on that hotbar slot when using the main hand, and still
     * holding the item the screen was opened with. Otherwise it is dropped silently.
     */
    private static void next(ServerPlayer player, InteractionHand hand, Item openingItem, Runnable action) {
        String dimension = PalToolTravel.dimension(player.m_284548_());
        int hotbarSlot = player.m_150109_().f_35977_;
        player.m_20194_().execute(() -> {
            if (!player.m_6084_() || !PalToolTravel.dimension(player.m_284548_()).equals(dimension)
                    || (hand == InteractionHand.MAIN_HAND && player.m_150109_().f_35977_ != hotbarSlot)) {
                return;
            }
            // A screen opened with an empty hand records the item an empty stack reports; it is
            // matched by checking that the hand is still empty, not by comparing items.
            boolean sameOpening = openingItem == Items.f_41852_
                    ? player.m_21120_(hand).m_41619_()
                    : player.m_21120_(hand).m_150930_(openingItem);
            if (sameOpening) {
                try {
                    action.run();
                } catch (RuntimeException failure) {
                    PalToolTravel.tell(player, failure.getMessage() == null
                            ? "evbeza.collection.ui.action_unavailable"
                            : failure.getMessage());
                }
            }
        });
    }

    public static void openDeck(ServerPlayer player, InteractionHand hand) {
        // Reads one snapshot of the trainer; every count and entry on the deck is built from it.
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        // The aimed target is taken when the deck opens and passed to the orders screen, so the
        // orders page acts on the target aimed at this moment.
        var marked = PalCombatOrders.aimed(player);
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        // Counts entries that have an implemented species with at least one capture. Entries
        // without a species never count, while the total shown is the size of PalSpecies.ALL.
        long registered = PaldeckData.INSTANCE.entries().stream()
                .filter(entry -> entry.species() != null
                        && trainer.counts.getOrDefault(entry.species().id(), 0) > 0)
                .count();

        view.button(0, Items.f_42516_, deckText("orders"),
                (server, button) -> next(server, hand, opening, () -> openCombatOrders(server, hand, marked)));
        view.art(0, "item/mega_shield");
        view.button(8, Items.f_42516_, Component.m_237115_("evbeza.trainer.title"),
                (server, button) -> next(server, hand, opening, () -> PalFeatureMenus.attributes(server, hand)));
        view.art(8, "item/paldeck");
        view.button(4, Items.f_42517_, deckText("registered",
                        registered, PalSpecies.ALL.size()),
                null);
        // Every deck entry is saved as a full stack into slot 4's tag as deckEntries; the client
        // draws the grid from this list, and the cells below resolve clicks by index.
        ListTag entries = new ListTag();
        for (PaldeckData.Entry entry : PaldeckData.INSTANCE.entries()) {
            entries.add(deckEntry(trainer, entry).m_41739_(new CompoundTag()));
        }
        view.display.m_8020_(4).m_41698_("EvbezaUi").m_128365_("deckEntries", entries);
        // The client picks a bank first; cell clicks are resolved against the last chosen bank.
        int[] selectedBank = {0};
        for (int bankIndex = 0; bankIndex < PaldeckProtocol.BANKS; bankIndex++) {
            int bank = bankIndex;
            view.menuButton(PaldeckProtocol.BANK + bankIndex, (server, button) -> selectedBank[0] = bank);
        }
        // Each visible cell button maps through PaldeckProtocol.resolve with the last chosen bank
        // and the entry count; a negative result means no entry, and the click does nothing.
        for (int visibleSlot = 0; visibleSlot < PaldeckProtocol.CELLS; visibleSlot++) {
            int cell = visibleSlot;
            view.menuButton(PaldeckProtocol.CELL + visibleSlot, (server, button) -> {
                int index = PaldeckProtocol.resolve(selectedBank[0], cell, PaldeckData.INSTANCE.entries().size());
                if (index >= 0) {
                    next(server, hand, opening, () -> openDeckEntry(server, hand, index, "params", 0));
                }
            });
        }
        view.button(45, Items.f_42522_, deckText("team"),
                (server, button) -> next(server, hand, opening, () -> openTeam(server, hand)));
        // Palbox access is checked once when the deck opens; without it the care and storage
        // buttons get no action and show the near_palbox hint. The target screens check access
        // again, because they are only opened later.
        boolean nearPalbox = PalBaseService.canAccessPalbox(player);
        view.button(49, Items.f_42612_, deckText("care"),
                nearPalbox ? (server, button) -> next(server, hand, opening, () -> openCare(server, hand)) : null,
                deckText(nearPalbox ? "care_hint" : "near_palbox"));
        view.button(53, Items.f_42009_, text("palbox"),
                nearPalbox ? (server, button) -> next(
                        server,
                        hand,
                        opening,
                        () -> openStorage(server, hand, 0)) : null,
                deckText(nearPalbox ? "storage_hint" : "near_palbox"));
        show(player, hand, PalMenuTitles.title("deck", Component.m_237113_("Paldeck")), view);
    }

    /**
     * Builds the stack for one deck entry. Unregistered entries (no captures or no implemented
     * species) show "?" and a silhouette instead of the species key, and implemented says whether
     * a species exists at all.
     */
    private static ItemStack deckEntry(TrainerData.Trainer trainer, PaldeckData.Entry entry) {
        PaldeckData.Species species = entry.species();
        int captures = species == null ? 0 : trainer.counts.getOrDefault(species.id(), 0);
        Component name = captures > 0
                ? Component.m_237115_("entity.palforge." + PaldeckData.local(species.id()))
                : Component.m_237113_("?");
        var stack = translatedDisplay(
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", "paldeck")),
                name,
                true);
        CompoundTag data = stack.m_41698_("EvbezaUi");
        data.m_128405_("deckIndex", entry.index());
        data.m_128359_("number", entry.number());
        data.m_128379_("implemented", species != null);
        data.m_128379_("registered", captures > 0);
        data.m_128405_("captures", captures);
        if (captures > 0) {
            data.m_128359_("deckSpecies", PaldeckData.local(species.id()));
        } else {
            data.m_128359_("silhouette", PaldeckData.silhouette(entry));
        }
        return stack;
    }

    public static void openCombatOrders(ServerPlayer player, InteractionHand hand) {
        // Public entry point that aims now; the private overload reuses a target captured earlier.
        openCombatOrders(player, hand, PalCombatOrders.aimed(player));
    }

    private static void openCombatOrders(
            ServerPlayer player,
            InteractionHand hand,
            PalCombatOrders.TargetSnapshot marked) {
        PalCombatMode mode = PalCombatOrders.preference(player);
        int available = PalCombatOrders.companions(player).size();
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        view.button(4, Items.f_42516_, text("orders"), null,
                text("available_mode", available, text("mode." + mode.id())),
                text("modes_short"),
                text("modes_help"),
                text("passive_help"));
        view.art(4, "item/paldeck");
        // Three modes in fixed order, drawn at slots 19, 22 and 25 (19 + index * 3) with the
        // matching icons below by index.
        PalCombatMode[] modes = {
                PalCombatMode.DEFEND, PalCombatMode.AGGRESSIVE, PalCombatMode.PASSIVE
        };
        String[] icons = {"item/mega_shield", "gui/menus/combat_target", "item/party_remote"};
        for (int index = 0; index < modes.length; index++) {
            PalCombatMode candidate = modes[index];
            int slot = 19 + index * 3;
            view.button(slot, Items.f_42516_,
                    mode == candidate
                            ? text("active_mode", text("mode." + candidate.id()))
                            : text("mode." + candidate.id()),
                    (server, button) -> {
                        // The mode is set as soon as the click arrives; only the reopen of this
                        // screen goes through next.
                        PalCombatOrders.setMode(server, candidate);
                        next(server, hand, opening,
                                () -> openCombatOrders(server, hand, marked));
                    },
                    text("mode_help." + candidate.id()));
            view.art(slot, icons[index]);
            view.selected(slot, mode == candidate);
        }
        view.button(31, Items.f_42516_,
                text(marked == null ? "attack_no_target" : "attack_target"),
                (server, button) -> {
                    // Sends the attack order for the target captured when the screen opened, which
                    // may be null, and reports the count from command back to the player.
                    int accepted = PalCombatOrders.command(server, marked);
                    server.m_213846_(text("order_received", accepted));
                    next(server, hand, opening,
                            () -> openCombatOrders(server, hand, marked));
                },
                text("aim_help"),
                text("attack_help"));
        view.art(31, "gui/menus/combat_target");
        view.button(49, Items.f_42516_, text("back_deck"),
                (server, button) -> next(server, hand, opening, () -> openDeck(server, hand)));
        view.art(49, "item/pal_sphere");
        show(player, hand, PalMenuTitles.title("station", text("orders")), view);
    }

    private static void openCare(ServerPlayer player, InteractionHand hand) {
        // Palbox access is required before any data is read or any button is built.
        PalBaseService.requirePalboxAccess(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        // Recovery is reconciled against the current time before the snapshot, so the screen shows
        // pals whose recovery has finished by now.
        data.reconcileRecovery(player.m_20148_(), System.currentTimeMillis());
        var trainer = data.snapshot(player.m_20148_());
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        // A null cost means the capture rank cannot be raised further: the button shows
        // capture_max and gets no action.
        Integer upgradeCost = CaptureBalance.captureRankCost(trainer.capturePowerRank);
        view.button(
                4,
                Items.f_42612_,
                text("care"),
                null,
                text("research", trainer.researchPoints),
                text("capture_rank", trainer.capturePowerRank),
                text("fainted_rest"));
        view.button(
                22,
                Items.f_42436_,
                text("heal"),
                (server, button) -> {
                    // Access is checked again at click time, since the player may have walked away
                    // from the palbox while the screen was open.
                    PalBaseService.requirePalboxAccess(server);
                    PalCollectionService.healAtPalbox(server);
                    next(server, hand, opening, () -> openCare(server, hand));
                },
                text("heal_help"),
                text("fainted_help"));
        view.button(
                31,
                Items.f_42545_,
                upgradeCost == null ? text("capture_max") : text("capture_upgrade", upgradeCost),
                upgradeCost == null ? null : (server, button) -> next(
                        server,
                        hand,
                        opening,
                        () -> openCaptureUpgrade(server, hand, trainer.revision, upgradeCost)),
                text(upgradeCost == null ? "rank_max" : "capture_help"));
        view.button(45, Items.f_42412_, text("back_deck"),
                (server, button) -> next(server, hand, opening, () -> openDeck(server, hand)));
        show(player, hand, PalMenuTitles.title("generic", text("care")), view);
    }

    private static void openCaptureUpgrade(
            ServerPlayer player,
            InteractionHand hand,
            long revision,
            int cost) {
        PalBaseService.requirePalboxAccess(player);
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        // If the trainer's revision moved or the cost for the current rank no longer equals the
        // cost shown, the screen is refused with rank_changed, which next turns into a message
        // instead of a stale confirmation.
        if (trainer.revision != revision
                || !Integer.valueOf(cost).equals(CaptureBalance.captureRankCost(
                        trainer.capturePowerRank))) {
            throw new IllegalStateException("evbeza.collection.ui.rank_changed");
        }
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        view.button(4, Items.f_42545_,
                text("rank_change", trainer.capturePowerRank, trainer.capturePowerRank + 1),
                null, text("research_cost", cost), text("xp_preserved"));
        view.button(22, Items.f_42540_, text("confirm_upgrade"), (server, button) -> {
            PalBaseService.requirePalboxAccess(server);
            // The upgrade is applied against the revision from the care screen; a false result is
            // raised as capture_unavailable, and the care screen is then not reopened.
            if (!TrainerData.get(server.m_20194_()).upgradeCapture(server.m_20148_(), revision)) {
                throw new IllegalStateException("evbeza.collection.ui.capture_unavailable");
            }
            next(server, hand, opening, () -> openCare(server, hand));
        });
        view.button(31, Items.f_42497_, Component.m_237115_("evbeza.menu.cancel"),
                (server, button) -> next(server, hand, opening, () -> openCare(server, hand)));
        show(player, hand, PalMenuTitles.title("decision", text("capture_title")), view);
    }

    /**
     * Opens the params tab of the species entry for an id; an id with no deck entry goes back to
     * the deck instead.
     */
    private static void openDeckDetail(ServerPlayer player, InteractionHand hand, String speciesId, int returnPage) {
        PaldeckData.Entry entry = PaldeckData.INSTANCE.entry(speciesId);
        if (entry == null) {
            openDeck(player, hand);
            return;
        }
        openDeckEntry(player, hand, entry.index(), "params", returnPage);
    }

    /**
     * Draws one species page. The header copies the deck entry stack, the tab is normalised to
     * params, habitat or owned, and tab buttons plus species details are drawn only for registered
     * species. The owned tab lists the trainer's pals of that species in pages of 34.
     */
    public static void openDeckEntry(
            ServerPlayer player,
            InteractionHand hand,
            int index,
            String initialTab,
            int returnPage) {
        var entries = PaldeckData.INSTANCE.entries();
        if (index < 0 || index >= entries.size()) {
            throw new IllegalArgumentException("Unknown Paldeck entry");
        }
        PaldeckData.Entry entry = entries.get(index);
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        View view = new View(trainer.level());
        Item opening = player.m_21120_(hand).m_41720_();
        // The header reuses the deck entry stack but is marked not actionable, so it shows as
        // plain info on this page.
        view.display.m_6836_(4, deckEntry(trainer, entry));
        view.display.m_8020_(4).m_41698_("EvbezaUi").m_128379_("action", false);
        String tab = List.of("params", "habitat", "owned").contains(initialTab) ? initialTab : "params";
        CompoundTag pageData = view.display.m_8020_(4).m_41698_("EvbezaUi");
        pageData.m_128359_("tab", tab);
        PaldeckData.Species species = entry.species();
        // Registered is read back from the tag deckEntry just wrote, so it follows the same
        // capture rule as the deck grid.
        boolean registered = pageData.m_128471_("registered");
        // With no implemented species the filter matches nothing and the owned count is 0.
        List<TrainerData.PalRecord> owned = trainer.pals.values().stream()
                .filter(pal -> species != null && pal.species.equals(species.id())).toList();
        pageData.m_128405_("owned", owned.size());
        if (registered) {
            // The three tabs take slots 0 to 2; clicking one reopens this entry on that tab at
            // page 0.
            for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
                String candidate = List.of("params", "habitat", "owned").get(tabIndex);
                view.button(0 + tabIndex, Items.f_42516_,
                        deckText(candidate),
                        (server, button) -> next(server, hand, opening,
                                () -> openDeckEntry(server, hand, index, candidate, 0)));
                view.art(0 + tabIndex, switch (candidate) {
                    case "owned" -> "item/palbox";
                    case "habitat" -> "item/world_map";
                    default -> "item/paldeck";
                });
                view.selected(0 + tabIndex, tab.equals(candidate));
            }
            ListTag elements = new ListTag();
            species.elements().forEach(element -> elements.add(StringTag.m_129297_(element)));
            pageData.m_128365_("elements", elements);
            pageData.m_128408_("jobs", species.jobs());
            pageData.m_128405_("food", species.food());
            ListTag zones = new ListTag();
            species.zones().forEach(zone -> zones.add(StringTag.m_129297_(zone)));
            pageData.m_128365_("zones", zones);
            pageData.m_128405_("minimumLevel", species.minimumLevel());
            pageData.m_128405_("maximumLevel", species.maximumLevel());
            pageData.m_128379_("hasHabitat", species.hasHabitat());
            view.button(13, Items.f_42517_,
                    Component.m_237115_(PaldeckData.textKey(species, "skill")), null,
                    Component.m_237115_(PaldeckData.textKey(species, "skillDesc")));
            view.button(14, Items.f_42517_, deckText("drops"), null,
                    Component.m_237115_(PaldeckData.textKey(species, "drops")));
            view.button(15, Items.f_42517_, deckText("habitat"), null,
                    Component.m_237115_(PaldeckData.textKey(species, "habitat")));
        }
        // Owned pals fill slots 10 onward, 34 per page. Example: 70 owned pals give (70 + 33) / 34
        // = 3 pages, and a requested page 5 is clamped to the last, page 2.
        int contentSlots = 34;
        int totalPages = Math.max(1, (owned.size() + contentSlots - 1) / contentSlots);
        int page = Math.max(0, Math.min(returnPage, totalPages - 1));
        if (registered && tab.equals("owned")) {
            // The skill, drops and habitat panels placed above are removed in the owned tab; pals
            // listed afterwards may take the same slots, since the grid starts at 10.
            for (int clearSlot : new int[]{13, 14, 15}) {
                view.display.m_6836_(clearSlot, ItemStack.f_41583_);
            }
            int firstCapture = page * contentSlots;
            int lastCapture = Math.min(owned.size(), firstCapture + contentSlots);
            for (int captureIndex = firstCapture; captureIndex < lastCapture; captureIndex++) {
                TrainerData.PalRecord pal = owned.get(captureIndex);
                // Pal number firstCapture + k goes to slot 10 + k, so on page 1 the 35th owned pal
                // goes to slot 10.
                int slot = 10 + (captureIndex - firstCapture);
                view.button(
                        slot,
                        palIcon(pal.species),
                        deckText("pal_level", palName(pal), pal.level()),
                        (server, ignored) -> next(
                                server,
                                hand,
                                opening,
                                () -> openPalDetail(server, hand, pal.id, "species:" + PaldeckData.local(species.id()), page)),
                        deckText("state", palState(pal)),
                        deckText("health_percent", Math.round(pal.healthRatio * 100.0F)));
                view.palInfo(slot, pal);
            }
            if (page > 0) {
                view.button(48, Items.f_42412_,
                        deckText("previous"),
                        (server, ignored) -> next(
                                server,
                                hand,
                                opening,
                                () -> openDeckEntry(server, hand, index, "owned", page - 1)));
            }
            if (page + 1 < totalPages) {
                view.button(50, Items.f_42412_,
                        deckText("next"),
                        (server, ignored) -> next(
                                server,
                                hand,
                                opening,
                                () -> openDeckEntry(server, hand, index, "owned", page + 1)));
            }
            // Page numbers are stored 1-based for display; page 0 is written as 1.
            pageData.m_128405_("page", page + 1);
            pageData.m_128405_("pages", totalPages);
        }
        view.button(45, Items.f_42412_,
                deckText("back_deck"),
                (server, ignored) -> next(server, hand, opening, () -> openDeck(server, hand)));
        // The title is "No." and the entry number followed by the header's name, which is the
        // species name or "?" when unregistered.
        show(player, hand, PalMenuTitles.title("species",
                        Component.m_237113_("No." + entry.number() + " ")
                                .m_7220_(view.display.m_8020_(4).m_41786_())),
                view);
    }

    private static Component palName(TrainerData.PalRecord pal) {
        return PalDisplayNames.of(pal);
    }

    /**
     * A pal reserved for death recovery shows the recovery state whatever its stored state is;
     * otherwise the state name is lowercased into the key, e.g. ACTIVE becomes state.active.
     */
    private static Component palState(TrainerData.PalRecord pal) {
        return deckText("state." + (PalDeathRecovery.reserved(pal)
                ? "recovery"
                : pal.state.name().toLowerCase(Locale.ROOT)));
    }

    public static void openPalDetails(ServerPlayer player, InteractionHand hand, UUID palId) {
        // Detail opened from outside returns to the team screen when backing out.
        openPalDetail(player, hand, palId, "team", 0);
    }

    /**
     * Builds a pal's detail screen. returnView (team, storage or species:<local>) and returnPage
     * travel through every reopen so the back button lands where the player came from.
     */
    private static void openPalDetail(
            ServerPlayer player,
            InteractionHand hand,
            UUID palId,
            String returnView,
            int returnPage) {
        TrainerData data = TrainerData.get(player.m_20194_());
        data.reconcileRecovery(player.m_20148_(), System.currentTimeMillis());
        var trainer = data.snapshot(player.m_20148_());
        TrainerData.PalRecord pal = trainer.pals.get(palId);
        if (pal == null) {
            throw new IllegalStateException("evbeza.collection.ui.pal_missing");
        }
        // The local species id is used for the species table, combat data, partner rules and work
        // tags.
        String species = pal.species.startsWith("palforge:")
                ? pal.species.substring(9)
                : pal.species;
        int level = pal.level();
        int effectiveLevel = Math.min(level, trainer.level());
        // Example: base health 100, effective level 11, hpIv 50, alpha: 100 * 1.5 * 1.15 * 1.2 =
        // 207. Health uses the trainer-capped level like the other stats.
        int maxHealth = (int) Math.round(PalSpecies.get(species).baseHealth()
                * (1.0 + 0.05 * (effectiveLevel - 1))
                * (1.0 + 0.3 * pal.hpIv / 100.0)
                * (pal.alpha ? 1.2 : 1.0));
        // The ratio is clamped to 0..1 and rounded up, so half of 207 shows as 104 and a pal with
        // any health left shows at least 1.
        int currentHealth = (int) Math.ceil(Math.max(0.0F, Math.min(1.0F, pal.healthRatio))
                * maxHealth);
        boolean party = trainer.party.contains(palId);
        // While the merchant store holds a journal for this player, skill, recall, summon and
        // party-move buttons are shown without actions.
        boolean tradeActive = MerchantData.get(player.f_8924_).journal(player.m_20148_()) != null;
        View view = new View(trainer.level());
        Item opening = player.m_21120_(hand).m_41720_();
        view.button(
                4,
                palIcon(pal.species),
                deckText("pal_level", palName(pal), level),
                null,
                deckText("state", palState(pal)),
                deckText("health", currentHealth, maxHealth),
                level == 80
                        ? deckText("xp_max", pal.xp)
                        : deckText("xp", pal.xp, PalProgression.palXpForLevel(level + 1)));
        view.palInfo(4, pal);
        CompoundTag detailTag = view.display.m_8020_(4).m_41698_("EvbezaUi");
        detailTag.m_128405_("currentHealth", currentHealth);
        detailTag.m_128405_("maximumHealth", maxHealth);
        detailTag.m_128379_("alpha", pal.alpha);
        BreedingWorldData breeding = BreedingWorldData.get(player.f_8924_);
        // Reads the growth fraction palInfo stored: growth 0.25 with growthMinutes 20 gives 0.75 *
        // 20 * 60 = 900 seconds remaining.
        detailTag.m_128405_("growthRemainingSeconds", (int) Math.ceil(
                (1.0 - detailTag.m_128459_("growth")) * breeding.growthMinutes * 60.0));
        detailTag.m_128379_("growthPaused", breeding.growthPaused);
        view.button(13, Items.f_42517_,
                deckText("statistics"), null,
                deckText(effectiveLevel < level ? "effective_capped" : "effective", effectiveLevel),
                deckText("attack", detailTag.m_128461_("attack")),
                deckText("defense", detailTag.m_128461_("defense")),
                deckText("ivs", pal.hpIv, pal.attackIv, pal.defenseIv));
        // The skills button appears only for species with a combat arsenal; openSkills checks the
        // same condition again and refuses otherwise.
        if (PalCombatData.hasArsenal(species)) {
            view.button(34, palIcon(pal.species), deckText("skills"),
                    tradeActive ? null : (server, button) -> {
                        MerchantTradeService.requireIdle(server);
                        next(
                                server,
                                hand,
                                opening,
                                () -> openSkills(server, hand, palId, returnView, returnPage));
                    },
                    tradeActive
                            ? Component.m_237115_("evbeza.commerce.pending")
                            : deckText("skills_hint"));
            view.art(34, "gui/menus/combat_target");
        }
        RosterPartnerData.Rule partner = RosterPartnerData.rule(species);
        boolean recoveryReserved = PalDeathRecovery.reserved(pal);
        // The partner button needs a partner rule for the species and a pal that is in the party,
        // active and not held for recovery. The click closes this container before asking for the
        // partner, and no screen is reopened afterwards.
        if (!recoveryReserved && partner != null && party && pal.state == TrainerData.State.ACTIVE) {
            view.button(
                    36,
                    palIcon(pal.species),
                    Component.m_237113_(partner.name()),
                    (server, ignored) -> {
                        server.m_6915_();
                        RosterPartnerService.requestRosterPartner(server, palId);
                    },
                    deckText(species.equals("lifmunk")
                            ? "head_partner_hint"
                            : "attack_partner_hint"));
            view.art(36, "gui/menus/pal_attack");
        }
        // Recall for an active party pal, summon for a stored one; other states and
        // recovery-reserved pals get no button in slot 30.
        if (!recoveryReserved && party && pal.state == TrainerData.State.ACTIVE) {
            view.button(30, Items.f_42584_, deckText("recall"),
                    tradeActive ? null : (server, button) -> {
                        PalCollectionService.recall(server, palId);
                        next(server, hand, opening,
                                () -> openPalDetail(server, hand, palId, returnView, returnPage));
                    });
        } else if (!recoveryReserved && party && pal.state == TrainerData.State.STORED) {
            view.button(30, Items.f_42518_, deckText("summon"),
                    tradeActive ? null : (server, button) -> {
                        PalCollectionService.summon(server, palId);
                        next(server, hand, opening,
                                () -> openPalDetail(server, hand, palId, returnView, returnPage));
                    });
        }
        // Art is added only when one of the branches above filled slot 30, so an empty slot gets
        // no icon tag.
        if (!view.display.m_8020_(30).m_41619_()) {
            view.art(30, "item/pal_sphere");
        }
        boolean nearPalbox = PalBaseService.canAccessPalbox(player);
        // Moving between party and storage needs palbox access, a pal not assigned to the base,
        // not active and not held for recovery.
        if (!recoveryReserved && nearPalbox && !pal.assignedToBase
                && pal.state != TrainerData.State.ACTIVE) {
            view.button(
                    32,
                    Items.f_42009_,
                    deckText(party ? "store" : "add_party"),
                    tradeActive ? null : (server, button) -> {
                        MerchantTradeService.requireIdle(server);
                        PalBaseService.requirePalboxAccess(server);
                        TrainerData partyData = TrainerData.get(server.m_20194_());
                        var liveTrainer = partyData.snapshot(server.m_20148_());
                        // !party flips membership: a party pal is stored and a stored pal joins
                        // the party. The revision comes from a snapshot read at click time rather
                        // than the one this screen was built from.
                        partyData.moveParty(
                                server.m_20148_(),
                                palId,
                                !party,
                                liveTrainer.revision);
                        next(server, hand, opening, () -> openPalDetail(server, hand, palId, returnView, returnPage));
                    });
        }
        if (!view.display.m_8020_(32).m_41619_()) {
            view.art(32, party ? "item/palbox" : "gui/menus/assign");
        }
        // Any return view other than team or storage is taken as species:<local>, and the prefix
        // is cut off to find the deck entry.
        view.button(45, Items.f_42412_, deckText("back"), (server, button) -> next(server, hand, opening, () -> {
            if (returnView.equals("team")) {
                openTeam(server, hand);
            } else if (returnView.equals("storage")) {
                openStorage(server, hand, returnPage);
            } else {
                openDeckDetail(server, hand, returnView.substring("species:".length()), returnPage);
            }
        }));
        show(player, hand, PalMenuTitles.title("pal_detail", deckText("detail", palName(pal))), view);
    }

    /**
     * Lists the skills the pal has learned at its level and toggles which are equipped. Every edit
     * reloads the pal and compares its generation with the one shown, so edits made from an
     * outdated screen are refused.
     */
    private static void openSkills(
            ServerPlayer player,
            InteractionHand hand,
            UUID palId,
            String returnView,
            int returnPage) {
        var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        TrainerData.PalRecord pal = trainer.pals.get(palId);
        if (pal == null) {
            throw new IllegalStateException("evbeza.collection.ui.pal_missing");
        }
        // The namespace is stripped here by replace, giving the same local id the detail screen
        // checks.
        if (!PalCombatData.hasArsenal(pal.species.replace("palforge:", ""))) {
            throw new IllegalStateException("evbeza.collection.ui.skill_inherent");
        }
        List<PalCombatData.Attack> learned = PalSkills.learned(pal.species, pal.level());
        List<PalCombatData.Attack> equipped = PalSkills.equipped(pal);
        boolean tradeActive = MerchantData.get(player.f_8924_).journal(player.m_20148_()) != null;
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        view.button(
                4,
                palIcon(pal.species),
                text("skills_for", palName(pal)),
                null,
                text("equipped_count", equipped.size(), PalSkills.SLOT_COUNT),
                equipped.isEmpty()
                        ? text("skills_empty")
                        : Component.m_237113_(equipped.stream()
                                .map(PalCombatData.Attack::label)
                                .collect(Collectors.joining(" · "))),
                text(pal.hasInvalidSkills()
                        ? "skills_invalid"
                        : "skills_help"));
        view.display.m_8020_(4).m_41698_("EvbezaUi")
                .m_128359_("collectionType", "skills");
        view.palInfo(4, pal);
        // Learned skills take slots 10 onward in list order; a skill is highlighted when an
        // equipped skill has the same id.
        for (int index = 0; index < learned.size(); index++) {
            PalCombatData.Attack attack = learned.get(index);
            int slot = 10 + index;
            boolean selected = equipped.stream().anyMatch(entry -> entry.id().equals(attack.id()));
            view.button(
                    slot,
                    palIcon(pal.species),
                    Component.m_237113_(attack.label()),
                    tradeActive ? null : (server, button) -> {
                        MerchantTradeService.requireIdle(server);
                        var liveTrainer = TrainerData.get(server.f_8924_)
                                .snapshot(server.m_20148_());
                        TrainerData.PalRecord livePal = liveTrainer.pals.get(palId);
                        if (livePal == null) {
                            throw new IllegalStateException("evbeza.collection.ui.pal_missing");
                        }
                        // A different generation means the pal record changed after this screen
                        // was built, so the click is refused rather than editing skills the player
                        // did not see.
                        if (livePal.generation != pal.generation) {
                            throw new IllegalStateException("evbeza.collection.ui.pal_changed");
                        }
                        List<String> ids = new ArrayList<>(
                                PalSkills.equipped(livePal).stream()
                                        .map(PalCombatData.Attack::id).toList());
                        // Clicking an equipped skill removes it. Otherwise it is appended, unless
                        // every slot is already used, which raises skills_full instead of dropping
                        // another skill.
                        if (!ids.remove(attack.id())) {
                            if (ids.size() >= PalSkills.SLOT_COUNT) {
                                throw new IllegalStateException("evbeza.collection.ui.skills_full");
                            }
                            ids.add(attack.id());
                        }
                        // The new id list is handed to PalSkillService as a whole; a false result
                        // becomes skill_unavailable and the screen is not reopened.
                        if (!PalSkillService.equip(server, palId, ids)) {
                            throw new IllegalStateException("evbeza.collection.ui.skill_unavailable");
                        }
                        next(server, hand, opening,
                                () -> openSkills(server, hand, palId, returnView, returnPage));
                    },
                    text("skill_level", attack.minLevel(), deckText("element." + attack.element())),
                    text("skill_power", attack.retailPower(),
                            (double) attack.cooldownTicks() / 20.0D),
                    text(selected ? "skill_remove" : "skill_equip"));
            view.art(slot, "gui/menus/combat_target");
            view.selected(slot, selected);
        }
        view.button(45, Items.f_42412_, text("back_details"),
                (server, button) -> next(server, hand, opening,
                        () -> openPalDetail(server, hand, palId, returnView, returnPage)));
        view.button(53, palIcon(pal.species), text("remove_attacks"),
                tradeActive ? null : (server, button) -> {
                    MerchantTradeService.requireIdle(server);
                    TrainerData.PalRecord livePal = TrainerData.get(server.f_8924_)
                            .snapshot(server.m_20148_()).pals.get(palId);
                    // A missing pal and a changed generation both report pal_changed here.
                    if (livePal == null || livePal.generation != pal.generation) {
                        throw new IllegalStateException("evbeza.collection.ui.pal_changed");
                    }
                    // Saving an empty list unequips every skill at once.
                    if (!PalSkillService.equip(server, palId, List.of())) {
                        throw new IllegalStateException(
                                "evbeza.collection.ui.skills_save_failed");
                    }
                    next(server, hand, opening,
                            () -> openSkills(server, hand, palId, returnView, returnPage));
                },
                text("remove_attacks_help"));
        view.art(53, "gui/menus/remove");
        show(player, hand, PalMenuTitles.title("collection",
                text("skills_for", palName(pal))), view);
    }

    /**
     * Shows the party in slots 11 onward, one per capacity slot, with empty placeholders past the
     * party size. A click with button value 1 opens the pal's detail; any other value selects that
     * pal as the remote pal and reopens. The selected pal, marked with ▶, gets recall or summon
     * and store buttons.
     */
    public static void openTeam(ServerPlayer player, InteractionHand hand) {
        var trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
        PalToolData tools = PalToolData.get(player.m_20194_());
        View view = new View();
        Item opening = player.m_21120_(hand).m_41720_();
        view.button(8, Items.f_42516_, Component.m_237115_("evbeza.presets.title"),
                PalBaseService.canAccessPalbox(player) ? (server, button) -> next(
                        server,
                        hand,
                        opening,
                        () -> PalFeatureMenus.presets(server, hand)) : null);
        view.art(8, "item/party_remote");
        // With an empty party there is no selection; otherwise PalToolData picks the selected
        // remote pal from the current party list.
        UUID favorite = trainer.party.isEmpty()
                ? null
                : tools.selectedRemotePal(player.m_20148_(), trainer.party);
        for (int slot = 0; slot < TrainerData.PARTY_CAPACITY; slot++) {
            int menuSlot = 11 + slot;
            if (slot >= trainer.party.size()) {
                view.button(menuSlot, Items.f_42184_, text("empty_slot"), null);
            } else {
                UUID palId = trainer.party.get(slot);
                TrainerData.PalRecord pal = trainer.pals.get(palId);
                // A party id with no pal record leaves its slot blank rather than showing a
                // placeholder.
                if (pal != null) {
                    view.button(
                            menuSlot,
                            palIcon(pal.species),
                            Component.m_237113_((favorite != null && favorite.equals(palId) ? "▶ " : ""))
                                    .m_7220_(text("pal_level", palName(pal), pal.level())),
                            (server, button) -> {
                                if (button == 1) {
                                    next(server, hand, opening,
                                            () -> openPalDetail(server, hand, palId, "team", 0));
                                    return;
                                }
                                var liveTrainer = TrainerData.get(server.m_20194_())
                                        .snapshot(server.m_20148_());
                                // The selection is stored against the live party list read at
                                // click time, not the list this screen was drawn from.
                                tools.selectRemotePal(
                                        server.m_20148_(),
                                        liveTrainer.party,
                                        palId);
                                next(server, hand, opening,
                                        () -> openTeam(server, hand));
                            },
                            text("state", palState(pal)),
                            text("health", Math.round(pal.healthRatio * 100.0F)),
                            text("select_help"));
                    view.palInfo(menuSlot, pal);
                }
            }
        }
        view.button(22, Items.f_42522_,
                text("team_count", trainer.party.size(), TrainerData.PARTY_CAPACITY), null,
                text(favorite == null ? "capture_first" : "select_pal"));
        if (favorite != null) {
            TrainerData.PalRecord selected = trainer.pals.get(favorite);
            view.button(30,
                    selected.state == TrainerData.State.ACTIVE ? Items.f_42584_ : Items.f_42518_,
                    text(selected.state == TrainerData.State.ACTIVE ? "recall" : "summon", palName(selected)),
                    (server, button) -> {
                        var liveTrainer = TrainerData.get(server.m_20194_())
                                .snapshot(server.m_20148_());
                        TrainerData.PalRecord livePal = liveTrainer.pals.get(favorite);
                        if (livePal == null) {
                            throw new IllegalStateException("evbeza.collection.ui.pal_missing");
                        }
                        // Recall or summon is chosen from the live state at click time, so a
                        // screen that shows summon still recalls a pal that became active since;
                        // any other state raises pal_not_ready.
                        if (livePal.state == TrainerData.State.ACTIVE) {
                            PalCollectionService.recall(server, favorite);
                        } else if (livePal.state == TrainerData.State.STORED) {
                            PalCollectionService.summon(server, favorite);
                        } else {
                            throw new IllegalStateException(
                                    "evbeza.collection.ui.pal_not_ready");
                        }
                        next(server, hand, opening, () -> openTeam(server, hand));
                    });
            boolean nearPalbox = PalBaseService.canAccessPalbox(player);
            view.button(32, Items.f_42009_, text("store", palName(selected)),
                    nearPalbox ? (server, button) -> {
                        // Storing checks palbox access again and moves the selected pal out of the
                        // party using the revision read at click time.
                        PalBaseService.requirePalboxAccess(server);
                        TrainerData data = TrainerData.get(server.m_20194_());
                        var currentTrainer = data.snapshot(server.m_20148_());
                        data.moveParty(server.m_20148_(), favorite, false, currentTrainer.revision);
                        next(server, hand, opening, () -> openTeam(server, hand));
                    } : null,
                    text(nearPalbox ? "stored_only" : "near_palbox"));
        }
        view.button(45, Items.f_42412_, "Paldeck",
                (server, button) -> next(server, hand, opening, () -> openDeck(server, hand)));
        boolean nearPalbox = PalBaseService.canAccessPalbox(player);
        view.button(53, Items.f_42009_, text("stored_pals"),
                nearPalbox ? (server, button) -> next(
                        server,
                        hand,
                        opening,
                        () -> openStorage(server, hand, 0)) : null,
                text(nearPalbox ? "manage_storage" : "near_palbox"));
        show(player, hand, PalMenuTitles.title("team", text("team")), view);
    }

    /**
     * Opens the palbox with no preferred selection.
     */
    public static void openStorage(ServerPlayer player, InteractionHand hand, int requestedPage) {
        openStorage(player, hand, requestedPage, null);
    }

    private static void openStorage(
            ServerPlayer player,
            InteractionHand hand,
            int requestedPage,
            UUID preferredSelection) {
        openStorage(player, hand, requestedPage, preferredSelection, null);
    }

    /**
     * Builds the palbox. Pals outside the party, not at base and not held by the recovery journal
     * form the stored list; base workers are the first five assigned pals. Cell positions come
     * from the arrangement's layout, so a stored pal's slot follows its layout cell, not its list
     * index. A pendingNotice, when given, is stored for the client to display.
     */
    private static void openStorage(
            ServerPlayer player,
            InteractionHand hand,
            int requestedPage,
            UUID preferredSelection,
            Component pendingNotice) {
        PalBaseService.requirePalboxAccess(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        data.reconcileRecovery(player.m_20148_(), System.currentTimeMillis());
        // Reconciliation for viewing returns the trainer snapshot this screen is drawn from.
        var trainer = PalStorageService.reconcileForView(player);
        List<TrainerData.PalRecord> stored = new ArrayList<>();
        for (var pal : trainer.pals.values()) {
            if (!trainer.party.contains(pal.id) && !pal.assignedToBase
                    && !PalRecoveryJournal.reserved(pal)) {
                stored.add(pal);
            }
        }
        List<TrainerData.PalRecord> base = trainer.pals.values().stream()
                .filter(pal -> pal.assignedToBase).limit(5L).toList();
        var arrangement = PalStorageService.snapshot(player, trainer);
        var layout = arrangement.layout();
        int pages = PalStorageRules.PAGES;
        // The requested page is clamped to 0..PAGES-1, so a page past the end opens the last page.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        View view = new View(trainer.level());
        Item opening = player.m_21120_(hand).m_41720_();
        TrainerData.PalRecord remembered = preferredSelection == null
                ? null
                : trainer.pals.get(preferredSelection);
        // Selection falls back in order: the preferred pal, then a stored pal picked from the page
        // offset, then the first party pal, then the first base pal. With page 2 and 50 stored
        // pals the index is min(80, 49) = 49, the last stored pal.
        if (remembered == null && !stored.isEmpty()) {
            int visible = Math.min(page * STORAGE_PAGE_SIZE, stored.size() - 1);
            remembered = stored.get(visible);
        }
        if (remembered == null && !trainer.party.isEmpty()) {
            remembered = trainer.pals.get(trainer.party.get(0));
        }
        if (remembered == null && !base.isEmpty()) {
            remembered = base.get(0);
        }
        final UUID selectedId = remembered == null ? null : remembered.id;

        // Slots 0 to 4 show the occupants of the layout rows; an empty row slot gets a
        // placeholder, while an occupant with no pal record leaves the slot blank.
        for (int slot = 0; slot < 5; slot++) {
            int menuSlot = slot;
            UUID occupantId = PalStorageRules.occupant(layout.rows(), slot);
            if (occupantId == null) {
                view.button(menuSlot, Items.f_42184_, text("empty"), null);
                continue;
            }
            TrainerData.PalRecord pal = trainer.pals.get(occupantId);
            if (pal == null) {
                continue;
            }
            view.pal(menuSlot, pal, (server, button) -> next(server, hand, opening, () -> {
                if (button == 1) {
                    openPalDetail(server, hand, pal.id, "storage", page);
                } else {
                    openStorage(server, hand, page, pal.id);
                }
            }));
        }
        view.button(5, Items.f_42009_, text("storage_count", stored.size(), TrainerData.STORAGE_CAPACITY),
                null, text("page", page + 1, pages),
                text("party_base_count", trainer.party.size(), base.size()));
        CompoundTag summaryTag = view.display.m_8020_(5).m_41698_("EvbezaUi");
        summaryTag.m_128405_("page", page + 1);
        summaryTag.m_128405_("pages", pages);
        summaryTag.m_128405_("stored", stored.size());
        summaryTag.m_128405_("capacity", TrainerData.STORAGE_CAPACITY);
        // Both revisions are sent so the client's commands can be matched to the layout and
        // collection it saw.
        summaryTag.m_128356_("layoutRevision", layout.revision());
        summaryTag.m_128356_("collectionRevision", trainer.revision);
        summaryTag.m_128379_("manualLayout", true);
        if (pendingNotice != null) {
            summaryTag.m_128359_("storageNotice", Component.Serializer.m_130703_(pendingNotice));
        }
        // Slot 8 is used as a scratch slot to serialize every stored pal for the client.
        ListTag clientRecords = new ListTag();
        // Each stored pal is drawn into slot 8 and saved with its layout cell. Only pals on the
        // current page get a select button, with id SELECT_STORED plus the position: cell 87 on
        // page 2 gives SELECT_STORED + 7.
        for (int index = 0; index < stored.size(); index++) {
            TrainerData.PalRecord pal = stored.get(index);
            view.pal(8, pal, null);
            int captured = layout.cells().get(pal.id);
            view.display.m_8020_(8).m_41698_("EvbezaUi").m_128405_("storageCell", captured);
            clientRecords.add(view.display.m_8020_(8).m_41739_(new CompoundTag()));
            int targetPage = captured / STORAGE_PAGE_SIZE;
            if (targetPage == page) {
                UUID selectionId = pal.id;
                view.menuButton(
                        PalboxMenuButtons.SELECT_STORED + captured % STORAGE_PAGE_SIZE,
                        (server, button) -> next(
                                server,
                                hand,
                                opening,
                                () -> openStorage(server, hand, targetPage, selectionId)));
            }
        }
        // The scratch slot is emptied once all records are saved, so slot 8 is not shown to the
        // player.
        view.display.m_6836_(8, ItemStack.f_41583_);
        summaryTag.m_128365_("storageItems", clientRecords);
        // One OPEN_PAGE button per page; each opens that page with no preferred selection.
        for (int targetPage = 0; targetPage < pages; targetPage++) {
            int desired = targetPage;
            view.menuButton(PalboxMenuButtons.OPEN_PAGE + targetPage,
                    (server, button) -> next(
                            server,
                            hand,
                            opening,
                            () -> openStorage(server, hand, desired, null)));
        }
        // These flags tell the client which actions to offer and use the same conditions as the
        // menu buttons registered below; a pal needs to be stored with health above zero to join
        // the party or the base.
        if (remembered != null) {
            boolean party = trainer.party.contains(remembered.id);
            boolean atBase = remembered.assignedToBase;
            boolean fieldReady = remembered.state == TrainerData.State.STORED
                    && remembered.healthRatio > 0.0F;
            summaryTag.m_128379_("canAdd", fieldReady && !party && !atBase
                    && trainer.party.size() < TrainerData.PARTY_CAPACITY);
            summaryTag.m_128379_("canStore", party
                    && remembered.state == TrainerData.State.STORED);
            summaryTag.m_128379_("canAssign", fieldReady && !party && !atBase
                    && base.size() < 5);
            summaryTag.m_128379_("canRetire", atBase);
        }
        if (remembered != null) {
            view.pal(6, remembered, null);
        } else {
            view.button(6, Items.f_42490_, text("none_selected"), null);
        }
        // Grid slots are 9 plus the position on the page: cell 87 on page 2 lands in slot 16. Pals
        // from other pages are skipped.
        for (var pal : stored) {
            int captured = layout.cells().get(pal.id);
            if (captured / STORAGE_PAGE_SIZE != page) {
                continue;
            }
            int slot = 9 + captured % STORAGE_PAGE_SIZE;
            view.pal(slot, pal, (server, button) -> next(server, hand, opening, () -> {
                if (button == 1) {
                    openPalDetail(server, hand, pal.id, "storage", page);
                } else {
                    openStorage(server, hand, page, pal.id);
                }
            }));
        }
        // Base workers fill slots 49 onward, at most five, as limited when the list was built.
        for (int slot = 0; slot < base.size(); slot++) {
            var pal = base.get(slot);
            view.pal(49 + slot, pal, (server, button) -> next(server, hand, opening, () -> {
                if (button == 1) {
                    openPalDetail(server, hand, pal.id, "storage", page);
                } else {
                    openStorage(server, hand, page, pal.id);
                }
            }));
        }
        // Refresh keeps the currently selected pal so the selection survives the reload.
        view.menuButton(PalboxMenuButtons.REFRESH,
                (server, button) -> next(
                        server,
                        hand,
                        opening,
                        () -> openStorage(server, hand, page, selectedId)));
        view.menuButton(PalboxMenuButtons.BACK,
                (server, button) -> next(server, hand, opening, () -> openDeck(server, hand)));
        if (page > 0) {
            view.menuButton(PalboxMenuButtons.PREVIOUS,
                    (server, button) -> next(
                            server,
                            hand,
                            opening,
                            () -> openStorage(server, hand, page - 1, null)));
        }
        if (page + 1 < pages) {
            view.menuButton(PalboxMenuButtons.NEXT,
                    (server, button) -> next(
                            server,
                            hand,
                            opening,
                            () -> openStorage(server, hand, page + 1, null)));
        }
        if (remembered != null) {
            UUID rememberedId = remembered.id;
            boolean party = trainer.party.contains(rememberedId);
            boolean atBase = remembered.assignedToBase;
            boolean fieldReady = remembered.state == TrainerData.State.STORED
                    && remembered.healthRatio > 0.0F;
            // The add, store, assign and retire buttons are registered with a null action when
            // their condition fails, which leaves those ids without a callback.
            view.menuButton(PalboxMenuButtons.ADD_TO_PARTY, fieldReady && !party && !atBase
                    && trainer.party.size() < TrainerData.PARTY_CAPACITY
                    ? (server, button) -> {
                        PalBaseService.requirePalboxAccess(server);
                        TrainerData loaded = TrainerData.get(server.m_20194_());
                        // Joining the party uses a revision read at click time and checks palbox
                        // access first.
                        loaded.moveParty(
                                server.m_20148_(),
                                rememberedId,
                                true,
                                loaded.snapshot(server.m_20148_()).revision);
                        next(server, hand, opening,
                                () -> openStorage(server, hand, page, rememberedId));
                    }
                    : null);
            view.menuButton(PalboxMenuButtons.STORE,
                    party && remembered.state == TrainerData.State.STORED
                            ? (server, button) -> {
                                PalBaseService.requirePalboxAccess(server);
                                TrainerData loaded = TrainerData.get(server.m_20194_());
                                loaded.moveParty(
                                        server.m_20148_(),
                                        rememberedId,
                                        false,
                                        loaded.snapshot(server.m_20148_()).revision);
                                next(server, hand, opening,
                                        () -> openStorage(server, hand, page, rememberedId));
                            }
                            : null);
            view.menuButton(PalboxMenuButtons.ASSIGN_TO_BASE,
                    fieldReady && !party && !atBase && base.size() < 5
                            ? (server, button) -> {
                                // The stored pal is assigned with the mode string "auto"; the
                                // worker's job is not chosen from this screen.
                                PalBaseService.assignStoredWorker(server, rememberedId, "auto");
                                next(server, hand, opening,
                                        () -> openStorage(server, hand, page, rememberedId));
                            }
                            : null);
            view.menuButton(PalboxMenuButtons.RETIRE_FROM_BASE,
                    atBase
                            ? (server, button) -> {
                                PalBaseService.retireStoredWorker(server, rememberedId);
                                next(server, hand, opening,
                                        () -> openStorage(server, hand, page, rememberedId));
                            }
                            : null);
            view.menuButton(PalboxMenuButtons.DETAIL,
                    (server, button) -> next(
                            server,
                            hand,
                            opening,
                            () -> openPalDetail(server, hand, rememberedId, "storage", page)));
        }
        // Every id from 0 to 255 that PalStorageProtocol claims is routed to its accept method.
        // These are registered last, so for any id the protocol owns they replace a handler
        // registered above.
        PalStorageProtocol commands = new PalStorageProtocol(arrangement);
        for (int command = 0; command <= 255; command++) {
            if (PalStorageProtocol.owns(command)) {
                int button = command;
                view.menuButton(button, (server, ignored) -> next(server, hand, opening, () -> {
                    try {
                        // A true result reopens the palbox with the same selection; false leaves
                        // the current screen as it is.
                        if (commands.accept(server, button)) {
                            openStorage(server, hand, page, selectedId);
                        }
                    } catch (RuntimeException failure) {
                        // A failure reopens the palbox with a notice, translated when the message
                        // starts with evbeza. and shown literally otherwise, then is thrown again
                        // so next also reports it to the player.
                        String key = failure.getMessage();
                        Component notice = key == null
                                ? Component.m_237115_("evbeza.collection.ui.action_unavailable")
                                : key.startsWith("evbeza.")
                                        ? Component.m_237115_(key)
                                        : Component.m_237113_(key);
                        openStorage(server, hand, page, selectedId, notice);
                        throw failure;
                    }
                }));
            }
        }

        show(player, hand, PalMenuTitles.title("palbox", text("palbox")), view);
    }

    public static void openMap(ServerPlayer player, InteractionHand hand, int page) {
        // The map screen is built entirely by PalMapMenus.
        PalMapMenus.open(player, hand, page);
    }

    public static void openTravel(
            ServerPlayer player,
            InteractionHand hand,
            UUID statueId,
            int returnPage) {
        // Travel always opens with the last flag false; the statue and return page pass through
        // unchanged.
        PalTravelMenus.open(player, hand, statueId, returnPage, false);
    }

}
