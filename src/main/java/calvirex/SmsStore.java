/*
 * Keeps SMS billing state in statics: per-item sent flags saved in a record store, the MIDlet used
 * for property lookups, and the header and body made by decode. decode reverses a text encoding in
 * three stages. decodeBase64 turns each four-character group into three bytes in buffer,
 * unscramble undoes a running XOR chain over those bytes, and the bytes are then split into a
 * length-prefixed header and a body of 16-bit chars. sync reads sentFlags and getProperty reads
 * midlet without checks, so if either is unset the call prints a stack trace and does nothing or
 * returns null.
 */
package calvirex;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 短信计费数据类
 * 提供计费标识的保存读取、应用属性读取以及校验串解码。
 */
public final class SmsStore {
	
	/**
	 * 以首字节为初始密钥, 对解码后的数据逐字节解扰
	 */
	private static void unscramble() {
        // Byte 0 seeds the key and is left unchanged because decode later uses it as the header
        // length. Each later byte is XORed with the key, and the new key is the 8-bit right
        // rotation of the old key XORed with the decoded byte. For example, key 0x01 with byte
        // 0x03 gives 0x02, and the next key is 0x80 ^ 0x02 = 0x82.
        int i = buffer[0] & 0xFF, t, l;
        for(l = 1; l < length; l++) {
            buffer[l] = (byte)((buffer[l] & 0xFF) ^ i);
            t = ((i >>> 1) | (i << 7)) & 0xFF;
            t ^= (buffer[l] & 0xFF);
            i = t & 0xFF;
        }
    }
	
	/**
	 * 解码缓冲区
	 */
	private static byte[] buffer = null;
	
	/**
	 * 解码后的有效长度
	 */
	private static int length = 0;
	public static byte[] sentFlags;
	public static MIDlet midlet;
	public static String header;
	public static String body;
	
	/**
	 * 按自定义字母表 (0-9, A-Z, a-z, +, /) 解码, 每4个字符小端输出3个字节
	 */
	private static void decodeBase64(char[] p, int size) {
        
        int i, index = 0, k, x, mod;
        // x is size rounded down to a multiple of 4. The padding count mod is 2 if the
        // second-to-last char in that span is '=', otherwise it is 1 or 0 depending on the last
        // char.
        x = size & 0xFFFC;
        if(p[x - 2] == '=') {
            mod = 2;
        } else {
            mod = (p[x - 1] == '=') ? 1 : 0;
        }
        
        // For example, 8 chars with one '=' give index 7 and an 8-byte array, then index becomes 6
        // and length 5, which is the real byte count.
        index = 3 * (x / 4) + 1;
        
        byte[] mem = new byte[index + 1];
        
        for(i = 0; i <= mod; i++)
            mem[index - i] = 0;
        
        index -= mod;
        
        buffer = mem;
        length = index - 1;
        
        byte chest = 0;
        int raise = 0;
        
        k = 0;
        for(i = 0; i < x; ) {
            raise = 0;
            
            int end = i + 3;
            int z, y;
            // Chars are read from last to first, so raise = c3<<18 | c2<<12 | c1<<6 | c0 and the
            // first char ends up in the low 6 bits.
            for(z = i, y = end; y >= z; y--) {
                chest = 0;
                
                if(p[y] == '/') {
                    chest = 63;
                } else {
                    if(p[y] == '+') {
                        chest = 62;
                    } else {
                        // A char outside the alphabet, including '=', adds 0.
                        if(p[y] >= '0' && p[y] <= '9') {
                            chest = (byte)(p[y] - '0');
                        } else if(p[y] >= 'A' && p[y] <= 'Z') {
                            chest = (byte)(p[y] - 'A' + 10);
                        } else if(p[y] >= 'a' && p[y] <= 'z') {
                            chest = (byte)(p[y] - 'a' + 36);
                        }
                    }
                }
                
                raise = (raise << 6) | (chest & 0xFF);
            }
            
            i += 4;
            
            // The low byte is written first. The array holds 3*(x/4)+2 bytes, so every group fits.
            mem[k++] = (byte)(raise);
            mem[k++] = (byte)(raise >>> 8);
            mem[k++] = (byte)(raise >>> 16);
        }
    }
	
	
	
	/**
	 * 构造函数, 清空解码结果
	 */
	public SmsStore() {
		header = null;
		body = null;
	}
	
