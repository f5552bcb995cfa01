/*
 * The start's session in the host: reads commands, one a line, from the file that the
 * rallavel.commands property names or else from standard input, and prints what each brings;
 * rallavel.language, when set, is the device's language.
 */
package app.rallavel.mobile.start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Session extends StartHost {
    @Test
    public void run() throws Exception {
        String commands = System.getProperty("rallavel.commands");
        File documents = new File(System.getProperty("rallavel.documents", "target/documents"));
        String language = System.getProperty("rallavel.language", "");
        if (!language.isEmpty()) RuntimeEnvironment.setQualifiers("+" + language);
        try (BufferedReader input = commands == null
                ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(Paths.get(commands));
             Driver driver = new Driver(documents)) {
            System.out.print(driver.run("screen"));
            System.out.flush();
            for (String line; (line = input.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    System.out.print(driver.run(line));
                } catch (Exception malformed) {
                    System.out.println("could not run that line: " + malformed);
                }
                System.out.flush();
            }
        }
    }
}
