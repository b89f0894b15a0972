/*
 * JUnit tests for TrimScript that run it on real files: whole-folder runs through main,
 * same-folder output into a mini subfolder, script compression, charset conversion and refusing to
 * overwrite. Each test builds its input under a temporary folder, then reads the output back and
 * compares exact text.
 */
package jskey.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrimScriptTest {

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so no output carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text, String charset) throws Exception {
        Files.write(file.toPath(), text.getBytes(charset));
    }

    private static String read(File file, String charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
    }

    @Test
    public void mainCompressesOnlyPlainScriptsIntoTarget() throws Exception {
        // The target folder is not created here, so main must create it for the first assertion to
        // pass.
        File from = tmp.newFolder("from"), to = new File(tmp.getRoot(), "to");
        write(new File(from, "a.js"), "var a = 1;\n", "UTF-8");
        write(new File(from, "x-mini.js"), "var x = 1;\n", "UTF-8");
        write(new File(from, "b.txt"), "text\n", "UTF-8");

        // The arguments are the read charset, the write charset, the source folder and the target
        // folder, the same order doTrim takes.
        TrimScript.main(new String[] {"UTF-8", "UTF-8", from.getAbsolutePath(), to.getAbsolutePath()});

        assertEquals("var a=1;", read(new File(to, "a.js"), "UTF-8"));
        // A name ending in -mini.js and a non-.js file are both expected to be skipped.
        assertFalse(new File(to, "x-mini.js").exists());
        assertFalse(new File(to, "b.txt").exists());
    }

    @Test
    public void doTrimIntoSameFolderWritesMiniSubfolder() throws Exception {
        File dir = tmp.newFolder("js");
        File src = new File(dir, "a.js");
        write(src, "var a = 1;\n", "UTF-8");
        // Passing the same path as both source and target is what sends output into the mini
        // subfolder, and the source must stay untouched.
        String path = dir.getAbsolutePath() + "/";

        TrimScript.doTrim("UTF-8", "UTF-8", path, path, false);

        assertEquals("var a=1;", read(new File(dir, "mini/a.js"), "UTF-8"));
        assertEquals("var a = 1;\n", read(src, "UTF-8"));
    }

    @Test
    public void compressDropsCommentsSpacesAndNewlines() {
        String js = "/* head\n comment */\nvar a = 1 + b - c; // note\nvar d = [ 1 , 2 ];\n\n\n"
                + "if ( a > 2 && b < 3 || c ) { f ( d , { k : 0 } ) ; }\n";
        // A single line break after a statement is joined away, while a run of blank lines leaves
        // one newline.
        assertEquals("var a=1+b-c;var d=[1,2];\nif(a>2&&b<3||c){f(d,{k:0});}", TrimScript.compress(js));

        assertEquals("var a=1;\nf();", TrimScript.compress("var a = 1; // x\n\n\nf ( ) ;\n"));
        assertEquals("var a=1\nvar b=[a]\nfoo()\nbar()\nbaz()",
                TrimScript.compress("var a = 1\n    var b = [a]\nfoo()\n/* c */\nbar() // d\nbaz()\n"));
        // Text inside quotes, including spaces and //, is kept as written.
        assertEquals("var s=\"x = 1, y : 2\";var u='http://h/p';",
                TrimScript.compress("var s = \"x = 1, y : 2\";\nvar u = 'http://h/p'; // c\n"));

        // A 100000-character block comment must still be removed whole.
        StringBuilder longComment = new StringBuilder("/*");
        for (int i = 0; i < 100000; i++) {
            longComment.append('x');
        }
        assertEquals("var y=3;", TrimScript.compress(longComment + "*/\nvar y = 3;\n"));
    }

    @Test
    public void doTrimConvertsCharsets() throws Exception {
        File from = tmp.newFolder("gbk"), to = tmp.newFolder("utf8");
        write(new File(from, "a.js"), "var s = \"中文\";\n", "GBK");

        // The GBK bytes are decoded, then written out again as UTF-8.
        TrimScript.doTrim("GBK", "UTF-8", from.getAbsolutePath() + "/", to.getAbsolutePath(), false);

        assertEquals("var s=\"中文\";", read(new File(to, "a.js"), "UTF-8"));
    }

    @Test
    public void writeFileWithoutOverrideKeepsExistingFile() throws Exception {
        File file = tmp.newFile("a.js");
        write(file, "old", "UTF-8");

        // With override false, an existing file makes writeFile return false and keep its old
        // content.
        assertFalse(TrimScript.writeFile(file.getPath(), "new", "UTF-8", false));
        assertEquals("old", read(file, "UTF-8"));
    }
}
