/*
 * Gathers extra paths and exclusions through the add methods, which must run before make. make
 * then writes one zip. It walks the working directory with its entries at the zip root, then each
 * existing extra path under its own name. It skips the output zip and anything excluded.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the engine working directory and the added paths into one report attachment. Excluded
 * directories are given relative to the working directory, excluded files by path or by name.
 * Each method returns 0 on success.
 */
class AttachmentMaker {
    private final String workingDir;
    private final String outZip;
    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<String> exclusions = new ArrayList<>();
    private final ArrayList<String> exclusionFiles = new ArrayList<>();

    AttachmentMaker(Context context, String outZip) {
        // Paths are stored absolute so addTree can match them against File.getAbsolutePath by
        // plain string equality.
        this.workingDir = new File(SDKContext.getWorkingDirectory(context)).getAbsolutePath();
        this.outZip = new File(outZip).getAbsolutePath();
    }

    int addPaths(ArrayList<String> paths) {
        this.paths.addAll(paths);
        return 0;
    }

    int addExclusions(ArrayList<String> dirs) {
        for (String dir : dirs) {
            // Each name is resolved under the working directory, so "log" is stored as workingDir
            // + "/log".
            exclusions.add(new File(workingDir, dir).getAbsolutePath());
        }
        return 0;
    }

    int addExclusionFiles(ArrayList<String> files) {
        exclusionFiles.addAll(files);
        return 0;
    }

    int make() {
        ZipOutputStream zos = null;
        try {
            // Any failure, including one unreadable file, ends the whole run with -1. The stream
            // is still closed in finally.
            zos = new ZipOutputStream(new FileOutputStream(outZip));
            addTree(zos, new File(workingDir), "");
            for (String path : paths) {
                File root = new File(path);
                if (root.exists()) {
                    // An extra path keeps its own name as the entry prefix, so a directory
                    // "/x/dumps" adds entries "dumps/...".
                    addTree(zos, root, root.getName());
                }
            }
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        } finally {
            SDKUtils.close(zos);
        }
    }

    private void addTree(ZipOutputStream zos, File file, String entryName) throws Exception {
        String path = file.getAbsolutePath();
        // Skipping outZip keeps the zip from adding itself when it lies inside a walked tree.
        // Excluded files match by full path or by bare name.
        if (path.equals(outZip) || exclusions.contains(path)
                || exclusionFiles.contains(path) || exclusionFiles.contains(file.getName())) {
            return;
        }
        // listFiles returns null for a plain file, so non-null means recurse. An empty directory
        // adds no entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The root call passes "", so its children sit at the zip root without a leading
                // slash.
                addTree(zos, child, entryName.isEmpty() ? child.getName() : entryName + "/" + child.getName());
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            SDKUtils.copyStream(in, zos);
        } finally {
            SDKUtils.close(in);
        }
        zos.closeEntry();
    }
}
