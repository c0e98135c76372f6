/*
 * Example: prints the length, charset, local file and title of a page given by an http(s) URL or
 * a local file path.
 */
import com.lv2000.rep2excel.util.hfb.Hfb;
import com.lv2000.rep2excel.util.hfb.HfbHelper;

public class PrintTitle {
    public static void main(String[] args) throws Throwable {
        if (args.length < 1) {
            System.err.println("usage: PrintTitle <http(s) URL or local file path>");
            System.exit(1);
        }
        String arg = args[0];
        Hfb hfb;
        if (arg.toLowerCase().startsWith("http://") || arg.toLowerCase().startsWith("https://")) {
            // The temp directory is passed as the base directory, which the tests show lets a
            // large download spill to a file there instead of staying in memory.
            hfb = HfbHelper.getHtmlFileBuffer(arg, null, "html", System.getProperty("java.io.tmpdir"));
        } else {
            hfb = HfbHelper.getHtmlFileBuffer(arg);
        }
        String title = "";
        // tagEnd is the position of the '>' that closes the title tag, so attributes are skipped:
        // for "<Title lang=x>Café</title>" at offset 6, '>' is at 19, the close is at 24, and
        // 24-19-1 gives the 4 title bytes.
        long tagEnd = hfb.indexOf_return_at_tag_end("<title", 0);
        long close = tagEnd < 0 ? -1 : hfb.indexOf("</title", tagEnd);
        if (close >= 0) {
            title = hfb.getString(tagEnd + 1, (int) (close - tagEnd - 1));
        }
        System.out.println("length: " + hfb.getFileLength_Long());
        System.out.println("charset: " + hfb.getCharsetString());
        System.out.println("local file: " + hfb.getLocalFilePath());
        System.out.println("title: " + title);
        hfb.clearDataBeforeRemoved();
    }
}
