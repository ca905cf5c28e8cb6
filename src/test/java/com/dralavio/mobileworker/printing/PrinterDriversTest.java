package com.dralavio.mobileworker.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.printing.brother.BrotherPrinter;
import com.dralavio.mobileworker.printing.fujitsu.FTPAndroidLib;
import com.dralavio.mobileworker.printing.fujitsu.FujitsuPrinter;
import com.dralavio.mobileworker.printing.seiko.DPUS445Printer;
import com.dralavio.mobileworker.printing.tsc.TSCPrinter;
import com.dralavio.mobileworker.printing.zebra.ZebraCPCLPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Jobs 29 to 34: each driver prints through its public calls to a printer played on its streams. */
@RunWith(RobolectricTestRunner.class)
public class PrinterDriversTest {

    /** A Fujitsu printer that answers each "FS r n" at once: ready, frame n done. */
    private static final Function<byte[], byte[]> FUJITSU = chunk -> {
        int n = chunk.length;
        return n >= 3 && chunk[n - 3] == 0x1c && chunk[n - 2] == 'r' ? new byte[] {1, 0, 0, chunk[n - 1]} : null;
    };

    private final Events events = new Events();
    private PrinterSide side;

    @After
    public void hangUp() {
        if (side != null) side.closed = true;
    }

    @Test
    public void brotherSendsEscpAndReportsCompletionFromPrinterStatus() throws Exception {
        side = new PrinterSide(chunk -> {
            String c = latin(chunk);
            if (c.endsWith("\u001biS")) return brotherStatus(0); // reply to the status request
            if (c.endsWith("\f")) return brotherStatus(side.sent().indexOf('\f') == side.sent().lastIndexOf('\f') ? 1 : 2); // completed, then an error
            return null;
        });
        BrotherPrinter printer = new BrotherPrinter(side.in, side, events);
        printer.init();
        assertEquals(Printer.PrinterType.BROTHER_MW140BT, printer.type());

        assertTrue(printer.print("Total ^B9.50^B"));

        assertEquals("\u001biS" + "\u001bia\0" + "\u001b@" + "\u001biL\0"
                + "\u001bq\0" + "\u001b!\u0003" + "\u001b(V\u0002\0\0\0" + "\u001b$\0\0"
                + "Total \u001b!\u000b9.50\u001b!\u0003" + "\f", side.sent());
        assertEquals(Arrays.asList("init", "success"), events.log);

        assertFalse(printer.print("Next")); // paper out after the page: error table 2 bit 0x40
        assertEquals("failed FEED_ERROR 4000 Feed error or paper empty", events.log.get(2));
    }

    @Test
    public void fujitsuPrintsAPageAndWaitsForItsLastFrame() throws Exception {
        side = new PrinterSide(FUJITSU);
        FujitsuPrinter printer = new FujitsuPrinter(side.in, side);
        printer.setPrinterListener(events);
        printer.init();

        assertTrue(printer.print("Hello ^Bworld^B"));

        assertEquals("\u001b@\u001cr\0" + "\u001bsc\u001cr\u0001"
                + "\u001bW\u0005\0\0\0" + "6\u0002\u008f\u0003\u001bL\u001cr\u0002"
                + "\u001b$\0\0\u001d$(\0\u001cr\u0003"
                + "Hello \u001bE\u0001world\u001bE\0" + "\f\u001cr\u0004", side.sent());
        assertEquals(Arrays.asList("init", "success"), events.log);

        FTPAndroidLib lib = FTPAndroidLib.getInstance();
        for (int frame = 5; frame <= 127; frame++) lib.setBold(false); // the frame counter wraps to 0
        assertEquals(FTPAndroidLib.ERROR_SUCCESS, lib.waitForFsr(lib.getLastFsr(), 10)); // frame 127 is done
    }

