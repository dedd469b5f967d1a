/*
 * Scans storage for content files and groups them into named folders, and collects license records
 * along the way. The first GetVideos call asks StorageUtils for root directories, walks them once,
 * then sorts the folders by name and the files inside each folder; later calls return the cached
 * list. Subdirectories of a root named MainActivity.CLIENTVIDEOFOLDER each become a folder, while
 * content files lying directly in any root are pooled into one extra folder carrying that same
 * name. GetLicenses yields null until GetVideos has run, because both lists are created together.
 */
package in.gartatix.vidlist;

import in.gartatix.play.MainActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CVideoSearcher {

    /**
     * Stays null until the first scan, which is how GetVideos knows whether to scan.
     */
    private List<CFolder> mVideoList = null;
    private List<LicenseData> mLicenses = null;

    /**
     * Content files found directly inside a root rather than inside a subfolder; cleared at the
     * start of each scan.
     */
    private List<CContentFile> lsOpenFiles = new ArrayList<CContentFile>();

    public List<CFolder> GetVideos() {
        if (mVideoList == null) {

            mVideoList = new ArrayList<CFolder>();
            mLicenses = new ArrayList<LicenseData>();

            processAllDirectories();

            // String.compareTo orders folder names case-sensitively, and the pooled loose-file
            // folder is sorted in among the others by its name.
            Collections.sort(mVideoList, new Comparator<CFolder>() {
                @Override
                public int compare(CFolder lhs, CFolder rhs) {
                    return lhs.get_name().compareTo(rhs.get_name());
                }
            });
            for (CFolder fol : mVideoList) fol.sortFiles();
        }
        return mVideoList;
    }

    public List<LicenseData> GetLicenses() {
        return mLicenses;
    }

    private void processAllDirectories()
    {
        lsOpenFiles.clear();

        // The roots are storage mount points, any CLIENTVIDEOFOLDER directories directly beneath
        // them, and the public Downloads directory.
        List<File> lsAllDirectories = new StorageUtils().getAllMPXDeeper();

        // Starts true and is cleared only once a subdirectory is found inside a root named
        // CLIENTVIDEOFOLDER.
        MainActivity.showSubfoldersTip = true;
        for (File roots : lsAllDirectories) {

            File files[] = null;

            try {
                // The filter keeps only readable entries; listFiles returns null on an I/O error,
                // and a thrown exception also leaves files null, so such a root is skipped.
                files = roots.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        boolean bRet = false;
                        try {
                            bRet = pathname.canRead();
                        } catch (Exception e) {
                        }
                        return bRet;
                    }
                });
            }
            catch (Exception e) {}

            if (files != null)
                for (File f2 : files) {
                    if (f2.isDirectory()) {
                        // A subdirectory is scanned only when its root's trimmed, upper-cased name
                        // equals CLIENTVIDEOFOLDER; subdirectories of other roots are ignored, and
                        // scanning goes just one level deep.
                        if (roots.getName().trim().toUpperCase(Locale.ENGLISH).equals(MainActivity.CLIENTVIDEOFOLDER)) {
                            MainActivity.showSubfoldersTip = false;
                            String dirname = f2.getName();
                            List<CContentFile> lsFiles = new ArrayList<CContentFile>();
                            File files2[] = null;

                            try {
                                files2 = f2.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        boolean bRet = false;
                                        try {
                                            bRet = pathname.canRead();
                                        } catch (Exception e) {
                                        }
                                        // Only readable regular files are returned, so nested
                                        // directories inside a content folder are not descended
                                        // into.
                                        return bRet && pathname.isFile();
                                    }
                                });
                            }catch (Exception e) {}

                            if (files2 != null) for (File f3 : files2) {
                                    // Upper-casing with a fixed locale makes the extension test
                                    // case-insensitive on every device locale.
                                    String strFileName = f3.getName().toUpperCase(Locale.ENGLISH);

                                    // A name ending in "." + VIDEXTENSION can yield two entries,
                                    // the video and a PDF copy; a name ending in that extension
                                    // plus "X" fails this test and falls to the PDF-only branch
                                    // below.
                                    if (strFileName.endsWith("." + MainActivity.VIDEXTENSION)) {
                                        CContentFile cf = new CContentFile();
                                        // ReadData returning false drops the file entirely.
                                        if (cf.ReadData(f3)) {
                                            if (cf.containsVideo())
                                                lsFiles.add(cf);
                                            if (cf.containsPDF())
                                                lsFiles.add(cf.CreatePDFCopy());
                                        }
                                    } else if (strFileName.endsWith("." + MainActivity.VIDEXTENSION + "X")) {
                                        CContentFile cf = new CContentFile();
                                        if (cf.ReadData(f3)) {
                                            if (cf.containsPDF())
                                                lsFiles.add(cf);
                                        }
                                    }
                            }
                            // Subfolders with no usable files produce no folder.
                            if (lsFiles.size() > 0) {
                                mVideoList.add(new CFolder(dirname, lsFiles));
                            }
                        }
                    } else if (f2.isFile()) {
                        String strFileName = f2.getName().toUpperCase(Locale.ENGLISH);

                        if (strFileName.endsWith("." + MainActivity.VIDEXTENSION)) {
                            CContentFile cf = new CContentFile();
                            if (cf.ReadData(f2)) {
                                if (cf.containsVideo())
                                    lsOpenFiles.add(cf);
                                if (cf.containsPDF())
                                    lsOpenFiles.add(cf.CreatePDFCopy());
                            }
                        } else if (strFileName.endsWith("." + MainActivity.VIDEXTENSION + "X")) {
                            CContentFile cf = new CContentFile();
                            if (cf.ReadData(f2)) {
                                if (cf.containsPDF())
                                    lsOpenFiles.add(cf);
                            }
                        } else if (strFileName.endsWith(".SNKX")) {

                            LicenseData ld = CLicenseFile.readLicense(f2);
                            if (ld != null)
                                mLicenses.add(ld);

                        }
                    }
                }
        }

        // The pooled folder is appended before GetVideos sorts, so it ends up at its alphabetical
        // position.
        if (lsOpenFiles.size() > 0) {
            mVideoList.add(new CFolder(MainActivity.CLIENTVIDEOFOLDER, lsOpenFiles));
        }
    }

}
