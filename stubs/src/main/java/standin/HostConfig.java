// The stand-in host's settings: port, seed, home folder and mail server.
package standin;

import java.io.File;

public record HostConfig(int port, String seedPath, File home, String smtpHost, int smtpPort) {

    /** From system properties: standin.port (8090), standin.seed, standin.home, standin.smtp.host (localhost), standin.smtp.port (25). */
    public static HostConfig fromSystemProperties() {
        return new HostConfig(
                Integer.getInteger("standin.port", 8090),
                System.getProperty("standin.seed"),
                new File(System.getProperty("standin.home", "target/standin-home")),
                System.getProperty("standin.smtp.host", "localhost"),
                Integer.getInteger("standin.smtp.port", 25));
    }
}
