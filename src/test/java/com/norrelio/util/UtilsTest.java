/*
 * Robolectric tests of helpers in com.norrelio.util. FileUtils.copyInputStreamToFile must leave
 * identical content untouched and make a changed target equal the stream, and
 * FileUtils.guessFileName picks a name from the disposition or the URL. Id maps model names to
 * families, and JSONUtils.join merges objects or JSON strings in argument order.
 */
package com.norrelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyKeepsAnUnchangedFileAndRewritesFromTheFirstChange() throws Exception {
        // The unchanged 40000-byte copy must keep the preset modification time, so an identical
        // file is not rewritten.
        final File file = folder.newFile();
        final byte[] content = new byte[40000];
        Arrays.fill(content, (byte) 'a');
        Files.write(file.toPath(), content);
        file.setLastModified(1000000000000L);

        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(content), file.getPath());
        assertEquals(1000000000000L, file.lastModified());

        // The new content is half as long and differs only in its last byte, 19999. The file must
        // end up exactly these 20000 bytes, truncated rather than overwritten in place.
        final byte[] changed = Arrays.copyOf(content, 20000);
        changed[19999] = 'b';
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(changed), file.getPath());
        assertArrayEquals(changed, Files.readAllBytes(file.toPath()));

        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(new byte[0]), file.getPath());
        assertEquals(0, file.length());
    }

    @Test
    public void guessedFileNamesComeFromTheDispositionOrTheUrl() {
        // When a Content-Disposition filename is given, it wins over the URL, whose path would
        // give "get".
        assertEquals("report.pdf", FileUtils.guessFileName("http://localhost/get?id=1",
                "attachment; filename=\"report.pdf\"", "application/pdf"));
        assertEquals("movie.mp4", FileUtils.guessFileName("http://localhost/movie.mp4", null, "video/mp4"));
    }

    @Test
    public void modelAndFamilyNames() {
        // Under Robolectric the device model reads as "Robolectric", and an unknown model is its
        // own family name.
        assertEquals("Robolectric", Id.getModelName());
        assertEquals("Robolectric", Id.getModelFamilyName());
        // A model that only shares the family's prefix, given in lower case, still maps to the
        // CDM4300R family.
        assertEquals(Id.FAMILY_ViewSonic_CDM4300R, Id.getModelFamilyName("viewsonic cdm5500t"));
        assertEquals(Id.FAMILY_ViewSonic_CDE4302, Id.getModelFamilyName("Xiamen Prima Technology, Inc. EP5540"));
        assertEquals("Other Model", Id.getModelFamilyName("Other Model"));
        // A null model gives an empty family name, not null.
        assertEquals("", Id.getModelFamilyName(null));
    }

    @Test
    public void joinCopiesKeysInOrderAndSkipsEmptyArguments() throws Exception {
        // Later arguments overwrite earlier keys (b becomes 2, c becomes 3), while null and empty
        // objects are skipped. Keys keep the order they first appeared in: a, b, c.
        final JSONObject joined = JSONUtils.join(new JSONObject("{a:1,b:1}"), new JSONObject("{b:2,c:2}"), null,
                new JSONObject(), new JSONObject("{c:3}"));
        assertEquals("{\"a\":1,\"b\":2,\"c\":3}", joined.toString());
        // String arguments are parsed as JSON objects, and null or empty strings are skipped.
        assertEquals("{\"a\":1,\"b\":2}", JSONUtils.join(new JSONObject("{a:1}"), "{b:2}", null, "").toString());
        try {
            // A string holding a JSON array is not an object, so join must throw JSONException.
            JSONUtils.join(new JSONObject(), "[1]");
            org.junit.Assert.fail();
        } catch (JSONException expected) {
        }
    }
}
