package com.aldenor.testing;

import com.aldenor.stubs.server.ContentServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Runs the stand-in content server (stubs/server) on a free port of this machine for one test class,
 * serving the sample data of stubs/server/data, or a copy of it where one file is edited (a QR-locked tour,
 * more stops...): the shared sample data stays as it is.
 */
public class ContentServerRule extends ExternalResource {

    private static final Path DATA = Paths.get("stubs/server/data");

    private final String editedFile;
    private final UnaryOperator<String> edit;
    private Path copy;
    private ContentServer server;

    public ContentServerRule() {
        this(null, null);
    }

    /** Serves a copy of the data where the file (relative to the data folder) is edited; the edit must change it. */
    public ContentServerRule(String editedFile, UnaryOperator<String> edit) {
        this.editedFile = editedFile;
        this.edit = edit;
    }

    @Override
    protected void before() throws Throwable {
        File data = DATA.toFile();
        if (edit != null) {
            copy = Files.createTempDirectory("edited-data");
            try (Stream<Path> files = Files.walk(DATA)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = copy.resolve(DATA.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Path file = copy.resolve(editedFile);
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            String edited = edit.apply(text);
            if (edited.equals(text)) {
                throw new IllegalStateException("the edit changed nothing in " + editedFile);
            }
            Files.write(file, edited.getBytes(StandardCharsets.UTF_8));
            data = copy.toFile();
        }
        server = new ContentServer(0, data);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        if (copy != null) {
            try (Stream<Path> files = Files.walk(copy)) {
                files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // a temp folder left behind
            }
        }
    }

    public ContentServer server() {
        return server;
    }

    /** The server's base URI, ending with '/'. */
    public String base() {
        return server.getBaseUri();
    }
}
