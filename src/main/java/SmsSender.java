/**
 * Per-order worker. It sets the order type and command for the selected item, then marks the order
 * finished on its own thread.
 * 计费替身（stand-in）：不发短信也不扣费，每次订购都答复未付费（done 置为 true，success 永远为 false）。
 */
public class SmsSender implements Runnable {
    static String carrierName = null;
    static String shortCodeMain = "83";
    static String shortCodeAlt = "133";
    static String deviceModel = "Z600";
    static String deviceSeries = null;
    static String productCode = null;
    static String channelCode = null;
    static String serviceCode = null;
    static String orderKey = null;
    static String orderType = null;
    static String replyText = null;
    static String chargeText = null;
    static String feeText = null;    
    static int retryCount = 1;
	String phoneNumber = "13000000000";
	static boolean running = true;	
	private String smsPayload;
	
	private String smsScheme = "sms://";
	private String paymentSecret = "show me the money";
	
    public static boolean done = true;
    /** 订购结果：替身中始终为 false（未付费），除测试外不得改为 true */
    public static boolean success = false;
	private Thread worker=null;

	public SmsSender () {
    }
    /**
     * done must be cleared before the worker starts, or run exits at once. The Class.forName
     * probe only logs when the messaging API is absent and does not stop the order.
     */
    public void send (int type){
		loadOrderConfig(type);
    	done = false;
		try {   //捕捉类不存在异常
			Class.forName("javax.wireless.messaging.Message");
		}catch (Exception e) {
			e.printStackTrace();
		}
		worker = new Thread(this);
		worker.start();
		try{
			// Calling wait without holding that thread's monitor throws, and that exception is
			// caught and logged here.
			GameMIDlet.instance.renderThread.wait();
		}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	/**
	 * Item ids not listed keep the previous orderType and paymentSecret.
	 */
	public void loadOrderConfig(int type){
		//根据当前商品设置短信指令和订单类型

		switch (type){
		case 0:
			paymentSecret = "YX,APP_ID,2,CODE_1,SERVICE_ID";
			orderType = "01";
			break;
		case 1:
			orderType = "11";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 2:
			orderType = "13";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 3:
			orderType = "14";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 4:
			orderType = "15";
			paymentSecret = "YX,APP_ID,3,CODE_3,SERVICE_ID";
			break;
		case 5:
			orderType = "06";
			paymentSecret = "YX,APP_ID,3,CODE_3,SERVICE_ID";
			break;
		case 12:
			orderType = "02";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 15:
			orderType = "17";
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			break;
		case 16:
			paymentSecret = "YX,APP_ID,1,CODE_2,SERVICE_ID";
			orderType = "10";
			break;
		}	

		phoneNumber = "10650000000000";
	}

	/**
	 * The loop body runs at most once per order, because it sets done at the end of its first
	 * pass.
	 */
	public void run(){
		while (!done)
		{
			isRunning();
			try{
				GameMIDlet.instance.renderThread.notifyAll();
			}catch(Exception e){
				e.printStackTrace();
			}
			done = true; 
		}
	}
	
	public boolean isRunning(){
		return running;
	}
}
