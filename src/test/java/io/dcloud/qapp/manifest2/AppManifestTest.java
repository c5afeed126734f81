/*
 * Checks that AppManifest, parsed from manifest JSON text, gives the package and home page and
 * converts between page names, routes, page directories and script paths, both for a sample app on
 * disk and for an inline manifest.
 */
package io.dcloud.qapp.manifest2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A quick app's manifest names its pages; routes and page keys lead to the page scripts in its folder. */
@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {
    @Test
    public void routesLeadToPageScripts() throws Exception {
        File app = new File(System.getProperty("standin.data"), "quickapps/com.example.qapp.hello");
        AppManifest manifest = new AppManifest(new String(Files.readAllBytes(new File(app, "manifest.json").toPath()), StandardCharsets.UTF_8));
        // The trailing separator makes the base a folder prefix, so the home page's resolved path
        // below names a script file that exists.
        manifest.setBasePath(app.getPath() + File.separator);

        assertEquals("com.example.qapp.hello", manifest.getPackageName());
        assertEquals("Hello", manifest.getHomePage());
        assertTrue(new File(manifest.resolvePagePath(manifest.getHomePage())).isFile());
        // Routes and script paths start with a slash, while page directories are relative and end
        // in one.
        assertEquals("/Hello/index.js", manifest.resolveRelativePagePath("/Hello"));
        assertEquals("Hello/", manifest.resolvePageDirectory("Hello"));
        assertEquals("Hello", manifest.findPageName("/Hello/index.js"));
        assertEquals("/Hello", manifest.resolveRoutePath("Hello"));
        // A path that names no page gives null rather than an exception.
        assertNull(manifest.findPageName("/Missing"));
    }

    @Test
    public void aPagesFilterGivenAsAStringStillParses() throws Exception {
        // Keys are unquoted, strings are single-quoted and the page's filter is a plain string,
        // yet parsing must still yield the entry page.
        AppManifest manifest = new AppManifest("{package:'com.example.qapp.nav',router:{entry:'Home',"
                + "pages:{Home:{component:'index',filter:'view'}}}}");
        assertEquals("Home", manifest.getHomePage());
    }
}
