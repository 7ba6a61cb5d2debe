// Part of the stand-in for Paper 26.2 (not Paper): starts the stand-in server in a folder and reads console lines
// from standard input (see CraftServer.execute); `stop` or the end of input stops it.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp ... org.bukkit.craftbukkit.Main <server folder>");
            System.exit(2);
        }
        CraftServer server = CraftServer.start(Path.of(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                server.execute(line);
            } catch (RuntimeException e) {
                server.print("[ERROR] " + e);
            }
            if (line.strip().equalsIgnoreCase("stop")) break;
        }
        server.shutdown();
        System.exit(0);
    }
}