    @Test
    public void fujitsuTakesEachPrinterMessageRoundTheBufferEndUntilTheLinkEnds() throws Exception {
        // ready; a message with a 0x1f, then plain ones up to the buffer's last slot, where one more begins;
        // frame 1 done; then the printer closes the link
        String replies = "\1\0\0\0" + "_a\u001fb\0" + "_b\0" + "_" + "c".repeat(1009) + "\0" + "_d\0" + "\1\0\0\1";
        FujitsuPrinter printer = new FujitsuPrinter(new ByteArrayInputStream(replies.getBytes(StandardCharsets.ISO_8859_1)), new ByteArrayOutputStream());
        printer.setPrinterListener(events);
        printer.init();

        assertEquals(Collections.singletonList("init"), events.log);
        assertEquals(1, ShadowLog.getLogsForTag("FujitsuPrinter").stream().filter(l -> l.msg.contains("firmware")).count());
        assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("BtComm").stream().anyMatch(l -> l.msg.contains("finished")), 5));
    }

    @Test
    public void fujitsuReportsALinkThatDropsAfterInit() throws Exception {
        side = new PrinterSide(FUJITSU);
        FujitsuPrinter printer = new FujitsuPrinter(side.in, side);
        printer.init();
        side.closed = true;

        assertEquals(FTPAndroidLib.ERROR_NODEVICE, FTPAndroidLib.getInstance().linefeedPaper(4));
        printer.setPrintMode(Printer.PrintMode.PRINT_MODE_ROLL);
        assertThrows(PrinterException.class, () -> printer.print("Hello"));
    }

    @Test
    public void tscSendsOneLabelAndWaitsUntilPrintingEnds() throws Exception {
        int[] queries = {0};
        side = new PrinterSide(chunk -> latin(chunk).equals("\u001b!?") // status: printing twice, then ready
                ? new byte[] {queries[0]++ < 2 ? (byte) 0x20 : 0} : null);
        TSCPrinter printer = new TSCPrinter(side.in, side);
        printer.setPrinterListener(events);
        printer.init();

        assertTrue(printer.print("^BTotal^B\n9.50"));

        String job = "SIZE 2.30,3.9\r\nGAP 0,0\r\nCLS\r\nSET REPRINT OFF\r\nSET TEAR ON\r\n"
                + "BLOCK 0, 50, 580, 750, \"1\", 0, 1, 2, \"Total\\[R]9.50\\[R]\"\r\nPRINT 1\r\n";
        assertTrue(side.sent(), side.sent().matches(Pattern.quote(job) + "(\u001b!\\?){3,}"));
        assertEquals(Arrays.asList("init", "success"), events.log);

        queries[0] = 0;
        assertTrue(printer.print("Say \"hi\""));
        assertTrue(side.sent(), side.sent().contains(", \"Say \\[\"]hi\\[\"]\\[R]\"\r\nPRINT 1\r\n"));
    }

    @Test
    public void seikoSetsUpVfuModeAndPrintsStyledText() throws Exception {
        side = new PrinterSide(chunk -> {
            String c = latin(chunk);
            return c.equals("\u0012v") ? new byte[3] : c.equals("\u0012r") ? new byte[6] : null;
        });
        DPUS445Printer printer = new DPUS445Printer(side.in, side, events);
        printer.init();
        assertEquals(0, side.in.available()); // both replies taken off the line

        assertTrue(printer.print("Hi ^Bthere^B ^Uok^U"));

        assertEquals("\u001b@\u0012v\u0012r\u001bR\u0003"
                + "Hi \u001bEthere\u001bF \u001b-\u0001ok\u001b-\0", side.sent());
        assertEquals(Arrays.asList("init", "success"), events.log);
    }

    @Test
    public void zebraSendsCpclLinePrintPage() throws Exception {
        side = new PrinterSide(chunk -> null);
        ZebraCPCLPrinter printer = new ZebraCPCLPrinter(side.in, side, events);
        printer.init();

        assertTrue(printer.print("Hi ^Bthere^B"));

        assertEquals("! U1 COUNTRY UK\r\n! U1 PAGE-WIDTH 720\r\n! U1 BEGIN-PAGE\r\n! U1 SETLP 5 0 24\r\n"
                + "Hi ! U1 SETBOLD 1\r\nthere! U1 SETBOLD 0\r\n! U1 END-PAGE\r\n", side.sent());
        assertEquals(Arrays.asList("init", "success"), events.log);
    }

    @Test
    public void simulatedPrinterReportsSuccessLater() throws Exception {
        SimulatedPrinter printer = new SimulatedPrinter();
        printer.setPrinterListener(events);
        printer.init();

        assertTrue(printer.print("Total 9.50"));

        assertTrue(events.done.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("success"), events.log);
    }

    private static byte[] brotherStatus(int statusType) {
        byte[] status = new byte[32];
        status[4] = 0x33;               // printer kind MW-140BT
        status[18] = (byte) statusType;
        if (statusType == 2) status[9] = 0x40; // error: feed error or paper empty
        return status;
    }

    private static String latin(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Records what the driver reports to its listener. */
    private static final class Events implements PrinterListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);

        @Override public void initCompleted(Printer printer) { log.add("init"); }

        @Override public void printSuccess() { log.add("success"); done.countDown(); }

        @Override public void printFailed(FailureReason reason, String code, String message) {
            log.add("failed " + reason + " " + code + " " + message);
            done.countDown();
        }
    }

    /** The printer's end of the link: keeps what the driver writes and answers through the driver's input. */
    private static final class PrinterSide extends OutputStream {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final LinkedBlockingQueue<Byte> answers = new LinkedBlockingQueue<>();
        private final Function<byte[], byte[]> printer;
        volatile boolean closed;

        PrinterSide(Function<byte[], byte[]> printer) {
            this.printer = printer;
        }

        String sent() {
            return latin(received.toByteArray());
        }

        @Override public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("link closed");
            byte[] chunk = Arrays.copyOfRange(b, off, off + len);
            received.write(chunk, 0, len);
            byte[] answer = printer.apply(chunk);
            if (answer != null) for (byte a : answer) answers.add(a);
        }

        final InputStream in = new InputStream() {
            @Override public int read() throws IOException {
                for (int i = 0; i < 100 && !closed; i++) { // at most 10 s, then end of stream
                    try {
                        Byte b = answers.poll(100, TimeUnit.MILLISECONDS);
                        if (b != null) return b & 0xff;
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                if (closed) throw new IOException("link closed");
                return -1;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                int first = read();
                if (first < 0) return -1;
                b[off] = (byte) first;
                int n = 1;
                Byte next;
                while (n < len && (next = answers.poll()) != null) b[off + n++] = next;
                return n;
            }

            @Override public int available() {
                return answers.size();
            }
        };
    }
}
