// Stand-in for a Paper server's console, not the real one: starts the stand-in server with the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import org.bukkit.command.CommandSender;

/**
 * Reads console lines: "join NAME", "quit NAME", "as NAME LINE" (the line as that online player),
 * "tab LINE" (what completion offers for the line's last word), "stop"; any other line is a
 * command run as the console. The end of input stops the server too.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        server.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;

        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(server, server.getConsoleSender(), line.stripLeading());
            } catch (CompletionException | IllegalArgumentException exception) {
                exception.printStackTrace(System.out);
            }
        }

        server.stop();
    }

    private static void handle(StandInServer server, CommandSender sender, String line) {
        String[] words = line.split(" ", 3);

        if (line.isEmpty()) {
            return;
        }

        if (words[0].equals("join") && words.length == 2) {
            server.join(words[1]);
        } else if (words[0].equals("quit") && words.length == 2) {
            server.quit(words[1]);
        } else if (words[0].equals("as") && words.length == 3) {
            CommandSender player = server.getOnlinePlayer(words[1]);

            if (player == null) {
                System.out.println(words[1] + " is not online.");
            } else {
                handle(server, player, words[2]);
            }
        } else if (words[0].equals("tab")) {
            System.out.println(server.complete(sender, line.substring(3).stripLeading()));
        } else if (!server.runCommand(sender, line)) {
            System.out.println("Unknown command: " + words[0]);
        }
    }
}
