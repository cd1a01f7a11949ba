/*
 * Installs license files from a zip package into a directory and reports feature status from the
 * licenses stored there. installLicense parses "key:value" targets, picks package entries whose
 * path names a matching key and id range or a default, and copies each through a swap file kept
 * only if the native license accepts a target. queryFeatureStatus opens every stored file at one
 * instant and lets each license update a shared status array, noting which file last changed each
 * feature. Both need the AdapiLicense native library loaded.
 */
package com.norrelio.adapi.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapiLicenseManager {
    private static final boolean DEBUG = false;

    private static final String TAG = "AdapiLicenseManager";

    /**
     * Entries considered are exactly license/default, or license/by-<key>/<rule> where rule is
     * default, a single id, or min~max.
     */
    private static final String LICENSE_DEFAULT = "license/default";
    private static final String LICENSE_BY = "license/by-";

    private static final String DEFAULT_ID = "default";
    /**
     * Temporary name inside mLicenseDir for a license still being checked; queryFeatureStatus
     * skips it.
     */
    private static final String SWAP_FILE = "~swapfile";

    final File mLicenseDir;

    public AdapiLicenseManager(File licenseDir) {
        mLicenseDir = licenseDir;
    }

    /**
     * Copies the stream to the swap file, closes both streams, then opens the copy natively;
     * returns null on any failure or if no target matches, otherwise the installed path, signer
     * and serial.
     */
    private JSONObject installLicense(InputStream licenseStream, String[] targets) {
        final File swap_file = new File(mLicenseDir, SWAP_FILE);
        FileOutputStream fis = null;
        try {
            final FileOutputStream fos = new FileOutputStream(swap_file);
            try {
                final byte[] buffer = new byte[0x4000];
                for (; ; ) {
                    int len = licenseStream.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    fos.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                fis = fos;
                swap_file.delete();
                return null;
            } finally {
                // Hands the output stream to the outer finally so it is closed on success and
                // failure alike.
                fis = fos;
            }
        } catch (Exception ex) {
            swap_file.delete();
            return null;
        } finally {
            if (licenseStream != null) {
                try {
                    licenseStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        AdapiLicense license = null;
        try {
            license = AdapiLicense.open(swap_file.getPath());
            if (license != null) {
                for (String target : targets) {
                    if (license.searchSubject(target)) {
                        // The accepted file is stored in mLicenseDir under the signer's name.
                        final File inst_file = new File(mLicenseDir, license.getSigner());
                        swap_file.renameTo(inst_file);
                        return new JSONObject()
                                .put("file", inst_file.getPath())
                                .put("signer", license.getSigner())
                                .put("serial", license.getSerial());
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs on every path: after a successful rename the swap file is gone, otherwise this
            // discards the unaccepted copy.
            swap_file.delete();
            if (license != null) {
                license.close();
            }
        }
        return null;
    }

    /**
     * Returns one JSON object per installed entry, each tagged with its lowercased source path,
     * and throws if none was installed.
     */
    public JSONArray installLicense(File licensePackage, String[] targets) throws Exception {
        final JSONArray installed = new JSONArray();

        // parse targets
        final HashMap<String, HashSet<String>> ranges = new HashMap<>();
        for (String target : targets) {
            if (target == null) continue;
            final int pos = target.indexOf(':');
            // A target needs a non-empty key and value around the first colon; both are
            // lowercased, so "Model:ABC123" gives key model, value abc123, and values sharing a
            // key go into one set.
            if (pos <= 0 || pos >= target.length() - 1) {
                continue;
            }
            final String key = target.substring(0, pos).toLowerCase();
            final String val = target.substring(pos + 1).toLowerCase();
            HashSet<String> list = ranges.get(key);
            if (list == null) {
                ranges.put(key, list = new HashSet<>());
            }
            list.add(val);
        }

        if (ranges.isEmpty()) {
            // nothing to do
        } else {
            ZipFile zipfile = null;
            try {
                zipfile = new ZipFile(licensePackage);
                final Enumeration<? extends ZipEntry> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry zipEntry = entries.nextElement();
                    if (zipEntry.isDirectory()) {
                        // not care
                        continue;
                    }
                    final String fullpath = zipEntry.getName().toLowerCase();
                    if (fullpath.startsWith(LICENSE_BY)) {
                        final int split = fullpath.indexOf('/', LICENSE_BY.length());
                        // Keeps only entries exactly one level below license/by-<key>/;
                        // license/by-model with no further slash gives split -1, and the search
                        // from 0 then finds the slash after license, so it is skipped too.
                        if (fullpath.indexOf('/', split + 1) >= 0) {
                            // not a rule file
                            continue;
                        }
                        final String name = fullpath.substring(LICENSE_BY.length(), split);
                        final HashSet<String> list = ranges.get(name);
                        if (list == null) {
                            // not target
                            continue;
                        }
                        final String suffix = fullpath.substring(split + 1);
                        if (!suffix.equals(DEFAULT_ID)) {
                            // check file name in target ids
                            final String[] rule = suffix.split("~");
                            if (rule == null || rule.length < 1) {
                                // invalid license name
                                continue;
                            }
                            final String min_id = rule[0];
                            if (min_id.isEmpty()) {
                                // invalid license name
                                continue;
                            }
                            final String max_id;
                            // A missing or empty upper bound, as in abc123 or abc123~, makes the
                            // rule an exact match on min_id.
                            if (rule.length >= 2 && !rule[1].isEmpty()) {
                                max_id = rule[1];
                            } else {
                                max_id = min_id;
                            }
                            if (min_id.compareTo(max_id) > 0) {
                                // invalid license name
                                continue;
                            }
                            boolean match = false;
                            for (String value : list) {
                                if (min_id.compareTo(value) <= 0 && max_id.compareTo(value) >= 0) {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match) {
                                continue;
                            }
                        }
                    } else if (!fullpath.equals(LICENSE_DEFAULT)) {
                        continue;
                    }

                    final InputStream licenseStream = zipfile.getInputStream(zipEntry);
                    // The native searchSubject check receives the raw targets array, not the
                    // parsed ranges.
                    final JSONObject license = installLicense(licenseStream, targets);
                    if (license != null) {
                        installed.put(license.put("source", fullpath));
                    }
                }
            } finally {
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        
        // Also reached when no target parsed, because the package is then never opened.
        if (installed.length() <= 0) {
            throw new Exception("license not found in the package");
        }
        return installed;
    }

    /**
     * Returns an object keyed by feature name, each holding the upper-case status and, if some
     * license changed that feature, the path of the last file that did.
     */
    public JSONObject queryFeatureStatus(String[] features, String[] targets) throws Exception {
        final int[] status = new int[features.length];
        final String[] files = new String[features.length];
        // A feature no license changes is reported as ADAPI_FEATURE_DISABLED with no file.
        Arrays.fill(status, AdapiLicense.ADAPI_FEATURE_DISABLED);
        Arrays.fill(files, null);
        // One timestamp for all files so every license is judged at the same instant.
        final long when = System.currentTimeMillis();
        final File[] licenseFiles = mLicenseDir.listFiles();
        if (licenseFiles != null) {
            for (File file : licenseFiles) {
                if (file.getName().equals(SWAP_FILE) || !file.isFile()) {
                    continue;
                }
                final String pathname = file.getPath();
                final AdapiLicense license = AdapiLicense.open(pathname, when);
                if (license != null) {
                    try {
                        for (String target : targets) {
                            // Snapshot before each update so any index the native call rewrites is
                            // attributed to this file; a later file changing it again takes over.
                            final int[] old_status = Arrays.copyOf(status, status.length);
                            license.updateFeatureStatus(target, features, status);
                            for (int i = 0; i < features.length; ++i) {
                                if (status[i] != old_status[i]) {
                                    files[i] = pathname;
                                }
                            }
                        }
                    } finally {
                        license.close();
                    }
                }
            }
        }
        final JSONObject result = new JSONObject();
        for (int i = 0; i < features.length; ++i) {
            final JSONObject item = new JSONObject().put("status", statusToString(status[i]));
            if (files[i] != null) {
                item.put("file", files[i]);
            }
            // Duplicate feature names collapse to one key, the later index overwriting the
            // earlier.
            result.put(features[i], item);
        }
        return result;
    }

    private static String statusToString(int status) {
        return AdapiLicense.featureStatusToString(status).toUpperCase();
    }

}
