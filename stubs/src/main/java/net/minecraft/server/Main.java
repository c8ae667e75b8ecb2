// Stand-in for Minecraft's dedicated server Main: the launcher. Loads the mod through the chosen loader, starts a
// flat world with one player and runs console lines from stdin (see net.minecraft.server.launch.Session).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;

public class Main {
    private static final String USAGE = "usage: java -cp <stubs, libraries, mod classes> net.minecraft.server.Main "
            + "--loader forge|fabric --world DIR [--op N] [--client]";

    /**
     * --loader, --op and --client are not options of the game's server Main; they belong to this
     * launcher only.
     */
    public static void main(String[] args) throws Exception {
        String loaderName = null;
        Path world = null;
        int op = 4;
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> loaderName = args[++i];
                case "--world" -> world = Path.of(args[++i]);
                case "--op" -> op = Integer.parseInt(args[++i]);
                case "--client" -> client = true;
                case "--help", "-h" -> {
                    System.out.println(USAGE);
                    return;
                }
                default -> {
                    System.err.println("unknown argument " + args[i] + "\n" + USAGE);
                    System.exit(2);
                }
            }
        }
        if (loaderName == null || world == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Files.createDirectories(world);
        Session session = new Session(Loader.forName(loaderName), world, op, System.out);
        session.start(client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!session.stopped() && (line = in.readLine()) != null) {
            System.out.println(">>> " + line);
            session.run(line);
            System.out.flush();
        }
        if (!session.stopped()) session.stop();
        System.out.flush();
        System.exit(0);
    }
}
