package com.aldenor.orpheodroidui.tours;

import com.aldenor.stubs.server.ContentServer;
import com.aldenor.testing.ContentServerRule;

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
 * The stand-in content server on a copy of the sample data whose Application document a test has
 * edited (a QR-locked tour, more tours...). The shared sample data stays as it is.
 */
public class EditedDataServer extends ContentServerRule {

    private final UnaryOperator<String> editApplication;
    private Path copy;
    private ContentServer server;

    public EditedDataServer(UnaryOperator<String> editApplication) {
        this.editApplication = editApplication;
    }

    @Override
    protected void before() throws Throwable {
        copy = Files.createTempDirectory("edited-data");
        Path data = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path app = copy.resolve("app/demo-app.xml");
        String xml = new String(Files.readAllBytes(app), StandardCharsets.UTF_8);
        String edited = editApplication.apply(xml);
        if (edited.equals(xml)) {
            throw new IllegalStateException("the edit changed nothing");
        }
        Files.write(app, edited.getBytes(StandardCharsets.UTF_8));
        server = new ContentServer(0, copy.toFile());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        try (Stream<Path> files = Files.walk(copy)) {
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temp folder left behind
        }
    }

    @Override
    public ContentServer server() {
        return server;
    }

    @Override
    public String base() {
        return server.getBaseUri();
    }
}
