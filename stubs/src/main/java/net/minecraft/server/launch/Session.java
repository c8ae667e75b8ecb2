// Stand-in launcher part: one running game (server, loader, one logged-in player) driven by console lines.
package net.minecraft.server.launch;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.main.ClientLaunch;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one game session from console lines. start() bootstraps the registries, lets the loader
 * load the mod, optionally starts the client, builds the command dispatcher and server, and logs
 * the single fixed player in. After that, each run() call dispatches one line to a player action,
 * a command or a query, drains queued server tasks, and prints the player's received messages and
 * any open menu. Every player action first calls requirePlayer(), so it fails while nobody is
 * logged in. stop() sets the stopped flag, and after that run() no longer drains server tasks.
 */
public class Session {
    public static final String PLAYER_NAME = "Player";

    private final Loader loader;
    private final Path worldRoot;
    private final int opLevel;
    private final PrintStream out;
    /**
     * Built the same way as the game's offline-mode UUID (a name-based UUID of "OfflinePlayer:"
     * plus the name), so every run gets the same id. login() then finds the same saved .dat file
     * each time.
     */
    private final UUID playerId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    private MinecraftServer server;
    private Commands commands;
    private ServerPlayer player;
    private boolean stopped;

    public Session(Loader loader, Path worldRoot, int opLevel, PrintStream out) {
        this.loader = loader;
        this.worldRoot = worldRoot;
        this.opLevel = opLevel;
        this.out = out;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Loader loader() {
        return loader;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Loads the mod through its loader, starts the server with a flat overworld and logs the player in. */
    public void start(boolean client) throws Exception {
        BuiltInRegistries.bootstrap();
        // The game's own default attributes (vanilla DefaultAttributes holds the player's).
        if (!DefaultAttributes.hasSupplier(EntityType.f_20532_)) DefaultAttributes.put(EntityType.f_20532_, Player.createAttributes().m_22265_());
        Loader.setActive(loader);
        loader.load(client);
        // The client entry starts before the player logs in, so its receivers exist for the first packets.
        if (client) ClientLaunch.start(loader.name());
        out.println("[host] registries (all / mod's own): items " + count(BuiltInRegistries.f_257033_) + ", blocks "
                + count(BuiltInRegistries.f_256975_) + ", entity types " + count(BuiltInRegistries.f_256780_)
                + ", block entity types " + count(BuiltInRegistries.f_257049_) + ", particle types "
                + count(BuiltInRegistries.f_257034_) + ", sound events " + count(BuiltInRegistries.f_256894_)
                + ", features " + count(BuiltInRegistries.f_256810_));
        for (Map.Entry<?, List<ItemStack>> tab : loader.creativeTabs.entrySet()) {
            out.println("[host] creative tab " + tab.getKey() + ": " + tab.getValue().size() + " entries");
        }
        commands = new Commands();
        loader.registerCommands(commands.getDispatcher());
        server = new MinecraftServer(worldRoot);
        loader.serverStarting(server);
        loader.serverStarted(server);
        out.println("[host] server started (" + loader.name() + "), world " + worldRoot.toAbsolutePath().normalize());
        login();
        printReceived();
    }

    // ---- the player ----

    private void login() throws IOException {
        if (player != null) {
            out.println("already logged in");
            return;
        }
        ServerLevel level = server.m_129783_();
        ServerPlayer p = new ServerPlayer(server, level, playerId, PLAYER_NAME);
        File saved = server.m_129843_(LevelResource.f_78176_).resolve(playerId + ".dat").toFile();
        if (saved.isFile()) p.load(NbtIo.m_128937_(saved));
        p.setPermissionLevel(opLevel);
        server.m_6846_().addPlayer(p);
        player = p;
        ClientLink.setLocalPlayer(p);
        out.println("[host] " + PLAYER_NAME + " (" + playerId + ") logged in at " + pos(p) + ", op level " + opLevel);
        loader.playerLoggedIn(p);
    }

    private void logout() {
        ServerPlayer p = requirePlayer();
        loader.playerLoggedOut(p);
        server.m_6846_().removePlayer(p);
        player = null;
        ClientLink.setLocalPlayer(null);
        out.println("[host] " + PLAYER_NAME + " logged out");
    }

    private ServerPlayer requirePlayer() {
        if (player == null) throw new IllegalStateException("no player is logged in (use: login)");
        return player;
    }

    public CommandSourceStack commandSource(ServerPlayer p) {
        return new CommandSourceStack(p, p.m_20182_(), p.m_146908_(), p.m_146909_(), p.m_284548_(), p.getPermissionLevel(),
                p.m_6302_(), p.m_5446_(), server, p);
    }

    // ---- console lines ----

    /** Runs one console line and prints what the player received and the open menu. */
    public void run(String line) {
        line = line.strip();
        // Blank lines and lines starting with # return at once. They print nothing, not even
        // received messages or the menu.
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            dispatch(line);
            // As the server thread does after handling a player's packet: the tasks it queued run before the next tick.
            if (!stopped) server.runAllTasks();
        } catch (RuntimeException e) {
            out.println("error: " + e);
            if (Boolean.getBoolean("palforge.trace")) e.printStackTrace(out);
        } catch (IOException e) {
            out.println("error: " + e);
        }
        printReceived();
        printMenu();
    }

    private void dispatch(String line) throws IOException {
        if (line.startsWith("/")) {
            int result = commands.performPrefixedCommand(commandSource(requirePlayer()), line);
            out.println("[command result " + result + "]");
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "hold" -> hold(Integer.parseInt(a[1]));
            case "swap" -> swap();
            case "use" -> use();
            case "useon" -> useOn(blockPos(a, 1), a.length > 4 ? face(a[4]) : Direction.UP);
            case "break" -> breakBlock(blockPos(a, 1));
            case "interact" -> interact(entity(a[1]));
            case "attack" -> attack(entity(a[1]));
            case "hurt" -> hurt(Float.parseFloat(a[1]));
            case "die" -> die();
            case "respawn" -> respawn();
            case "logout" -> logout();
            case "login" -> login();
            case "sneak" -> {
                requirePlayer().setShiftKeyDown(onOff(a[1]));
                out.println("sneaking " + (player.m_6144_() ? "on" : "off"));
            }
            case "tp" -> tp(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "look" -> look(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
            case "click" -> click(Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            case "button" -> button(Integer.parseInt(a[1]));
            case "close" -> close();
            case "entities" -> entities();
            case "block" -> block(blockPos(a, 1));
            case "inventory" -> inventory();
            case "gamemode" -> gamemode(a[1]);
            case "stop" -> stop();
            case "screen" -> printLines(requireClient(ClientLaunch::screen));
            case "hud" -> printLines(requireClient(ClientLaunch::hud));
            case "render" -> printLines(requireClient(ClientLaunch::render));
            default -> out.println("unknown line: " + line);
        }
    }

    /** The text one client pass draws (the open screen, or the HUD); only with --client. */
    private static List<String> requireClient(java.util.function.Supplier<List<String>> pass) {
        if (!ClientLaunch.started()) throw new IllegalStateException("no client: start with --client");
        return pass.get();
    }

    private void printLines(List<String> lines) {
        lines.forEach(line -> out.println("| " + line));
    }

    /** One server tick per count, with the loader's tick events around it. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            loader.serverTickStart(server);
            server.tick();
            loader.serverTickEnd(server);
            if (ClientLaunch.started()) ClientLaunch.tick();
        }
        out.println("[tick " + server.m_129921_() + "]");
    }

    private void hold(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0..8");
        requirePlayer().m_150109_().f_35977_ = slot;
        out.println("holding slot " + slot + ": " + describe(player.m_21120_(InteractionHand.MAIN_HAND)));
    }

    /** The swap-hands key: the held stack and the offhand's change places. */
    private void swap() {
        ServerPlayer p = requirePlayer();
        ItemStack held = p.m_21120_(InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, p.m_21120_(InteractionHand.OFF_HAND));
        p.setItemInHand(InteractionHand.OFF_HAND, held);
        out.println("offhand: " + describe(held));
    }

    private void use() {
        ServerPlayer p = requirePlayer();
        for (InteractionHand hand : InteractionHand.values()) {
            // With --client the client's use runs first (as the game's does before it sends the packet) and decides.
            InteractionResult client = ClientLaunch.started() ? ClientLaunch.useItem(hand) : null;
            InteractionResult result = useItem(p, hand);
            out.println("use " + hand + ": " + result + (client == null ? "" : " (client " + client + ")"));
            if ((client != null ? client : result).consumesAction()) return;
        }
    }

    private InteractionResult useItem(ServerPlayer p, InteractionHand hand) {
        if (p.m_5833_()) return InteractionResult.PASS;
        ItemStack stack = p.m_21120_(hand);
        if (stack.m_41619_() || p.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResult canceled = loader.useItem(p, hand);
        if (canceled != null) return canceled;
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> holder = stack.m_41720_().m_7203_(p.m_9236_(), p, hand);
        ItemStack after = holder.getObject();
        // If the item's use gave back the same stack object with an unchanged count, nothing needs
        // writing back. Example: a creative player uses a stack of 16 and gets the same stack back
        // at 15. The count differs, so this line does not return; the hand is not reset because it
        // is the same object, and the creative branch sets the count back to 16.
        if (after == stack && after.m_41613_() == count) return holder.getResult();
        if (after != stack) p.setItemInHand(hand, after);
        if (p.m_7500_()) after.m_41764_(count);
        if (after.m_41619_()) p.setItemInHand(hand, ItemStack.f_41583_);
        return holder.getResult();
    }

    private void useOn(BlockPos pos, Direction face) {
        ServerPlayer p = requirePlayer();
        Vec3 at = new Vec3(pos.m_123341_() + 0.5 + face.m_122429_() * 0.5, pos.m_123342_() + 0.5 + face.m_122430_() * 0.5,
                pos.m_123343_() + 0.5 + face.m_122431_() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = useItemOn(p, hand, hit);
            out.println("useon " + hand + ": " + result);
            if (result.consumesAction()) return;
        }
    }

    /** The game's order: loader event, then the block's use (unless sneaking with items), then the item's useOn. */
    private InteractionResult useItemOn(ServerPlayer p, InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = p.m_284548_();
        BlockPos pos = hit.m_82425_();
        ItemStack stack = p.m_21120_(hand);
        if (p.m_5833_()) return InteractionResult.PASS;
        InteractionResult claimed = loader.useBlock(p, hand, hit);
        if (claimed != null) return claimed;
        BlockState state = level.m_8055_(pos);
        boolean holding = !p.m_21120_(InteractionHand.MAIN_HAND).m_41619_() || !p.m_21120_(InteractionHand.OFF_HAND).m_41619_();
        if (!(p.m_6144_() && holding)) {
            InteractionResult used = state.use(level, p, hand, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.m_41619_() || p.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        BlockPos placedAt = pos.m_121945_(hit.m_82434_());
        BlockState beforeAt = level.m_8055_(pos);
        BlockState beforeNext = level.m_8055_(placedAt);
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(p, hand, hit));
        if (p.m_7500_()) stack.m_41764_(count);
        // Only the clicked block and its neighbour on the hit face are compared and put back. A
        // placement that also changes other positions, such as the top half of a two-block item,
        // keeps those changes after a refusal.
        for (BlockPos changed : new BlockPos[] {pos, placedAt}) {
            BlockState before = changed == pos ? beforeAt : beforeNext;
            BlockState now = level.m_8055_(changed);
            if (now != before && !now.m_60795_() && !loader.blockPlaced(level, changed, now, state, p)) {
                level.m_7731_(changed, before, 3);
                if (!p.m_7500_()) stack.m_41764_(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }

    private void breakBlock(BlockPos pos) {
        ServerPlayer p = requirePlayer();
        ServerLevel level = p.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            out.println("nothing to break at " + pos);
            return;
        }
        if (!loader.blockBreaking(level, p, pos, state)) {
            out.println("break canceled");
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        // Like the game: drops only outside creative and, for blocks that need a tool, with the right one held.
        level.destroyBlock(pos, !p.m_7500_() && p.hasCorrectToolForDrops(state));
        loader.blockBroken(level, p, pos, state, blockEntity);
        out.println("broke " + blockId(state) + " at " + pos);
    }

    private void interact(Entity target) {
        ServerPlayer p = requirePlayer();
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = loader.interactEntity(p, target, hand);
            if (result == null) result = p.interactOn(target, hand);
            out.println("interact " + hand + " with " + name(target) + ": " + result);
            if (result.consumesAction()) return;
        }
    }

    private void attack(Entity target) {
        ServerPlayer p = requirePlayer();
        if (!loader.attackEntity(p, target)) {
            out.println("attack canceled");
            return;
        }
        String before = health(target);
        p.attack(target);
        out.println("attacked " + name(target) + ": health " + before + " -> " + health(target));
    }

    private void hurt(float amount) {
        ServerPlayer p = requirePlayer();
        String before = health(p);
        boolean hurt = p.m_6469_(p.m_269291_().generic(), amount);
        out.println((hurt ? "hurt" : "not hurt") + ": health " + before + " -> " + health(p));
    }

    private void die() {
        ServerPlayer p = requirePlayer();
        p.m_21153_(0.0F);
        p.m_6667_(p.m_269291_().generic());
        out.println(PLAYER_NAME + " died");
    }

    /** As PlayerList.respawn: a new player object takes the old one's place at the respawn point. */
    private void respawn() {
        ServerPlayer old = requirePlayer();
        if (old.m_6084_()) {
            out.println("not dead: nothing to respawn");
            return;
        }
        ServerLevel level = server.m_129880_(old.m_8963_());
        if (level == null || old.m_8961_() == null) level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_20148_(), PLAYER_NAME);
        fresh.restoreFrom(old, false);
        old.received.clear();
        // The stored respawn position is used as it stands, with no check of the block there. In
        // this respect the method does less than the game, which checks that the bed or anchor
        // still exists before using it.
        BlockPos at = old.m_8961_() != null && level == server.m_129880_(old.m_8963_()) ? old.m_8961_() : level.m_220360_();
        fresh.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        old.m_284548_().removeEntity(old);
        server.m_6846_().addPlayer(fresh);
        player = fresh;
        ClientLink.setLocalPlayer(fresh);
        loader.playerRespawned(old, fresh);
        out.println(PLAYER_NAME + " respawned at " + pos(fresh));
    }

    private void tp(double x, double y, double z) {
        ServerPlayer p = requirePlayer();
        p.m_6021_(x, y, z);
        out.println("at " + pos(p));
    }

    private void look(float yaw, float pitch) {
        ServerPlayer p = requirePlayer();
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        out.println("looking yaw " + p.m_146908_() + " pitch " + p.m_146909_());
    }

    private AbstractContainerMenu openMenu() {
        ServerPlayer p = requirePlayer();
        // While no container is open, the player's current menu is the player's own inventory
        // menu, so that case counts as "no menu".
        if (p.f_36096_ == p.f_36095_) throw new IllegalStateException("no menu is open");
        return p.f_36096_;
    }

    private void click(int slot, int button) {
        AbstractContainerMenu menu = openMenu();
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && !menu.isValidSlotIndex(slot)) {
            throw new IllegalArgumentException("no slot " + slot + " in the open menu");
        }
        menu.m_150399_(slot, button, ClickType.PICKUP, player);
        menu.m_38946_();
        if (!menu.m_142621_().m_41619_()) out.println("carried: " + describe(menu.m_142621_()));
    }

    private void button(int id) {
        AbstractContainerMenu menu = openMenu();
        boolean handled = menu.m_6366_(player, id);
        if (handled) menu.m_38946_();
        out.println("button " + id + (handled ? " pressed" : " ignored"));
    }

    private void close() {
        // A client screen with no menu behind it (the world map) closes as Escape would.
        if (requirePlayer().f_36096_ == player.f_36095_ && ClientLaunch.started() && ClientLaunch.minecraft().f_91080_ != null) {
            ClientLaunch.minecraft().f_91080_.m_7379_();
            out.println("screen closed");
            return;
        }
        openMenu();
        player.m_6915_();
        out.println("menu closed");
    }

    private void entities() {
        ServerPlayer p = requirePlayer();
        List<Entity> list = new ArrayList<>();
        for (Entity e : p.m_284548_().getAllEntities()) list.add(e);
        list.sort(Comparator.comparingDouble(e -> e.m_20280_(p)));
        out.println(list.size() + " entities in " + p.m_284548_().m_46472_().m_135782_() + ":");
        for (Entity e : list) {
            out.println("  " + e.m_20148_() + " " + BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()) + " \"" + name(e)
                    + "\" at " + pos(e) + (e instanceof LivingEntity ? " health " + health(e) : "") + (e == p ? " (you)" : ""));
        }
    }

    private void block(BlockPos pos) {
        ServerLevel level = requirePlayer().m_284548_();
        BlockState state = level.m_8055_(pos);
        BlockEntity be = level.m_7702_(pos);
        out.println(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": " + blockId(state) + " " + state
                + (be == null ? "" : " with block entity " + BuiltInRegistries.f_257049_.m_7981_(be.getType())));
    }

    private void inventory() {
        ServerPlayer p = requirePlayer();
        var inv = p.m_150109_();
        out.println("inventory (holding slot " + inv.f_35977_ + "):");
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) out.println("  " + i + ": " + describe(stack));
        }
    }

    private void gamemode(String mode) {
        ServerPlayer p = requirePlayer();
        p.setGameMode(ServerPlayer.GameMode.valueOf(mode.toUpperCase(Locale.ROOT)));
        out.println("game mode " + p.getGameMode().name().toLowerCase(Locale.ROOT));
    }

    /** As MinecraftServer.stopServer: stopping event, players disconnected, everything saved, stopped event. */
    public void stop() {
        if (stopped) return;
        loader.serverStopping(server);
        if (player != null) {
            printReceived();
            logout();
        }
        server.m_6846_().m_11302_();
        boolean saved = server.m_129885_(false, true, false);
        server.halt(false);
        loader.serverStopped(server);
        Map<String, Integer> undelivered = ClientLink.undelivered();
        if (!undelivered.isEmpty()) out.println("[host] packets encoded for a client that is not running: " + undelivered);
        out.println("[host] saved " + (saved ? "all" : "with errors") + "; server stopped");
        stopped = true;
    }

    // ---- parsing and printing ----

    private Entity entity(String arg) {
        ServerPlayer p = requirePlayer();
        if (arg.equals("nearest")) {
            Entity best = null;
            for (Entity e : p.m_284548_().getAllEntities()) {
                if (e == p || !e.m_6084_()) continue;
                if (best == null || e.m_20280_(p) < best.m_20280_(p)) best = e;
            }
            if (best == null) throw new IllegalArgumentException("no entity near the player");
            return best;
        }
        Entity e = p.m_284548_().m_8791_(UUID.fromString(arg));
        if (e == null) throw new IllegalArgumentException("no entity " + arg);
        return e;
    }

    private static BlockPos blockPos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Direction face(String name) {
        Direction d = Direction.byName(name.toLowerCase(Locale.ROOT));
        if (d == null) throw new IllegalArgumentException("face: down, up, north, south, west or east");
        return d;
    }

    private static boolean onOff(String s) {
        return switch (s) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new IllegalArgumentException("on or off");
        };
    }

    private static String count(MappedRegistry<?> registry) {
        // Prints total/own, where own counts the ids whose namespace is not "minecraft". For
        // example, 1200 items of which 15 come from the mod print as "1200/15".
        long own = registry.m_6566_().stream().filter(id -> !id.m_135827_().equals("minecraft")).count();
        return registry.size() + "/" + own;
    }

    private static String pos(Entity e) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    private static String name(Entity e) {
        return e.m_5446_().getString();
    }

    private static String health(Entity e) {
        return e instanceof LivingEntity l ? String.format(Locale.ROOT, "%.1f/%.1f", l.m_21223_(), l.m_21233_()) : "-";
    }

    private static String blockId(BlockState state) {
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    /** item id, count, hover name and lore lines of a stack. */
    public static String describe(ItemStack stack) {
        if (stack.m_41619_()) return "empty";
        StringBuilder b = new StringBuilder();
        b.append(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())).append(" x").append(stack.m_41613_())
                .append(" \"").append(stack.m_41786_().getString()).append('"');
        CompoundTag display = stack.m_41782_() ? stack.m_41783_().m_128469_("display") : null;
        // Type 8 is the NBT string tag, so only a Lore list of strings is read. Each entry is then
        // parsed as a JSON text component, and the raw text is used if parsing fails.
        ListTag lore = display == null ? null : display.m_128437_("Lore", 8);
        if (lore != null) {
            for (int i = 0; i < lore.size(); i++) {
                String json = lore.m_128778_(i);
                String text;
                try {
                    text = Component.Serializer.m_130701_(json).getString();
                } catch (RuntimeException e) {
                    text = json;
                }
                b.append("\n      lore: ").append(text);
            }
        }
        return b.toString();
    }

    private void printReceived() {
        if (player == null) return;
        for (Component message : player.received) out.println("> " + message.getString());
        player.received.clear();
    }

    private void printMenu() {
        if (player == null || player.f_36096_ == player.f_36095_) return;
        AbstractContainerMenu menu = player.f_36096_;
        out.println("[menu \"" + (player.menuTitle == null ? "" : player.menuTitle.getString()) + "\", "
                + menu.f_38839_.size() + " slots]");
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.f_38839_.get(i);
            ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_()) out.println("  [" + i + "] " + describe(stack));
        }
    }
}
