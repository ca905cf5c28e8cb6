/*
 * Encodes ESC/P printer commands as byte arrays and writes each one to the wrapped OutputStream
 * through mpEscpCommand, keeping no state besides that stream. Most commands start with ESC (27)
 * followed by ASCII letters; e.g. 105 and 83 are "i" and "S". Methods that take a parameter check
 * it against a fixed range and, without throwing, write nothing when it falls outside. Values that
 * can exceed one byte, such as positions up to 1660, are split by getnL and getnH and sent low
 * byte first. No method flushes, so a buffered caller must flush itself.
 */
package com.dralavio.mobileworker.printing.brother;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class EscpCommand {
	public static final int COMMAND_MODE_ESC_P = 0;
	public static final int COMMAND_MODE_RASTER_GRAPHICS = 1;

	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	/**
	 * Values accepted by escpInternationalCharacterSet: 0 to 13, or 0x40.
	 */
	public static final int INTERNATIONAL_CHARACTER_SET_UNITED_STATES = 0;
	public static final int INTERNATIONAL_CHARACTER_SET_FRANCE = 1;
	public static final int INTERNATIONAL_CHARACTER_SET_GERMANY = 2;
	public static final int INTERNATIONAL_CHARACTER_SET_BRITAIN = 3;
	public static final int INTERNATIONAL_CHARACTER_SET_DENMARK = 4;
	public static final int INTERNATIONAL_CHARACTER_SET_SWEDEN = 5;
	public static final int INTERNATIONAL_CHARACTER_SET_ITALY = 6;
	public static final int INTERNATIONAL_CHARACTER_SET_SPAIN = 7;
	public static final int INTERNATIONAL_CHARACTER_SET_JAPAN = 8;
	public static final int INTERNATIONAL_CHARACTER_SET_NORWAY = 9;
	public static final int INTERNATIONAL_CHARACTER_SET_DENMARK2 = 10;
	public static final int INTERNATIONAL_CHARACTER_SET_SPAIN2 = 11;
	public static final int INTERNATIONAL_CHARACTER_SET_LATIN_AMERICA = 12;
	public static final int INTERNATIONAL_CHARACTER_SET_KOREA = 13;
	public static final int INTERNATIONAL_CHARACTER_SET_LEGAL = 0x40;

	public static final int CHARACTER_STYLE_CANCEL = 0;
	public static final int CHARACTER_STYLE_OUTLINE = 1;
	public static final int CHARACTER_STYLE_SHADOW = 2;
	public static final int CHARACTER_STYLE_SHADOW_AND_OUTLINE = 3;

	public static final int FONT_BROUGHAM = 0;
	public static final int FONT_LETTER_GOTHIC_BOLD = 1;
	public static final int FONT_BRUSSELS = 2;
	public static final int FONT_HELSINKI = 3;
	public static final int FONT_SAN_DIEGO = 4;

	public static final int UNDERLINING_CANCELLED = 0;
	public static final int UNDERLINING_ONE_DOT = 1;
	public static final int UNDERLINING_TWO_DOTS = 2;
	public static final int UNDERLINING_THREE_DOTS = 3;
	public static final int UNDERLINING_FOUR_DOTS = 4;

	public static final int CHARACTER_CODE_TABLE_REGULAR_CHARACTERS = 0;
	public static final int CHARACTER_CODE_TABLE_EASTERN_EUROPEAN_CHARACTERS = 1;
	public static final int CHARACTER_CODE_TABLE_WESTERN_EUROPEAN_CHARACTERS = 2;
	public static final int CHARACTER_CODE_TABLE_SPARE = 3;
	
	public static final int ALIGNMENT_LEFT = 0;
	public static final int ALIGNMENT_CENTER = 1;
	public static final int ALIGNMENT_RIGHT = 2;
	
	public static final int PROPORTIONAL_CANCELLED = 0;
    public static final int PROPORTIONAL_APPLIED = 1;
    
    public static final int DOUBLE_WIDTH_CANCELLED = 0;
    public static final int DOUBLE_WIDTH_APPLIED = 1;

	public static final int COMMUNICATION_PORT_BLUETOOTH = 4;

	/**
	 * The only state; every command is written here in call order.
	 */
	private OutputStream outputStream;

    public EscpCommand(OutputStream outputStream){
    	this.outputStream = outputStream;
    }

    /**
     * ESC i t codeType R m h nL nH w k B d1 ... dk \
     */
	public void escpBarCode(int codeType,int m,int n,int k,int[] d) throws IOException {
		byte[] command = new byte[13 + d.length];
		command[0]	= 27;
        command[1] 	= 105;
        command[2] 	= 116;
        command[3] 	= (byte)codeType;
        command[4] 	= 82;
        command[5] 	= (byte)m;
        command[6] 	= 104;
        // Two-byte height parameter; e.g. n = 300 gives nL 44 and nH 1.
        command[7] 	= (byte)getnL(n);
        command[8] 	= (byte)getnH(n);
        command[9] 	= 119;
        command[10] = (byte)k;
        command[11] = 66;
        for(int i=0;i<d.length;i++){
        	// Turns each digit into its ASCII character by adding 48, so 0 to 9 become '0' to '9'
        	// (7 becomes 55).
        	command[12+i] = (byte)(d[i]+48);
        }
        command[12+d.length] = (byte)92;

        mpEscpCommand(command);
        if(codeType>=10){
        	mpEscpCommand(new byte[]{});
        }
	}

	public void escpDownloadedData(int format) throws IOException {
	    if(0<=format && format<=7){
	    	mpEscpCommand(new byte[]{});
	    }
	}

	public void escpCommandMode(int m) throws IOException {
		// ESC i a m; m is not range-checked and is cast to one byte.
		mpEscpCommand(new byte[]{27,105,97,(byte) m});
	}
	
	public void escpRequestPrinterStatus() throws IOException {
		// ESC i S; the printer's 32-byte reply is read back by BrotherPrinter.readStatus.
		mpEscpCommand(new byte[]{27,105,83});
	}
	
	public void escpOrientation(int n) throws IOException {
		// Any value other than 0 or 1 is ignored and nothing is written.
		if(n==0||n==1){
			mpEscpCommand(new byte[]{27,105,76,(byte) n});
		}		
	}
	
	public void escpInternationalCharacterSet(int n) throws IOException {
		if((0<=n&&n<=13)||n==0x40){
			mpEscpCommand(new byte[]{27,82,(byte) n});
		}		
	}
	
	public void escpCharacterStyle(int c) throws IOException {
		if(0<=c&&c<=3){
			mpEscpCommand(new byte[]{27,113,(byte) c});
		}
	}
	
	public void escpFont(int n) throws IOException {
		// Accepts 0 to 4 and 0x08 to 0x0B.
		if((0<=n&&n<=4)||(0x08<=n&&n<=0x0B)){
			mpEscpCommand(new byte[]{27,107,(byte) n});
		}
	}

	public void escpCharacterCodeTable(int n) throws IOException {
		if(0<=n&&n<=2){
			mpEscpCommand(new byte[]{27,116,(byte) n});
		}
	}
	
	/**
	 * ESC l n
	 * Description Tthis command specifies the left margin. 
	 * First, clear left and right margins. 
	 * This command moves all data beyond the left margin backwards. 
	 * If characters, that are already printed beyond the left margin, are wholly contained in the print area, 
	 * they will enter the print area after the left margin has been specified.
	 */
	public void escpSpecifyLeftMargin(int n) throws IOException {
		// The margin is a single byte, so the range is 0 to 255.
		if(0<=n&&n<=255){
			mpEscpCommand(new byte[]{27,108,(byte) n});
		}
	}
	
	public void escpSpecifyRightMargin(int n) throws IOException {
		// Zero is rejected here, unlike for the left margin.
		if(1<=n&&n<=255){
			mpEscpCommand(new byte[]{27,81,(byte) n});
		}
	}
	
	public void escpCarriageReturn() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	public void escpSpecifyHorizontalTabPosition(int[] n) throws IOException {
		// ESC D followed by one byte per tab stop and a terminating 0; stops are truncated to a
		// byte, and an empty array sends just ESC D NUL.
		byte[] command = new byte[3 + n.length];
		command[0]	= 27;
        command[1] 	= 68;
		for(int i=0;i<n.length;i++){
			command[2+i] = (byte)n[i];
		}
		command[2+n.length] = (byte) 0;
		mpEscpCommand(command);
	}
	
	public void escpApplyHorizontalTab() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	/**
	 * ESC $ nL, nH
	 */
	public void escpSpecifyAbsoluteHorizontalPosition(int n) throws IOException {
		// E.g. 1660 is sent as 124 then 6, since 6*256+124 = 1660.
		if(0<=n&&n<=1660){
			mpEscpCommand(new byte[]{27,36,(byte)getnL(n),(byte)getnH(n)});
		}
	}

	/**
	 * ESC \ nL, nH
	 */
	public void escpSpecifyRelativeHorizontalPosition(int n) throws IOException {
		if(0<=n&&n<=1660){
			mpEscpCommand(new byte[]{27,92,(byte)getnL(n),(byte)getnH(n)});
		}
	}
	
	/**
	 * ESC a m
	 */
	public void escpSpecifyAlignment(int m) throws IOException {
		if(0<=m&&m<=3){
			mpEscpCommand(new byte[]{27,97,(byte)m});
		}		
	}
	
	/**
	 * ESC ( c pL pH uL uH vL vH 
	 */
	public void escpSpecifyPageFormat(int u,int v) throws IOException {
		// pL and pH are fixed at 4 and 0 because four parameter bytes follow: u then v, each low
		// byte first.
		if(0<=u&&u<=1660
		 &&0<=v&&v<=1660){
			mpEscpCommand(new byte[]{27,40,99,4,0,(byte)getnL(u),(byte)getnH(u),(byte)getnL(v),(byte)getnH(v)});
		}		
	}
	
	public void escpInitialize() throws IOException {
		// ESC @ resets the printer's settings; BrotherPrinter.init sends it after selecting ESC/P
		// mode.
		mpEscpCommand(new byte[]{27,64});
	}

	// font style
	public void escpApplyItalic() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	public void escpCancelItalic() throws IOException {
		mpEscpCommand(new byte[]{});
	}	
	
	public void escpApplyBold() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpCancelBold() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyDoublePrinting() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpCancelDoublePrinting() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	
	// character style
	public void escpSpecifyPicaPitch() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyElitePitch() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyMicronPitch() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyProportional(int n) throws IOException {
		// Only 0 or 1, matching PROPORTIONAL_CANCELLED and PROPORTIONAL_APPLIED.
		if(0<=n&&n<=1){
			mpEscpCommand(new byte[]{27,112,(byte)n});
		}
	}

	public void escpSpecifyDoubleWidth(int n) throws IOException {
		if(0<=n&&n<=1){
			mpEscpCommand(new byte[]{27,87,(byte)n});
		}
	}

	public void escpSpecifyAutoCancellingEnlarged() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyAutoCancellingEnlarged2() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyReduced() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpSpecifyReduced2() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpCancelReduced() throws IOException {
		mpEscpCommand(new byte[]{});
	}

	public void escpCancelAutoCancellingDoubleWidth() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	/**
	 * ESC - n
	 */
	public void escpUnderlining(int n) throws IOException {
	   if(0<=n&&n<=4){
		   mpEscpCommand(new byte[]{27,45,(byte) n});
	   }
	}
	
	/**
	 * ESC ! n
	 */
	public void escpGlobalFormatting(int n) throws IOException {
		// One byte of combined style flags; BrotherPrinter keeps this byte in currentCharStyle and
		// resends it whole on each change.
		if(0<=n&&n<=0xFF){
		   mpEscpCommand(new byte[]{27,33,(byte) n});
	   }
	}
	
	public void escpSelectSpacing(int n) throws IOException {
		if(0<=n&&n<=0x7F){
		   // Only 0 to 0x7F is accepted.
		   mpEscpCommand(new byte[]{27,32,(byte) n});
	   }
	}

	public void escpSelectSize(int n) throws IOException {
		// Accepts 0x18 to 0x190 (24 to 400) and sends ESC X 0 followed by a low and a high byte
		// built by hand; e.g. 300 exceeds 255, so h becomes 1 and n becomes 44.
		if(0x18<=n&&(n<=0x190)){
			int h = 0;
			if(n<=255){
				h = 0;
			}else{
				h = 1;
				n -= 0x100;
			}
			mpEscpCommand(new byte[]{27,88,(byte)0,(byte)n,(byte)h});
		}		
	}

	
	public void escpLineFeed() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	public void escpForwardPaperFeed(int n) throws IOException {
		// ESC J n with a one-byte amount.
		if(0<=n && n<=0xFF){
		   mpEscpCommand(new byte[]{27,74,(byte) n});
	   }
	}
	
	public void escpSpecifyVerticalTabPosition(int[] n) throws IOException {
		// Same layout as the horizontal tab list, but with ESC B.
		byte[] command = new byte[3 + n.length];
		command[0]	= 27;
        command[1] 	= 66;
		for(int i=0;i<n.length;i++){
			command[2+i] = (byte)n[i];
		}
		command[2+n.length] = (byte) 0;
		mpEscpCommand(command);
	}

	public void escpApplyVerticalTab() throws IOException {
		mpEscpCommand(new byte[]{});
	}
	
	public void escpSpecifyAbsoluteVerticalPosition(int u) throws IOException {
		// ESC ( V with a fixed two-byte length field, then the position low byte first.
		if(0<=u&&u<=1660){
			mpEscpCommand(new byte[]{27,40,86,2,0,(byte)getnL(u),(byte)getnH(u)});
		}		
	}

	public void escpSpecifyRelativeVerticalPosition(int n) throws IOException {
		// ESC ( v, the relative form of the same layout.
		if(0<=n&&n<=1660){
			mpEscpCommand(new byte[]{27,40,118,2,0,(byte)getnL(n),(byte)getnH(n)});
		}
	}
	
	public void escpPageFeed() throws IOException {
		// A lone form feed byte (12) with no ESC prefix; BrotherPrinter.print sends it to end the
		// page.
		mpEscpCommand(new byte[]{12});
	}	
	
	/**
	 * Writes the whole array in one call and never flushes; an empty array writes no bytes, and
	 * any IOException propagates to the caller.
	 */
	public void mpEscpCommand(byte[] escpArray) throws IOException {
	   Log.v("ESCAPE COMMAND","write to output stream...");
       outputStream.write(escpArray);
	   Log.v("ESCAPE COMMAND","written");
	}
	
	   /**
     * Calculating parameter nH in the ESC/P command data.
     * @param value Value for calculating parameter nH. (value >= 0)
     * @return parameter nH in ESC/P command data. If value >= 0, return nH,
     *         otherwise return -1.
     */
	public int getnH(int value){
		if (value >= 0) {
			value = (value - (value % 256)) / 256;
    	} else {
    		value = -1;
    	}
		return value;
	}
	
	/**
     * Calculating parameter nL in the ESC/P command data.
     * 
     * @param value
     *            Value for calculating parameter nL. (value >= 0)
     * @return parameter nL in ESC/P command data. If value >= 0, return nL,
     *         otherwise return -1.
     */
    public int getnL(int value){
    	if (value >= 0) {
    		value = value % 256;
    	} else {
    		value = -1;
    	}
		return value;
    }
}
