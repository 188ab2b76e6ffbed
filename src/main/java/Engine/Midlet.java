/*
 * Runs the application lifecycle. The platform calls startApp, pauseApp and destroyApp, and each
 * one is passed on to one MainCanvas that is kept in a static field next to the running instance.
 * The first startApp is detected by the display having no current screen. That call builds the
 * canvas, shows it and starts its loops, while later calls only send showNotify. getProperty looks
 * up a key in the application descriptor through the static instance and falls back to a bundled
 * colon-separated resource that is parsed once and cached.
 */
package Engine;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class Midlet extends MIDlet {

	/** 应用的主虚屏, 全局唯一 */
	public static MainCanvas canvas;
	
	/** 应用实例, 全局唯一 */
	public static Midlet instance;

	/**
	 * Stays null until a lookup misses the descriptor, and stays null again if the resource is
	 * absent, so the load is tried again on later lookups.
	 */
	private static Hashtable properties = null;

	/**
	 * 构造函数
	 */
	public Midlet() {
		// 记录当前实例对象
		Midlet.instance = this;
	}

	/**
	 * 程序启动, 初始化并运行
	 */
	protected void startApp() {
		// 如果是第一次运行
		if (Display.getDisplay(this).getCurrent() == null) {
			// 设置主虚屏
			Midlet.canvas = null;
			Midlet.canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(Midlet.canvas);
			// 启动主虚屏
			Midlet.canvas.startLoops();
		} else {
			// 否则仅通知主虚屏
			if (Midlet.canvas != null) {
				Midlet.canvas.showNotify();
			}
		}
	}

	/**
	 * 程序挂起
	 */
	protected void pauseApp() {
		// 通知主虚屏
		if (Midlet.canvas != null) {
			Midlet.canvas.hideNotify();
		}
	}

	/**
	 * 程序结束
	 * 
	 * @param unconditional 是否无条件结束 (此处未使用)
	 */
	public void destroyApp(boolean unconditional) {
		// 停止并清除主虚屏
		if (Midlet.canvas != null) {
			// Once the reference is null, pauseApp and the resume branch of startApp skip the
			// canvas.
			Midlet.canvas.stop();
			Midlet.canvas = null;
		}
		// 通知系统APP退出
		if (Midlet.instance != null) {
			// After this the instance is null, so getProperty throws inside its try and returns
			// null.
			Midlet.instance.notifyDestroyed();
			Midlet.instance = null;
		}
	}

	/**
	 * 获得应用属性
	 * 
	 * @param key 索引
	 * @return String 索引对应的值
	 */
	public static String getProperty(String key) {
		try {
			// 尝试通过JAD文件获得属性
			String value = Midlet.instance.getAppProperty(key);
			// A char from 128 to 255 means the text is turned back into bytes with the default
			// encoding and read again as UTF-8. Under an ISO-8859-1 default, the pair 0xC3 0xA9
			// becomes é.
			boolean latin1Chars = false;
			if (value != null) {
				for (int i = 0; i < value.length(); i++) {
					if (value.charAt(i) >= 128 && value.charAt(i) <= 255) {
						latin1Chars = true;
						break;
					}
				}
			} else {
				// 未使用JAD文件, 通过"/asjad"文件获得属性
				if (Midlet.properties == null) {
					// Values from the resource skip the re-decoding below, because latin1Chars
					// stays false and loadProperties already reads the file as UTF-8.
					Midlet.properties = loadProperties("/asjad");
				}
				if (Midlet.properties != null) {
					if (Midlet.properties.containsKey(key)) {
						value = Midlet.properties.get(key).toString();
					} else {
						value = null;
					}
				}
			}
			// 返回属性
			if (latin1Chars == false) {
				return value;
			} else {
				return new String(value.getBytes(), "utf-8");
			}
		} catch (Exception e) {
			// Any failure, such as a null instance or an unsupported encoding, yields null.
			MainCanvas.ignore(e);
		}
		return null;
	}

	/**
	 * 从文件加载属性
	 * 
	 * @param name 文件名
	 * @return Hashtable 加载的文件属性
	 */
	private static Hashtable loadProperties(String name) {
		Hashtable hashtable = new Hashtable();
		try {
			// 获取IO流
			InputStream is = name.getClass().getResourceAsStream(name);
			if (is == null) {
				return null;
			}
			// 获取文件字节数大小
			int length = 0;
			// The stream is read once only to count its bytes, and then it is opened again to fill
			// an array of exactly that size.
			while (is.read() != -1) {
				++length;
			}
			is.close();
			// 重新获得IO流, 以便重置
			is = name.getClass().getResourceAsStream(name);
			is.skip(-1);
			// 读入文件
			byte[] bytes = new byte[length];
			is.read(bytes);
			is.close();
			// 转换成字符串
			String value = new String(bytes, "UTF-8");
			String line;
			int index = value.indexOf("\n");
			// Each newline-terminated line is split at its first colon into a trimmed key and
			// value, so "smsext1: abc" stores smsext1 → abc. Lines with no colon, or with a colon
			// at position 0, are skipped, and trim also removes a trailing carriage return.
			while (index != -1) {

				// 获得每行索引
				line = value.substring(0, value.indexOf("\n"));
				if (line.indexOf(":") > 0) {
					// 添加属性到表
					String id = line.substring(0, line.indexOf(":"));
					String content = line.substring(line.indexOf(":") + 1,
							line.length());
					hashtable.put(id.trim(), content.trim());
				}

				// 截去该行内容
				value = value
						.substring(line.length() + 1, value.length());
				index = value.indexOf("\n");
			}
			// Text after the last newline is handled here, and this check also accepts a colon at
			// position 0.
			if (value.indexOf(":") != -1) {
				// 最后一行没有换行符, 单独处理
				// 添加属性到表
				String id = value.substring(0, value.indexOf(":"));
				String content = value.substring(value.indexOf(":") + 1,
						value.length());
				hashtable.put(id.trim(), content.trim());
			}
		} catch (Exception e) {
			// A failure returns the pairs parsed up to that point.
			return hashtable;
		} finally {
			System.gc();
		}
		return hashtable;
	}
}
