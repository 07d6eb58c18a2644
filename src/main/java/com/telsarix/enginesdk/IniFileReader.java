/*
 * Parses INI text into a map of section name to Properties by subclassing Properties and
 * overriding put, which Properties.load calls once per key and value it reads. Header lines start
 * a new section and later pairs go into it. ";" comments are cut off, and pairs before the first
 * section or with an empty key or value are dropped. readFile reads a fixed number of bytes from a
 * file and hands them to read.
 */
package com.telsarix.enginesdk;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

class IniFileReader {
    private class SectionParser extends Properties {
        private Properties currentSection;
        private HashMap<String, Properties> sections = new HashMap<String, Properties>();

        @Override
        public synchronized Object put(Object key, Object value) {
            String savedKey = stripComment((String) key);
            String savedValue = stripComment((String) value);
            // A line such as "[General]" reaches put as key "[General]" with an empty value; a
            // repeated name replaces the earlier section.
            if (savedKey.startsWith("[") && savedKey.endsWith("]")) {
                String sectionName = savedKey.substring(1, savedKey.length() - 1).trim();
                currentSection = new Properties();
                sections.put(sectionName, currentSection);
            } else if (!savedKey.isEmpty() && !savedValue.isEmpty() && currentSection != null) {
                currentSection.put(savedKey, savedValue);
            }
            // Returns null instead of storing, so the pairs never land in the parser's own table.
            return null;
        }

        HashMap<String, Properties> parseSections(InputStream stream) {
            try {
                load(stream);
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure yields null rather than a partial map.
                sections = null;
            }
            return sections;
        }

        private String stripComment(String str) {
            String ret = str;
            // Example: the value "foo ; note" becomes "foo", and a key starting with ";" becomes
            // empty and is dropped.
            int idx = str.indexOf(";");
            if (idx > 0) {
                ret = str.substring(0, idx);
            } else if (idx == 0) {
                ret = "";
            }
            return ret.trim();
        }
    }

    public HashMap<String, Properties> read(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("reader cannot be null.");
        }

        SectionParser sectionParser = new SectionParser();
        return sectionParser.parseSections(stream);
    }

    public HashMap<String, Properties> readFile(String filePath, int fileSize) throws IOException {
        HashMap<String, Properties> ret = null;
        if (filePath == null) {
            throw new IllegalArgumentException("path cannot be null.");
        }

        if (fileSize <= 0) {
            throw new IllegalArgumentException("size must be greater than 0.");
        }
        FileInputStream fis = null;
        InputStream iniStream = null;
        try {
            byte[] buffer = new byte[fileSize];
            fis = new FileInputStream(filePath);
            // A file shorter than fileSize, or a read that returns fewer bytes, fails; bytes past
            // fileSize are never read.
            if (fis.read(buffer, 0, buffer.length) != buffer.length) {
                throw new IOException("cannot read " + fileSize + " bytes.");
            }
            // Properties.load decodes these bytes as ISO 8859-1.
            iniStream = new ByteArrayInputStream(buffer);
            ret = read(iniStream);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (iniStream != null) {
                try {
                    iniStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        return ret;
    }
}
