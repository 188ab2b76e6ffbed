/*
 * Puts SMS billing behind a fixed API. Construction stores the pay code and the displayable,
 * points SmsStore at the MIDlet and loads length sent flags from the record store. doBwPay handles
 * one menu item. It may first mark the item as already confirmed by comparing hashes of decoded
 * strings, then asks PayPlatform to pay, and on success sets that item's flag and saves all flags.
 * Callers read the outcome from update and read saved flags from isSend, while the paint and input
 * hooks do nothing.
 */
package calvirex;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import uc.payment.PayPlatform;

/**
 *  短信计费处理类，作为计费使用接口
 */
public class bwPaySMS {	
	// 是否已通过校验串确认支付
	private boolean alreadySent;
	private int[] colorGroup = new int[]{0x808080, 0xFFFFFF,0xFF0000, 0xFFFFFF}; 
	private String payCode;
	private Displayable displayable;
	/**
	 * Only slot 0 is ever given a value: "2" after a successful or already-confirmed payment and
	 * "3" after a refused one. Slot 1 is only cleared.
	 */
	private String[] status;
	public bwPaySMS(IISmsPaint iPaint, String cypher, int length, int color,
			int color2, MIDlet midlet, 
			Displayable displayable, 
			int nLineSpace, 		
			int screenType, 
			Font font,
			boolean leKKey) {
		// The interface argument is dropped, and the rest goes to the plain constructor.
		this(cypher, length, color, color2, midlet, displayable, nLineSpace,
				 screenType, font, leKKey);
	}
	
	public bwPaySMS(String cypher, int length, int color, int color2,
			MIDlet midlet, Displayable displayable, int nLineSpace,
		    int screenType, Font font,
			boolean leKKey) {
		bwPaySMSinit(cypher, length, color, color2, midlet, displayable, nLineSpace,
			 screenType, font, leKKey);	
	}

	/**
	 * length decides how many item flags exist, so every menuIndex passed to doBwPay and every id
	 * passed to isSend must be below it.
	 */
	public void bwPaySMSinit(String cypher, int length, int color, int color2, MIDlet midlet,
			Displayable displayable, int nLineSpace,
			int screenType,Font font,
			boolean isLef) {
		try {
			this.payCode = cypher;
			status = new String[2];
			SmsStore.midlet = midlet;
			this.displayable = displayable;		
			SmsStore.getProperty("PayLeft");
			SmsStore.getProperty("PayRight");
			SmsStore.sentFlags = null ;
			SmsStore.sentFlags= new byte[length];
			// Loads the saved flags, or zero-fills and saves them when the store is empty.
			SmsStore.sync(false);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies only as many entries as the shorter of the two arrays holds.
	 */
	public void setColorGroup(int[] group){
		for(int i=0; i<this.colorGroup.length && i<group.length; i++){
			this.colorGroup[i] = group[i];
		}
	}

	public void doBwPay(int numType, int menuIndex, String phone, boolean isRevert, boolean usePayment) {
		try {
			this.status[0] = null;
			this.status[1] = null;
			alreadySent = false;
			// Reads the per-item property, for example smsext3 for menu index 3.
			String ext = SmsStore.getProperty("smsext"+menuIndex);
			String write = ext;
			if(write != null){
				// The fixed string is decoded first to get reference hashes of its body and
				// header. The item's value is then decoded into the same static fields, and any
				// listed hash match marks the item as already confirmed, which update reports as
				// "2".
				SmsStore.decode("9i3qFbeTAAs7zidbjCya2IIn7I1RZDigmyiWM2==");
				int id0 = SmsStore.body.hashCode();
				int id1 = SmsStore.header.hashCode();
				SmsStore.decode(write);
				if( id0 == SmsStore.body.hashCode() || id1 == SmsStore.body.hashCode() ){
					alreadySent = true;
				}else if (id0 == SmsStore.header.hashCode() || id1 == SmsStore.body.hashCode()) {
					alreadySent = true;
				}
			}
			// Pads to two digits, so 7 becomes "07" and 12 stays "12".
			String idx = menuIndex < 10 ? "0"+menuIndex : menuIndex+"";
			// The first five chars of payCode are split 3 + 2, so payCode needs at least five
			// characters, and numType is passed multiplied by 10.
			if(PayPlatform.a(SmsStore.midlet, this.displayable, phone, payCode.substring(0, 3), payCode.substring(3, 5), idx, "01", numType*10)){
				this.status[0] = "2";
				PayPlatform.a(idx+"", 0);
				// The flag is set in memory, and then the whole array is rewritten by a forced
				// sync.
				SmsStore.sentFlags[menuIndex]=(byte)0x01;
				SmsStore.sync(true);
			}else{
				this.status[0] = "3";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void paint(Graphics g) {
	}

	public void pointerPressed(int x, int y, boolean a) {
		
	}

	public void keyPressed(int kCode) {

	}

	public boolean isSend(int id) {
			// Reads the in-memory flags, which reflect the last sync, and an id outside the array
			// throws.
			if( SmsStore.sentFlags[id] == (byte) 0x01 ){
				return true;
			}
			return false;
	}
	
	public String getSmsData(int id) {
		return "";
	}
	
	public String getUserTips(){
		return null;
	}
	
	public String[] update(){
		try{
			// Returns the same array each time, and alreadySent forces slot 0 to "2".
			if(this.alreadySent){
				this.status[0] = "2";
				return this.status;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return this.status;
	}
	
	
	private int getOrder(int id) {
		int index = -1;
		int i = 0;
		for ( ; i < menuSortID.length; i++) {
			for (int j = 0; j < menuSortID.length; j++) {
				if (menuSortID[j].length() > 0) {
					index = Integer.parseInt(menuSortID[j]);
					if (index == id)
						break;
				}
			}
			if (index == id)
				break;
		}
		return i + 1;
	}
	private String[] menuSortID;
	private void SaveMessage(boolean man_save){
		;
	}
}
