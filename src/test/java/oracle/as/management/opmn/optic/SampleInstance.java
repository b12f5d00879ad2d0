/*
 * Copies the sample instance tree into a temporary directory, gives the copy two free ports by
 * rewriting its opmn.xml, and starts or stops an OpmnServer for it. Construction must finish
 * before start, since the server is given the copy's directory after the files are copied and
 * rewritten.
 */
package oracle.as.management.opmn.optic;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import opmnstub.OpmnServer;

/**
 * A copy of the sample instance in stubs/instance, on free ports, and the stand-in OPMN server
 * that serves it.
 */
final class SampleInstance
{
    /**
     * With all arguments null this is the pdml dump of instance nouns with no scope prefix, shared
     * by the tests.
     */
    static final String DUMP = OpmnQuery.buildDmsQuery(null, null, null);

    final File dir;
    int localPort;
    int remotePort;
    OpmnServer server;

    SampleInstance(File dir) throws IOException
    {
        this.dir = dir;
        Path from = Paths.get("stubs", "instance");
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk yields each directory before its contents, so every directory exists
            // before files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator)
            {
                Path to = dir.toPath().resolve(from.relativize(f).toString());
                if (Files.isDirectory(f))
                    Files.createDirectories(to);
                else
                    Files.copy(f, to, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        setPorts(freePort(), freePort());
    }

    static int freePort() throws IOException
    {
        // Binds port 0 so the system picks an unused port, then closes the socket and returns its
        // number.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    File conf(String name)
    {
        return new File(dir, "config/OPMN/opmn/" + name);
    }

    /** Writes the local and remote ports into the copy's opmn.xml. */
    void setPorts(int local, int remote) throws IOException
    {
        Path xml = conf("opmn.xml").toPath();
        String text = new String(Files.readAllBytes(xml));
        // Only the first local="digits" and the first remote="digits" in the file are replaced;
        // for a local port of 40001 the first local attribute becomes local="40001".
        text = text.replaceFirst("local=\"\\d+\"", "local=\"" + local + "\"")
                   .replaceFirst("remote=\"\\d+\"", "remote=\"" + remote + "\"");
        Files.write(xml, text.getBytes());
        localPort = local;
        remotePort = remote;
    }

    SampleInstance start() throws IOException
    {
        server = new OpmnServer(dir);
        server.start();
        return this;
    }

    void stop()
    {
        // Copies that were never started have no server, so stop does nothing for them.
        if (server != null)
            server.shutdown();
    }
}
