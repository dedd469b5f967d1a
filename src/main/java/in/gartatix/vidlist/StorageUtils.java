/*
 * Finds the directories in which content files are searched for. getStorageList merges the primary
 * external storage, when mounted, with every mount point listed in /proc/mounts into StorageInfo
 * records, with no path added twice. getAllMPXDeeper turns those records into File roots, adding
 * each existing directory whose path lacks "legacy", the CLIENTVIDEOFOLDER directories directly
 * under it, and finally the public Downloads directory.
 */
package in.gartatix.vidlist;

import android.os.Environment;

import in.gartatix.play.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

class StorageUtils
{

    private List<StorageInfo> getStorageList() {

        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // Removable storage is numbered from 1: the primary storage gets -1 when not removable and
        // 1 otherwise, and each mount line then takes the next number.
        int cur_removable_number = 1;

        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        BufferedReader buf_reader = null;
        HashSet<String> paths = new HashSet<String>();


        if (def_path_available) {
            paths.add(def_path);
            int defPathNumber = !def_path_removable ? -1 : cur_removable_number++;
            // Inserted at index 0 so the primary storage comes first in the returned list.
            list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable, defPathNumber));
        }

        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            // Fields in a /proc/mounts line are device, mount point, filesystem type and options;
            // for "/dev/x /mnt/media ext4 rw,nosuid 0 0" the mount point is /mnt/media and
            // readonly is false. A line with too few fields throws NoSuchElementException, and the
            // catch below then ends reading and keeps the entries gathered so far.
            while ((line = buf_reader.readLine()) != null) {

                StringTokenizer tokens = new StringTokenizer(line, " ");
                // skip the device field
                tokens.nextToken();
                String mountPoint = tokens.nextToken();

                // The paths set holds the primary path first, so its own mount line and any
                // repeated mount point are skipped.
                if (mountPoint == null || paths.contains(mountPoint))
                    continue;

                // skip the filesystem type field
                tokens.nextToken();
                List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                // Only an exact "ro" option marks the mount read-only.
                boolean readonly = flags.contains("ro");
                paths.add(mountPoint);
                // Every mount point is recorded as removable, whatever its kind.
                list.add(new StorageInfo(mountPoint, readonly, true, cur_removable_number++));
            }
        } catch (Exception ignored) {
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ignored) {
                }
            }
        }


		return list;
    }

    /**
     * Result order follows getStorageList: each usable storage root, then its matching child
     * folders, with Downloads last.
     */
    List<File> getAllMPXDeeper() {
        List<File> lsRet = new ArrayList<File>();
        List<StorageInfo> lsAllDevices = getStorageList();

        for (StorageInfo si : lsAllDevices) {

            File dir = new File(si.path);

            // An exception while probing the path counts as not permitted and drops that entry.
            boolean isPermitted = false;
            try {
              isPermitted  = dir.exists() &&
                        dir.isDirectory();
            }catch (Exception ignore) {

            }

            if (isPermitted) {
                // Any absolute path containing "legacy" anywhere is excluded, along with its
                // children.
                if (!dir.getAbsolutePath().contains("legacy"))
                {
                    lsRet.add(dir);

                    File[] allDirs = dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // Starts empty so a failure while reading the name falls through to
                            // the rejecting branch.
                            String pname = "";
                            try {
                                pname = pathname.getName().trim().toUpperCase(Locale.ENGLISH);
                            } catch (Exception ignored) {
                            }
                            // The child's name is trimmed and upper-cased before comparison, so
                            // the match with CLIENTVIDEOFOLDER ignores case and surrounding
                            // spaces; only directories are accepted.
                            if (pname.equals(MainActivity.CLIENTVIDEOFOLDER)) {
                                boolean permitted = false;
                                try {
                                    permitted = pathname.isDirectory();
                                } catch (Exception ignored) {
                                }
                                return permitted;
                            } else
                                return false;
                        }
                    });

                    if (allDirs != null)
                        lsRet.addAll(Arrays.asList(allDirs));
                }
            }
        }

        // Downloads is added when readable and existing, without checking whether it is already in
        // the list.
        File fDownloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

        boolean proceed = false;
        try {
            proceed = fDownloads.canRead() && fDownloads.exists();
        } catch (Exception ignore) {}

        if (proceed)
            lsRet.add(fDownloads);

		return lsRet;
    }

    /**
     * Holds one storage location; only path is read anywhere in this class.
     */
    private static class StorageInfo {
        final String path;
        final boolean readonly;
        final boolean removable;
        final int number;

	    StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }
    }
}
