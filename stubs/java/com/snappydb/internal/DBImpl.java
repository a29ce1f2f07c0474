// Stand-in for SnappyDB's com.snappydb.internal.DBImpl (the real one loads an Android-only native LevelDB): a small
// working key-value store, one file per key in the database folder (file name: "k_" + URL-safe Base64 of the key),
// values written with Java serialization (so they must be Serializable). As the real one, get() of a missing key
// throws SnappydbException, and a destroyed database refuses further use.
package com.snappydb.internal;

import com.snappydb.DB;
import com.snappydb.SnappydbException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public class DBImpl implements DB {
    private final File folder;
    private boolean open;

    public DBImpl(File folder) throws SnappydbException {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SnappydbException("Failed to open database folder " + folder);
        }
        open = true;
    }

    @Override
    public synchronized void put(String key, Object value) throws SnappydbException {
        File file = fileFor(key);
        if (value == null) throw new SnappydbException("Value must not be null");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Values go through Java serialization here, where SnappyDB uses Kryo, which does not need
        // Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("Failed to serialize value for key " + key + ": " + e, e);
        }
        File temp = new File(folder, file.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                bytes.writeTo(out);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            temp.delete();
            throw new SnappydbException("Failed to write key " + key + ": " + e, e);
        }
    }

    @Override
    public synchronized <T> T get(String key, Class<T> className) throws SnappydbException {
        File file = fileFor(key);
        if (!file.isFile()) throw new SnappydbException("Failed to get a byte array: NotFound: " + key);
        Object value;
        try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            value = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("Failed to read key " + key + ": " + e, e);
        }
        if (!className.isInstance(value)) {
            throw new SnappydbException("Value of key " + key + " is a " + value.getClass().getName() + ", not a " + className.getName());
        }
        return className.cast(value);
    }

    @Override
    public synchronized void del(String key) throws SnappydbException {
        File file = fileFor(key);
        if (file.exists() && !file.delete()) throw new SnappydbException("Failed to delete key " + key);
    }

    @Override
    public synchronized boolean exists(String key) throws SnappydbException {
        return fileFor(key).isFile();
    }

    @Override
    public synchronized void destroy() throws SnappydbException {
        checkOpen();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        folder.delete();
        open = false;
    }

    private File fileFor(String key) throws SnappydbException {
        checkOpen();
        if (key == null || key.isEmpty()) throw new SnappydbException("Key must not be empty");
        String name = Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8));
        return new File(folder, "k_" + name);
    }

    private void checkOpen() throws SnappydbException {
        if (!open) throw new SnappydbException("Database is closed");
    }

    /** Resolves the stored classes with this class's loader first (the app's loader, also under Robolectric). */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, DBImpl.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
