package calvirex;

/**
 *  构造 bwPaySMS 时传入的界面接口, 不含成员。
 */
public interface IISmsPaint {
	
}
