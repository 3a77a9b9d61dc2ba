/*
 * Stand-in for the device's file calls (stubs/): under Robolectric, libcore.io.Linux leaves
 * rename, link, symlink, chmod and fchmod undone, and its lstat follows links and reports a
 * missing path as mode 0. This shadow does them on the host with java.nio, as a device does.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package cc.cyvinor.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {

    /** Paths of the descriptors opened here, for fstat and fchmod. */
    private static final Map<FileDescriptor, String> OPENED = Collections.synchronizedMap(new WeakHashMap<>());

    interface Call { void run() throws IOException; }

    private static void call(String name, Call c) throws ErrnoException {
        try {
            c.run();
        } catch (NoSuchFileException e) {
            throw new ErrnoException(name, OsConstants.ENOENT);
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException(name, OsConstants.EEXIST);
        } catch (DirectoryNotEmptyException e) {
            throw new ErrnoException(name, OsConstants.ENOTEMPTY);
        } catch (AccessDeniedException e) {
            throw new ErrnoException(name, OsConstants.EACCES);
        } catch (IOException e) {
            throw new ErrnoException(name, OsConstants.EIO);
        }
    }

    @Implementation
    protected void rename(String from, String to) throws ErrnoException {
        call("rename", () -> Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE));
    }

    @Implementation
    protected void link(String target, String path) throws ErrnoException {
        call("link", () -> Files.createLink(Paths.get(path), Paths.get(target)));
    }

    @Implementation
    protected void symlink(String target, String path) throws ErrnoException {
        call("symlink", () -> Files.createSymbolicLink(Paths.get(path), Paths.get(target)));
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ … OTHERS_EXECUTE
        // Only the nine permission bits are applied, so 0755 gives rwxr-xr-x. Setuid, setgid and
        // sticky bits are dropped here, whereas a device's chmod sets them.
        for (int i = 0; i < 9; i++) if ((mode & (0400 >> i)) != 0) perms.add(bits[i]);
        call("chmod", () -> Files.setPosixFilePermissions(Paths.get(path), perms));
    }

    @Implementation
    protected void fchmod(FileDescriptor fd, int mode) throws ErrnoException {
        String path = OPENED.get(fd);
        // Only descriptors opened through this shadow are known; any other gives EBADF here, while
        // a device's fchmod accepts any valid descriptor.
        if (path == null) throw new ErrnoException("fchmod", OsConstants.EBADF);
        chmod(path, mode);
    }

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        FileDescriptor fd = super.open(path, flags, mode);
        OPENED.put(fd, path);
        return fd;
    }

    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        return stat("stat", Paths.get(path));
    }

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Paths.get(path), LinkOption.NOFOLLOW_LINKS);
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        String path = OPENED.get(fd);
        return path == null ? super.fstat(fd) : stat("fstat", Paths.get(path));
    }

    private static StructStat stat(String name, Path p, LinkOption... opts) throws ErrnoException {
        Map<String, Object>[] a = new Map[1];
        call(name, () -> a[0] = Files.readAttributes(p, "unix:*", opts));
        Map<String, Object> m = a[0];
        long size = (Long) m.get("size");
        // Block size is fixed at 4096 and the block count comes from the size rounded up to 512
        // bytes (1000 bytes gives 2), unlike a device, which reports the blocks actually
        // allocated.
        return new StructStat((Long) m.get("dev"), (Long) m.get("ino"), (Integer) m.get("mode"),
                (Integer) m.get("nlink"), (Integer) m.get("uid"), (Integer) m.get("gid"),
                (Long) m.get("rdev"), size, seconds(m.get("lastAccessTime")),
                seconds(m.get("lastModifiedTime")), seconds(m.get("ctime")), 4096, (size + 511) / 512);
    }

    private static long seconds(Object t) {
        return ((FileTime) t).toMillis() / 1000;
    }
}
