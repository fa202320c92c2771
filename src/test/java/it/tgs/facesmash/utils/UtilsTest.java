/*
 * Checks the helper rules that the account and gallery code rests on, one rule per test, with no
 * state shared between tests. The project's Robolectric runner supplies the application context
 * that the temp-folder test needs. File tests work only inside JUnit's temporary folder, which is
 * made fresh for each test and deleted after it.
 */
package it.tgs.facesmash.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import it.tgs.facesmash.TestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the utilities that the account and gallery jobs rest on.
 */
@RunWith(TestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void encryptorReadsBackWhatItCiphered() throws Exception {
        String secret = Encryptor.cipher("seed", "pa55word");
        // Only the round trip and a changed text are checked, not any fixed cipher output.
        assertNotEquals("pa55word", secret);
        assertEquals("pa55word", Encryptor.decipher("seed", secret));
    }

    @Test
    public void birthDateConversionsAgree() {
        // Months are zero-based as the picker gives them: month 0 becomes "01" in the server
        // string, and formatToDatePicker turns "01" back into 0.
        String server = BirthDateUtils.parseFromDatePicker(1990, 0, 31);
        assertEquals("1990-01-31", server);
        assertArrayEquals(new int[]{1990, 0, 31}, BirthDateUtils.formatToDatePicker(server));

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Month 11 is December, so the server form must be "2001-12-05". The seconds that set
        // leaves unchanged cannot move the date.
        calendar.set(2001, 11, 5, 13, 0);
        assertEquals("2001-12-05", BirthDateUtils.formatForServer(calendar.getTimeInMillis()));
    }

    @Test
    public void theTempFolderIsMadeAgainAfterACleanup() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Right after the cleanup, getTempDir must already return an existing directory, so it has
        // to make the folder again itself.
        it.tgs.facesmash.facades.ContentFacade.clearTempFiles(context);
        assertTrue(it.tgs.facesmash.facades.ContentFacade.getTempDir(context).isDirectory());
        it.tgs.facesmash.bean.PhraseEffect phrase = new it.tgs.facesmash.bean.PhraseEffect();
        phrase.setId(1L);
        phrase.setType(it.tgs.facesmash.bean.Effect.Type.TEXT);
        assertFalse("a phrase has no file", it.tgs.facesmash.facades.ContentFacade.isEffectAvailable(context, phrase));
    }

    @Test
    public void aListOfValuesComesBackAsAnArrayOfTheirType() {
        it.tgs.library.util.LovMap<String, String> map = new it.tgs.library.util.LovMap<>();
        map.put("k", "a");
        map.put("k", "b");
        String[] values = map.get("k");
        assertArrayEquals(new String[]{"a", "b"}, values);
    }

    @Test
    public void aZipWithAPasswordIsAesEncryptedAndReadsBack() throws Exception {
        File text = temp.newFile("a.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("hi");
        }
        File zip = new File(temp.getRoot(), "a.zip");
        ZipUtils.createZipFile(text, zip, "pw");
        // The raw list of headers needs the cast. The check requires AES rather than the older zip
        // encryption. The length of 2 after extracting with the same password shows that "hi" came
        // back whole.
        net.lingala.zip4j.model.FileHeader header = (net.lingala.zip4j.model.FileHeader) new net.lingala.zip4j.core.ZipFile(zip).getFileHeaders().get(0);
        assertEquals(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_AES, header.getEncryptionMethod());
        File out = temp.newFolder("out");
        ZipUtils.extractZipFile(zip, out, "pw");
        assertEquals(2, new File(out, "a.txt").length());
    }

    @Test
    public void validatorRules() {
        // A username may hold an underscore, a dot and digits but not a space, and "ab" is too
        // short. An email needs an @ and a dot after it. "secret1" passes as a password, while the
        // five-letter "short" and one with a blank fail.
        assertTrue(Validator.validateUsername("mario_rossi.88"));
        assertFalse(Validator.validateUsername("ab"));
        assertFalse(Validator.validateUsername("mario rossi"));
        assertTrue(Validator.validateEmail("mario@example.com"));
        assertFalse(Validator.validateEmail("mario@example"));
        assertFalse(Validator.validateEmail("mario.example.com"));
        assertTrue(Validator.validatePassword("secret1"));
        assertFalse(Validator.validatePassword("short"));
        assertFalse(Validator.validatePassword("with blank"));
    }

    @Test
    public void copyingAFolderKeepsEveryDate() throws IOException {
        File src = temp.newFolder("src");
        File nested = new File(src, "inner");
        assertTrue(nested.mkdirs());
        // Both times are whole seconds, so a file system that keeps only seconds reads them back
        // exactly. They differ, so a copy that stamps one time on every file fails.
        File a = write(new File(src, "model.png"), "png", 1000000000000L);
        File b = write(new File(nested, "geometry.json"), "{}", 1200000000000L);

        // Neither dst nor dst/models exists yet, so copy has to create the missing parents.
        File dst = new File(temp.getRoot(), "dst/models/7");
        assertTrue(FileUtils.copy(src, dst));
        assertEquals(a.lastModified(), new File(dst, "model.png").lastModified());
        assertEquals(b.lastModified(), new File(dst, "inner/geometry.json").lastModified());
        assertEquals(2, new File(dst, "inner/geometry.json").length());

        FileUtils.forceDelete(dst);
        assertFalse(dst.exists());
    }

    private static File write(File file, String text, long date) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        // The date is set after close, because flushing the writes at close would otherwise stamp
        // the file with the current time.
        assertTrue(file.setLastModified(date));
        return file;
    }
}
