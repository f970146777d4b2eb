// Stand-in for the deploy server commons library's FileUtils: only deleteDirectoryFiles.
package com.urbancode.commons.fileutils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes everything inside dir, recursively, and keeps dir itself. Symbolic links are removed,
     * not followed. A folder that does not exist is left alone.
     */
    public static void deleteDirectoryFiles(File dir) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("No folder given");
        }
        final Path root = dir.toPath();
        if (!Files.exists(root)) {
            return;
        }
        if (!Files.isDirectory(root)) {
            throw new IOException("Not a folder: " + dir);
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                if (!d.equals(root)) {
                    Files.delete(d);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
