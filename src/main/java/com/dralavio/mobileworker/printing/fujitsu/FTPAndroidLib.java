/*
 * Builds the printer's escape-sequence commands as byte arrays and sends each through one BTComm,
 * returning the integer result codes defined below. Callers reach it through the single shared
 * instance, and startPrinter must run first because it creates the BTComm and resets page-mode
 * state. Page-mode state (pageMode, pageModeRegion, orientation) lives in static fields. startPage
 * sets it, printPage with END_PAGEMODE clears it, and the positioning methods check against it.
 * Completion is tracked by frame numbers: getLastFsr and the two wait methods poll the status
 * bytes from BTComm until the expected frame number appears, an error bit shows, or the time runs
 * out.
 */
package com.dralavio.mobileworker.printing.fujitsu;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPAndroidLib {
    private static final String TAG = "FTPAndroidLib";

    //error return codes
    public static final int ERROR_FAILED = 0;
    public static final int ERROR_SUCCESS = 1;
    public static final int ERROR_NODEVICE = 2;
    public static final int ERROR_NOEXISTFILE = 3;
    public static final int ERROR_ILLEGALPARAMETER = 4;
    public static final int ERROR_ILLEGALIMAGE = 5;
    public static final int ERROR_PAGEMODEOUTSIDE = 6;
    public static final int ERROR_NOTPAGEMODE = 7;
    public static final int ERROR_ILLEGALFONTDATASIZE = 8;
    public static final int ERROR_MARKNODETECT = 9;
    public static final int ERROR_ALREADYPAGEMODE = 10;
    public static final int ERROR_PRINTERERROR = 11;
    public static final int ERROR_ALREADYCONNECTEDPRINTER = 12;
    public static final int ERROR_MEMORYALLOCATION = 13;
    public static final int ERROR_TIMEOUT = 14;
    public static final int ERROR_UNAVAILABLE = 15;

    //print mode flags
    public static final int END_PAGEMODE = 0;
    public static final int PAGEDATA_KEEP = 1;
    public static final int PAGEDATA_CLEAR = 2;

    //rotation definitions
    public static final int ORIENTATION_NONE = 0;
    public static final int ORIENTATION_L90 = 1;
    public static final int ORIENTATION_180 = 2;
    public static final int ORIENTATION_R90 = 3;

    //font type definitions
    public static final int FONT_8X16 = 0;
    public static final int FONT_12X24 = 1;
    public static final int FONT_16X16 = 2;
    public static final int FONT_24X24 = 3;

    //print speed flags
    public static final int PRINTSPEED_HIGH = 96;
    public static final int PRINTSPEED_MEDIUM = 98;
    public static final int PRINTSPEED_LOW = 99;
    public static final int PRINTSPEED_6DIV = 100;

    public static final int PRINTERDATA_STATUS = 0;
    public static final int PRINTERDATA_FIRMWAREVERSION = 1;
    public static final int PRINTERDATA_SENSOR = 2;
    public static final int PRINTERDATA_REGISTRABLEAREA = 3;

    public static final int FONTDSIZE_NONE = 0;
    public static final int FONTDSIZE_WX2 = 1;
    public static final int FONTDSIZE_HX2 = 2;
    public static final int FONTDSIZE_X4 = 3;

    public static final int UNDERLINE_NONE = 0;
    public static final int UNDERLINE_1DOT = 1;        //1-dot width underline decoration
    public static final int UNDERLINE_2DOT = 2;        //2-dots width underline decorations


    /**
     * Passing this to either wait method selects a 180-second timeout.
     */
    public static final int DEFAULT_TIMEOUT = -1;


    public static final int PRINTERMODEL_638WSL110 = 0;


    private static FTPAndroidLib instance = new FTPAndroidLib();
    private BTComm btComm = null;
    /**
     * Static page-mode state shared by every call. After startPage, pageModeRegion holds the
     * caller's Rect object itself, not a copy.
     */
    private static Rect pageModeRegion = new Rect();
    private static boolean pageMode = false;
    private static int orientation = ORIENTATION_NONE;
    /**
     * Updated by setCharacterStyle on success; startPrinter does not reset it.
     */
    private static int fontSize = FONT_12X24;


    private FTPAndroidLib() {
    }

    public static FTPAndroidLib getInstance() {
        return instance;
    }

    /**
     * Page-mode state is reset before the new BTComm is created, so a restart does not inherit an
     * open page. Nothing here catches exceptions, so any IOException propagates to the caller.
     */
    public void startPrinter(InputStream in, OutputStream out, MessageListener msgListener) throws IOException {
        pageModeRegion.left = 0;
        pageModeRegion.top = 0;
        pageModeRegion.bottom =0;
        pageModeRegion.right = 0;
        pageMode = false;
        orientation = ORIENTATION_NONE;

        btComm = new BTComm(this, in, out, msgListener);
        btComm.writeInit();
    }



    public int linefeedPaper(int count) {
        // count must fit one unsigned byte; for example, 200 is sent as 0xC8. Only the first three
        // of the five allocated bytes are written.
        if (count > 255 || count < 0) return ERROR_ILLEGALPARAMETER;
        byte[] message = new byte[5];
        message[0] = 0x1B;
        message[1] = 0x64;
        message[2] = (byte) count;

        try {
            return btComm.write(message, 3, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    public int printCharacterString(String msg) {
        // Rejects null, empty and over-4096-character strings. The limit counts characters, but
        // getBytes uses the platform default charset, so more bytes than characters can be sent
        // for non-ASCII text.
        if (msg == null) return ERROR_ILLEGALPARAMETER;
        if (msg.length() > 0x1000) return ERROR_ILLEGALPARAMETER;
        if (msg.length() == 0) return ERROR_ILLEGALPARAMETER;

        try {
            byte[] data = msg.getBytes();
            return btComm.write(data, data.length, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

    }

    /**
     * only works when printer is in pagemode
     *
     * @param mode one of PAGEDATA_KEEP (Will retain the region data in page and will
     *             support multiple copies), PAGEDATA_CLEAR (Clear region data in page)
     *             and END_PAGEMODE (Exit page mode)
     */
    public int printPage(int mode) {
        // This log line calls btComm before the page-mode check, so printPage needs startPrinter
        // to have run even when it only returns ERROR_NOTPAGEMODE.
        Log.v(TAG, "print page! (current Fsr: " + btComm.getFSr() + ")");
        if (!pageMode)
            return ERROR_NOTPAGEMODE;

        byte[] message = new byte[10];
        int index = 0;
        switch (mode) {
            case END_PAGEMODE:
                // State is cleared before the write, so the library leaves page mode even if
                // sending then fails.
                pageMode = false;
                pageModeRegion.bottom = 0;
                pageModeRegion.left = 0;
                pageModeRegion.right = 0;
                pageModeRegion.top = 0;
                message[index++] = 0x0C;
                break;
            case PAGEDATA_KEEP:
                message[index++] = 0x1B;
                message[index++] = 0x0C;
                break;
            case PAGEDATA_CLEAR:
                message[index++] = 0x0C;
                message[index++] = 0x1B;
                message[index++] = 0x4C;
                break;
            default:
                return ERROR_ILLEGALPARAMETER;
        }


        try {
            return btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

    }

    public int sendData(byte[] data, int size) {
        // size must be 1..92160 (576 × 160) and no larger than the array; only the first size
        // bytes are sent.
        if (data == null) return ERROR_ILLEGALPARAMETER;
        if (data.length < size) return ERROR_ILLEGALPARAMETER;
        if (size > 576 * 160) return ERROR_ILLEGALPARAMETER;
        if (size == 0) return ERROR_ILLEGALPARAMETER;

        try {
            return btComm.write(data, size, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

    }

    public int startPage(Rect region) {
        //region bounds are inclusive, so width and height include the last pixel
        int width = region.width() + 1;
        int height = region.height() + 1;

        // A second startPage without ending the first is refused; only printPage(END_PAGEMODE) or
        // startPrinter clear pageMode.
        if (pageMode)
            return ERROR_ALREADYPAGEMODE;

        if (region.left < 0 || region.top < 0 || width <= 0 || height <= 0)
            return ERROR_ILLEGALPARAMETER;

        // Example: Rect(5, 0, 570, 910) gives width 566 and height 911. Then 5 + 566 = 571 fits
        // the 576-dot (0x240) limit, and 0 + 911 fits the 1920 (0x780) limit.
        if (region.left + width > 0x240)
            return ERROR_ILLEGALPARAMETER;
        if (region.top + height > 0x0780)
            return ERROR_ILLEGALPARAMETER;

        int index = 0;
        byte[] message = new byte[20];
        message[index++] = 0x1B;
        message[index++] = 0x57;
        // Each value is sent as two bytes, low byte first: width 566 becomes 54, 2.
        message[index++] = (byte) (region.left % 256);
        message[index++] = (byte) (region.left / 256);
        message[index++] = (byte) (region.top % 256);
        message[index++] = (byte) (region.top / 256);
        message[index++] = (byte) (width % 256);
        message[index++] = (byte) (width / 256);
        message[index++] = (byte) (height % 256);
        message[index++] = (byte) (height / 256);
        message[index++] = 0x1B;
        message[index++] = 0x4C;

        int res;
        try {
            res = btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
        // Page mode is recorded only after a successful write, so a failed start leaves the state
        // unchanged and can be retried.
        if (res == ERROR_SUCCESS) {
            pageMode = true;
            pageModeRegion = region;
        }
        return res;

    }

    /**
     * Sends the same three bytes as FujitsuPrinter.toggleBold, but straight through BTComm rather
     * than into a stream.
     */
    public int setBold(boolean enable) {

        byte[] message = new byte[3];

        message[0] = 0x1B;
        message[1] = 0x45;
        message[2] = (byte) (enable ? 1 : 0);

        try {
            return btComm.write(message, 3, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    public int setUnderline(boolean enable) {

        byte[] message = new byte[3];
        message[0] = 0x1B;
        message[1] = 0x2D;
        message[2] = (byte) (enable ? 1 : 0);

        try {
            return btComm.write(message, 3, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    public int setCharacterStyle(int type, boolean emphasize, int underlineType) {

        // The font sets the low two bits of the flags byte, and any underline type sets bit 7. The
        // underline width itself is sent in a separate command further down.
        byte flags = 0;
        switch (type) {
            case FONT_8X16:
                flags = 0;
                break;
            case FONT_12X24:
                flags = 0x01;
                break;
            case FONT_16X16:
                flags = 0x02;
                break;
            case FONT_24X24:
                flags = 0x03;
                break;
            default:
                return ERROR_ILLEGALPARAMETER;
        }

        switch (underlineType) {
            case UNDERLINE_NONE:
                break;
            case UNDERLINE_1DOT:
            case UNDERLINE_2DOT:
                flags |= 0x80;
                break;
            default:
                return ERROR_ILLEGALPARAMETER;
        }

        int index = 0;
        byte[] message = new byte[30];
        message[index++] = 0x1B;
        message[index++] = 0x21;
        message[index++] = flags;
        // Skipped slots stay zero because Java arrays start zeroed. The 24 bytes sent are
        // therefore: 0–2 font command, 3–5 zero, 6–8 bold command, 9–10 zero, 11–13 underline
        // command, and 14–23 zero.
        index += 3;

        message[index++] = 0x1B;
        message[index++] = 0x45;
        message[index++] = (byte) (emphasize ? 1 : 0);
        index += 2;

        message[index++] = 0x1B;
        message[index++] = 0x2D;
        switch (underlineType) {
            case UNDERLINE_NONE:
                message[index++] = 0;
                break;
            case UNDERLINE_1DOT:
                message[index++] = 1;
                break;
            case UNDERLINE_2DOT:
                message[index++] = 2;
                break;
        }

        int ok;
        try {
            //the style block is always sent with a fixed length
            ok = btComm.write(message, 24, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

        // fontSize changes only when the write succeeds.
        if (ok == ERROR_SUCCESS)
            fontSize = type;
        return ok;
    }


    public int setLineFeedAmount(int amount, int additional) {
        // amount may be a full byte (0..255) while additional is limited to 0..127. Both commands
        // go out in one six-byte write.
        if (amount < 0 || amount > 0xFF)
            return ERROR_ILLEGALPARAMETER;

        if (additional < 0 || additional > 0x7F)
            return ERROR_ILLEGALPARAMETER;


        byte[] message = new byte[10];
        int index = 0;
        message[index++] = 0x1B;
        message[index++] = 0x33;
        message[index++] = (byte) amount;
        message[index++] = 0x1B;
        message[index++] = 0x43;
        message[index++] = (byte) additional;

        try {
            return btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    public int setOrientation(int orientation) {
        // Only the four ORIENTATION values 0..3 pass, and the value itself becomes the argument
        // byte.
        if (orientation != ORIENTATION_NONE && orientation != ORIENTATION_180 &&
                orientation != ORIENTATION_L90 && orientation != ORIENTATION_R90) {
            return ERROR_ILLEGALPARAMETER;
        }

        byte[] message = new byte[10];
        int index = 0;

        message[index++] = 0x1B;
        message[index++] = 0x54;
        message[index++] = (byte) orientation;

        int res;
        try {
            res = btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

        // The parameter shadows the static field, hence the class-qualified assignment. The new
        // orientation is stored only after a successful write.
        if (res == ERROR_SUCCESS)
            FTPAndroidLib.orientation = orientation;

        return res;
    }

    public int setAbsolutePosition(Point position) {
        if(!pageMode)
            return ERROR_NOTPAGEMODE;

        // With no rotation or a 180° turn, x is checked against the region width and y against its
        // height; for the 90° turns the axes swap. The check is inclusive, so a value equal to
        // width() or height() passes.
        if(orientation == ORIENTATION_NONE || orientation == ORIENTATION_180) {
            if (position.x < 0 || position.x > pageModeRegion.width()
                    || position.y < 0 || position.y > pageModeRegion.height())
                return ERROR_PAGEMODEOUTSIDE;
        }
        else {
            if (position.y < 0 || position.y > pageModeRegion.width()
                    || position.x < 0 || position.x > pageModeRegion.height())
            return ERROR_PAGEMODEOUTSIDE;
        }

        int index = 0;
        byte[] message = new byte[20];

        message[index++] = 0x1B;
        message[index++] = 0x24;
        // x follows 1B 24 and y follows 1D 24, each low byte first: Point(0, 40) becomes 1B 24 00
        // 00 1D 24 28 00.
        message[index++] = (byte)(position.x % 256);
        message[index++] = (byte)(position.x / 256);
        message[index++] = 0x1D;
        message[index++] = 0x24;
        message[index++] = (byte)(position.y % 256);
        message[index++] = (byte)(position.y / 256);

        try {
            return btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }

    }

    public int setRelativePosition(Point position) {
        if(!pageMode)
            return ERROR_NOTPAGEMODE;

        // Relative moves may be negative, down to minus the region width or height, with the same
        // axis swap for the 90° turns.
        if(orientation == ORIENTATION_NONE || orientation == ORIENTATION_180) {
            if (position.x < -pageModeRegion.width() || position.x > pageModeRegion.width()
                    || position.y < -pageModeRegion.height() || position.y > pageModeRegion.height())
                return ERROR_PAGEMODEOUTSIDE;
        }
        else {
            if (position.y < -pageModeRegion.width() || position.y > pageModeRegion.width()
                    || position.x < -pageModeRegion.height() || position.x > pageModeRegion.height())
            return ERROR_PAGEMODEOUTSIDE;
        }


        int index = 0;
        byte[] message = new byte[20];

        message[index++] = 0x1B;
        message[index++] = 0x5C;
        // Negative offsets come out as 16-bit two's complement. For -10, -10 % 256 is -10 (byte
        // 0xF6) and -10 >> 8 is -1 (0xFF), giving 0xFFF6.
        message[index++] = (byte)(position.x % 256);
        message[index++] = (byte)(position.x >> 8);
        message[index++] = 0x1D;
        message[index++] = 0x5C;
        message[index++] = (byte)(position.y % 256);
        message[index++] = (byte)(position.y >> 8);

        try {
            return btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    public int getPrinterData(int dataType)
    {
        // Although res starts as ERROR_ILLEGALPARAMETER, the range check plus the four cases mean
        // every accepted dataType assigns it before the return.
        int res = ERROR_ILLEGALPARAMETER;
        if(dataType <0 || 3 < dataType)
            return ERROR_ILLEGALPARAMETER;

        byte[] message = new byte[20];
        int index = 0;


        // The return value only says whether the request was written; no reply is read here.
        switch(dataType)
        {
            case PRINTERDATA_FIRMWAREVERSION:
                message[index++] = 0x1D;
                message[index++] = 0x28;
                message[index++] = 0x49;
                message[index++] = 0x02;
                message[index++] = 0x00;
                message[index++] = 0x41;
                message[index++] = 0x41;
                try {
                    res = btComm.write(message, index, true);
                } catch (Exception e) {
                    return ERROR_NODEVICE;
                }
                break;

            case PRINTERDATA_STATUS:
                // No bytes are written for status. Success is returned as soon as notifyStatus()
                // returns.
                btComm.notifyStatus();
                res = ERROR_SUCCESS;
                break;

            case PRINTERDATA_REGISTRABLEAREA:
                message[index++] = 0x1D;
                message[index++] = 0x28;
                message[index++] = 0x49;
                message[index++] = 0x04;
                message[index++] = 0x00;
                message[index++] = 0x61;
                message[index++] = 0x63;
                message[index++] = 0x64;
                message[index++] = 0x45;

                try {
                    res = btComm.write(message, index, true);
                } catch (Exception e) {
                    return ERROR_NODEVICE;
                }
                break;

            case PRINTERDATA_SENSOR:
                message[index++] = 0x1D;
                message[index++] = 0x28;
                message[index++] = 0x49;
                message[index++] = 0x02;
                message[index++] = 0x00;
                message[index++] = 0x64;
                message[index++] = 0x50;

                try {
                    res = btComm.write(message, index, true);
                } catch (Exception e) {
                    return ERROR_NODEVICE;
                }
                break;
        }

        return res;
    }

    public int setPrintSpeed(int speed) {
        // Only the four PRINTSPEED values (96, 98, 99, 100) are accepted.
        switch(speed)
        {
            case PRINTSPEED_HIGH:
            case PRINTSPEED_MEDIUM:
            case PRINTSPEED_LOW:
            case PRINTSPEED_6DIV:
                break;
            default:
                return ERROR_ILLEGALPARAMETER;
        }

        byte[] message = new byte[10];
        int index = 0;

        message[index++] = 0x1B;
        message[index++] = 0x73;
        message[index++] = (byte) speed;

        try {
            return btComm.write(message, index, true);
        } catch (Exception e) {
            return ERROR_NODEVICE;
        }
    }

    //**************************************************************

    /**
     *
     * @return the last frame number transmitted to the printer
     */
    public int getLastFsr() {
        // Frame numbers wrap from 127 back to 0, so the frame before 0 is 127. If getFSr() returns
        // 5, this returns 4.
        return btComm.getFSr() == 0 ? 127 : btComm.getFSr() - 1;
    }

    /**
     *
     * @param timeout in seconds, -1 defaults to 3 minutes
     * @return ERROR_SUCCESS, ERROR_FAILED (probably broken comms), ERROR_TIMEOUT,
     *         or ERROR_ILLEGALPARAMETER if timeout is unacceptable (exceeds 30 mins or not positive)
     */
    public int waitPrintEnd(int timeout)
    {
        byte[] status = new byte[4];
        btComm.getPrinterStatus(status);
        if(status[0] == 0) {
            //printer status isn't initialised! caller is probably doing it wrong!
            Log.w(TAG, "called waitPrintEnd before printer status has been initialised!");
            return ERROR_FAILED;
        }

        // The status is checked before the timeout is validated, so an uninitialised status
        // returns ERROR_FAILED even for an illegal timeout. Valid timeouts are 1..1800 seconds,
        // with -1 mapped to 180.
        if(timeout == DEFAULT_TIMEOUT) timeout = 180;
        if(timeout > 30 * 60 || timeout <= 0)
            return ERROR_ILLEGALPARAMETER;

        byte Fsr;

        // The frame waited for is the one just before the current counter, the same number
        // getLastFsr returns.
        int FSr_cur = btComm.getFSr();
        if(FSr_cur == 0) {
            //frame numbers wrap around, so the previous one is 127
            Fsr = 127;
        } else {
            Fsr = (byte) (FSr_cur - 1);
        }

        Log.v(TAG, "waiting for FSr: " + Fsr);

        // Polls about five times per second: timeout × 5 tries with a 200 ms pause each, e.g. 900
        // polls for the 180-second default. The real wait is a little longer than timeout seconds,
        // because each poll also takes time.
        for(int retry = 0; retry < timeout * 5; retry++) {
            btComm.getPrinterStatus(status);
            // A failure is bit 3 of status[0] or any nonzero status[1] or status[2]. This is
            // checked before the frame match, so an error wins even if the awaited frame appears
            // in the same status.
            if((status[0] & 8) != 0 || status[1] != 0 || status[2] != 0) {
                //something went very wrong!
                Log.d(TAG, "something went wrong before job completed");
                return ERROR_FAILED;
            }

            if(Fsr == status[3]) {
                Log.v(TAG, "received the FSr we were waiting for!");
                return ERROR_SUCCESS;
            }

            pause(200);
        }

        return ERROR_TIMEOUT;
    }

    /**
     * Uses the same polling and error rules as waitPrintEnd, but the frame number to wait for
     * comes from the caller.
     */
    public int waitForFsr(int Fsr, int timeout)
    {
        byte[] status = new byte[4];
        btComm.getPrinterStatus(status);
        if(status[0] == 0) {
            //printer status isn't initialised! caller is probably doing it wrong!
            Log.w(TAG, "called waitPrintEnd before printer status has been initialised!");
            return ERROR_FAILED;
        }

        if(timeout == DEFAULT_TIMEOUT) timeout = 180;
        if(timeout > 30 * 60 || timeout <= 0)
            return ERROR_ILLEGALPARAMETER;

        // The target is cut to its low byte so it compares with status[3]. A value from
        // getLastFsr, at most 127, is unchanged.
        byte fsrByte = (byte) Fsr;
        Log.v(TAG, "waiting for FSr: " + fsrByte);

        for(int retry = 0; retry < timeout * 5; retry++) {
            btComm.getPrinterStatus(status);
            if((status[0] & 8) != 0 || status[1] != 0 || status[2] != 0) {
                //something went very wrong!
                Log.d(TAG, "something went wrong before job completed");
                return ERROR_FAILED;
            }

            if(fsrByte == status[3]) {
                Log.v(TAG, "received the FSr we were waiting for!");
                return ERROR_SUCCESS;
            }

            pause(200);
        }

        return ERROR_TIMEOUT;
    }

    /**
     * synchronized because Object.wait requires holding this object's monitor. An interrupt ends
     * the pause early and is printed, and the caller's polling carries on.
     */
    private synchronized void pause(long ms) {
        try {
            wait(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
