/*
 * Stand-in for the de.ei.commons library, which no package registry serves: finds the version
 * information of an application in the jar manifests on the class path.
 *
 * The manifest used is the first whose Implementation-Title matches the application name, both
 * compared without case and without characters other than letters and digits, so "eas2" matches
 * the title "e-AS2" that a Maven jar writes from the project name. Its attributes
 * Implementation-Version, SCM-Revision and SCM-Date give version, revision and SCM date.
 * Whatever is not found is null, and the callers use their own fallback.
 */
package de.ei.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ConstantsHelper {

    /**
     * Version information of one application; each value may be null.
     */
    public static class AppInfo {

        private final String version;
        private final String revision;
        private final String scmDate;

        AppInfo(String version, String revision, String scmDate) {
            this.version = version;
            this.revision = revision;
            this.scmDate = scmDate;
        }

        public String getVersion() {
            return version;
        }

        public String getRevision() {
            return revision;
        }

        public String getScmDate() {
            return scmDate;
        }
    }

    private ConstantsHelper() {
    }

    /**
     * @param app The application name, matched against Implementation-Title as described above
     * @return The version information; its values are null when no manifest names the application
     */
    public static AppInfo getAppInfo(String app) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConstantsHelper.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(JarFile.MANIFEST_NAME);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Attributes a = new Manifest(in).getMainAttributes();
                    if (normalize(app).equals(normalize(a.getValue(Attributes.Name.IMPLEMENTATION_TITLE)))) {
                        return new AppInfo(a.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                                a.getValue("SCM-Revision"), a.getValue("SCM-Date"));
                    }
                }
            }
        } catch (IOException e) {
            // an unreadable manifest gives no information, like a missing one
        }
        return new AppInfo(null, null, null);
    }

    private static String normalize(String name) {
        return name == null ? null : name.replaceAll("[^\\p{Alnum}]", "").toLowerCase();
    }
}