	/**
	 * 解码校验串, 结果存入 header 与 body
	 * @param  cypher 校验串
	 * @return boolean 结尾的'='多于两个时返回 false
	 */
	public static boolean decode(String cypher){
		String s1 = cypher ;
		System.out.println("cypher = " + s1) ;
		header="";
		body="";
        char[] s = s1.toCharArray() ;
        int i=s.length-1 ;
        int b=0 ;
        // Counts the trailing '=' chars, and more than two rejects the input.
        while(i>0 && s[i]=='=') {
        	b++ ;
        	i-- ;
        }
        if(b>2) return false ;
        
        int a = (int)0 ;
        for(a=0; a<=i; a++) {
        }
        
        if(a<i) return false ;
        
        // The full length is passed, and decodeBase64 itself drops any tail beyond a multiple of
        // 4.
        decodeBase64(s, s.length) ;
        unscramble() ;
        
        // After unscrambling, byte 0 gives how many of the following bytes form the header, one
        // char per byte.
        byte textLength = buffer[0] ;
        StringBuffer text = new StringBuffer( 0 ) ;
        StringBuffer header_str = new StringBuffer(0 );
        for(int x=0; x<textLength; x++) {
        	header_str.append( (char)buffer[ x+1 ]) ;
        }
        // The remaining bytes are taken in pairs, low byte first, as 16-bit chars, so 0x41 0x00
        // gives 'A'.
        for(int x=textLength+1; x<length; x+=2 ) {
        	int str = ((buffer[x+1]<<8)&0xFF00) | (buffer[x]&0x00FF) ;
        	text.append( (char)str ) ;
        }
        header = header_str.toString() ;
        body = text.toString() ;
        return true ;
	}
  
	 
	
	
	/**
	 * 保存或读取发送标识
	 * @param  man_key 是否强制保存
	 */
	public static final void sync(boolean man_key) {
			RecordStore myStore=null;
		try{
			 // Opens the "calvirex" store, creating it if it does not exist.
			 myStore = RecordStore. openRecordStore("calvirex", true);
			 int num = myStore.getNumRecords();
			if( man_key || num == 0){// 强制保存或首次启动
				myStore.closeRecordStore();
				// Deleting and recreating the store means the flags always sit in a single record.
				// The first addRecord on a new store gets id 1, which the read branch expects.
				RecordStore.deleteRecordStore("calvirex");
				myStore = RecordStore. openRecordStore("calvirex", true);
				if( num == 0 ){
					for(int i=0; i<sentFlags.length; i++){
						sentFlags[i]=(byte)0x00;	
					}
				}
				myStore.addRecord(sentFlags,0,sentFlags.length);
				myStore.closeRecordStore();
			}else{// 读取已保存的标识
				 // Copies record 1 into sentFlags, which must be at least as long as the saved
				 // record.
				 myStore.getRecord(1, sentFlags, 0);
				 myStore.closeRecordStore();
			}
		}catch(Exception e ){
			// Errors are only printed and never rethrown, so a caller cannot tell that a load or
			// save failed.
			try{
				if(myStore!=null) myStore.closeRecordStore();
			}catch(Exception se ){
				se.printStackTrace() ;
			}
			e.printStackTrace();
		}
	}
	
	
    /**
	 * 从文档Jad中获取指定属性的值
	 * @param  Str 属性名
	 * @return String 根据属性名获取的值  
	 */
	public static String getProperty(String Str) {
	    try{
	    	// Works the same as the descriptor lookup in Midlet but goes through the midlet field,
	    	// and a resource fallback value is returned without re-decoding.
	    	String temp = (String) midlet.getAppProperty(Str) ;
	    	boolean locChar = false;    	
			if(temp != null){					
	    			// 含有 128-255 的字符时需按 UTF-8 重新解码
					for(int i=0; i<temp.length(); i++ ){
						  if(temp.charAt(i) >= 128 && temp.charAt(i) <= 255){
								 locChar =true;
								 break;
						  }
					}   					
	    	}else{
	    		// 从本地资源读取属性
				if (properties == null) {
					properties = loadProperties("/asjad");
				}
				
				if (properties != null) {
					if (properties.containsKey(Str)) {
						temp = properties.get(Str).toString();
					} else {
						temp = null;
					}
				}
	  		}
			if(locChar == false){  
				return temp ;
			}else{
				return new String(temp.getBytes(),"utf-8");
			}		
	    }catch(Exception e){
	    	// Any failure returns null.
	    	e.printStackTrace(); 	    	
	    }
	    return null;
	}
	
	/**
	 * Null until the first lookup that misses the descriptor. A missing resource leaves it null,
	 * so the load is tried again later.
	 */
	private static Hashtable properties = null;
	/**
	 * 从本地jar 包中加载jad 文件属性值, 封装为Hashtable 返回
	 * @return Hashtable 文件Hashtable
	 */
	private static Hashtable loadProperties(String key) {
		InputStream in = null;
		Hashtable ht = new Hashtable();
		try {
			in = key.getClass().getResourceAsStream(key);
			if (in == null)
				return null;
			int len = 0;
			// Counts the bytes first, then opens the resource again to read exactly that many.
			while (in.read() != -1) {
				len++;
			}
			in.close();

			in = key.getClass().getResourceAsStream(key);
			in.skip(-1);
			byte[] bys = new byte[len];
			in.read(bys);
			in.close();

			String tmp = new String(bys, "UTF-8");
			int seek = tmp.indexOf("\n");
			String tmptmp;
			while (seek != -1) {
				// 获取内容
				tmptmp = tmp.substring(0, tmp.indexOf("\n"));
				// Lines with no colon, or with a colon at position 0, are skipped, and the key and
				// value are trimmed.
				if (tmptmp.indexOf(":") > 0) {					
					// 存储数据
					String key1 = tmptmp.substring(0, tmptmp.indexOf(":"));
					String key2 = tmptmp.substring(tmptmp.indexOf(":") + 1,
							tmptmp.length());
					ht.put(key1.trim(), key2.trim());
				}
				// 清除已读取的部分数据
				tmp = tmp.substring(tmptmp.length() + 1, tmp.length());
				seek = tmp.indexOf("\n");
			}
			if (tmp.indexOf(":") != -1) {				
				// 存储数据
				String key1 = tmp.substring(0, tmp.indexOf(":"));
				String key2 = tmp.substring(tmp.indexOf(":") + 1, tmp.length() - 1);
				ht.put(key1.trim(), key2.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure returns whatever pairs were parsed so far.
			return ht;
		} finally {
			System.gc();
		}
		
		return ht;
	}
}
