// Stand-in for the host's API: what an export zip says about itself (the stand-in's format: a properties entry).
package com.atlassian.confluence.importexport.impl;

import com.atlassian.confluence.importexport.ImportExportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExportDescriptor {
    /** The zip entry holding the descriptor. */
    public static final String ENTRY = "exportDescriptor.properties";

    private final Properties properties;

    private ExportDescriptor(Properties properties) {
        this.properties = properties;
    }

    public static ExportDescriptor getExportDescriptor(File file) throws ImportExportException, UnexpectedImportZipFileContents {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) throw new UnexpectedImportZipFileContents(file.getName() + " holds no " + ENTRY);
            Properties properties = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                properties.load(in);
            }
            return new ExportDescriptor(properties);
        } catch (IOException e) {
            throw new ImportExportException("cannot read " + file.getName(), e);
        }
    }

    public String getSpaceKey() {
        return properties.getProperty("spaceKey");
    }

    public String getDefaultUserGroup() {
        return properties.getProperty("defaultUsersGroup");
    }
}
